/*
 * Tracks per-execution log context for both socket servers: the MDC and compiled sensitive
 * patterns registered by setContext, and which socket streams are still sending logs for each
 * execution. The servers read this state through getMdc and getSensitiveParameters and report
 * streams opening and closing. cleanContext only schedules removal; a single-thread task running
 * every 200 ms removes an execution once it has no open streams, or forcibly after the wait
 * period, then tells the lifecycle that the job's logs were sent. init must run after both servers
 * and the executor are set.
 */
package org.talend.ipaas.rt.jobserver.client;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.common.tuple.Tuple;
import org.talend.ipaas.rt.common.utils.PasswordUtils;
import org.talend.ipaas.rt.flow.container.JobExecutionLifecycle;
import org.talend.ipaas.rt.flow.container.logging.MdcHolder;
import org.talend.ipaas.rt.flow.container.logging.MdcUtils;

public class JobExecutionLogContextHolder implements MdcHolder {

    private static final Logger LOG = LoggerFactory.getLogger(JobExecutionLogContextHolder.class);
    private static final int DEFAULT_WAIT_LOGS_PERIOD_MINUTES = 5;

    /**
     * Maps a stream id to its execution, only for streams that have delivered at least one
     * accepted event.
     */
    private final Map<String, String> jobLogStreamIdToExecutionId = new ConcurrentHashMap<>();
    /**
     * Maps an execution to its stream ids that have not yet sent a terminator; an empty set allows
     * cleanup.
     */
    private final Map<String, Set<String>> executionIdToJobLogStreamsIds = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> mdcHolder = new ConcurrentHashMap<>();
    private final Map<String, Collection<Pattern>> sensitiveParams = new ConcurrentHashMap<>();
    private boolean maskSensitiveValues;
    private int waitLogsAfterJobFinishedMinutes = DEFAULT_WAIT_LOGS_PERIOD_MINUTES;
    private ExecutorService executor;
    private JobExecutionLifecycle jobExecutionLifecycle;
    private AbstractLogSocketServer<?> log4jSocketServer;
    private AbstractLogSocketServer<?> log4j2SocketServer;
    private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Executions marked by cleanContext, each with the instant after which cleanup is forced.
     */
    private final Map<String, Instant> executionExpirationInstantById = new ConcurrentHashMap<>();

