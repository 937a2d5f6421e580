/*
 * Answers picocli's version request by loading helper-version.properties from the classpath and
 * returning a single line: the tool name followed by the stored version.
 */
package org.talend.ipaas.flow.helper.service;

import java.io.InputStream;
import java.util.Properties;

import picocli.CommandLine.IVersionProvider;

/**
 * Gives --version the tool's version, read from helper-version.properties that the build fills.
 */
public class VersionProviderService implements IVersionProvider {

    @Override
    public String[] getVersion() throws Exception {
        Properties properties = new Properties();
        try (InputStream in = VersionProviderService.class.getResourceAsStream("/helper-version.properties")) {
            // A missing resource leaves the properties empty, so the version reads "unknown"
            // instead of the call failing.
            if (in != null) {
                properties.load(in);
            }
        }
        return new String[] {"talend-re-helper " + properties.getProperty("version", "unknown")};
    }
}
