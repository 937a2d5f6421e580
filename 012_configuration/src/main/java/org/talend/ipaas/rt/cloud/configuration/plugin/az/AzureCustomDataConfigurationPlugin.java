/*
 * Supplies Azure custom data as the text that the base plugin parses. loadData checks a fixed file
 * path once a second, up to a count set by a system property. doRead returns the file's trimmed
 * contents, decoded from base 64 when another system property enables it.
 */
package org.talend.ipaas.rt.cloud.configuration.plugin.az;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.talend.ipaas.rt.cloud.configuration.plugin.BaseEnvironmentConfigurationPlugin;

public class AzureCustomDataConfigurationPlugin extends BaseEnvironmentConfigurationPlugin {

    @Override
    protected String loadData() {
        final Path customData = Paths.get("/var/lib/cloud/instance/user-data.txt");

        // With the default of 120, up to 120 checks are made with 119 one-second pauses between
        // them; a count of zero or less skips the loop and returns empty data.
        final int retries = Integer.getInteger("talend.cloud.azure.customdata.retry.count", 120);
        for (int i = 0; i < retries; i++) {
            if (Files.exists(customData)) {
                return doRead(customData);
            }

            // There is no pause after the last check.
            if (retries - 1 > i) {
                Logger.getLogger(getClass().getName())
                        .info("/var/lib/cloud/instance/user-data.txt does not exists, will retry in 1s (" + (i + 1) + "/"
                                + retries + ")");
                try {
                    Thread.sleep(1000);
                } catch (final InterruptedException e) {
                    // The restored interrupt flag makes every later sleep throw at once, so the
                    // remaining checks run without waiting.
                    Thread.currentThread().interrupt();
                }
            }
        }
        Logger.getLogger(getClass().getName())
                .severe("/var/lib/cloud/instance/user-data.txt does not exists, configuration ignored");
        // Empty data gives the base class no properties, so no configuration is changed.
        return "";
    }

    private String doRead(final Path customData) {
        final String data;
        try (final BufferedReader reader = Files.newBufferedReader(customData)) {
            // Lines are joined with "\n", so multi-line base 64 keeps newlines that the basic
            // decoder rejects, and such data is returned undecoded.
            data = reader.lines().collect(Collectors.joining("\n")).trim();
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        // Boolean.getBoolean is true only when the property equals "true", ignoring case, so
        // decoding is off by default.
        if (Boolean.getBoolean("talend.cloud.azure.customdata.decode.enabled")) {
            try {
                return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
            } catch (final IllegalArgumentException e) { // not in base 64
                return data;
            }
        }
        return data;
    }
}
