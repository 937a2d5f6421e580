/*
 * Tests the engine's pairing against a PairingCloudService published on a RestServer at a free
 * loopback port; both are new for each test. Each test builds a WiredEngine from the configuration
 * pids it passes in and pairs it in one of three ways: a pre-authorized key in its configuration,
 * the configuration servlet, or the agent directly. It then watches both sides: the pids the
 * engine writes, calls on the engine's mocked services verified with Mockito timeouts, and the
 * heartbeats the cloud records for cloudEngine. The cloud side changes state and configuration
 * through setState and setConfigProperty. Because the engine works on its own threads, checks poll
 * with await or verify with a timeout.
 */
package org.talend.ipaas.stub.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talend.ipaas.model.metadata.EnvironmentVersion;
import org.talend.ipaas.rt.engine.model.EngineState;
import org.talend.ipaas.rt.pairing.PairingServiceException;
import org.talend.ipaas.rt.pairing.agent.ui.ConfigurationServlet;
import org.talend.ipaas.rt.pairing.client.PairingServiceClient;
import org.talend.ipaas.rt.utils.GsonJAXRSProvider;
import org.talend.ipaas.stub.cloud.PairingCloudService.Engine;

/**
 * The pairing jobs of the engine against the cloud stand-in's pairing service, run in-process on
 * 127.0.0.1.
 */
public class PairingJobsTest {

    private RestServer rest;

    private PairingCloudService cloud;

    private String url;

    private Engine cloudEngine;

    private WiredEngine engine;

    @BeforeEach
    public void startCloud() throws Exception {
        // Binding a socket to port 0 gets a free loopback port; the socket is closed so that
        // RestServer can bind that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        rest = new RestServer(port);
        // The engine configuration handed out by the cloud is built from this server's base URL.
        // That is why the dts.service.url written by a paired engine points at this server.
        cloud = new PairingCloudService(CloudStub.engineConfig(new Settings(), rest.getBaseUrl()), System.out);
        rest.publish("/pairing", cloud, new GsonJAXRSProvider(), new PairingExceptionMapper());
        url = rest.getBaseUrl() + "/pairing";
        // The cloud engine gives the id and pre-authorized key that the tests pair with and
        // compare against.
        cloudEngine = cloud.createEngine("re-1");
    }

