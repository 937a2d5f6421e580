/*
 * Runs the sample microservice zip as a process of this machine under a freshly built engine, with
 * no runtime container behind it. JUnit makes a new instance per test, so every test has its own
 * folder and three new free ports. The tests cover starting with settings, a health failure,
 * finding a running microservice again after an engine restart, and getting log lines and metrics
 * from it. Every test waits for RUNNING through awaitRunning, talks to the service over HTTP with
 * get, and stops the execution at the end so no process outlives it.
 */
package org.talend.ipaas.rt.dsrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.ipaas.rt.dsrunner.EsbKarTest.await;
import static org.talend.ipaas.rt.dsrunner.common.ExecutionState.FAILED;
import static org.talend.ipaas.rt.dsrunner.common.ExecutionState.RUNNING;
import static org.talend.ipaas.rt.dsrunner.common.ExecutionState.UNDEPLOYED;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.core.LogEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.dsrunner.common.StateReport;

/**
 * Microservices as processes of this machine: the stand-in microservice's sample zip.
 */
class EsbMicroserviceTest {

    /** No runtime container: these tests use none. */
    private static final String NO_RUNTIME = "service:jmx:rmi:///jndi/rmi://127.0.0.1:1/karaf-trun";

    @TempDir
    Path dir;

    /**
     * freePorts wraps the checked exception because a field initializer of a class with only the
     * implicit constructor cannot throw one.
     */
    final int[] ports = freePorts();

    @Test
    void microserviceIsUnpackedConfiguredStartedAndRemoved() throws Exception {
        try (EsbEngine engine = new EsbEngine(dir, ports, NO_RUNTIME)) {
            FlowDeployInfo ms = SampleArtifacts.microservice("ms-1", "te-1");
            List<Integer> reportedPorts = new CopyOnWriteArrayList<>();
            // The map is passed as the task's settings, and the callback records each port the
            // runner reports.
            StateReport report = engine.runner.startExecution(ms, "Production", Map.of("greeting", "Hi"), ms.getMdc(),
                    (state, message, finalize, port) -> reportedPorts.add(port));

            assertEquals(RUNNING, report.getExecutionState(), report.getErrorMessage());
            // The first microservice gets the start of the port range, ports[0].
            assertEquals(ports[0], report.getMsPortNumber());
            assertTrue(reportedPorts.contains(ports[0]));
            Path folder = dir.resolve("microservices/te-1");
            // The port is written into the unpacked service's application.properties under the
            // task's folder.
            assertTrue(Files.readString(folder.resolve("microservice-stub/config/application.properties"))
                    .contains("server.port=" + ports[0]));
            awaitRunning(engine, "te-1");
            // The greeting setting from the start call is what the service answers with.
            assertEquals("Hi from greeting\n", get(ports[0], "/services/greeting"));

            assertEquals(UNDEPLOYED, engine.runner.stopExecution("te-1", null).getExecutionState());
            // After stopping, the folder is gone and nothing listens on the port, so a request
            // fails with ConnectException.
            assertFalse(Files.exists(folder));
            assertThrows(ConnectException.class, () -> get(ports[0], "/health"));
        }
    }

    @Test
    void unhealthyMicroserviceIsReportedFailed() throws Exception {
        try (EsbEngine engine = new EsbEngine(dir, ports, NO_RUNTIME)) {
            FlowDeployInfo ms = SampleArtifacts.microservice("ms-2", "te-2");
            // No disk has Long.MAX_VALUE bytes free, so the service's disk-space health check
            // reports it down.
            engine.runner.startExecution(ms, "Default", Map.of("management.health.diskspace.threshold", String.valueOf(Long.MAX_VALUE)),
                    ms.getMdc(), null);
            List<Boolean> finalized = new CopyOnWriteArrayList<>();
            // Polls until the state is no longer UNREACHEABLE_STATE; on each poll the callback
            // records the finalize flag of any FAILED report.
            await(() -> engine.runner.getCurrentState("te-2", (state, message, finalize, port) -> {
                if (state == FAILED) {
                    finalized.add(finalize);
                }
            }).getExecutionState() != org.talend.ipaas.rt.dsrunner.common.ExecutionState.UNREACHEABLE_STATE);

            // Exactly one FAILED report came through, and it was final.
            assertEquals(List.of(true), finalized);
            assertEquals(UNDEPLOYED, engine.runner.stopExecution("te-2", null).getExecutionState());
        }
    }

    @Test
    void runningMicroserviceIsFoundAgainAfterAnEngineRestart() throws Exception {
        try (EsbEngine engine = new EsbEngine(dir, ports, NO_RUNTIME)) {
            FlowDeployInfo ms = SampleArtifacts.microservice("ms-3", "te-3");
            engine.runner.startExecution(ms, "Default", null, ms.getMdc(), null);
            awaitRunning(engine, "te-3");
        }
        // Same folder and ports: the service process started by the first engine is expected to be
        // found again on ports[0] after that engine closed.
        try (EsbEngine restarted = new EsbEngine(dir, ports, NO_RUNTIME)) {
            assertTrue(restarted.runner.hasState("te-3"));
            awaitRunning(restarted, "te-3");
            assertEquals(ports[0], restarted.runner.getCurrentState("te-3", null).getMsPortNumber());
            assertEquals(UNDEPLOYED, restarted.runner.stopExecution("te-3", null).getExecutionState());
        }
    }

    @Test
    void logLinesAndMetricsOfAMicroserviceReachTheEngineLog() throws Exception {
        try (EsbEngine engine = new EsbEngine(dir, ports, NO_RUNTIME)) {
            FlowDeployInfo ms = SampleArtifacts.microservice("ms-4", "te-4");
            engine.runner.startExecution(ms, "Default", null, ms.getMdc(), null);
            awaitRunning(engine, "te-4");
            get(ports[0], "/services/greeting");

            // The request's log line reaches the engine over the log socket on ports[1], carrying
            // the task's MDC.
            await(() -> !engine.loggedEvents("te-4", "Request GET /services/greeting").isEmpty());
            LogEvent line = engine.loggedEvents("te-4", "Request GET /services/greeting").get(0);
            assertEquals("te-4", line.getContextData().getValue("flowExecutionId"));
            assertEquals("ms-4", line.getContextData().getValue("flowID"));

            // collectMetrics writes to System.err; it is captured for the check and restored in
            // finally so later output is not lost.
            PrintStream err = System.err;
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            System.setErr(new PrintStream(log, true));
            try {
                engine.metricsCollector.collectMetrics();
            } finally {
                System.setErr(err);
            }
            assertTrue(log.toString().contains("DS RUNNER METRIC - DS: [ServiceName:greeting] [Count:1]"), log.toString());
            // Only cleanup, so the result is not checked.
            engine.runner.stopExecution("te-4", null);
        }
    }

    private static void awaitRunning(EsbEngine engine, String taskExecutionId) throws InterruptedException {
        await(() -> engine.runner.getCurrentState(taskExecutionId, null).getExecutionState() == RUNNING);
    }

    private static String get(int port, String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static int[] freePorts() {
        try {
            return EsbEngine.freePorts(3);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
