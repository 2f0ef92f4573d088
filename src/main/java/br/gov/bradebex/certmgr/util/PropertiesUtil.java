/*
 * Writes a Properties object to a file, replacing any earlier content.
 */
package br.gov.bradebex.certmgr.util;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

public class PropertiesUtil {

  public static void saveProperties(final Path filePath,
                                    final Properties properties) throws IOException {

    try (FileWriter fileWriter = new FileWriter(filePath.toFile())) {
      // With a null comment, only the timestamp line is written before the entries.
      properties.store(fileWriter, null);
    }
  }

  private PropertiesUtil() {
  }
}
