/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * The stand-in's settings: cloud-stub.properties from the classpath, each key overridable with a
 * system property of the same name.
 */
final class Settings {

    private final Properties defaults = new Properties();

    Settings() throws IOException {
        try (InputStream in = Settings.class.getResourceAsStream("/cloud-stub.properties")) {
            defaults.load(in);
        }
    }

    String get(String key) {
        return System.getProperty(key, defaults.getProperty(key));
    }

    int getInt(String key) {
        return Integer.parseInt(get(key).trim());
    }

    List<String> getList(String key) {
        return Arrays.stream(get(key).split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
