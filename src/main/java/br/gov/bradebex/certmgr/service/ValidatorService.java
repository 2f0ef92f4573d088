/*
 * Pre-flight checks that run before any ACME traffic. validateEnable checks that the domain is
 * valid, that port 80 is free, and that the TLS port is in range and free, each failure with its
 * own exit code. validateRenew also requires a domain and a key store password in the config, then
 * reruns those checks. It refuses to renew a certificate whose notBefore date is fewer than
 * RENEW_WAIT_DAYS days ago.
 */
package br.gov.bradebex.certmgr.service;

import br.gov.bradebex.certmgr.config.SslConfig;
import br.gov.bradebex.certmgr.enums.ExitCodeEnum;
import br.gov.bradebex.certmgr.exception.CertMgrException;
import br.gov.bradebex.certmgr.util.CertificateUtil;
import br.gov.bradebex.certmgr.util.NetworkUtil;
import br.gov.bradebex.certmgr.util.PathUtil;
import br.gov.bradebex.certmgr.util.StringUtil;

import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.springframework.stereotype.Service;

@Service
public class ValidatorService {

    private static final int ACME_CHALLENGE_PORT = 80;
    private static final String BIND_EXCEPTION_MESSAGE = "A porta TCP/%d já está sendo utilizada.";

    public void validateEnable(final String domain, final int port) {
        if (!NetworkUtil.isDomainValid(domain)) {
            throw new CertMgrException(ExitCodeEnum.DOMAIN_EXCEPTION, "Domínio inválido ou inacessível.");
        }

        // Port 80 must be free because ChallengeWebServer binds it during authorization.
        if (!NetworkUtil.isPortAvailable(ACME_CHALLENGE_PORT)) {
            throw new CertMgrException(ExitCodeEnum.BIND_CHALLENGE_EXCEPTION, String.format(BIND_EXCEPTION_MESSAGE, ACME_CHALLENGE_PORT));
        }

        if (!NetworkUtil.isPortValid(port)) {
            throw new CertMgrException(ExitCodeEnum.BIND_SSL_EXCEPTION, "Porta TLS (SSL) inválida.");
        }

        // The TLS port gets the same availability check as port 80, but only after its range check
        // passes. On renew this is the configured server.port.
        if (!NetworkUtil.isPortAvailable(port)) {
            throw new CertMgrException(ExitCodeEnum.BIND_SSL_EXCEPTION, String.format(BIND_EXCEPTION_MESSAGE, port));
        }
    }

    public void validateRenew(final SslConfig sslConfig) {
        if (StringUtil.isNullOrEmpty(sslConfig.getDomain())
            || StringUtil.isNullOrEmpty(sslConfig.getKeyStorePassword())) {
            // A missing domain or password exits with code 6, not with a domain error.
            throw new CertMgrException(ExitCodeEnum.UNEXPECTED_EXCEPTION, "Configuração inválida.");
        }

        validateEnable(sslConfig.getDomain(), sslConfig.getServerPort());

        // Verifica data de emissão do certificado
        final Path keyStorePath = PathUtil.getWorkingDir().resolve("config/container.p12");
        final X509Certificate certificate;
        try {
            // Reads the alias certificate from config/container.p12 with the configured password.
            // Any exception while loading becomes code 4.
            certificate = CertificateUtil.loadPKCS12Certificate(keyStorePath, "certificate", sslConfig.getKeyStorePassword());
        } catch (Exception e) {
            throw new CertMgrException(ExitCodeEnum.CERTIFICATE_GENERAL_EXCEPTION, "Não foi possível carregar o certificado atual.");
        }

        var certificateDate = certificate.getNotBefore();
        var certificateLocalDate = certificateDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        var currentDate = LocalDate.now();

        // Counts whole days from the notBefore date, taken in the system zone, to today. For
        // example, a certificate issued 3 days ago gives 3 < 5 and exit code 5, while one issued 5
        // or more days ago lets the renew go ahead.
        var daysElapsed = ChronoUnit.DAYS.between(certificateLocalDate, currentDate);
        if (daysElapsed < Constants.RENEW_WAIT_DAYS) {
            throw new CertMgrException(ExitCodeEnum.CERTIFICATE_ALREADY_ISSUED, "O certificado foi emitido recentemente. Nenhuma ação é necessária.");
        }

    }
}
