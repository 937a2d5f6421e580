/*
 * Runs the Karaf shell actions for execution info, execution kill and graceful shutdown against
 * one WiredAgent shared by the class. Each action's injected fields are filled by hand from the
 * agent. Method-name ordering runs both execution tests before gracefulShutdown, because e sorts
 * before g.
 */
package org.talend.ipaas.rt.deployment.agent.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.nio.file.Path;
import java.util.Map;

import org.apache.karaf.shell.support.CommandException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.FlowActivityEvent;
import org.talend.ipaas.rt.common.event.data.RedeployCause;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo.FlowStatus;
import org.talend.ipaas.rt.common.model.FlowActivityInfo.FlowSubStatus;
import org.talend.ipaas.rt.deployment.agent.impl.WiredAgent;

/**
 * The tre: commands on a running agent, with the services Karaf hands them (the graceful shutdown
 * last: the agent takes no deployment after it).
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class ExecutionCommandsTest {

    /**
     * Static, so that the one folder exists before start builds the agent in it.
     */
    @TempDir
    static Path karafBase;

    private static WiredAgent agent;

    @BeforeAll
    public static void start() throws Exception {
        agent = new WiredAgent(karafBase);
    }

    @AfterAll
    public static void stop() throws Exception {
        agent.close();
    }

    @Test
    public void executionInfoRefusesMalformedAndUnknownIds() {
        ExecutionInfoAction info = new ExecutionInfoAction();
        info.executionInfoStore = agent.executionInfoStore;

        info.executionId = "12345";
        // An id that is not a UUID is refused with a format message. A well-formed UUID that the
        // store does not know is refused as well.
        assertTrue(assertThrows(CommandException.class, info::execute).getMessage().endsWith("invalid execution id format."));
        info.executionId = "6f1c6b1e-2f4e-4c55-9d5a-0b7e3c1a9f10";
        assertThrows(CommandException.class, info::execute);
    }

    @Test
    public void executionKillTerminatesTheJobAsAnEngineShutdown() throws Exception {
        // sleepSeconds 60 keeps the job alive long enough to be killed. The test waits for the
        // starting activity and for the job process before it acts.
        DeployEvent deploy = agent.deployEvent("task-killed", Map.of("sleepSeconds", "60"));
        agent.send(deploy);
        activity(deploy, FlowStatus.STARTING_FLOW_EXECUTION);
        WiredAgent.waitFor(WiredAgent::jobRuns);

        ExecutionKillAction kill = new ExecutionKillAction();
        kill.executionInfoStore = agent.executionInfoStore;
        kill.deployer = agent.flowDeployer;
        kill.executionId = deploy.getFlowExecutionId();
        // The kill goes through the deployer. The job must be reported as terminated with the
        // shutdown sub-status, and its process must then disappear.
        kill.execute();

        FlowActivityInfo terminated = activity(deploy, FlowStatus.EXECUTION_TERMINATED);
        assertEquals(FlowSubStatus.EXECUTION_TERMINATED_SHUTDOWN, terminated.getFlowSubStatus());
        WiredAgent.waitFor(() -> !WiredAgent.jobRuns());
    }

    @Test
    public void gracefulShutdownSendsLaterDeploysBackAndHaltsTheEngine() throws Exception {
        GracefulShutdownAction shutdown = new GracefulShutdownAction();
        shutdown.deployer = agent.flowDeployer;
        shutdown.executionInfoStore = agent.executionInfoStore;
        shutdown.systemService = agent.systemService;
        // Both sleeps at zero let the shutdown run without its pauses.
        shutdown.sleepAfterStopDeployEventsProcessingSeconds = 0;
        shutdown.sleepAfterTerminatingJobDeploymentsSeconds = 0;
        shutdown.execute();
        DeployEvent later = agent.deployEvent("task-later", Map.of());
        // A deploy sent after the shutdown must come back on the response queue with cause
        // UNABLE_TO_DEPLOY_ON_ENGINE. The system service must then be asked to halt with "now"
        // within 10 seconds.
        agent.send(later);

        DeployEvent redeploy = agent.await(DeployEvent.class, d -> later.getFlowExecutionId().equals(d.getFlowExecutionId()));
        assertEquals(RedeployCause.UNABLE_TO_DEPLOY_ON_ENGINE, redeploy.getRedeployCause());
        verify(agent.systemService, timeout(10_000)).halt("now");
    }

    /**
     * Waits up to 20 seconds for this execution's activity with the given status; any other events
     * stay queued for later awaits.
     */
    private static FlowActivityInfo activity(DeployEvent deploy, FlowStatus status) throws InterruptedException {
        return agent.await(FlowActivityEvent.class, a -> deploy.getFlowExecutionId().equals(a.getActivityInfo().getFlowExecutionId())
                && status == a.getActivityInfo().getFlowStatus()).getActivityInfo();
    }
}
