/*
 * Checks whether a host string is a resolvable domain name, and whether a port number is in range
 * and free to bind.
 */
package br.gov.bradebex.certmgr.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtil {

  private static final Logger log = LoggerFactory.getLogger(NetworkUtil.class);

  public static final String VALID_DOMAIN_REGEX_PATTERN = "^(?=.*\\.)[A-Za-z0-9-.]+$";

  public static boolean isDomainValid(String host) {

    if (StringUtil.isNullOrEmpty(host)) {
      return false;
    }

    // The pattern needs at least one dot and allows only letters, digits, hyphens and dots.
    if (!host.matches(VALID_DOMAIN_REGEX_PATTERN)) {
      return false;
    }

    try {
      return !InetAddress.getByName(host).getHostAddress().equals(host);
    }
    catch (Exception ignored) {
    }

    return false;
  }

  public static boolean isPortAvailable(int port) {
    try (ServerSocket serverSocket = new ServerSocket()) {
      serverSocket.setReuseAddress(true);
      // Binding on the wildcard address succeeds only if no other socket holds the port, and the
      // socket closes right after.
      serverSocket.bind(new InetSocketAddress(port));
      return true;
    }
    catch (IOException ignored) {
    }
    return false;
  }

  public static boolean isPortValid(final int port) {
    return port >= 1 && port <= 65535;
  }

  private NetworkUtil() {
  }
}
