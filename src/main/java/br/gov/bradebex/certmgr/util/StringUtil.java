/*
 * Holds a null-or-empty string check used before validating input.
 */
package br.gov.bradebex.certmgr.util;

public class StringUtil {

  public static boolean isNullOrEmpty(String str) {
    return str == null || str.isEmpty();
  }

  private StringUtil() {
  }
}
