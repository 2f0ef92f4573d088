/*
 * Reissues the certificate for the domain and port already stored in SslConfig, running the same
 * authorize and sign steps as --enable. The runner calls ValidatorService.validateRenew before it.
 * isStaging here comes only from the environment flag, never from --verify.
 */
package br.gov.bradebex.certmgr.service;

import br.gov.bradebex.certmgr.config.SslConfig;

import lombok.AllArgsConstructor;

import org.shredzone.acme4j.Order;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class RenewerService {

    private static final Logger log = LoggerFactory.getLogger(RenewerService.class);

    private final AuthorizerService authorizerService;
    private final SignerService signerService;

    public void renew(final SslConfig sslConfig, final boolean isStaging) throws Exception {
        log.info("Renovando certificado...");
        final Order order = authorizerService.authorize(sslConfig.getDomain(), isStaging);
        signerService.sign(order, sslConfig.getDomain(), sslConfig.getServerPort());
    }
}
