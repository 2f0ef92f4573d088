/*
 * Turns off the installed certificate by deleting ssl.properties and container.p12 from the config
 * folder under the working directory; the files under config/keys stay in place.
 */
package br.gov.bradebex.certmgr.service;

import br.gov.bradebex.certmgr.util.PathUtil;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DisablerService {

    private static final Logger log = LoggerFactory.getLogger(DisablerService.class);

    public void disable() {
        final Path configPath = PathUtil.getWorkingDir().resolve("config");

        if (!configPath.toFile().exists()) {
            log.warn("Configuração não encontrada. Nenhuma ação será realizada.");
            return;
        }

        // The delete results are ignored, so a file that is already gone is not an error.
        configPath.resolve("ssl.properties").toFile().delete();
        configPath.resolve("container.p12").toFile().delete();

    }

}
