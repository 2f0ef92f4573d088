/*
 * Picocli command that Spring runs at startup. It accepts one mode (--renew, the --enable group or
 * --disable) and drives the services for it. Renew validates the stored config and reissues the
 * certificate for that domain. Enable validates the given domain and port, authorizes with the
 * ACME server and, unless --verify is set, signs and stores the certificate. Disable removes the
 * installed files. An exception is mapped to an exit code and ends the process through
 * System.exit.
 */
package br.gov.bradebex.certmgr.service;

import br.gov.bradebex.certmgr.config.SslConfig;
import br.gov.bradebex.certmgr.enums.ExitCodeEnum;
import br.gov.bradebex.certmgr.exception.CertMgrException;

import lombok.AllArgsConstructor;

import org.shredzone.acme4j.Order;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import picocli.CommandLine;

@Service
@CommandLine.Command(name = "certmgr.jar")
@AllArgsConstructor
public class MainCommandLineRunner implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(MainCommandLineRunner.class);

    static final class ExclusiveOptions {

        @CommandLine.Option(names = "--renew", description = "Renova o certificado instalado")
        private boolean renew;

        /**
         * The nested group is not exclusive: --enable and --domain are both required once the
         * group is used, while --port and --verify are optional.
         */
        @CommandLine.ArgGroup(multiplicity = "0..1", exclusive = false)
        private final EnableOptions enableOptions = new EnableOptions();

        @CommandLine.Option(names = "--disable", description = "Desativa a renovação automática do certificado")
        private boolean disable;
    }

    static final class EnableOptions {

        @CommandLine.Option(names = "--enable", required = true, description = "Ativa a renovação automática do certificado")
        boolean enable;
        @CommandLine.Option(names = "--domain", required = true, description = "Domínio do servidor. Ex: meu.dominio.com.br")
        String domain;
        @CommandLine.Option(names = "--port", defaultValue = "443", description = "Porta do servidor. Ex: 443")
        int port;
        @CommandLine.Option(names = "--verify", description = "Verifica se o certificado pode ser emitido.")
        boolean verify;
    }

    /**
     * A picocli ArgGroup is exclusive by default, so with multiplicity 1 exactly one of --renew,
     * the enable group or --disable must appear.
     */
    @CommandLine.ArgGroup(multiplicity = "1")
    private final ExclusiveOptions exclusiveOptions = new ExclusiveOptions();

    private final DisablerService disablerService;
    private final RenewerService renewerService;
    private final AuthorizerService authorizerService;
    private final SignerService signerService;
    private final SslConfig sslConfig;
    private final ValidatorService validatorService;

    @Override
    public void run() {
        // Only the exact text true turns on staging; any other value, or an unset variable, means
        // production.
        final boolean forceStaging = "true".equals(System.getenv("CERTMGR_STAGING"));
        if (forceStaging) {
            log.info("*** Usando somente servidor de staging ***");
        }

        try {
            if (exclusiveOptions.renew) {

                validatorService.validateRenew(sslConfig);
                renewerService.renew(sslConfig, forceStaging);
                return;
            }

            if (exclusiveOptions.disable) {
                disablerService.disable();
                return;
            }

            if (!exclusiveOptions.enableOptions.enable) {
                return;
            }

            final String domain = exclusiveOptions.enableOptions.domain;
            final int port = exclusiveOptions.enableOptions.port;
            validatorService.validateEnable(domain, port);

            final boolean isVerifyOnly = exclusiveOptions.enableOptions.verify;
            // A verify-only run always uses staging, so checking whether issuance would work never
            // touches the production server.
            final boolean isStaging = forceStaging || isVerifyOnly;
            final Order order = authorizerService.authorize(domain, isStaging);

            // Verify stops after authorization, so no domain key is created and nothing is stored.
            if (isVerifyOnly) {
                return;
            }

            signerService.sign(order, domain, port);
        } catch (Exception e) {
            // Exceptions other than CertMgrException exit with UNEXPECTED_EXCEPTION (6) and a
            // logged stack trace. CERTIFICATE_ALREADY_ISSUED is logged at info as an expected
            // renew outcome, but it still gives a nonzero code (5).
            int exitCode = ExitCodeEnum.UNEXPECTED_EXCEPTION.getCode();

            if (e instanceof CertMgrException certMgrException) {
                exitCode = certMgrException.getExitCode();

                if (exitCode == ExitCodeEnum.CERTIFICATE_ALREADY_ISSUED.getCode()) {
                    log.info(certMgrException.getMessage());
                } else {
                    log.error(certMgrException.getMessage());
                }

            } else {
                log.error("Erro inesperado", e);
            }

            // The exception is caught here, so picocli sees run return normally and would report
            // 0; exiting here keeps the mapped code.
            System.exit(exitCode);
        }
    }
}
