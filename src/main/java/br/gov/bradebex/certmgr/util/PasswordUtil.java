/*
 * Builds random 32-character passwords, drawing each character on its own from a shared
 * SecureRandom over a 62-character alphabet.
 */
package br.gov.bradebex.certmgr.util;

import java.security.SecureRandom;

public class PasswordUtil {

  private static final String CHARACTERS =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final int PASSWORD_LENGTH = 32;
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Letters and digits only, so the password needs no escaping in ssl.properties.
   */
  public static String generatePassword() {
    final StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
    for (int i = 0; i < PASSWORD_LENGTH; i++) {
      // nextInt(62) returns 0 to 61, so every index is valid and each character is equally likely
      // at every position.
      password.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
    }
    return password.toString();
  }

  private PasswordUtil() {
  }
}
