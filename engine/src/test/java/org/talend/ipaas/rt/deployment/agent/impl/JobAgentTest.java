/*
 * Drives the job agent through WiredAgent: each test sends deploy, undeploy, shutdown or
 * connection events and awaits activities, redeploys or connection requests. One agent serves
 * every test, so all tests share its execution store, its job processes and its backlog of
 * unconsumed responses. A random execution id on each deploy, and helpers that filter on it, keep
 * the tests apart. Job log lines are read from the "jobs" ListAppender of the current Log4j
 * configuration.
 */
package org.talend.ipaas.rt.deployment.agent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.test.appender.ListAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.ipaas.model.metadata.Connection;
import org.talend.ipaas.model.metadata.connection.Params;
import org.talend.ipaas.model.metadata.connection.Value;
import org.talend.ipaas.rt.common.event.ConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.ContainerShutdownEvent;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.FlowActivityEvent;
import org.talend.ipaas.rt.common.event.RequestConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.UndeployEvent;
import org.talend.ipaas.rt.common.event.data.RedeployCause;
import org.talend.ipaas.rt.common.event.impl.EngineEventFactory;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo.FlowStatus;

/**
 * The jobs of the agent as the cloud sees them: events on the engine's input queue, activities on
 * the response queue (WiredAgent: the agent as jobs.xml wires it, the job server stand-in).
 */
public class JobAgentTest {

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
    public void deployedJobRunsAndItsEndIsReported() throws Exception {
        DeployEvent ok = agent.deployEvent("task-ok", Map.of("message", "hello"));
        agent.send(ok);
        // await puts skipped events back, so the starting and success activities can be awaited
        // one after the other whatever order they arrived in.
        activity(ok, FlowStatus.STARTING_FLOW_EXECUTION);
        activity(ok, FlowStatus.EXECUTION_SUCCESS);

        DeployEvent failing = agent.deployEvent("task-failing", Map.of("exitCode", "1"));
        agent.send(failing);
        // exitCode 1 makes the job fail. The failed activity's error message must name the
        // component and job and carry the exception text.
        assertEquals("Exception in component tJava_1 (sample_job)\n"
                + "java.lang.RuntimeException: the job was asked to end with exit code 1",
                activity(failing, FlowStatus.EXECUTION_FAILED).getErrorMessage());
    }

    @Test
    public void connectionParametersAreAskedForAndTheirSecretIsMaskedInTheJobLog() throws Exception {
        // connection_demo refers to conn-1, so the agent must ask for its parameters. The message
        // holds the secret that the job log has to hide.
        DeployEvent deploy = agent.deployEvent("task-connection", Map.of("connection_demo", "conn-1", "message", "pw s3cret"));
        agent.send(deploy);
        RequestConnectionParametersEvent request = agent.await(RequestConnectionParametersEvent.class,
                r -> deploy.getFlowExecutionId().equals(r.getRequestId()));
        // The request is matched by the execution id as its request id and must name exactly
        // conn-1.
        assertEquals(List.of("conn-1"), List.copyOf(request.getConnectionIds()));

        Params params = new Params();
        // The encrypted password goes through the mocked key pair manager, which unwraps
        // ENC(s3cret). The user value is not encrypted.
        params.setAdditionalProperty("connection_demo_password", value("ENC(s3cret)", true));
        params.setAdditionalProperty("connection_demo_user", value("alice", false));
        Connection connection = new Connection();
        connection.setParams(params);
        ConnectionParametersEvent answer = new EngineEventFactory().createEvent(ConnectionParametersEvent.class);
        answer.setAccountId(WiredAgent.ACCOUNT);
        answer.setContainerId("engine-1");
        // The answer repeats the request id, flow id and flow version of the request it answers.
        answer.setRequestId(request.getRequestId());
        answer.setFlowID(request.getFlowID());
        answer.setFlowVersion(request.getFlowVersion());
        answer.setConnections(Map.of("conn-1", connection));
        agent.send(answer);
        activity(deploy, FlowStatus.EXECUTION_SUCCESS);

        ListAppender jobs = LoggerContext.getContext(false).getConfiguration().getAppender("jobs");
        // Log lines arrive asynchronously, so the test first waits for this execution's two lines.
        // Each must end with the masked message and carry the account and flow ids in its context
        // data.
        WiredAgent.waitFor(() -> jobLines(jobs, deploy).size() == 2);
        for (LogEvent line : jobLines(jobs, deploy)) {
            assertTrue(line.getMessage().getFormattedMessage().endsWith(": pw ***"), line.getMessage().getFormattedMessage());
            assertEquals(WiredAgent.ACCOUNT, line.getContextData().getValue("accountID"));
            assertEquals("task-connection", line.getContextData().getValue("flowID"));
        }
    }

    @Test
    public void connectionParametersNotReceivedInTimeFailTheDeployment() throws Exception {
        // No answer is sent for conn-2. With the 2-second wait set in WiredAgent, the deployment
        // must fail and leave no execution info behind.
        DeployEvent deploy = agent.deployEvent("task-no-answer", Map.of("connection_demo", "conn-2"));
        agent.send(deploy);

        assertEquals("Connection parameters were not received in time.",
                activity(deploy, FlowStatus.DEPLOY_FAILED).getErrorMessage());
        assertFalse(agent.executionInfoStore.hasAnyExecutionInfo());
    }

