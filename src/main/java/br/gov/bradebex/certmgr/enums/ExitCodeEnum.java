/*
 * Maps each kind of job failure to the numeric process exit code the runner passes to System.exit;
 * zero means success.
 */
package br.gov.bradebex.certmgr.enums;

import lombok.Getter;

@Getter
public enum ExitCodeEnum {

    SUCCESS(0),
    DOMAIN_EXCEPTION(1),
    BIND_CHALLENGE_EXCEPTION(2),
    BIND_SSL_EXCEPTION(3),
    CERTIFICATE_GENERAL_EXCEPTION(4),
    CERTIFICATE_ALREADY_ISSUED(5),
    UNEXPECTED_EXCEPTION(6);

    private final int code;

    ExitCodeEnum(final int code) {
        this.code = code;
    }
}
