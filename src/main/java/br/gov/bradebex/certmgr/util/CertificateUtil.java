/*
 * Builds and reads the PKCS12 keystore, and writes the server SSL properties that point at it.
 * storeCertificateData takes an issued certificate chain and the domain private key and stores
 * them under one alias with a new password in the config directory. It then writes that password,
 * the alias, the port and the domain to ssl.properties through saveProperties. loadOrCreateKeyPair
 * reuses a key pair file or creates and writes one, and loadPKCS12Certificate reads a certificate
 * back from a keystore.
 */
package br.gov.bradebex.certmgr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.shredzone.acme4j.Certificate;
import org.shredzone.acme4j.util.KeyPairUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateUtil {

  private static final Logger log = LoggerFactory.getLogger(CertificateUtil.class);

  private static final String KEY_ALIAS = "certificate";
  private static final String KEYSTORE_FILE = "container.p12";
  private static final String KEYSTORE_PATH = "certmgr/config/" + KEYSTORE_FILE;
  public static final String KEYSTORE_TYPE = "PKCS12";
  public static final String CONFIG_FILE = "ssl.properties";

  public static void storeCertificateData(final Path configPath,
                                          final Certificate certificate,
                                          final PrivateKey domainPrivateKey,
                                          final String domain,
                                          final int serverPort) throws Exception {

    // The chain keeps the order returned by the certificate, and setKeyEntry treats its first
    // element as the certificate that matches the private key.
    final X509Certificate[] certChain = certificate.getCertificateChain().toArray(new X509Certificate[0]);

    // One password protects both the keystore file and the key entry, and the same value is later
    // written to the properties file.
    final String keyStorePassword = PasswordUtil.generatePassword();

    final KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
    // Loading with a null stream and null password starts an empty keystore; setKeyEntry throws on
    // a keystore that was never loaded.
    keyStore.load(null, null);
    keyStore.setKeyEntry(KEY_ALIAS, domainPrivateKey, keyStorePassword.toCharArray(), certChain);

    final Path containerPath = configPath.resolve(KEYSTORE_FILE);
    try (FileOutputStream fos = new FileOutputStream(containerPath.toFile())) {
      keyStore.store(fos, keyStorePassword.toCharArray());
      // The properties are written only after store returns without an exception, and they record
      // the fixed relative keystore path rather than containerPath.
      saveProperties(configPath, domain, keyStorePassword, serverPort);
    }
  }

  public static KeyPair loadOrCreateKeyPair(final Path filePath) throws Exception {
    final File file = filePath.toFile();
    // An existing file is read as it is, so a key pair is created only once per path.
    if (file.exists()) {
      return KeyPairUtils.readKeyPair(new FileReader(file));
    }

    // Parent directories are created first because FileWriter fails when the directory does not
    // exist.
    PathUtil.mkdirs(filePath.getParent());
    final KeyPair keyPair = KeyPairUtils.createKeyPair(2048);
    KeyPairUtils.writeKeyPair(keyPair, new FileWriter(file));

    return keyPair;
  }

  private static void saveProperties(final Path configPath,
                                     final String domain,
                                     final String keyStorePassword,
                                     final int serverPort) throws Exception {

    final Path path = configPath.resolve(CONFIG_FILE);

    final Properties properties = new Properties();
    properties.setProperty("server.ssl.key-store", KEYSTORE_PATH);
    properties.setProperty("server.ssl.key-store-password", keyStorePassword);
    properties.setProperty("server.ssl.keyStoreType", KEYSTORE_TYPE);
    properties.setProperty("server.ssl.keyAlias", KEY_ALIAS);
    properties.setProperty("server.ssl.enabled", "true");
    properties.setProperty("server.ssl.required", "true");
    properties.setProperty("server.port", "" + serverPort);
    properties.setProperty("certmgr.domain", domain);

    PropertiesUtil.saveProperties(path, properties);
  }

  public static X509Certificate loadPKCS12Certificate(final Path keyStorePath,
                                                     final String keyStoreAlias,
                                                     final String keyStorePassword) throws Exception {

    final KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);

    try (FileInputStream fis = new FileInputStream(keyStorePath.toString())) {
      keystore.load(fis, keyStorePassword.toCharArray());
    }

    // Returns null when the alias is not in the keystore; a wrong password makes load throw
    // instead.
    return (X509Certificate) keystore.getCertificate(keyStoreAlias);
  }

  private CertificateUtil() {
  }
}
