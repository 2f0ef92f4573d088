/*
 * Polling limits of 30 tries 3 s apart, and the renewal age threshold in days.
 */
package br.gov.bradebex.certmgr.service;

public class Constants {

    public static final int MAX_ATTEMPTS = 30;
    public static final long WAIT_TIME_MS = 3000L;
    public static final int RENEW_WAIT_DAYS = 5;

    private Constants() {
    }
}
