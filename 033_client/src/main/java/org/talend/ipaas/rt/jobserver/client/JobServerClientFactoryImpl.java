/*
 * Runs jobs on a JobServer reached through the loopback address. deployJob streams the job
 * artifact over the file port, asks the command port to deploy it, and polls until the deployment
 * status is no longer RUNNING. executeJob builds command parameters, context parameters and JVM
 * system properties, starts the job, and blocks while polling its state. It then returns a
 * JobExecutionImpl that carries the reject file and, on failure, a masked error message. Each
 * command-port call takes a client from a lazily built pool and offers it back in finally, and
 * each remote step is wrapped in a method that tries once more after a failure. init must run
 * first, because the ports and the secure-contexts flag come from ConfigurationAdmin.
 */
package org.talend.ipaas.rt.jobserver.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.talend.ipaas.rt.common.retry.RetryAction;
import org.talend.ipaas.rt.common.retry.TimerType;
import org.talend.ipaas.rt.common.tuple.Tuple;
import org.talend.ipaas.rt.common.utils.FailedJobExecutionOutputHandler;
import org.talend.ipaas.rt.common.utils.PasswordUtils;
import org.talend.ipaas.rt.flow.container.JobExecutionLifecycle;
import org.talend.ipaas.rt.flow.container.logging.MdcHolder;
import org.talend.ipaas.rt.flow.container.logging.MdcUtils;
import org.talend.ipaas.rt.flow.controller.FlowExecutionInfo;
import org.talend.ipaas.rt.flow.controller.FlowExecutionListener;
import org.talend.ipaas.rt.flow.controller.JobExecution;
import org.talend.ipaas.rt.flow.controller.JobServerClient;
import org.talend.ipaas.rt.flow.controller.JobServerClientFactory;
import org.talend.ipaas.rt.flow.controller.JobServerUnrecoverableException;
import org.talend.ipaas.rt.flow.controller.LostJobArtifactException;
import org.talend.ipaas.rt.flow.controller.ParameterValue;
import org.talend.remote.commons.RemoteConstants;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.client.CommandClient;
import org.talend.remote.jobserver.client.CommandClientPool;
import org.talend.remote.jobserver.client.JobSenderClient;
import org.talend.remote.jobserver.client.PooledCommandClientProvider;
import org.talend.remote.jobserver.client.PooledCommandClientWrapper;
import org.talend.remote.jobserver.client.conf.JobServerClientConfiguration;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JOB_EXECUTION_STATE;
import org.talend.remote.jobserver.commons.JobsManager;
import org.talend.remote.jobserver.commons.job.Job;
import org.talend.remote.jobserver.commons.job.JobOutputManager;
import org.talend.remote.jobserver.commons.message.PROCESSING_STATUS;
import org.talend.remote.jobserver.commons.message.server.response.JobExecutionStateMessage;
import org.talend.utils.string.StudioContextUtils;

/**
 * Serves as both the factory and the client: create hands out this same instance, so every caller
 * shares the one pool, the jobsManager and the map of running executions.
 */
public class JobServerClientFactoryImpl implements JobServerClientFactory, JobServerClient {

    private static final Logger LOG = LoggerFactory.getLogger(JobServerClientFactoryImpl.class);

    private static final String JOB_SERVER_CONFIG_KEY_FILE_SERVER_PORT =
        "org.talend.remote.jobserver.server.TalendJobServer.FILE_SERVER_PORT";

    private static final String JOB_SERVER_CONFIG_KEY_COMMAND_SERVER_PORT =
        "org.talend.remote.jobserver.server.TalendJobServer.COMMAND_SERVER_PORT";

    private static final String JOB_SERVER_CONFIG_KEY_SECURE_CONTEXTS =
        "org.talend.remote.jobserver.commons.config.JobServerConfiguration.SECURE_CONTEXTS";

    /**
     * Only whether this environment variable is set is checked, in init; its value is never read
     * here.
     */
    private static final String KEYSTORE_PASSWORD_ENVIRONMENT_VARIABLE =
        "ORG_TALEND_IPAAS_RT_KEYPAIR_MANAGER_KEYPAIR_KEYSTORE_PASSWORD";

    /**
     * MDC key read in deployJob only to tag log lines; the value may be null when the MDC does not
     * hold it.
     */
    private static final String FLOW_EXECUTION_ID = "flowExecutionId";

    /**
     * Passed to the command client pool, and also used to look up executions by id, so pool
     * responses and local lookups work on the same registry.
     */
    final JobsManager jobsManager = new JobsManager();

    private MdcHolder mdcHolder;

    private StdOutErrTailExtractor stdOutErrTailExtractor;

    private ConfigurationAdmin configurationAdmin;

    private String defaultJobLogLevel;

    /**
     * File-server port for uploading job artifacts; null until init has read it from
     * configuration.
     */
    private Integer sendPort;

    /**
     * Command-server port; null until init has run, and read once when the pool is first built.
     */
    private Integer commandPort;

    /**
     * Built on first use by getPooledCommandClient and reused for the life of this instance.
     */
    private CommandClientPool commandClientPool;

    /**
     * Executions currently being waited on, keyed by task execution id; executeJob adds and
     * removes entries so that stopJob, called while executeJob is blocked, can find the execution
     * to kill.
     */
    private final Map<String, IJobExecution> jobExecutions = new ConcurrentHashMap<>();

    private boolean useJobEmbeddedProps;

    private boolean collectSubJobsLogs;

    private boolean maskSensitiveValues;

    private boolean jobCtxParamsPassthrough;

    private boolean jobCtxParamsFileSensitiveValuesEncrypted;

