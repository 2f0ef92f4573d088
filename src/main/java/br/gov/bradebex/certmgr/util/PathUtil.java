/*
 * Creates directories and finds the directory the application runs from.
 */
package br.gov.bradebex.certmgr.util;

import br.gov.bradebex.certmgr.CertMgrApplication;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.system.ApplicationHome;

public class PathUtil {

  private static final Logger log = LoggerFactory.getLogger(PathUtil.class);

  public static void mkdirs(final Path path) {
    File file = path.toFile();
    if (file.exists()) {
      return;
    }
    // Also creates any missing parents; an existing path, even a file, is left alone.
    file.mkdirs();
  }

  public static Path getWorkingDir() {
    // ApplicationHome gives the folder holding the application's jar or classes, not the process
    // working directory.
    ApplicationHome applicationHome = new ApplicationHome(CertMgrApplication.class);
    return applicationHome.getDir().toPath();
  }

  private PathUtil() {
  }
}
