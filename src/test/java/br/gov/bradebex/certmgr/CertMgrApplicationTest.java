/*
 * Runs the certificate manager end to end through Spring Boot with each job's command-line
 * options, then checks the files it leaves in the config folder under the working directory:
 * ssl.properties, container.p12 and the keys folder. Every test starts from an empty config
 * folder, because cleanConfig deletes it before each one. The enable and renew tests read the
 * keystore password back from ssl.properties and use it to open container.p12, then check that the
 * stored chain holds a certificate for certmgr.test signed by a Pebble intermediate CA. One test
 * starts a separate JVM to see the exit code, and createKeyStore is also used by
 * ValidatorServiceTest to plant self-signed keystores.
 */
package br.gov.bradebex.certmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.bradebex.certmgr.util.PathUtil;

import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.util.FileSystemUtils;

import picocli.CommandLine;

/**
 * Each job as the program runs it, against the ACME stand-in started by stubs/acme-server.sh.
 */
public class CertMgrApplicationTest {

    /**
     * Every path these tests write or check lies under this folder, so wiping it resets all state
     * between tests.
     */
    private static final Path CONFIG = PathUtil.getWorkingDir().resolve("config");
    private static final Path CONTAINER = CONFIG.resolve("container.p12");
    private static final Path SSL_PROPERTIES = CONFIG.resolve("ssl.properties");

    @BeforeEach
    void cleanConfig() throws Exception {
        // deleteRecursively returns false rather than throwing when the folder is absent, so the
        // first test also runs on a fresh checkout.
        FileSystemUtils.deleteRecursively(CONFIG);
    }

    @Test
    void disableRemovesCertificateAndSettingsOnly() throws Exception {
        Files.createDirectories(CONFIG.resolve("keys"));
        Files.writeString(SSL_PROPERTIES, "certmgr.domain=certmgr.test");
        // The container is left empty, because the test only checks that --disable deletes it.
        Files.writeString(CONTAINER, "");

        run("--disable");

        assertFalse(Files.exists(SSL_PROPERTIES));
        assertFalse(Files.exists(CONTAINER));
        // --disable must leave the keys folder in place while removing the certificate and
        // settings.
        assertTrue(Files.isDirectory(CONFIG.resolve("keys")));
    }

    @Test
    void verifyAuthorizesWithoutIssuing() {
        run("--enable", "--domain", "certmgr.test", "--port", "8443", "--verify");

        assertTrue(Files.exists(CONFIG.resolve("keys/user.key")));
        assertFalse(Files.exists(CONTAINER));
        assertFalse(Files.exists(SSL_PROPERTIES));
    }

    @Test
    void enableStoresIssuedCertificateAndSettings() throws Exception {
        run("--enable", "--domain", "certmgr.test", "--port", "8443");

        final Properties properties = sslProperties();
        assertEquals("certmgr.test", properties.getProperty("certmgr.domain"));
        assertEquals("8443", properties.getProperty("server.port"));
        // Opening the keystore with the password from ssl.properties proves that the settings and
        // the container were written as a matching pair.
        assertIssuedByPebble(properties.getProperty("server.ssl.key-store-password"));
        assertTrue(Files.exists(CONFIG.resolve("keys/user.key")));
        assertTrue(Files.exists(CONFIG.resolve("keys/domain.key")));
    }

    @Test
    void renewReplacesOldCertificate() throws Exception {
        run("--enable", "--domain", "certmgr.test", "--port", "8443");
        final String oldPassword = sslProperties().getProperty("server.ssl.key-store-password");
        // Backdates the certificate by ten days under the same password so renew treats it as old
        // enough; ValidatorServiceTest shows a one-day-old one is refused.
        createKeyStore(CONTAINER, oldPassword, "-10d");

        run("--renew");

        // The password is read again after renewing, since the keystore must be opened with
        // whatever ssl.properties now holds.
        final String newPassword = sslProperties().getProperty("server.ssl.key-store-password");
        final X509Certificate certificate = assertIssuedByPebble(newPassword);
        // A notBefore of today, in the system time zone, shows the ten-day-old certificate was
        // replaced by a newly issued one.
        assertEquals(LocalDate.now(), certificate.getNotBefore().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    @Test
    void wrongOptionsEndWithUsageExitCode() throws Exception {
        // The exit code is only visible from a whole process, so a new JVM runs the main class
        // with this test's classpath; --enable alone must end with picocli's usage code, 2.
        final Process certmgr = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), CertMgrApplication.class.getName(), "--enable")
            .inheritIO().start();
        assertEquals(CommandLine.ExitCode.USAGE, certmgr.waitFor());
    }

    /**
     * Replaces the keystore with one holding a self-signed certificate for certmgr.test that
     * starts at startDate (keytool's form, such as -10d).
     */
    public static void createKeyStore(final Path path, final String password, final String startDate) throws Exception {
        // keytool refuses to generate a key pair under an alias that already exists, so any
        // earlier file is removed first.
        Files.deleteIfExists(path);
        final Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "certificate",
            "-keyalg", "RSA", "-dname", "CN=certmgr.test", "-startdate", startDate, "-storetype", "PKCS12",
            "-keystore", path.toString(), "-storepass", password).inheritIO().start();
        // A nonzero keytool exit fails the calling test here instead of later when the keystore is
        // read.
        assertEquals(0, keytool.waitFor());
    }

    private static void run(final String... args) {
        // Closing the context after each run lets one test start the application several times, as
        // renewReplacesOldCertificate does.
        SpringApplication.run(CertMgrApplication.class, args).close();
    }

    private static Properties sslProperties() throws Exception {
        final Properties properties = new Properties();
        try (FileReader reader = new FileReader(SSL_PROPERTIES.toFile())) {
            properties.load(reader);
        }
        return properties;
    }

    private static X509Certificate assertIssuedByPebble(final String password) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(CONTAINER.toFile())) {
            keyStore.load(input, password.toCharArray());
        }
        // Index 0 is the certificate and index 1 its issuer; a chain shorter than two throws and
        // fails the test.
        final Certificate[] chain = keyStore.getCertificateChain("certificate");
        final X509Certificate certificate = (X509Certificate) chain[0];
        final X509Certificate issuer = (X509Certificate) chain[1];
        assertEquals("CN=certmgr.test", certificate.getSubjectX500Principal().getName());
        assertEquals(issuer.getSubjectX500Principal(), certificate.getIssuerX500Principal());
        assertTrue(issuer.getSubjectX500Principal().getName().startsWith("CN=Pebble Intermediate CA"));
        // verify throws when the signature does not match the issuer's public key, so no separate
        // assertion is needed.
        certificate.verify(issuer.getPublicKey());
        return certificate;
    }
}