    /**
     * Read from the JobServer secure-contexts setting in init; encrypted context values can only
     * be passed when this is true.
     */
    private boolean jobServerCreatesTemporaryJobContextFile;

    /**
     * Set in init only when encrypted sensitive values are enabled; read only under that same
     * flag, so it is never dereferenced while null.
     */
    private EngineEncryptionConfiguration engineEncryptConfig;

    private JobExecutionLifecycle jobExecutionLifecycle;

    /**
     * Backoff in seconds between the checks that confirm a start, used only by isJobRunning;
     * defaults to 1.
     */
    private int jobStatusCheckDelaySecs = 1;

    /**
     * DI
     * 
     * @param mdcHolder
     */
    public void setMdcHolder(MdcHolder mdcHolder) {
        this.mdcHolder = mdcHolder;
    }

    /**
     * DI
     * 
     * @param stdOutErrTailExtractor
     */
    public void setStdOutErrTailExtractor(StdOutErrTailExtractor stdOutErrTailExtractor) {
        this.stdOutErrTailExtractor = stdOutErrTailExtractor;
    }

    /**
     * DI
     * 
     * @param configurationAdmin
     */
    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    /**
     * DI
     * 
     * @param useJobEmbeddedProps
     */
    public void setUseJobEmbeddedProps(boolean useJobEmbeddedProps) {
        this.useJobEmbeddedProps = useJobEmbeddedProps;
    }

    /**
     * DI
     * 
     * @param collectSubJobsLogs use separate log file for each job and sub-job?
     */
    public void setCollectSubJobsLogs(boolean collectSubJobsLogs) {
        this.collectSubJobsLogs = collectSubJobsLogs;
    }

    /**
     * DI
     * 
     * @param maskSensitiveValues mask sensitive value (for example, passwords) in the error messages?
     */
    public void setMaskSensitiveValues(boolean maskSensitiveValues) {
        this.maskSensitiveValues = maskSensitiveValues;
    }

    /**
     * DI
     * 
     * @param defaultJobLogLevel
     */
    public void setDefaultJobLogLevel(String defaultJobLogLevel) {
        this.defaultJobLogLevel = defaultJobLogLevel;
    }

    /**
     * DI
     * 
     * @param jobCtxParamsPassthrough
     */
    public void setJobCtxParamsPassthrough(boolean jobCtxParamsPassthrough) {
        this.jobCtxParamsPassthrough = jobCtxParamsPassthrough;
    }

    /**
     * DI
     * 
     * @param encrypted
     */
    public void setJobCtxParamsFileSensitiveValuesEncrypted(boolean encrypted) {
        this.jobCtxParamsFileSensitiveValuesEncrypted = encrypted;
    }

    /**
     * DI
     * 
     * @param jobExecutionLifecycle
     */
    public void setJobExecutionLifecycle(JobExecutionLifecycle jobExecutionLifecycle) {
        this.jobExecutionLifecycle = jobExecutionLifecycle;
    }

    /**
     * DI
     * 
     * @param jobStatusCheckDelaySecs
     */
    public void setJobStatusCheckDelaySecs(int jobStatusCheckDelaySecs) {
        this.jobStatusCheckDelaySecs = jobStatusCheckDelaySecs;
    }

    @Override
    public JobServerClient create() {
        // No new object is created; state such as jobExecutions is shared across all callers.
        return this;
    }

    @Override
    public boolean isJobDeployed(String jobRemoteId) throws IOException {
        // A single status query with no waiting; only ENDED counts as deployed, so RUNNING, FAILED
        // and NONE all give false.
        return PROCESSING_STATUS.ENDED == getJobDeploymentStatusTwice(jobRemoteId, false);
    }

    @Override
    public void deployJob(String jobRemoteId, String projectName, String jobName, String checksum, InputStream job)
            throws IOException {
        // Used only in log messages.
        String taskExecutionId = MDC.get(FLOW_EXECUTION_ID);
        LOG.info("sending job {} for task execution {}", jobRemoteId, taskExecutionId);
        // try-with-resources closes the sender client even when the send fails.
        try (JobSenderClient client = getJobSenderClient(job)) {
            client.connect(false);
            client.sendJob(jobRemoteId, jobRemoteId, projectName, jobName, checksum, false);
            // A failed send is signalled by a flag rather than thrown, so the stored exception is
            // rethrown when present; otherwise a generic IOException is raised.
            if (client.isSendingFileFailed()) {
                if (null != client.getThrowedFileSendingException()) {
                    throw client.getThrowedFileSendingException();
                }
                throw new IOException("sending job failed");
            }
        } catch (ClientServerException e) {
            // Failures classified as neither retry nor redeploy become
            // JobServerUnrecoverableException; the rest are wrapped in IOException so the caller
            // may try again.
            if (!recoverableJobServerFailure(e)) {
                throw new JobServerUnrecoverableException(e);
            }
            throw new IOException(e);
        }
        LOG.info("deploying job {} for task execution {}", jobRemoteId, taskExecutionId);
        // The upload alone does not deploy; a separate command asks the server to deploy the
        // uploaded artifact, after which the status is polled to a terminal value.
        requestDeployJobTwice(jobRemoteId);
        // check if job was deployed
        PROCESSING_STATUS processingStatus = getJobDeploymentStatusTwice(jobRemoteId, true);
        // FAILED means the deploy command ran and failed, while NONE means the server no longer
        // knows the job at all.
        if (processingStatus == PROCESSING_STATUS.FAILED) {
            throw new IOException("Failed to deploy job " + jobRemoteId);
        }
        if (processingStatus == PROCESSING_STATUS.NONE) {
            throw new IOException("Job " + jobRemoteId + " was deployed but removed by cleanup");
        }
        LOG.info("job {} deploy status is {} for task execution {}", jobRemoteId, processingStatus, taskExecutionId);
    }

