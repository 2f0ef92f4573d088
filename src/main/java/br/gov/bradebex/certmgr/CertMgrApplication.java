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
        // The exit code picocli returns is discarded here; failures end the process through
        // System.exit inside the runner instead.
        return args -> new CommandLine(mainCommandLineRunner).execute(args);
    }
}
