/*
 * Calls ValidatorService directly, without Spring, and checks the exit code carried by the
 * CertMgrException that each bad input raises. The enable cases are arranged so each call fails on
 * one check: the domain, then whether port 80 can be bound, then the TLS port. The renew cases
 * vary the SslConfig values and the keystore at config/container.p12 under the working directory.
 */
package br.gov.bradebex.certmgr.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.gov.bradebex.certmgr.CertMgrApplicationTest;
import br.gov.bradebex.certmgr.config.SslConfig;
import br.gov.bradebex.certmgr.enums.ExitCodeEnum;
import br.gov.bradebex.certmgr.exception.CertMgrException;
import br.gov.bradebex.certmgr.util.PathUtil;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ValidatorServiceTest {

    private final ValidatorService validatorService = new ValidatorService();

    @Test
    void enableRejectsDomainThenChallengePortThenTlsPort() throws Exception {
        assertExit(ExitCodeEnum.DOMAIN_EXCEPTION, () -> validatorService.validateEnable("localhost", 8443));
        assertExit(ExitCodeEnum.DOMAIN_EXCEPTION, () -> validatorService.validateEnable("127.0.0.1", 8443));
        // Port 80 is held only for this call, so the later cases find it free again.
        try (ServerSocket challengePort = new ServerSocket(80)) {
            assertExit(ExitCodeEnum.BIND_CHALLENGE_EXCEPTION, () -> validatorService.validateEnable("certmgr.test", 8443));
        }
        // 0 and 65536 lie outside 1 to 65535 and are refused as TLS ports.
        assertExit(ExitCodeEnum.BIND_SSL_EXCEPTION, () -> validatorService.validateEnable("certmgr.test", 0));
        assertExit(ExitCodeEnum.BIND_SSL_EXCEPTION, () -> validatorService.validateEnable("certmgr.test", 65536));
        // Port 0 lets the system pick any free port; keeping it open makes that port busy during
        // the check.
        try (ServerSocket tlsPort = new ServerSocket(0)) {
            assertExit(ExitCodeEnum.BIND_SSL_EXCEPTION, () -> validatorService.validateEnable("certmgr.test", tlsPort.getLocalPort()));
        }
    }

    @Test
    void renewRejectsBadConfigurationUnreadableOrRecentCertificate() throws Exception {
        // An empty domain or empty password in the stored settings counts as an unexpected error,
        // not a certificate error.
        assertExit(ExitCodeEnum.UNEXPECTED_EXCEPTION, () -> validatorService.validateRenew(new SslConfig("", "secret", 8443)));
        assertExit(ExitCodeEnum.UNEXPECTED_EXCEPTION, () -> validatorService.validateRenew(new SslConfig("certmgr.test", "", 8443)));

        final Path container = PathUtil.getWorkingDir().resolve("config/container.p12");
        Files.createDirectories(container.getParent());
        // With no keystore file present, renew fails with a general certificate error.
        Files.deleteIfExists(container);
        final SslConfig sslConfig = new SslConfig("certmgr.test", "secret", 8443);
        assertExit(ExitCodeEnum.CERTIFICATE_GENERAL_EXCEPTION, () -> validatorService.validateRenew(sslConfig));

        // A one-day-old certificate opened with the right password is refused as already issued,
        // while the wrong password fails as a general certificate error.
        CertMgrApplicationTest.createKeyStore(container, "secret", "-1d");
        assertExit(ExitCodeEnum.CERTIFICATE_GENERAL_EXCEPTION,
            () -> validatorService.validateRenew(new SslConfig("certmgr.test", "wrong-secret", 8443)));
        assertExit(ExitCodeEnum.CERTIFICATE_ALREADY_ISSUED, () -> validatorService.validateRenew(sslConfig));
    }

    private static void assertExit(final ExitCodeEnum expected, final Executable executable) {
        // assertThrows fails when nothing or another type is thrown; otherwise the thrown
        // exception's exit code is compared.
        assertEquals(expected, assertThrows(CertMgrException.class, executable).getExitCodeEnum());
    }
}