    /**
     * First check after 100 ms, then 200 ms after each check finishes.
     */
    public JobExecutionLogContextHolder() {
        scheduledExecutor.scheduleWithFixedDelay(this::waitForStreamFinalization,
                100,
                200,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Each server is wired to this holder before it starts, since its events are looked up here;
     * running a server on the executor is what binds its port.
     */
    public void init() {
        this.log4jSocketServer.setLogContextHolder(this);
        executor.execute(this.log4jSocketServer);
        this.log4j2SocketServer.setLogContextHolder(this);
        executor.execute(this.log4j2SocketServer);
    }

    /**
     * Pending executions are not cleaned here; any that remain are only reported.
     */
    public void destroy() {
        this.log4jSocketServer.stop();
        this.log4j2SocketServer.stop();
        this.executor.shutdownNow();
        scheduledExecutor.shutdownNow();

        if (!executionExpirationInstantById.isEmpty()) {
            LOG.warn("Could not clean all log context, some logs may be lost. Log contexts remains for executions: {}", new ArrayList<>(executionExpirationInstantById.keySet()));
        }
    }

    /**
     * Stores the MDC and, when masking is on, the compiled patterns, then builds log4j V1 and V2
     * configs pointing at each server's current port. A port read before that server's run has
     * bound its socket is 0.
     */
    @Override
    public Tuple<Path, Path> setContext(String executionId, String logLevel,
            Map<String, String> mdc, Collection<String> sensitiveValues)
            throws IOException {
        this.mdcHolder.put(executionId, mdc);
        // Executions with no compiled patterns get no entry, so the server skips masking for them.
        if (this.maskSensitiveValues) {
            Collection<Pattern> patterns = PasswordUtils.compilePatterns(sensitiveValues);
            if (null != patterns && !patterns.isEmpty()) {
                this.sensitiveParams.put(executionId, patterns);
            }
        }
        return Tuple.tuple(
            Log4jConfigBuilder.buildLog4jConfig(false, this.log4jSocketServer.getPort(), executionId, logLevel),
            Log4jConfigBuilder.buildLog4jConfig(true, this.log4j2SocketServer.getPort(), executionId, logLevel));
    }

    /**
     * Removes nothing itself; the periodic check does that once the execution's streams have ended
     * or the deadline passes. Example: with the default 5 minutes, a call at time T forces cleanup
     * on the first check after T+5 min if a stream is still open.
     */
    @Override
    public void cleanContext(String executionId) {
        Instant cleanExpirationInstant = Instant.now().plus(waitLogsAfterJobFinishedMinutes, ChronoUnit.MINUTES);
        executionExpirationInstantById.put(executionId, cleanExpirationInstant);
    }

    /**
     * Ids are collected first and removed after the iteration. Executions with no registered
     * streams are cleaned on the next tick; those with open streams wait until now passes their
     * deadline.
     */
    private void waitForStreamFinalization() {
        List<String> executionIdsReadyForCleanup = new ArrayList<>();
        Instant now = Instant.now();
        executionExpirationInstantById.forEach((executionId, expirationInstant) -> {
            Set<String> streamIds = executionIdToJobLogStreamsIds.get(executionId);
            if (streamIds != null && !streamIds.isEmpty()) {
                if (now.isAfter(expirationInstant)) {
                    LOG.warn("Force cleanup logs context for execution {} still waiting for streams {} after {} minutes - some logs may be missed",
                            executionId, new ArrayList<>(streamIds), waitLogsAfterJobFinishedMinutes);
                    executionIdsReadyForCleanup.add(executionId);
                }
            } else {
                executionIdsReadyForCleanup.add(executionId);
            }
        });

        for (String executionId : executionIdsReadyForCleanup) {
            cleanupExecutionContext(executionId);
            executionExpirationInstantById.remove(executionId);
        }
    }

    private void cleanupExecutionContext(String executionId) {
        this.executionIdToJobLogStreamsIds.remove(executionId);
        this.sensitiveParams.remove(executionId);
        Map<String, String> mdc = this.mdcHolder.remove(executionId);
        if (null == mdc) {
            LOG.warn("no MDC found for execution {}", executionId);
            return;
        }
        // The execution's MDC is set so logs written by the lifecycle callback carry its context,
        // and it is cleared afterwards whatever happens.
        try {
            MdcUtils.setContext(mdc);
            jobExecutionLifecycle.logsSentFromJobToRemoteEngine(mdc.get("accountID"), mdc.get("flowID"), mdc.get("flowExecutionId"));
        } catch (Exception e) {
            LOG.error("jobExecutionLifecycle failed on logsSentFromJobToRemoteEngine for execution {}", executionId, e);
        } finally {
            MdcUtils.clearContext();
        }
    }


    /**
     * put returns the previous mapping, so only a stream's first event adds it to the execution's
     * set; putIfAbsent returns the existing set when another stream already created one.
     */
    void initializeStreamProcessing(String streamId, String executionId) {
        if (null == this.jobLogStreamIdToExecutionId.put(streamId, executionId)) {
            // that's the first log event of this stream - register it for proper job logs clean up
            Set<String> streamsSet = new HashSet<>();
            streamsSet.add(streamId);
            streamsSet = this.executionIdToJobLogStreamsIds.putIfAbsent(executionId, streamsSet);
            if (null != streamsSet) {
                // we already have a stream set for this execution
                streamsSet.add(streamId);
            }
        }
    }

    /**
     * Called for each stream's terminator. Streams that never delivered an accepted event have no
     * mapping and are ignored. The execution's set stays, possibly empty, for the cleanup check.
     */
    void finalizeStreamProcessing(String streamId) {
        String executionId = this.jobLogStreamIdToExecutionId.remove(streamId);
        if (null != executionId) {
            Set<String> streamsSet = this.executionIdToJobLogStreamsIds.get(executionId);
            if (null == streamsSet) {
                LOG.warn("no streams info found for execution {}", executionId);
            } else {
                streamsSet.remove(streamId);
            }
        }
    }

    Collection<Pattern> getSensitiveParameters(String executionId) {
        return this.sensitiveParams.get(executionId);
    }

    Map<String, String> getMdc(String executionId) {
        return this.mdcHolder.get(executionId);
    }

    public void setMaskSensitiveValues(boolean maskSensitiveValues) {
        this.maskSensitiveValues = maskSensitiveValues;
    }

    /**
     * Negative values leave the current value unchanged and log a warning. With 0, cleanup is
     * forced on the first check after cleanContext even while streams are open.
     */
    public void setWaitLogsAfterJobFinishedMinutes(int waitLogsAfterJobFinishedMinutes) {
        if (0 > waitLogsAfterJobFinishedMinutes) {
            LOG.warn("wrong value is specified for period to wait logs from finished job: {} - default one will be used instead: {}",
                            waitLogsAfterJobFinishedMinutes, DEFAULT_WAIT_LOGS_PERIOD_MINUTES);
        } else {
            this.waitLogsAfterJobFinishedMinutes = waitLogsAfterJobFinishedMinutes;
        }
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void setJobExecutionLifecycle(JobExecutionLifecycle jobExecutionLifecycle) {
        this.jobExecutionLifecycle = jobExecutionLifecycle;
    }

    public void setLog4jSocketServer(AbstractLogSocketServer<?> log4jSocketServer) {
        this.log4jSocketServer = log4jSocketServer;
    }

    public void setLog4j2SocketServer(AbstractLogSocketServer<?> log4j2SocketServer) {
        this.log4j2SocketServer = log4j2SocketServer;
    }
}
