/*
 * Runtime exception that carries an ExitCodeEnum, so the command runner can turn a failure into a
 * specific process exit code and log its message. getExitCode also satisfies Spring Boot's
 * ExitCodeGenerator contract.
 */
package br.gov.bradebex.certmgr.exception;

import br.gov.bradebex.certmgr.enums.ExitCodeEnum;

import org.springframework.boot.ExitCodeGenerator;

public class CertMgrException extends RuntimeException implements ExitCodeGenerator {

    private final ExitCodeEnum exitCodeEnum;
    private final String message;

    public CertMgrException(final ExitCodeEnum exitCode, final String message) {
        super(message);
        this.exitCodeEnum = exitCode;
        this.message = message;
    }

    /**
     * Without an explicit code, a failure counts as a general certificate error (code 4).
     */
    public CertMgrException(String message) {
        this(ExitCodeEnum.CERTIFICATE_GENERAL_EXCEPTION, message);
    }

    @Override
    public int getExitCode() {
        return this.exitCodeEnum.getCode();
    }

    public ExitCodeEnum getExitCodeEnum() {
        return this.exitCodeEnum;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
