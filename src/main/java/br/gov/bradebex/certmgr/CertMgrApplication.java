package br.gov.bradebex.certmgr;

import br.gov.bradebex.certmgr.service.MainCommandLineRunner;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import picocli.CommandLine;

@SpringBootApplication
public class CertMgrApplication {

    public static void main(String[] args) {
        SpringApplication.run(CertMgrApplication.class, args);
    }

    @Bean
    public CommandLineRunner commandLineRunner(MainCommandLineRunner mainCommandLineRunner) {
        // Failures of a job end the process through System.exit inside the runner; a nonzero
        // code from picocli itself (wrong or missing options) ends it here.
        return args -> {
            final int exitCode = new CommandLine(mainCommandLineRunner).execute(args);
            if (exitCode != 0) {
                System.exit(exitCode);
            }
        };
    }
}
