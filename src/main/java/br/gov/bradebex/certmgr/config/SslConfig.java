/*
 * Holds the domain, key store password and HTTPS port read from Spring properties for the renew
 * path. The domain and password default to empty text when unset, and the port defaults to 443.
 */
package br.gov.bradebex.certmgr.config;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Getter
public class SslConfig {

    private final String domain;
    private final String keyStorePassword;
    private final int serverPort;

    public SslConfig(
        @Value("${certmgr.domain:}") final String domain,
        @Value("${server.ssl.key-store-password:}") final String keyStorePassword,
        @Value("${server.port:443}") final int serverPort
    ) {
        this.domain = domain;
        this.keyStorePassword = keyStorePassword;
        this.serverPort = serverPort;
    }
}
