/*
 * Runs the ESB engine against one real runtime container started once for the class and stopped
 * after all tests. Both tests use the same three free ports, and the container's log output goes
 * to ports[2], the engine's runtime log port. One test installs, configures, logs and removes a
 * route KAR. It also checks that a second task is refused the same KAR. The other test uninstalls
 * the KAR while the engine is down and expects a restarted engine on the same folder to install it
 * again. await polls a condition for up to 30 s.
 */
package org.talend.ipaas.rt.dsrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.ipaas.rt.dsrunner.common.ExecutionState.FAILED;
import static org.talend.ipaas.rt.dsrunner.common.ExecutionState.RUNNING;
import static org.talend.ipaas.rt.dsrunner.common.ExecutionState.UNDEPLOYED;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.core.LogEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.dsrunner.common.ExecutionState;
import org.talend.ipaas.rt.dsrunner.common.StateReport;

/**
 * Routes (KARs) in the runtime container, a real Karaf started for these tests.
 */
class EsbKarTest {

    /**
     * The KAR name as the container lists it: sample-route followed by the artifact version.
     */
    private static final String KAR = "sample-route-" + SampleArtifacts.VERSION;

    /**
     * Static, so the container and every engine share one folder for the whole class; each test
     * gives its engine its own subfolder.
     */
    @TempDir
    static Path dir;

    static int[] ports;

    static RuntimeContainer runtime;

    @BeforeAll
    static void startRuntime() throws Exception {
        // The first two ports go to the engine, and ports[2] also goes to the container as its log
        // target.
        ports = EsbEngine.freePorts(3);
        runtime = new RuntimeContainer(dir, ports[2]);
    }

    @AfterAll
    static void stopRuntime() throws Exception {
        runtime.close();
    }

    @Test
    void routeKarIsInstalledConfiguredLoggedAndRemoved() throws Exception {
        try (EsbEngine engine = new EsbEngine(dir.resolve("engine1"), ports, runtime.jmxUrl)) {
            FlowDeployInfo route = SampleArtifacts.route("route-1", "te-1");
            List<ExecutionState> reported = new CopyOnWriteArrayList<>();
            // The callback records every state the runner reports for this task.
            StateReport report = engine.runner.startExecution(route, "Production", null, route.getMdc(),
                    (state, message, finalize, port) -> reported.add(state));

            assertEquals(RUNNING, report.getExecutionState(), report.getErrorMessage());
            assertTrue(reported.contains(RUNNING));
            assertTrue(runtime.installedKars().contains(KAR));
            // The route's configuration pid carries the context name that was passed to
            // startExecution.
            assertEquals("Good day", runtime.config("sample-route").get("greeting"));
            assertEquals("Production", runtime.config("sample-route").get("context"));
            assertEquals(RUNNING, engine.runner.getCurrentState("te-1", null).getExecutionState());
            // the route's own log lines come back with the task's MDC
            await(() -> !engine.loggedEvents("te-1", "sample-route: Good day").isEmpty());
            LogEvent line = engine.loggedEvents("te-1", "sample-route: Good day").get(0);
            // These values come from the MDC that SampleArtifacts builds: the task execution id
            // and account acc-1.
            assertEquals("te-1", line.getContextData().getValue("flowExecutionId"));
            assertEquals("acc-1", line.getContextData().getValue("accountID"));

            // a second task cannot install the same KAR
            FlowDeployInfo other = SampleArtifacts.route("route-2", "te-2");
            StateReport refused = engine.runner.startExecution(other, "Production", null, other.getMdc(), null);
            assertEquals(FAILED, refused.getExecutionState());
            assertTrue(refused.getErrorMessage().startsWith("Duplicate installation of kar " + KAR), refused.getErrorMessage());
            // The refused task leaves no state behind.
            assertFalse(engine.runner.hasState("te-2"));

            assertEquals(UNDEPLOYED, engine.runner.stopExecution("te-1", null).getExecutionState());
            assertFalse(runtime.installedKars().contains(KAR));
            // Stopping removes both the KAR and its configuration pid, which config reports as
            // null.
            assertNull(runtime.config("sample-route"));
        }
    }

    @Test
    void karLostWhileTheEngineWasDownIsRedeployedAtItsRestart() throws Exception {
        // Both engines use this home, so the restarted one reads what the first one recorded.
        Path home = dir.resolve("engine2");
        try (EsbEngine engine = new EsbEngine(home, ports, runtime.jmxUrl)) {
            FlowDeployInfo route = SampleArtifacts.route("route-3", "te-3");
            assertEquals(RUNNING, engine.runner.startExecution(route, "Default", null, route.getMdc(), null).getExecutionState());
        }
        // The KAR disappears from the container while no engine is running.
        runtime.kars().uninstall(KAR);

        try (EsbEngine restarted = new EsbEngine(home, ports, runtime.jmxUrl)) {
            // The restarted engine knows te-3 from its home folder and has already put the KAR
            // back by the time its constructor returns.
            assertTrue(restarted.runner.hasState("te-3"));
            assertTrue(runtime.installedKars().contains(KAR));
            assertEquals(RUNNING, restarted.runner.getCurrentState("te-3", null).getExecutionState());
            assertEquals(UNDEPLOYED, restarted.runner.stopExecution("te-3", null).getExecutionState());
        }
    }

    /**
     * 60 checks 500 ms apart allow about 30 s; the final assertTrue checks once more, so a
     * condition met during the last pause still passes.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(500);
        }
        assertTrue(condition.getAsBoolean());
    }
}
