/*
 * Gets an ACME account on the Let's Encrypt staging or production server and proves control of a
 * domain through the HTTP-01 challenge. It returns the order for SignerService to finish.
 * authorize first loads the account from its key pair and creates a new order for the domain. For
 * each authorization that is not yet valid, it starts a temporary port 80 server that answers the
 * challenge, triggers the challenge and polls until the status is valid, invalid or the attempts
 * run out.
 */
package br.gov.bradebex.certmgr.service;

import br.gov.bradebex.certmgr.exception.CertMgrException;
import br.gov.bradebex.certmgr.util.CertificateUtil;
import br.gov.bradebex.certmgr.util.PathUtil;

import java.nio.file.Path;
import java.security.KeyPair;

import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AuthorizerService {

    private static final Logger log = LoggerFactory.getLogger(AuthorizerService.class);

    public Order authorize(final String domain, final boolean isStaging) throws Exception {
        final Account account = loadOrCreateUserAccount(isStaging);


        final Order order = account.newOrder().domains(domain).create();
        for (final Authorization auth : order.getAuthorizations()) {

            // An authorization the server already reports as VALID needs no challenge and no
            // server.
            if (auth.getStatus() == Status.VALID) {
                log.info("Autorização realizada sem a necessidade do desafio.");
                continue;
            }

            final Http01Challenge challenge = auth.findChallenge(Http01Challenge.class);

            if (challenge == null) {
                throw new CertMgrException("Desafio HTTP-01 não disponível.");
            }

            // Servidor web para o desafio
            log.info("Iniciando servidor de desafio...");
            // The server has to be listening before trigger, because the CA may fetch the token at
            // once. It binds port 80, which is why ValidatorService checks that port first.
            final ChallengeWebServer challengeServer = new ChallengeWebServer(challenge);
            challengeServer.start();
            // Ativa desafio
            challenge.trigger();

            // Aguarda validação do desafio
            int attempts = Constants.MAX_ATTEMPTS;
            // Polls at most MAX_ATTEMPTS times with WAIT_TIME_MS pauses, so 30 × 3 s is about 90
            // s. INVALID is a final ACME state, so it ends the wait early. Each update refreshes
            // the status from the server before the next check.
            while (auth.getStatus() != Status.VALID && attempts-- > 0) {

                if (auth.getStatus() == Status.INVALID) {
                    break;
                }

                auth.update();
                Thread.sleep(Constants.WAIT_TIME_MS);
            }

            // Desativar o servidor web
            challengeServer.stop();

            // Reached on INVALID or when the attempts ran out; the server was already stopped
            // above.
            if (auth.getStatus() != Status.VALID) {
                log.error("Status da autorização inesperado: {}", auth.getStatus());
                throw new CertMgrException("Falha na validação do desafio.");
            }
        }

        log.info("Autorização concluída com sucesso.");
        return order;
    }

    /**
     * The key pair always comes from config/keys/user.key under the working directory, so every
     * run presents the same key to the ACME server. The terms of service are accepted without
     * asking.
     */
    private Account loadOrCreateUserAccount(final boolean isStaging) throws Exception {
        final Path keyPath = PathUtil.getWorkingDir().resolve("config/keys/user.key");
        final KeyPair userKeyPair = CertificateUtil.loadOrCreateKeyPair(keyPath);
        final String serverUri = isStaging ? "acme://letsencrypt.org/staging" : "acme://letsencrypt.org";
        final Session session = new Session(serverUri);
        return new AccountBuilder()
            .agreeToTermsOfService()
            .useKeyPair(userKeyPair)
            .create(session);
    }
}
