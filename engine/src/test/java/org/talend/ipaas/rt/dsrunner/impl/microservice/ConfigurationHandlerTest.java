/*
 * Checks that setting a microservice's server port finds application.properties through the config
 * location in the start script and writes the port as a new first line, keeping the existing
 * management port below it.
 */
package org.talend.ipaas.rt.dsrunner.impl.microservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationHandlerTest {

    @TempDir
    Path dir;

    @Test
    void theServerPortIsWrittenBesideTheManagementServerPort() throws Exception {
        // For the assertion to hold, $ROOT_PATH must resolve to the script's folder, where
        // config/application.properties is created next.
        Path script = Files.writeString(dir.resolve("ms.sh"), "java -jar $ROOT_PATH/ms.jar "
                + "--spring.config.location=$ROOT_PATH/config/application.properties,$ROOT_PATH/config/contexts/Default.properties\n");
        Path properties = Files.createDirectories(dir.resolve("config")).resolve("application.properties");
        Files.writeString(properties, "management.server.port=9001\n");
        FileHandler files = mock(FileHandler.class);
        // The handler reaches the script only through the mocked file handler, keyed by execution
        // id and name.
        when(files.getExecutionFiles("te-1", "ms")).thenReturn(List.of(script.toFile()));
        ConfigurationHandler handler = new ConfigurationHandler();
        handler.setFileHandler(files);

        handler.configureServerPort("te-1", "ms", 8065);

        assertEquals("server.port=8065\nmanagement.server.port=9001\n", Files.readString(properties));
    }
}
