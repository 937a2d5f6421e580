/*
 * loadData fetches the user data with an HTTP GET, joins its lines with "\n" and trims the result.
 * Any I/O failure is logged and yields empty data, so the base class receives no configuration
 * instead of an exception.
 */
package org.talend.ipaas.rt.cloud.configuration.plugin.aws;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.talend.ipaas.rt.cloud.configuration.plugin.BaseEnvironmentConfigurationPlugin;

/**
 * Reads AWS instance user data from the instance metadata endpoint, whose address is the
 * talend.cloud.aws.userdata.url system property.
 */
public class AwsUserDataConfigurationPlugin extends BaseEnvironmentConfigurationPlugin {

    @Override
    protected String loadData() {
        // When the property is set, its value replaces the default address.
        final String address = System.getProperty("talend.cloud.aws.userdata.url", "http://169.254.169.254/latest/user-data");
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Each wait is capped at 5 seconds, so a host without the endpoint fails quickly
            // instead of relying on the default of no timeout.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                return reader.lines().collect(Collectors.joining("\n")).trim();
            } finally {
                // Runs after the reader is closed, whether reading succeeded or threw.
                connection.disconnect();
            }
        } catch (final IOException e) {
            Logger.getLogger(getClass().getName()).severe("Can't read user data from " + address + ", configuration ignored: " + e);
            return "";
        }
    }
}
