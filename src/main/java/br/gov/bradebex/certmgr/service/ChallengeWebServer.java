/*
 * Minimal HTTP server on port 80 that answers one HTTP-01 challenge. A request for
 * /.well-known/acme-challenge/<token> that matches the challenge token gets the key authorization
 * text, and anything else gets 404. The server is built in the constructor but only listens
 * between start and stop, which AuthorizerService calls around triggering the challenge.
 */
package br.gov.bradebex.certmgr.service;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.shredzone.acme4j.challenge.Http01Challenge;

public class ChallengeWebServer {

    private static final int PORT = 80;
    private static final String CHALLENGE_PATH = "/.well-known/acme-challenge/";

    private final HttpServer httpServer;
    private final Http01Challenge challenge;

    private HttpServer bootstrapServer() {
        // SO_REUSEADDR lets port 80 be bound again right after a previous challenge server closed,
        // which happens when authorize loops over several authorizations.
        return ServerBootstrap.bootstrap()
            .setSocketConfig(SocketConfig.custom().setSoReuseAddress(true).build())
            .setListenerPort(PORT)
            .registerHandler("*", new RequestHandler())
            .create();
    }

    public void start() throws IOException {
        httpServer.start();
    }

    public void stop() {
        httpServer.stop();
    }

    public ChallengeWebServer(final Http01Challenge challenge) {
        this.httpServer = bootstrapServer();
        this.challenge = challenge;
    }

    /**
     * The token is the raw URI after the prefix, so a query string or a trailing slash makes it
     * fail to match and returns 404. Example: /.well-known/acme-challenge/abc with token abc
     * returns 200 and the authorization.
     */
    private class RequestHandler implements HttpRequestHandler {
        @Override
        public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
            final String uri = request.getRequestLine().getUri().trim();

            if (uri.startsWith(CHALLENGE_PATH)) {
                final String token = uri.substring(CHALLENGE_PATH.length());

                if (token.equals(challenge.getToken())) {
                    response.setStatusCode(HttpStatus.SC_OK);
                    response.setEntity(new StringEntity(challenge.getAuthorization()));
                    return;
                }
            }

            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            response.setEntity(new StringEntity("Not Found"));
        }
    }
}
