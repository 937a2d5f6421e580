/*
 * Runs the sample job through a job server client built by JobServerClientFactoryImpl with mocked
 * ConfigurationAdmin and lifecycle. One static setup starts the log4j and log4j2 socket servers,
 * builds the client and deploys the job once; each test then executes it with its own execution id
 * and context parameters. Tests check exit state, error text, killing, deployment failures and the
 * log lines that reach the "jobs" ListAppender. All tests share one client and one deployed job,
 * so each uses a distinct execution id to keep its log lines apart.
 */
package org.talend.ipaas.rt.jobserver.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.test.appender.ListAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.cm.ConfigurationAdmin;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.flow.container.JobExecutionLifecycle;
import org.talend.ipaas.rt.flow.controller.FlowExecutionListener;
import org.talend.ipaas.rt.flow.controller.JobExecution;
import org.talend.ipaas.rt.flow.controller.JobServerClient;
import org.talend.ipaas.rt.flow.controller.LostJobArtifactException;
import org.talend.ipaas.rt.flow.controller.ParameterValue;

/**
 * The job server client as the engine wires it, running the sample job (stubs/sample-job) through
 * the job server and taking its log lines through the log socket servers.
 */
public class JobServerClientFactoryImplTest {

    /**
     * Name under which the sample job is deployed and then executed by run.
     */
    private static final String JOB = "flow-1_0.1";

    /**
     * Configuration PID whose properties supply the job server ports and the secure contexts flag
     * to the factory.
     */
    private static final String SERVER_PID = "org.talend.remote.jobserver.server";

    @TempDir
    static Path karafBase;

    /**
     * Shared by both socket servers, the log context holder and the background run in
     * killEndsRunningJob; a cached pool adds threads as needed.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static JobExecutionLogContextHolder logContextHolder;

    private static JobServerClient client;

    /**
     * JUnit creates a new instance per test method, so each test gets its own listener mock and
     * verify sees only that test's calls.
     */
    private final FlowExecutionListener listener = mock(FlowExecutionListener.class);

    @BeforeAll
    public static void startJobServerClient() throws Exception {
        System.setProperty("karaf.base", karafBase.toString());
        JobExecutionLifecycle lifecycle = mock(JobExecutionLifecycle.class);
        Log4jSocketServer log4jServer = new Log4jSocketServer();
        Log4j2SocketServer log4j2Server = new Log4j2SocketServer();
        // Both servers listen on loopback, run on the shared executor and have the job fatal level
        // enabled, the setting the JOB_FATAL marker test runs under.
        for (AbstractLogSocketServer<?> server : List.of(log4jServer, log4j2Server)) {
            server.setHost("127.0.0.1");
            server.setExecutor(EXECUTOR);
            server.setJobLogFatalLevel(true);
        }
        logContextHolder = new JobExecutionLogContextHolder();
        logContextHolder.setExecutor(EXECUTOR);
        logContextHolder.setJobExecutionLifecycle(lifecycle);
        logContextHolder.setLog4jSocketServer(log4jServer);
        logContextHolder.setLog4j2SocketServer(log4j2Server);
        logContextHolder.init();

        // Deep stubs let the chained getConfiguration(...).getProperties() call be stubbed in one
        // line; the two ports and the disabled secure contexts are what the factory reads.
        ConfigurationAdmin configurationAdmin = mock(ConfigurationAdmin.class, RETURNS_DEEP_STUBS);
        when(configurationAdmin.getConfiguration(SERVER_PID, null).getProperties()).thenReturn(new Hashtable<>(Map.of(
                SERVER_PID + ".TalendJobServer.FILE_SERVER_PORT", "8001",
                SERVER_PID + ".TalendJobServer.COMMAND_SERVER_PORT", "8000",
                "org.talend.remote.jobserver.commons.config.JobServerConfiguration.SECURE_CONTEXTS", "false")));
        JobServerClientFactoryImpl factory = new JobServerClientFactoryImpl();
        factory.setMdcHolder(logContextHolder);
        factory.setStdOutErrTailExtractor(new StdOutErrTailExtractor());
        factory.setConfigurationAdmin(configurationAdmin);
        factory.setDefaultJobLogLevel("INFO");
        factory.setJobExecutionLifecycle(lifecycle);
        factory.init();
        client = factory.create();

        // The socket servers get their ports asynchronously, so setup waits until both report a
        // positive port before any job can log.
        await(() -> log4jServer.getPort() > 0 && log4j2Server.getPort() > 0);
        // The fresh karaf.base holds no jobs, so the job is absent before deployJob and present
        // after it.
        assertFalse(client.isJobDeployed(JOB));
        // The archive path is read from the sample.job.zip system property, which must be set
        // before the tests run.
        try (InputStream job = Files.newInputStream(Paths.get(System.getProperty("sample.job.zip")))) {
            client.deployJob(JOB, "demo", "sample_job", "0", job);
        }
        assertTrue(client.isJobDeployed(JOB));
    }

    @AfterAll
    public static void stop() {
        // Stops the log context holder started in setup and removes karaf.base so later tests do
        // not see it.
        logContextHolder.destroy();
        System.clearProperty("karaf.base");
    }

    @Test
    public void jobEndsWithExitCodeZero() throws IOException {
        // Without an exitCode parameter the run is expected to end normally, with no error
        // message.
        JobExecution execution = run("exec-ok", Map.of("message", "hello"));

        verify(listener).jobStarted("flow-1", "0.1", "exec-ok");
        assertFalse(execution.isStoppedWithError());
        assertFalse(execution.isUnableToRun());
        assertFalse(execution.isKilled());
        assertNull(execution.getErrorMessage());
    }