    private PROCESSING_STATUS getJobDeploymentStatusInner(String jobRemoteId, boolean waitForTerminalStatus)
            throws ClientServerException, RejectedExecutionException, ExecutionException, InterruptedException, IOException {
        PooledCommandClientWrapper clientWrapper = null;
        try {
            clientWrapper = getPooledCommandClient().take();
            // When waiting, one client is held for the whole loop, which polls every 200 ms with
            // no timeout until the status is anything other than RUNNING.
            if (waitForTerminalStatus) {
                // do not renounce clientWrapper until the job deployment completion or failure
                PROCESSING_STATUS processingStatus;
                while (PROCESSING_STATUS.RUNNING == (processingStatus = clientWrapper.requestJobIsDeployed(jobRemoteId).getStatus())) {
                    Thread.sleep(200);
                }
                return processingStatus;
            }
            // Without waiting, a single query returns whatever status the server holds right now,
            // including RUNNING.
            return clientWrapper.requestJobIsDeployed(jobRemoteId).getStatus();
        } finally {
            if (null != clientWrapper) {
                getPooledCommandClient().offer(clientWrapper);
            }
        }
    }

    /**
     * Tries once and, after a ClientServerException, InterruptedException, ExecutionException or
     * IOException, tries exactly once more. The second catch omits IOException, so an IOException
     * from the retry escapes unwrapped, and RejectedExecutionException is never caught.
     */
    private PROCESSING_STATUS getJobDeploymentStatusTwice(String jobRemoteId, boolean waitForTerminalStatus) throws IOException {
        try {
            return getJobDeploymentStatusInner(jobRemoteId, waitForTerminalStatus);
        } catch (ClientServerException | InterruptedException | ExecutionException | IOException e) {
            LOG.warn("failed to request{} job {} deployment status, another attempt will be made",
                    waitForTerminalStatus ? " terminal" : "", jobRemoteId, e);
            try {
                return getJobDeploymentStatusInner(jobRemoteId, waitForTerminalStatus);
            } catch (ClientServerException | InterruptedException | ExecutionException e2) {
                LOG.error("failed to request{} job {} deployment status on second attempt", waitForTerminalStatus ? " terminal" : "",
                        jobRemoteId, e2);
                throw new IOException(e2);
            }
        }
    }

    private void requestDeployJobInner(String jobRemoteId)
            throws ClientServerException, RejectedExecutionException, ExecutionException, InterruptedException, IOException {
        PooledCommandClientWrapper clientWrapper = null;
        try {
            clientWrapper = getPooledCommandClient().take();
            clientWrapper.requestDeployJob(jobRemoteId);
        } finally {
            if (null != clientWrapper) {
                getPooledCommandClient().offer(clientWrapper);
            }
        }
    }

