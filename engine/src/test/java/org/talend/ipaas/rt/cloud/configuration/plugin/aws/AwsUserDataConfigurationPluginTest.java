/*
 * Runs the plugin against a local HTTP server that serves the text in userData at
 * /latest/user-data, whose URL reaches the plugin through a system property. ConfigurationAdmin is
 * a Mockito mock: each configuration it hands out stores its update in updates under its pid, so
 * the tests assert on what the plugin writes.
 */
package org.talend.ipaas.rt.cloud.configuration.plugin.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import com.sun.net.httpserver.HttpServer;

public class AwsUserDataConfigurationPluginTest {

    private HttpServer server;

    private String userData;

    private final Map<String, Dictionary<String, Object>> updates = new HashMap<>();

    @BeforeEach
    public void startMetadataEndpoint() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/latest/user-data", exchange -> {
            // userData is read on each request, so a test can change it between two plugin runs.
            byte[] body = userData.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("talend.cloud.aws.userdata.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/latest/user-data");
    }

    @AfterEach
    public void stop() {
        server.stop(0);
        // Clearing the property keeps a stopped server's URL from reaching later tests in the same
        // JVM.
        System.clearProperty("talend.cloud.aws.userdata.url");
    }

    private ConfigurationAdmin configurationAdmin() throws Exception {
        ConfigurationAdmin admin = mock(ConfigurationAdmin.class);
        when(admin.getConfiguration(anyString())).thenAnswer(call -> {
            String pid = call.getArgument(0);
            Configuration configuration = mock(Configuration.class);
            when(configuration.getPid()).thenReturn(pid);
            // Only this pid has existing properties; the first test checks that the engine name
            // survives next to the written key, so the plugin keeps existing values when it
            // updates.
            if ("preauthorized.key".equals(pid)) {
                Hashtable<String, Object> existing = new Hashtable<>();
                existing.put("remote.engine.name", "engine-1");
                when(configuration.getProperties()).thenReturn(existing);
            }
            // A later update of the same pid replaces the earlier dictionary in updates.
            org.mockito.Mockito.doAnswer(update -> updates.put(pid, update.getArgument(0))).when(configuration)
                    .update(org.mockito.ArgumentMatchers.<Dictionary<String, ?>> any());
            return configuration;
        });
        return admin;
    }

    @Test
    public void mapsAliasesPidKeysAndObservabilityShorthandsOntoTheirPids() throws Exception {
        // Expected mapping: "key" goes to preauthorized.key, "url" to the pairing client's
        // pairing.service.url, "[pid]name=value" to that pid, and the two observability shorthands
        // expand into flags, making five pids in all.
        userData = "key=abc\n"
                + "url=http://127.0.0.1:1/pairing\n"
                + "[org.talend.ipaas.rt.deployment.agent].max.deployed.flows=3\n"
                + "[org.talend.ipaas.rt.observability].appenders=REST\n"
                + "[org.talend.ipaas.rt.observability.jobContextConfig].jobcontextinfos=a,b\n";

        new AwsUserDataConfigurationPlugin().setConfigurations(configurationAdmin());

        assertEquals("abc", updates.get("preauthorized.key").get("remote.engine.pre.authorized.key"));
        assertEquals("engine-1", updates.get("preauthorized.key").get("remote.engine.name"));
        assertEquals("http://127.0.0.1:1/pairing",
                updates.get("org.talend.ipaas.rt.pairing.client").get("pairing.service.url"));
        assertEquals("3", updates.get("org.talend.ipaas.rt.deployment.agent").get("max.deployed.flows"));
        Dictionary<String, Object> observability = updates.get("org.talend.ipaas.rt.observability");
        assertEquals("true", observability.get("omc.apm.enabled"));
        assertEquals("true", observability.get("omc.appender.rest.enabled"));
        // Size 2 shows that the appenders line itself is not written, only the two flags it
        // expands to.
        assertEquals(2, observability.size());
        Dictionary<String, Object> jobContext = updates.get("org.talend.ipaas.rt.observability.jobContextConfig");
        assertEquals("true", jobContext.get("karaf/a"));
        assertEquals("true", jobContext.get("karaf/b"));
        assertEquals(5, updates.size());
    }

    @Test
    public void bareDataIsTheKeyAndBlankDataChangesNothing() throws Exception {
        // Data of one bare line, once trimmed, is taken as the key.
        userData = "  abc  \n";
        new AwsUserDataConfigurationPlugin().setConfigurations(configurationAdmin());
        assertEquals("abc", updates.get("preauthorized.key").get("remote.engine.pre.authorized.key"));

        userData = " \n";
        // A fresh mock, so verify sees only the calls made for the blank data, which must not
        // fetch any configuration.
        ConfigurationAdmin untouched = configurationAdmin();
        new AwsUserDataConfigurationPlugin().setConfigurations(untouched);
        verify(untouched, never()).getConfiguration(anyString());
    }
}