    @Test
    public void failedJobReportsExitCodeAndError() throws IOException {
        // Asking for exit code 1 makes the job fail; the error message is expected to join the
        // component line and the exception line.
        JobExecution execution = run("exec-failed", Map.of("exitCode", "1"));

        assertTrue(execution.isStoppedWithError());
        assertEquals(1, execution.getExitCode());
        assertEquals("Exception in component tJava_1 (sample_job)\n"
                + "java.lang.RuntimeException: the job was asked to end with exit code 1", execution.getErrorMessage());
    }

    @Test
    public void killEndsRunningJob() throws Exception {
        // Runs on the executor because executeJob returns only when the job ends; sleepSeconds 60
        // keeps the job alive long enough to be killed.
        Future<JobExecution> running = EXECUTOR.submit(() -> run("exec-killed", Map.of("sleepSeconds", "60")));
        verify(listener, timeout(10_000)).jobStarted("flow-1", "0.1", "exec-killed");
        // Repeats the stop on every poll until the background run has returned, for up to ten
        // seconds.
        await(() -> {
            try {
                client.stopJob("exec-killed");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return running.isDone();
        });

        assertTrue(running.get(1, SECONDS).isKilled());
    }

    @Test
    public void jobLogLinesReachEngineWithExecutionMdc() throws IOException {
        run("exec-logs", Map.of("message", "hello logs"));

        // Waits for at least two lines, one expected from each log framework, picked out by the
        // flowExecutionId MDC value set in run.
        List<LogEvent> lines = jobLines("exec-logs", 2);
        assertEquals(Set.of("log4j: hello logs", "log4j2: hello logs"),
                lines.stream().map(line -> line.getMessage().getFormattedMessage()).collect(Collectors.toSet()));
        for (LogEvent line : lines) {
            // Job loggers reach the engine under a jobexecution. prefix; accountID and flowID come
            // from the MDC passed in FlowDeployInfo.
            assertEquals("jobexecution.org.talend.ipaas.stub.job.SampleJob", line.getLoggerName());
            assertEquals("account-1", line.getContextData().getValue("accountID"));
            assertEquals("flow-1", line.getContextData().getValue("flowID"));
        }
    }

    @Test
    public void fatalJobLineGetsJobFatalMarker() throws IOException {
        run("exec-fatal", Map.of("exitCode", "2"));

        // With exit code 2, at least four lines are awaited; exactly two must contain "job
        // failed", and both must carry the JOB_FATAL marker.
        List<LogEvent> fatalLines = jobLines("exec-fatal", 4).stream()
                .filter(line -> line.getMessage().getFormattedMessage().contains("job failed")).collect(Collectors.toList());
        assertEquals(2, fatalLines.size());
        for (LogEvent line : fatalLines) {
            assertEquals("JOB_FATAL", line.getMarker().getName());
        }
    }

    @Test
    public void brokenArchiveIsNotDeployed() {
        IOException failure = assertThrows(IOException.class,
                () -> client.deployJob("broken_0.1", "demo", "broken", "0", new ByteArrayInputStream(new byte[] {1, 2, 3})));

        assertEquals("Failed to deploy job broken_0.1", failure.getMessage());
    }

    @Test
    public void jobUnknownToJobServerAsksForRedeployment() {
        // "lost_0.1" was never deployed, so executing it must raise LostJobArtifactException,
        // which asks for the job to be deployed again.
        assertThrows(LostJobArtifactException.class, () -> run("exec-lost", Map.of(), "lost_0.1"));
    }

    private JobExecution run(String executionId, Map<String, String> context) throws IOException {
        return run(executionId, context, JOB);
    }

    /**
     * Builds the deploy info with a fixed flow id and version and an MDC holding the execution id;
     * each context entry becomes a job parameter wrapped in a ParameterValue.
     */
    private JobExecution run(String executionId, Map<String, String> context, String job) throws IOException {
        FlowDeployInfo info = new FlowDeployInfo();
        info.setFlowId("flow-1");
        info.setFlowVersion("0.1");
        info.setFlowExecutionId(executionId);
        info.setMdc(Map.of("accountID", "account-1", "flowID", "flow-1", "flowExecutionId", executionId));
        info.setJobContextMetricInfo(List.of());
        Map<String, ParameterValue> parameters = context.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ParameterValue(entry.getValue())));
        return client.executeJob(job, parameters, List.of(), info, listener);
    }

    private static List<LogEvent> jobLines(String executionId, int count) {
        // The test logging configuration must define "jobs" as a ListAppender; getContext(false)
        // takes the current logger context.
        ListAppender jobs = LoggerContext.getContext(false).getConfiguration().getAppender("jobs");
        await(() -> lines(jobs, executionId).size() >= count);
        return lines(jobs, executionId);
    }

    private static List<LogEvent> lines(ListAppender jobs, String executionId) {
        // Matching on the flowExecutionId MDC entry keeps out lines of other executions in the
        // shared appender.
        return jobs.getEvents().stream().filter(line -> executionId.equals(line.getContextData().getValue("flowExecutionId")))
                .collect(Collectors.toList());
    }

    /**
     * Polls every 100 ms up to 100 times, about ten seconds; an interrupt restores the flag and
     * leaves the loop at once, so the check fails without waiting out the time.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("condition not met in 10 seconds");
    }
}
