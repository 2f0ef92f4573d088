/*
 * Finishes an authorized ACME order. It builds a CSR for the domain with a domain key pair kept
 * under config/keys, submits it and polls until the order is valid. It then hands the certificate,
 * private key, domain and port to CertificateUtil for storage under the config folder. It expects
 * an order whose authorizations AuthorizerService has already validated.
 */
package br.gov.bradebex.certmgr.service;

import br.gov.bradebex.certmgr.exception.CertMgrException;
import br.gov.bradebex.certmgr.util.CertificateUtil;
import br.gov.bradebex.certmgr.util.PathUtil;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;

import org.shredzone.acme4j.Certificate;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.util.CSRBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SignerService {

    private static final Logger log = LoggerFactory.getLogger(SignerService.class);

    public void sign(Order order, String domain, int port) throws Exception {
        log.info("Emitindo certificado...");

        final Path keysPath = PathUtil.getWorkingDir().resolve("config/keys");
        // The keys folder is created before the domain key file under it is read or written.
        PathUtil.mkdirs(keysPath);
        final Path domainKeyPath = keysPath.resolve("domain.key");
        final KeyPair domainKeyPair = CertificateUtil.loadOrCreateKeyPair(domainKeyPath);

        final CSRBuilder csrBuilder = new CSRBuilder();
        csrBuilder.addDomain(domain);
        csrBuilder.sign(domainKeyPair);

        order.execute(csrBuilder.getEncoded());

        int attempts = Constants.MAX_ATTEMPTS;
        // Same bound as the challenge wait, 30 tries 3 s apart, but here the sleep comes before
        // each update. An INVALID order is not cut short; it is polled until the attempts run out.
        while (order.getStatus() != Status.VALID && attempts-- > 0) {
            Thread.sleep(Constants.WAIT_TIME_MS);
            order.update();
        }

        if (order.getStatus() != Status.VALID) {
            log.error("Status do CSR inesperado {}", order.getStatus());
            throw new CertMgrException("Falha na emissão do certificado.");
        }

        final Certificate certificate = order.getCertificate();
        final PrivateKey privateKey = domainKeyPair.getPrivate();

        // config is the parent of config/keys, so the certificate data goes into the config
        // folder, not into keys.
        final Path configPath = keysPath.getParent();
        CertificateUtil.storeCertificateData(configPath, certificate, privateKey, domain, port);

        log.info("Certificado emitido com sucesso.");
    }
}