    @AfterEach
    public void stop() throws Exception {
        // The engine may be null, either because the test stopped it itself or because it never
        // built one.
        if (null != engine) {
            engine.stop();
        }
        rest.close();
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, then asserts once more, so a condition
     * that never holds fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> beats() {
        // The copy is taken inside synchronized (cloud), so callers get a snapshot they can index
        // while heartbeats keep arriving.
        synchronized (cloud) {
            return new ArrayList<>(cloudEngine.beats);
        }
    }

    /** An engine paired through its agent, started again: heartbeats run. */
    private void startPairedEngine() throws Exception {
        // omc.enabled=false is given to the engine so that it can be seen in the heartbeat
        // content.
        engine = new WiredEngine(url, Map.of("org.talend.ipaas.rt.observability", Map.of("omc.enabled", "false")));
        engine.agent.pairEngine(cloudEngine.key, url);
        engine.agent.bind(engine.scheduler);
    }

    @Test
    public void pairsAtStartWithThePreAuthorizedKeyOfEtc() throws Exception {
        // The key is given in the preauthorized.key pid, so init pairs the engine without any call
        // from the test.
        engine = new WiredEngine(url, Map.of("preauthorized.key", Map.of("remote.engine.pre.authorized.key", cloudEngine.key)));
        engine.agent.init();

        // The test waits for the mvn pid as well as for pairing, because that configuration is
        // written after pairing succeeds.
        await(() -> engine.agent.isPaired() && !engine.pid("org.ops4j.pax.url.mvn").isEmpty());
        assertEquals(cloudEngine.id, engine.pid("org.talend.ipaas.rt.pairing.agent").get("remote.engine.id"));
        assertEquals(rest.getBaseUrl() + "/dts", engine.pid("org.talend.ipaas.rt.dts.client").get("dts.service.url"));
        assertEquals("engine", engine.pid("org.talend.ipaas.rt.eventsource.amq").get("activemq.broker.username"));
        verify(engine.featuresService, timeout(5000)).installFeature("remote-engine-agent");
    }

    @Test
    public void pairsThroughTheConfigurationPage() throws Exception {
        engine = new WiredEngine(url, Map.of("org.ops4j.pax.web", Map.of("org.osgi.service.http.port", "8181")));
        engine.agent.init();
        ConfigurationServlet servlet = new ConfigurationServlet();
        servlet.setAgent(engine.agent);

        // A GET shows the form. The POSTs that follow cover an empty key, a key the cloud does not
        // know (whose server message is shown) and the right key.
        assertTrue(call(servlet, "GET", null).contains("name=\"preAuthorizedKey\""));
        assertTrue(call(servlet, "POST", "").contains("paired: pre-authorized key is empty, please check"));
        assertTrue(call(servlet, "POST", "wrong-key").contains("paired: no engine has this pre-authorized key, please"));
        // After the two failed attempts the engine is still unpaired.
        assertFalse(engine.agent.isPaired());
        assertTrue(call(servlet, "POST", cloudEngine.key).contains("Remote Engine paired"));
        assertEquals(cloudEngine.id, engine.pid("org.talend.ipaas.rt.pairing.agent").get("remote.engine.id"));
        assertTrue(call(servlet, "GET", null).contains("already paired"));
    }

    /**
     * Mocks a request with the method and the two form parameters, and captures both the response
     * writer and the output stream. The result holds whatever the servlet wrote to either, so the
     * assertions work whichever one it uses.
     */
    private String call(ConfigurationServlet servlet, String method, String key) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn(method);
        when(request.getParameter("preAuthorizedKey")).thenReturn(key);
        when(request.getParameter("pairingServiceUrl")).thenReturn(url);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringWriter text = new StringWriter();
        HttpServletResponse response = mock(HttpServletResponse.class);
        when(response.getWriter()).thenReturn(new PrintWriter(text));
        // Bytes written go into the ByteArrayOutputStream; isReady always answers true, and the
        // write listener is ignored.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            @Override
            public void write(int b) {
                bytes.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        });
        servlet.service(request, response);
        // Byte output is decoded with the platform charset by ByteArrayOutputStream.toString, then
        // the writer's text is appended.
        return bytes + text.toString();
    }

    @Test
    public void sendsAHeartbootThenHeartbeatsAtTheIntervalAndALastInactiveOne() throws Exception {
        startPairedEngine();
        // Three beats are needed: the heartboot, then two heartbeats, whose timestamps give the
        // interval.
        await(() -> beats().size() >= 3);
        List<String> beats = beats();
        assertTrue(beats.get(0).contains("heartboot {") && beats.get(0).contains("engineRunId="
                + engine.executionInfoStore.getEngineRunId()), beats.get(0));
        assertTrue(beats.get(1).contains("heartbeat active=true {") && beats.get(1).contains("omc.enabled=false")
                && beats.get(1).contains("preAuthKey=" + cloudEngine.key) && beats.get(1).contains("version=1.0.0"), beats.get(1));
        // Each recorded beat starts with an Instant followed by a space. The gap between the
        // second and third beats must be at least 900 ms; for example, beats one second apart give
        // 1000 ms.
        Duration interval = Duration.between(Instant.parse(beats.get(1).split(" ")[0]), Instant.parse(beats.get(2).split(" ")[0]));
        assertTrue(interval.toMillis() >= 900, interval.toString());

        // engine is set to null so that stop() in AfterEach does not stop it a second time.
        engine.stop();
        engine = null;
        // The beats are read right after stop returns, so the inactive heartbeat must already have
        // been received by then.
        beats = beats();
        assertTrue(beats.get(beats.size() - 1).contains("heartbeat active=false {"), beats.get(beats.size() - 1));
    }

    @Test
    public void followsTheStatesTheCloudSetsUntilRetired() throws Exception {
        startPairedEngine();
        String dts = "org.talend.ipaas.rt.dts.client";
        // The new DTS URL is set on the cloud before the IDLE state, and the engine is expected to
        // write it into its pid. With IDLE it also drops its listener and stops the statistics
        // updater.
        cloud.setConfigProperty(cloudEngine, dts, "dts.service.url", rest.getBaseUrl() + "/dts2");
        cloud.setState(cloudEngine, EngineState.IDLE, true);
        await(() -> (rest.getBaseUrl() + "/dts2").equals(engine.pid(dts).get("dts.service.url")));
        verify(engine.eventSource, timeout(5000)).removeListenerAndConnection();
        verify(engine.statistics, timeout(5000)).stopContainerStatisticsUpdater();

        // The invocations are cleared so the ACTIVE checks count only calls made after this point.
        clearInvocations(engine.eventSource, engine.statistics);
        cloud.setState(cloudEngine, EngineState.ACTIVE, false);
        verify(engine.eventSource, timeout(5000).atLeastOnce()).startListener();
        verify(engine.statistics, timeout(5000).atLeastOnce()).startContainerStatisticsUpdater();

        // RETIRED makes the engine uninstall the remote-engine-agent feature.
        cloud.setState(cloudEngine, EngineState.RETIRED, false);
        verify(engine.featuresService, timeout(5000)).uninstallFeature("remote-engine-agent");

        // a retired engine ignores what comes after
        clearInvocations(engine.eventSource, engine.statistics);
        // The cloud now changes the URL to /dts3 and sets IDLE again, which a retired engine must
        // not act on.
        cloud.setConfigProperty(cloudEngine, dts, "dts.service.url", rest.getBaseUrl() + "/dts3");
        cloud.setState(cloudEngine, EngineState.IDLE, true);
        int seen = beats().size();
        // Two more beats give the engine time to hear from the cloud. The pid keeping /dts2 and no
        // listener removal show that both changes were ignored.
        await(() -> beats().size() >= seen + 2);
        verify(engine.eventSource, never()).removeListenerAndConnection();
        assertEquals(rest.getBaseUrl() + "/dts2", engine.pid(dts).get("dts.service.url"));
    }

    @Test
    public void aWrongKeyGivesTheServersMessage() {
        // The client is called directly with a key the cloud does not know; the exception carries
        // the server's message unchanged.
        PairingServiceException e = assertThrows(PairingServiceException.class, () -> new PairingServiceClient(url)
                .pairEngine("wrong-key", "key", "V1", EnvironmentVersion.VERSION_1_3, "re", null, "1.0.0"));
        assertEquals("no engine has this pre-authorized key", e.getMessage());
    }
}