    @Test
    public void undeployKillsTheRunningJob() throws Exception {
        // The undeploy names the running execution by account, flow, version and execution id. It
        // passes once the job process is gone and the store is empty.
        DeployEvent deploy = agent.deployEvent("task-undeployed", Map.of("sleepSeconds", "60"));
        agent.send(deploy);
        activity(deploy, FlowStatus.STARTING_FLOW_EXECUTION);
        WiredAgent.waitFor(WiredAgent::jobRuns);

        UndeployEvent undeploy = new EngineEventFactory().createEvent(UndeployEvent.class);
        undeploy.setAccountId(WiredAgent.ACCOUNT);
        undeploy.setFlowID(deploy.getFlowID());
        undeploy.setFlowVersion(deploy.getFlowVersion());
        undeploy.setFlowExecutionId(deploy.getFlowExecutionId());
        agent.send(undeploy);

        WiredAgent.waitFor(() -> !WiredAgent.jobRuns() && !agent.executionInfoStore.hasAnyExecutionInfo());
    }

    @Test
    public void shutdownEventHaltsTheEngine() throws Exception {
        ContainerShutdownEvent shutdown = new EngineEventFactory().createEvent(ContainerShutdownEvent.class);
        shutdown.setAccountId(WiredAgent.ACCOUNT);
        agent.send(shutdown);

        // Here halt is expected with no argument, unlike the graceful shutdown command, which
        // passes "now".
        verify(agent.systemService, timeout(10_000)).halt();
    }

    @Test
    public void eventOfAnotherAccountIsIgnored() throws Exception {
        DeployEvent deploy = agent.deployEvent("task-other-account", Map.of());
        // The acc-2 event goes first. Once the next acc-1 deploy has succeeded, drain must hold no
        // activity for the acc-2 task.
        deploy.setAccountId("acc-2");
        agent.send(deploy);
        DeployEvent next = agent.deployEvent("task-after-other-account", Map.of());
        agent.send(next);
        activity(next, FlowStatus.EXECUTION_SUCCESS);

        assertTrue(agent.drain().stream().noneMatch(e -> e instanceof FlowActivityEvent a
                && "task-other-account".equals(a.getActivityInfo().getFlowId())));
    }

    @Test
    public void duplicateDeployIsIgnored() throws Exception {
        DeployEvent deploy = agent.deployEvent("task-duplicate", Map.of("sleepSeconds", "3"));
        agent.send(deploy);
        activity(deploy, FlowStatus.STARTING_FLOW_EXECUTION);
        // The same deploy is sent again while the first run sleeps its 3 seconds. The starting and
        // success activities are consumed by the awaits, so drain must then hold no further
        // activity or deploy event with this execution id.
        agent.send(deploy);
        activity(deploy, FlowStatus.EXECUTION_SUCCESS);

        assertTrue(agent.drain().stream().noneMatch(e -> e instanceof FlowActivityEvent a
                && deploy.getFlowExecutionId().equals(a.getActivityInfo().getFlowExecutionId())
                || e instanceof DeployEvent d && deploy.getFlowExecutionId().equals(d.getFlowExecutionId())));
    }

    @Test
    public void deployBeyondTheMaximumOfDeployedTasksIsSentBack() throws Exception {
        // Two 5-second jobs fill the limit of deployed flows. The third deploy must come back with
        // REACHED_LIMIT_TASKS_ON_ENGINE, and no execution info may be stored for it.
        DeployEvent first = agent.deployEvent("task-limit-1", Map.of("sleepSeconds", "5"));
        DeployEvent second = agent.deployEvent("task-limit-2", Map.of("sleepSeconds", "5"));
        agent.send(first);
        agent.send(second);
        activity(first, FlowStatus.STARTING_FLOW_EXECUTION);
        activity(second, FlowStatus.STARTING_FLOW_EXECUTION);
        DeployEvent third = agent.deployEvent("task-limit-3", Map.of());
        agent.send(third);

        DeployEvent redeploy = agent.await(DeployEvent.class, d -> third.getFlowExecutionId().equals(d.getFlowExecutionId()));
        assertEquals(RedeployCause.REACHED_LIMIT_TASKS_ON_ENGINE, redeploy.getRedeployCause());
        assertNull(agent.executionInfoStore.getExecutionInfo("task-limit-3", "0.1", third.getFlowExecutionId()));
        // Waiting for both successes lets the two jobs finish before the shared agent serves
        // another test.
        activity(first, FlowStatus.EXECUTION_SUCCESS);
        activity(second, FlowStatus.EXECUTION_SUCCESS);
    }

    /**
     * Waits up to 20 seconds for this execution's activity with the given status; any other events
     * stay queued.
     */
    private static FlowActivityInfo activity(DeployEvent deploy, FlowStatus status) throws InterruptedException {
        return agent.await(FlowActivityEvent.class, a -> deploy.getFlowExecutionId().equals(a.getActivityInfo().getFlowExecutionId())
                && status == a.getActivityInfo().getFlowStatus()).getActivityInfo();
    }

    /**
     * Builds a connection parameter value carrying the given encrypted flag.
     */
    private static Value value(String text, boolean encrypted) {
        Value value = new Value();
        value.setValue(text);
        value.setEncrypted(encrypted);
        return value;
    }

    /**
     * The appender gathers lines from every test, so only lines whose flowExecutionId context
     * entry equals this deploy's execution id are kept.
     */
    private static List<LogEvent> jobLines(ListAppender jobs, DeployEvent deploy) {
        return jobs.getEvents().stream()
                .filter(line -> deploy.getFlowExecutionId().equals(line.getContextData().getValue("flowExecutionId")))
                .collect(Collectors.toList());
    }
}