    /**
     * Retries the deploy command once. The interrupt flag is restored for InterruptedException,
     * and a ClientServerException or IOException that recoverableJobServerFailure rejects stops
     * the retry with JobServerUnrecoverableException. The second attempt wraps its failures in
     * IOException, except an IOException, which escapes as is.
     */
    private void requestDeployJobTwice(String jobRemoteId) throws IOException {
        try {
            requestDeployJobInner(jobRemoteId);
        } catch (ClientServerException | InterruptedException | RejectedExecutionException | ExecutionException
                | IOException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if ((e instanceof ClientServerException || e instanceof IOException) && !recoverableJobServerFailure(e)) {
                LOG.error("failed to request deploy job {}, the failure is not recoverable", jobRemoteId, e);
                throw new JobServerUnrecoverableException(e);
            }
            LOG.warn("failed to request deploy job {}, another attempt will be made", jobRemoteId, e);
            try {
                requestDeployJobInner(jobRemoteId);
            } catch (ClientServerException | InterruptedException | RejectedExecutionException | ExecutionException e2) {
                if (e2 instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOG.error("failed to request deploy job {} on second attempt", jobRemoteId, e2);
                throw new IOException(e2);
            }
        }
    }

    @Override
    public JobExecution joinJobExecution(String jobRemoteId, String taskExecutionId, FlowExecutionListener executionListener)
            throws IOException {
        // Always throws, so callers cannot attach to an execution that another process started.
        throw new UnsupportedOperationException("operation is not supported by JobServer client implementation");
    }

    @Override
    public JobExecution executeJob(String jobRemoteId, Map<String, ParameterValue> contextParameters,
            Collection<String> sensitiveValues, FlowExecutionInfo executionInfo, FlowExecutionListener executionListener)
            throws IOException {

        String taskId = executionInfo.getFlowId();
        String taskVersion = executionInfo.getFlowVersion();
        String taskExecutionId = executionInfo.getFlowExecutionId();
        Map<String, String> mdc = executionInfo.getMdc();
        String accountId = mdc.get("accountID");

        // Collects the names of the parameters whose value is marked encrypted; these names later
        // decide whether the decryption settings go into the command parameters.
        Collection<String> encryptedParametersNames = contextParameters.entrySet().stream()
                .filter(param -> param.getValue().isEncrypted()).map(Map.Entry::getKey).collect(Collectors.toSet());

        // Checked before jobIsStarting and before the try block, so a refused execution leaves no
        // lifecycle entry, MDC or temporary files behind.
        if (jobCtxParamsFileSensitiveValuesEncrypted && !encryptedParametersNames.isEmpty() &&
                !jobServerCreatesTemporaryJobContextFile) {
            LOG.error(
                    "cannot execute job {} for task execution {} because sensitive parameters values should be "
                            + "passed to the job execution in encrypted form but JobServer is configured to do not create temporary "
                            + "job context file ({})",
                    jobRemoteId, taskExecutionId, JOB_SERVER_CONFIG_KEY_SECURE_CONTEXTS);
            throw new IOException("sensitive parameters values cannot be passed to the job execution in encrypted form because"
                    + " JobServer has incompatible configuration");
        }

        // Paired with jobIsFinished in the finally block below; an exception thrown by this call
        // itself skips that cleanup.
        jobExecutionLifecycle.jobIsStarting(accountId, taskId, taskExecutionId, ZonedDateTime.now());

        Path log4jConfigFile = null;
        Path log4j2ConfigFile = null;
        try {
            // set MDC from connector task instance propagation
            MdcUtils.setContext(mdc);

            // A per-execution log level overrides defaultJobLogLevel; if both are null, log4jLevel
            // is sent as null.
            String jobLogLevel = (null == executionInfo.getJobLogLevel() ? defaultJobLogLevel : executionInfo.getJobLogLevel());
            // The returned pair holds the log4j and log4j2 configuration files for this execution;
            // both are deleted in finally, and they stay null if this call throws.
            Tuple<Path, Path> log4jConfigs = mdcHolder.setContext(taskExecutionId, jobLogLevel, mdc, sensitiveValues);
            log4jConfigFile = log4jConfigs.getA();
            log4j2ConfigFile = log4jConfigs.getB();

            // initialize container specific file reject
            Path fileReject = Files.createTempFile(null, null);

            Map<String, String> cmdParams = buildJobExecutionCommandParameters(jobLogLevel,
                    executionInfo.getRunAsUser());
            // Adds the decryption settings only when the feature is on and at least one parameter
            // is encrypted.
            configSensitiveContextParametersDescryptionOnJobExecutionSide(cmdParams, encryptedParametersNames);

            // prepare context parameters
            Map<String, String> jobContextParams = prepareJobExecutionContextParameters(contextParameters);

            List<String> systemProps = buildJobExecutionSystemProperties(executionInfo.getJvmArgs(), log4jConfigFile,
                    log4j2ConfigFile, fileReject, executionInfo.getJobContextMetricInfo());

            LOG.info("starting job {} for task execution {}", jobRemoteId, taskExecutionId);
            // The returned id is the one generated inside requestStartJobTwice; it is used below
            // to fetch the execution from jobsManager.
            String jobExecutionId =
                    requestStartJobTwice(jobRemoteId, taskExecutionId, jobContextParams, cmdParams, systemProps);
            LOG.info("job {} for task execution {} was requested to start under execution {}", jobRemoteId, taskExecutionId,
                    jobExecutionId);

            // Notified once the start request has returned, before any wait for the job to end.
            executionListener.jobStarted(taskId, taskVersion, taskExecutionId);

            IJobExecution jobExecution = jobsManager.getJobExecution(jobExecutionId);
            // Registered only after the start, so stopJob does nothing for this task while the
            // start request is still in flight.
            jobExecutions.put(taskExecutionId, jobExecution);

            // Blocks until the server no longer reports the execution as running; there is no
            // overall timeout.
            waitWhileJobIsRunningTwice(jobExecution, jobRemoteId, taskExecutionId);

            mdcHolder.cleanContext(taskExecutionId);

            JobExecutionImpl jobExecutionImpl = new JobExecutionImpl(jobExecution);
            // A non-empty reject file is handed to the result; an empty one is deleted so no
            // temporary file is left behind.
            if (Files.size(fileReject) > 0) {
                jobExecutionImpl.setFileReject(fileReject);
            } else {
                // delete empty file reject
                Files.delete(fileReject);
            }

            // The exit code and error text are fetched only for executions that stopped with an
            // error or could not run; a successful run returns without them.
            if (jobExecution.getJobState().isStoppedWithError() || jobExecution.getJobState().isUnableToRun()) {
                requestJobExecutionExitCode(jobExecution, jobRemoteId, taskExecutionId);
                String errorMessage = retrieveJobExecutionErrorMessage(jobExecution, jobRemoteId, jobExecutionId,
                        taskExecutionId, sensitiveValues);
                // A null message, meaning no error was found or reading it failed, is replaced by
                // a pointer to the task execution logs.
                jobExecutionImpl.setOutErrMessage(null == errorMessage ? "(check the task execution logs for the "
                        + "error details)" : errorMessage);
            }
            return jobExecutionImpl;
        } finally {
            // Runs on every exit after the lifecycle start, so the task is unregistered, marked
            // finished, its MDC cleared and its log config files removed, even when starting or
            // waiting failed.
            jobExecutions.remove(taskExecutionId);
            jobExecutionLifecycle.jobIsFinished(accountId, taskId, taskExecutionId);
            // clear MDC from connector task instance propagation
            MdcUtils.clearContext();
            removeJobLogsConfigFile(log4jConfigFile, jobRemoteId, taskExecutionId);
            removeJobLogsConfigFile(log4j2ConfigFile, jobRemoteId, taskExecutionId);
        }
    }

    /**
     * Reads the output not yet retrieved and extracts an error message from it. When none is
     * found, it logs a masked tail of stdout/stderr and returns null; otherwise it truncates and
     * then masks the message. Any exception is logged and yields null, and the output manager's
     * handles are always closed.
     */
    private String retrieveJobExecutionErrorMessage(IJobExecution jobExecution, String jobRemoteId, String jobExecutionId,
            String taskExecutionId, Collection<String> sensitiveValues) {
        JobOutputManager jobOutputManager = null;
        try {
            jobOutputManager = jobExecution.getJobOutputManager();
            // read everything from opened output file handle initiated at job execution start
            String stdOutErr = jobOutputManager.getUnretrievedContent();
            String errMessage = FailedJobExecutionOutputHandler.retrieveErrorMessage(stdOutErr);
            if (null == errMessage) {
                // put out and err output tail into the log for diagnosis of the problem
                String logTail = stdOutErrTailExtractor.getStdOutErrTail(stdOutErr);
                if (null == logTail) {
                    // probably job execution has failed so fast that nothing was written to out and err so their content is null
                    LOG.warn("cannot determine error reason - job execution output is empty");
                } else {
                    // The tail is masked before it is logged, so sensitive values reach the log
                    // only if masking is switched off or none of them match.
                    logTail = maskSensitiveValues(logTail, sensitiveValues);
                    LOG.warn("cannot determine error reason - here is job execution output tail:{}{}", System.lineSeparator(),
                            logTail);
                }
            } else {
                // set truncated error message back to the result object for further propagation after the job execution failure
                errMessage = FailedJobExecutionOutputHandler.truncateErrorMessage(errMessage);
                errMessage = maskSensitiveValues(errMessage, sensitiveValues);
            }
            return errMessage;
        } catch (Exception e) {
            LOG.error("failed to read error message for job {} execution {} of task execution {}", jobRemoteId,
                    jobExecutionId, taskExecutionId, e);
        } finally {
            if (null != jobOutputManager) {
                try {
                    jobOutputManager.closeKeepOpenedHandles();
                } catch (Exception e) {
                    LOG.error("failed to close opened file handles for job {} execution {} of task execution {}", jobRemoteId,
                            jobExecutionId, taskExecutionId, e);
                }
            }
        }

        return null;
    }

    /**
     * Returns the message unchanged when masking is off, when the message is null or blank, or
     * when no pattern compiles from sensitiveValues; otherwise matching values are marked through
     * PasswordUtils.
     */
    private String maskSensitiveValues(String errorMessage, Collection<String> sensitiveValues) {
        if (maskSensitiveValues && null != errorMessage && !errorMessage.isBlank()) {
            Collection<Pattern> patterns = PasswordUtils.compilePatterns(sensitiveValues);
            if (!patterns.isEmpty()) {
                return PasswordUtils.markPasswordValues(patterns, errorMessage);
            }
        }
        return errorMessage;
    }

    /**
     * A null path, left when the log config files were never created, is skipped. A delete failure
     * is logged rather than thrown so the remaining cleanup in executeJob still runs.
     */
    private static void removeJobLogsConfigFile(Path log4jConfigFile, String jobRemoteId, String taskExecutionId) {
        if (null != log4jConfigFile) {
            try {
                Files.delete(log4jConfigFile);
            } catch (IOException ioException) {
                LOG.error("failed to delete opened file handles {} for job {} execution of task execution {}",
                        log4jConfigFile.getFileName(), jobRemoteId, taskExecutionId, ioException);
            }
        }
    }

    /**
     * Copies the server-reported exit code onto the local execution. Request failures are logged
     * and swallowed so the error message is still read, but an IOException from obtaining the pool
     * propagates.
     */
    private void requestJobExecutionExitCode(IJobExecution jobExecution, String jobRemoteId, String taskExecutionId)
            throws IOException {
        PooledCommandClientWrapper clientWrapper = null;
        try {
            clientWrapper = getPooledCommandClient().take();
            JobExecutionStateMessage jobExecutionStateMessage =
                    clientWrapper.requestJobExecutionStateMessage(jobExecution);
            jobExecution.setExitCode(jobExecutionStateMessage.getExitCode());
        } catch (ClientServerException | InterruptedException | ExecutionException e) {
            LOG.error("failed to request execution state message for job {} execution {} of task execution {}", jobRemoteId,
                    jobExecution.getId(), taskExecutionId, e);
        } finally {
            if (clientWrapper != null) {
                getPooledCommandClient().offer(clientWrapper);
            }
        }
    }

    /**
     * A null or empty input gives an empty map; otherwise every entry keeps its name and gets its
     * value converted by getParameterValue.
     */
    private Map<String, String> prepareJobExecutionContextParameters(Map<String, ParameterValue> contextParameters) {
        if (null != contextParameters && !contextParameters.isEmpty()) {
            Map<String, String> contextParametersPrepared = new HashMap<>();
            for (Map.Entry<String, ParameterValue> param : contextParameters.entrySet()) {
                contextParametersPrepared.put(param.getKey(), getParameterValue(param.getValue()));
            }
            return contextParametersPrepared;
        }
        return Collections.emptyMap();
    }

    /**
     * Precedence: an encrypted value is sent in encrypted form only when the encrypted-file
     * feature is on; otherwise the plain text is sent, encoded when passthrough is on. Example:
     * feature on, passthrough on and a value not marked encrypted gives the encoded plain text.
     */
    private String getParameterValue(ParameterValue value) {
        if (jobCtxParamsFileSensitiveValuesEncrypted && value.isEncrypted()) {
            return value.getEncryptedValue();
        }
        if (jobCtxParamsPassthrough) {
            return StudioContextUtils.encodeValue(value.getPlainTextValue());
        }
        return value.getPlainTextValue();
    }

    private Map<String, String> buildJobExecutionCommandParameters(String jobLogLevel, String runAsUser) {
        Map<String, String> cmdParams = new HashMap<>();
        // Always present, even when jobLogLevel is null.
        cmdParams.put("log4jLevel", jobLogLevel);
        // runAsUser is added only when it is non-null and non-empty.
        if (null != runAsUser && !runAsUser.isEmpty()) {
            cmdParams.put("runAsUser", runAsUser);
        }
        if (jobCtxParamsPassthrough) {
            cmdParams.put(RemoteConstants.getContextPassthroughProperty(), Boolean.TRUE.toString());
        }
        return cmdParams;
    }

    /**
     * Order of the result: the engine flag, then the two log4j config URLs unless embedded job
     * properties are used, then the reject file, then the caller's JVM arguments, then the metric
     * info. The log4j paths must be non-null when embedded properties are off, and
     * jobContextMetricInfo must be non-null because addAll rejects null.
     */
    private List<String> buildJobExecutionSystemProperties(Collection<String> jvmArgs, Path log4jConfigFile,
            Path log4j2ConfigFile, Path fileReject, Collection<String> jobContextMetricInfo)
            throws MalformedURLException {
        List<String> systemProps = new ArrayList<>();
        systemProps.add("-Dtmc.engine=true");
        if (!useJobEmbeddedProps) {
            systemProps.add("-Dlog4j.configuration=" + log4jConfigFile.toUri().toURL());
            systemProps.add("-Dlog4j.configurationFile=" + log4j2ConfigFile.toUri().toURL());
            if (collectSubJobsLogs) {
                // Added only together with the log4j config URLs, so it never appears when
                // embedded job properties are used.
                systemProps.add("-DpropagateLoggingConfiguration=true");
            }
        }
        systemProps.add("-Dipaas.reject.file=" + fileReject);
        if (jvmArgs != null && !jvmArgs.isEmpty()) {
            systemProps.addAll(jvmArgs);
        }
        systemProps.addAll(jobContextMetricInfo);
        return systemProps;
    }

    /**
     * Sends the caller-supplied execution id, so repeated calls with the same id refer to the same
     * execution on the server.
     */
    private String requestStartJobInner(String jobRemoteId, String jobExecutionId, Map<String, String> contextParams,
            Map<String, String> cmdParams, List<String> systemProps)
            throws ClientServerException, RejectedExecutionException, ExecutionException, InterruptedException, IOException {
        PooledCommandClientWrapper clientWrapper = null;
        try {
            clientWrapper = getPooledCommandClient().take();
            return clientWrapper.requestStartJob(jobRemoteId, jobExecutionId, systemProps, cmdParams, contextParams);
        } finally {
            if (null != clientWrapper) {
                getPooledCommandClient().offer(clientWrapper);
            }
        }
    }

    private String requestStartJobTwice(String jobRemoteId, String taskExecutionId, Map<String, String> contextParams,
            Map<String, String> cmdParams, List<String> systemProps)
            throws IOException {
        // Generated once and reused by both attempts, so a first attempt that reached the server
        // can be detected by id instead of starting a second execution under a new id.
        String jobExecutionId = org.talend.remote.jobserver.commons.JobExecution.createJobExecutionId();
        try {
            return requestStartJobInner(jobRemoteId, jobExecutionId, contextParams, cmdParams, systemProps);
        } catch (ClientServerException | InterruptedException | ExecutionException | IOException e) {
            // An error does not prove the start failed; after a 5 s pause the server is asked
            // whether this id is running, and if so the id is returned as a success.
            if (isJobRunning(jobExecutionId, jobRemoteId)) {
                LOG.info("job {} execution {} of task execution {} started fine though received an exception", jobRemoteId,
                        jobExecutionId, taskExecutionId, e);
                return jobExecutionId;
            }
            LOG.warn("failed to start job {} execution {} of task execution {}, another attempt will be made", jobRemoteId,
                    jobExecutionId, taskExecutionId, e);
            // Throws LostJobArtifactException when a ClientServerException coincides with the
            // server reporting no such job, so the caller can redeploy instead of retrying.
            checkJobReDeployRequired(jobRemoteId, e);
            try {
                return requestStartJobInner(jobRemoteId, jobExecutionId, contextParams, cmdParams, systemProps);
            } catch (ClientServerException | InterruptedException | ExecutionException e2) {
                // On the retry, a server reply containing "Job execution already running", or a
                // positive running check, means the first attempt did start the job, so its id is
                // returned.
                if ((e2.getMessage() != null && e2.getMessage().contains("Job execution already running"))
                        || isJobRunning(jobExecutionId, jobRemoteId)) {
                    LOG.info("job {} execution {} of task execution {} started fine on second attempt", jobRemoteId,
                            jobExecutionId, taskExecutionId);
                    return jobExecutionId;
                }
                // Checked with the first attempt's exception, so the lost-artifact check applies
                // here only when that first failure was a ClientServerException.
                checkJobReDeployRequired(jobRemoteId, e);
                LOG.error("failed to start job {} execution {} of task execution {} on second attempt", jobRemoteId, jobExecutionId,
                        taskExecutionId, e2);
                throw new IOException(e2);
            }
        }
    }

    /**
     * Only a ClientServerException triggers a status query, and only status NONE throws; any other
     * status returns normally, and a failed status query surfaces as IOException.
     */
    private void checkJobReDeployRequired(String jobRemoteId, Exception e) throws IOException {
        if (e instanceof ClientServerException) {
            if (PROCESSING_STATUS.NONE == getJobDeploymentStatusTwice(jobRemoteId, false)) {
                throw new LostJobArtifactException(e);

            }
        }
    }

    /**
     * Sleeps 5 s and logs an interruption of that sleep without giving up. It then runs
     * isJobStarted through RetryAction with retryCount 2 and a linear backoff of
     * jobStatusCheckDelaySecs. Any exception that remains after the retries is logged and reported
     * as false.
     */
    private boolean isJobRunning(String jobExecutionId, String jobRemoteId) {
        try {
            try {
                // give some time to jobServer to handle the command
                Thread.sleep(5000);
            } catch (Exception e) {
                LOG.warn("delay is interrupted for job execution {} status check", jobExecutionId, e);
            }
            return (Boolean) RetryAction.builder()
                    .actionName("isJobStarted " + jobExecutionId)
                    .action(() -> isJobStarted(jobExecutionId, jobRemoteId))
                    .retryCount(2)
                    .backoffSec(jobStatusCheckDelaySecs)
                    .logger(LOG)
                    .timerType(TimerType.LINEAR)
                    .throwable(Exception.class)
                    .build()
                    .doWithRetryBlocking();
        } catch (Exception e) {
            LOG.warn("failed to check job execution {} started", jobExecutionId, e);
        }
        return false;
    }

    /**
     * Looks up the execution in jobsManager, or creates it from the known job when it is missing.
     * A job that is not running throws so RetryAction tries again. When neither the execution nor
     * the job exists, it returns false without throwing, which ends the retries at once.
     */
    private boolean isJobStarted(String jobExecutionId, String jobRemoteId) throws Exception {
        PooledCommandClientWrapper clientWrapper = null;
        IJobExecution jobExecution = this.jobsManager.getJobExecution(jobExecutionId);
        if (null == jobExecution) {
            Job job = this.jobsManager.getJob(jobRemoteId);
            if (job != null) {
                jobExecution = this.jobsManager.createJobExecution(job, jobExecutionId);
            } else {
                LOG.warn("tried to get job {}, but not found", jobRemoteId);
            }
        }
        if (null != jobExecution) {
            try {
                clientWrapper = getPooledCommandClient().take();
                if (!clientWrapper.requestJobExecutionState(jobExecution).isRunning()) {
                    throw new Exception("Try Again " + jobExecutionId);
                }
                return true;
            } finally {
                if (clientWrapper != null) {
                    getPooledCommandClient().offer(clientWrapper);
                }
            }
        }
        LOG.warn("tried to check job execution {} started, but execution not found", jobExecutionId);
        return false;
    }

    /**
     * Takes a pooled client for each state request only and polls every 200 ms with no timeout.
     */
    private void waitWhileJobIsRunningInner(IJobExecution jobExecution)
            throws ClientServerException, RejectedExecutionException, ExecutionException, InterruptedException, IOException {
        // the pooled client is given back between polls so other requests can use it
        while (requestJobExecutionRunning(jobExecution)) {
            Thread.sleep(200);
        }
        // The extra pause happens only when the final local state is KILLED or KILLING; every
        // other terminal state returns straight away.
        if (jobExecution.getJobState() == JOB_EXECUTION_STATE.KILLED
                || jobExecution.getJobState() == JOB_EXECUTION_STATE.KILLING) {
            // give some time for job to stop
            Thread.sleep(200);
        }

    }

    /**
     * One state poll; the client is returned to the pool before the result is used, unlike the
     * deployment wait, which holds its client across polls.
     */
    private boolean requestJobExecutionRunning(IJobExecution jobExecution)
            throws ClientServerException, RejectedExecutionException, ExecutionException, InterruptedException, IOException {
        PooledCommandClientWrapper clientWrapper = null;
        try {
            clientWrapper = getPooledCommandClient().take();
            return clientWrapper.requestJobExecutionState(jobExecution).isRunning();
        } finally {
            if (null != clientWrapper) {
                getPooledCommandClient().offer(clientWrapper);
            }
        }
    }

    /**
     * A failed wait is restarted once from the beginning. An IOException from the second attempt
     * escapes unwrapped, and the interrupt flag is not restored here.
     */
    private void waitWhileJobIsRunningTwice(IJobExecution jobExecution, String jobRemoteId, String taskExecutionId)
            throws IOException {
        try {
            waitWhileJobIsRunningInner(jobExecution);
        } catch (ClientServerException | InterruptedException | ExecutionException | IOException e) {
            LOG.warn("failed to request job {} execution {} state for task execution {}, another attempt will be made", jobRemoteId,
                    jobExecution.getId(), taskExecutionId, e);
            try {
                waitWhileJobIsRunningInner(jobExecution);
            } catch (ClientServerException | InterruptedException | ExecutionException e2) {
                LOG.error("failed to request job {} execution {} state for task execution {} on second attempt", jobRemoteId,
                        jobExecution.getId(), taskExecutionId, e2);
                throw new IOException(e2);
            }
        }

    }

    /**
     * A task that is not registered, because it has not started yet or has already finished, is
     * silently ignored.
     */
    @Override
    public void stopJob(String taskExecutionId) throws IOException {
        IJobExecution jobExecution = jobExecutions.get(taskExecutionId);
        if (null != jobExecution) {
            requestKillJobTwice(jobExecution, taskExecutionId);
        }
    }

    private void requestKillJobInner(IJobExecution jobExecution)
            throws ClientServerException, RejectedExecutionException, ExecutionException, InterruptedException, IOException {
        PooledCommandClientWrapper clientWrapper = null;
        try {
            clientWrapper = getPooledCommandClient().take();
            clientWrapper.requestKillJob(jobExecution);
        } finally {
            if (null != clientWrapper) {
                getPooledCommandClient().offer(clientWrapper);
            }
        }
    }

    /**
     * Same retry shape as the other remote steps: one more attempt after a failure, and the second
     * failure is wrapped in IOException unless it is itself an IOException.
     */
    private void requestKillJobTwice(IJobExecution jobExecution, String taskExecutionId) throws IOException {
        try {
            requestKillJobInner(jobExecution);
        } catch (ClientServerException | InterruptedException | ExecutionException | IOException e) {
            LOG.warn("failed to kill job execution {} of task execution {}, another attempt will be made", jobExecution.getId(),
                    taskExecutionId, e);
            try {
                requestKillJobInner(jobExecution);
            } catch (ClientServerException | InterruptedException | ExecutionException e2) {
                LOG.error("failed to kill job execution {} of task execution {} on second attempt", jobExecution.getId(),
                        taskExecutionId, e2);
                throw new IOException(e2);
            }
        }

    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // JobServerClientFactoryImpl methods
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////

    CommandClientPool getPooledCommandClient() throws UnknownHostException, IOException {
        // Built on first use from commandPort, which init must already have set, and the shared
        // jobsManager, with the timeout from JobServerClientConfiguration and a null user and
        // password.
        if (null == commandClientPool) {
            String user = null;
            String password = null;
            commandClientPool = PooledCommandClientProvider.getCommandClientPool(1,
                    InetAddress.getLoopbackAddress().getHostName(),
                    commandPort,
                    null,
                    jobsManager,
                    JobServerClientConfiguration.getInstance().getTimeout(),
                    user,
                    password,
                    false,
                    false);
        }
        return commandClientPool;
    }

    /**
     * A new sender is built on each call and bound to the given stream; deployJob closes it when
     * the upload ends.
     */
    JobSenderClient getJobSenderClient(InputStream job) {
        InetAddress sendAddress = InetAddress.getLoopbackAddress();
        return new JobSenderClient(sendAddress, sendPort, job, false, null, null);
    }

    /**
     * Each of the three keys must be present, since a missing one fails with a
     * NullPointerException at toString, and the ports must parse as integers. The secure-contexts
     * flag is true only for the text true in any letter case.
     */
    private void initJobServerConfiguration() throws IOException {
        Dictionary<String, Object> properties =
                configurationAdmin.getConfiguration("org.talend.remote.jobserver.server", null).getProperties();
        sendPort = Integer.parseInt(properties.get(JOB_SERVER_CONFIG_KEY_FILE_SERVER_PORT).toString());
        commandPort = Integer.parseInt(properties.get(JOB_SERVER_CONFIG_KEY_COMMAND_SERVER_PORT).toString());
        jobServerCreatesTemporaryJobContextFile =
                Boolean.valueOf(properties.get(JOB_SERVER_CONFIG_KEY_SECURE_CONTEXTS).toString());
    }

    /**
     * Reads the JobServer configuration first, because both the warning and the later encryption
     * checks depend on jobServerCreatesTemporaryJobContextFile. When the feature is off,
     * engineEncryptConfig stays null.
     */
    public void init() throws IOException {
        initJobServerConfiguration();
        if (this.jobCtxParamsFileSensitiveValuesEncrypted) {
            if (!this.jobServerCreatesTemporaryJobContextFile) {
                // Only a warning here; the actual refusal happens in executeJob, and only for
                // executions that carry encrypted parameters.
                LOG.warn("feature to pass sensitive parameters values to a job execution in encrypted form is enabled but "
                        + "JobServer is configured to do not create temporary job context file ({}) - job executions with "
                        + "sensitive parameters will fail", JOB_SERVER_CONFIG_KEY_SECURE_CONTEXTS);
            }
            // get Talend engine parameters to configure the job execution command
            Dictionary<String, Object> properties =
                    configurationAdmin.getConfiguration("org.talend.ipaas.rt.keypair.manager", null).getProperties();
            // Missing keys become the text "null" through String.valueOf. The keystore password is
            // taken from configuration only when the environment variable is unset; otherwise null is
            // passed.
            this.engineEncryptConfig = new EngineEncryptionConfiguration(String.valueOf(properties.get("keypair.dir")),
                    Boolean.valueOf(String.valueOf(properties.get("keypair.use.keystore"))),
                    String.valueOf(properties.get("keypair.keystore.type")),
                    null == System.getenv(KEYSTORE_PASSWORD_ENVIRONMENT_VARIABLE)
                            ? String.valueOf(properties.get("keypair.keystore.password"))
                            : null);
        }
    }

    /**
     * Guarded by the same flag that makes init build engineEncryptConfig, so the config is present
     * whenever this branch runs. The keystore password sent may be null when the environment
     * variable is set.
     */
    private void configSensitiveContextParametersDescryptionOnJobExecutionSide(Map<String, String> cmdParams,
            Collection<String> encryptedParametersNames) {
        if (this.jobCtxParamsFileSensitiveValuesEncrypted && !encryptedParametersNames.isEmpty()) {
            // tell the job execution which context parameters are encrypted and how to decrypt them
            cmdParams.put("encryptedParametersNames", String.join(",", encryptedParametersNames));
            cmdParams.put("encryptionLibrariesPath", this.engineEncryptConfig.getEncryptionLibrariesPath());
            cmdParams.put("engineKeyPairDirectoryPath", this.engineEncryptConfig.getKeyPairDirectory());
            cmdParams.put("engineKeyPairKeyStore", String.valueOf(this.engineEncryptConfig.isUseKeyStore()));
            cmdParams.put("engineKeyPairKeyStoreType", this.engineEncryptConfig.getKeyStoreType());
            cmdParams.put("engineKeyPairKeyStorePassword", this.engineEncryptConfig.getKeyStorePassword());
        }
    }

    /**
     * Check if failure in connection to JobServer is either definitely not recoverable or could be resolved by single job
     * redeployment or retry.
     *
     * @param e
     * @return true if failure could be resolved by single job redeployment or retry, otherwise return false
     */
    static boolean recoverableJobServerFailure(Exception e) {
        // Only REDEPLOY_REQUIRED and RETRY_REQUIRED count as recoverable; every other
        // classification returns false.
        switch (CommandClient.requiresRetry(e)) {
        case REDEPLOY_REQUIRED:
        case RETRY_REQUIRED:
            return true;
        default:
            return false;
        }
    }
}
