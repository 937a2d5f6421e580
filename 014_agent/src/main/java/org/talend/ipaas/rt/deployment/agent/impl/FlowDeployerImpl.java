/*
 * Receives task execution events for the engine and drives each execution from deploy request to
 * final status report. Deploy events pass through a fixed series of checks: engine shutdown,
 * expiry, artifact type, duplicates, the parallel-run policy and the capacity limit. An accepted
 * non-ESB execution is recorded in the ExecutionInfoStore and deployed on a thread pool, while ESB
 * work goes to EsbTaskDeployerImpl. When the job context refers to connections or custom
 * resources, the class requests them from the dispatcher, schedules a failure on timeout, and
 * starts the job only once a ConnectionParametersEvent supplies them. Job controller callbacks
 * update the stored info, schedule or cancel timeout terminations, and end in finalizeTask. The
 * store, connectionInfo and the two maps of scheduled futures are shared by event threads, pool
 * tasks and scheduled callbacks.
 */
package org.talend.ipaas.rt.deployment.agent.impl;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.cxf.common.util.CollectionUtils;
import org.apache.cxf.common.util.StringUtils;
import org.apache.cxf.helpers.FileUtils;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.DeploymentPhase;
import org.talend.ipaas.engine.EngineInstanceInfo;
import org.talend.ipaas.engine.ExecutionIdentity;
import org.talend.ipaas.engine.ExecutionInfoStore;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.model.metadata.Connection;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.connection.Value;
import org.talend.ipaas.model.metadata.util.StudioJobContextHelper;
import org.talend.ipaas.rt.common.event.ConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.FlowExecutionEvent;
import org.talend.ipaas.rt.common.event.StateQueryEvent;
import org.talend.ipaas.rt.common.event.UndeployEvent;
import org.talend.ipaas.rt.common.event.data.RedeployCause;
import org.talend.ipaas.rt.common.model.EsbClusterTaskHandlingInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo.FlowStatus;
import org.talend.ipaas.rt.common.model.FlowActivityInfo.FlowSubStatus;
import org.talend.ipaas.rt.common.utils.FlowActivityInfoUtils;
import org.talend.ipaas.rt.common.utils.VersionUtils;
import org.talend.ipaas.rt.cr.CRDownloadHelper;
import org.talend.ipaas.rt.deployment.agent.FlowDeployInfoProvider;
import org.talend.ipaas.rt.deployment.agent.FlowDeployer;
import org.talend.ipaas.rt.deployment.agent.command.UndeployCommand;
import org.talend.ipaas.rt.deployment.agent.common.utils.FlowDeployInfoUtils;
import org.talend.ipaas.rt.deployment.agent.common.utils.FlowEventLogUtils;
import org.talend.ipaas.rt.deployment.agent.exception.FlowDeploymentException;
import org.talend.ipaas.rt.deployment.agent.impl.controller.JobControllerInitializer;
import org.talend.ipaas.rt.deployment.agent.impl.controller.JobKilledException;
import org.talend.ipaas.rt.dispatcher.DispatcherEngine;
import org.talend.ipaas.rt.dsrunner.common.ESBArtifactRunner;
import org.talend.ipaas.rt.flow.container.ContainerStatusUpdateTrigger;
import org.talend.ipaas.rt.flow.container.JobExecutionLifecycle;
import org.talend.ipaas.rt.flow.container.ShutdownAgent;
import org.talend.ipaas.rt.flow.container.UnifiedEngineAgent;
import org.talend.ipaas.rt.flow.container.log.LogUtils;
import org.talend.ipaas.rt.flow.container.log.representation.JobLogRepresentation;
import org.talend.ipaas.rt.flow.container.logging.MdcUtils;
import org.talend.ipaas.rt.flow.container.utils.RestartEngineExecutionTrackUtils;
import org.talend.ipaas.rt.flow.controller.ConnectionProvider;
import org.talend.ipaas.rt.flow.controller.FlowExecutionInfo;
import org.talend.ipaas.rt.flow.controller.FlowExecutionListener;
import org.talend.ipaas.rt.flow.controller.JobController;
import org.talend.ipaas.rt.flow.controller.JobControllerFactory;
import org.talend.ipaas.rt.flow.controller.ParameterValue;
import org.talend.ipaas.rt.keypair.manager.KeypairManager;

import routines.system.api.TActionFailureException;

/**
 * Flow orchestration implementation.
 *
 */
public class FlowDeployerImpl implements FlowDeployer, FlowExecutionListener, ConnectionProvider, FlowDeployInfoProvider, ShutdownAgent, UnifiedEngineAgent {

    /**
     * Marks a task execution terminated because its job execution timeout elapsed.
     */
    static class TaskExecutionTerminatedByTimeoutException extends TimeoutException {
    }

    /**
     * Inner class which is used for storing information about deployment termination on execution side due to engine shutdown or for task undeployment.
     */
    static class TaskExecutionTerminatedByShutdownException extends TimeoutException {
    }

    /**
     * Error message that computeDeployInfoResult stores when a timeout exception arrives, or when
     * a killed job already carries the timeout sub-status.
     */
    final static String MESSAGE_JOB_EXECUTION_WAS_TERMINATED_BECAUSE_OF_TIMEOUT = "job execution was terminated because of timeout";

    /**
     * Error message that computeDeployInfoResult stores for a shutdown exception, or for a killed
     * job that already carries the shutdown sub-status.
     */
    final static String MESSAGE_JOB_EXECUTION_WAS_TERMINATED_DUE_TO_ENGINE_SHUTDOWN = "job execution was terminated due to engine shutdown";

    /**
     * Lower bound on the deploy thread pool size; maxThreads raises any smaller configured task
     * limit to this value.
     */
    final static int MIN_DEPLOY_THREADS = 10;

    /**
     * Upper bound on the deploy thread pool size; maxThreads also uses it when the task limit is
     * 0, meaning unlimited.
     */
    final static int MAX_DEPLOY_THREADS = 100;

    private static final Logger LOG = LoggerFactory.getLogger(FlowDeployerImpl.class);

    /**
     * Logged when a deploy event is received, only when the execution destination is RE and
     * VersionUtils reports that the event's compatibility version lacks job metrics.
     */
    private static final String TEXT_JOB_METRICS_NOT_SUPPORTED = "Dear Customer, you should be aware that your " +
            "current RE version manage job metrics. To fully take advantage of this functionality, we strongly encourage " +
            "you to use a job published with the latest Studio version, otherwise you will have a limited experience.";


    /**
     * Pending connection parameters / custom resources requests, keyed by execution id.
     * Each scheduled future fails the task if the requested parameters are not received in time;
     * it is removed and cancelled once the parameters arrive.
     *
     * @see ScheduledFuture
     */
    final Map<String, ScheduledFuture<?>> pendingConnectionParametersRequests = new ConcurrentHashMap<>();

    /**
     * Scheduled terminations of job executions by timeout, keyed by execution id.
     * Entries are removed when the job completes or when the timeout fires.
     *
     * @see ScheduledFuture
     */
    final Map<String, ScheduledFuture<?>> tasksJobsExecutionsTerminationsByTimeout = new ConcurrentHashMap<>();

    /**
     * Decoded parameters of each connection, keyed by connection id rather than by execution, so
     * executions that use the same connection share one entry. processConnectionParameters fills
     * it, and getParameters and collectConnectionParameters read it. It is cleared only when the
     * last execution leaves the store.
     */
    private final Map<String, Map<String, ParameterValue>> connectionInfo = new ConcurrentHashMap<>();

    private BundleContext bundleContext;

    private DispatcherEngine dispatcher;

    private ContainerStatusUpdateTrigger csuTrigger;

    private DataUploaderImpl uploader;

    private KeypairManager keypairManager;

    /**
     * Runs the connection-parameter wait timeouts and the job execution timeouts; both kinds are
     * kept as futures in the two maps above.
     */
    private ScheduledExecutorService scheduledExecutor;

    /**
     * Pool that runs deployments and event handling off the caller's thread; init replaces any
     * value set earlier with a fixed pool sized by maxThreads.
     */
    private ExecutorService executor;

    /**
     * Built with a reference back to this object and handles every event with an artifact type,
     * DATA_SERVICE or ROUTE job type, and all state queries.
     */
    private EsbTaskDeployerImpl esbTaskDeployer = new EsbTaskDeployerImpl(this);

    private ESBArtifactRunner esbArtifactRunner;

    private JobControllerFactory jobControllerFactory;

    private JobContextMetricInfoImpl jobContextMetricInfo;

    private ExecutionInfoStore executionInfoStore;

    private EngineInstanceInfo engineInstanceInfo;

    private EngineJavaVersionsInfo engineJavaVersionsInfo;

    private String accountId;

    private String containerId;

    /**
     * Delay in seconds before a pending parameters request fails the task; the same value is also
     * passed as is to CRDownloadHelper for each custom resource download.
     */
    private long waitForConnectionParamsTimeout;

    /**
     * Time in seconds that checkSuccess waits on a deployment future; it also appears in the
     * timeout log messages of doDeployJob.
     */
    private long flowDeploymentTimeout;

    /**
     * Limit of non-ESB executions held in the store at once; 0 disables the limit in processEvent
     * and gives the pool MAX_DEPLOY_THREADS threads.
     */
    private int maxDeployedFlows;

    /**
     * Applies only to deploy events that carry a cluster id and that allow parallel runs; it
     * decides whether a same-version run may start while another is active.
     */
    private boolean clusterEngineSameTaskParallelRun;

    private Path customResourcesDownloadDirectory;

    /**
     * Cached bundle version; getEngineVersion fills it on first use and createFlowDeployInfo
     * stamps it on every new deploy info.
     */
    private String engineVersion;

    /**
     * Trimmed text of the container's version.txt. It stays null when that file cannot be read and
     * appears only in log lines.
     */
    private String engineBuildInfo;

    private JobExecutionLifecycle jobExecutionLifecycle;

    /**
     * Set to true by stopDeployEventsProcessing. No code here sets it back, so from then on every
     * deploy event is sent for redeployment.
     */
    private boolean engineShutdownState;

    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void setDispatcher(DispatcherEngine dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setCsuTrigger(ContainerStatusUpdateTrigger csuTrigger) {
        this.csuTrigger = csuTrigger;
    }

    public void setKeypairManager(KeypairManager keypairManager) {
        this.keypairManager = keypairManager;
    }

    public void setScheduledExecutor(ScheduledThreadPoolExecutor scheduledExecutor) {
        // With remove-on-cancel, cancelled timeout futures leave the queue at once instead of
        // waiting for their delay to pass. This matters because most job and parameter timeouts
        // end up cancelled.
        scheduledExecutor.setRemoveOnCancelPolicy(true);
        this.scheduledExecutor = scheduledExecutor;
    }

    /**
     * Package-private; init overwrites this pool, so a value set here lasts only until init runs.
     */
    void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void setEngineJavaVersionsInfo(EngineJavaVersionsInfo engineJavaVersionsInfo) {
        this.engineJavaVersionsInfo = engineJavaVersionsInfo;
    }

    public void bindEsbArtifactRunner(ESBArtifactRunner esbArtifactRunner) {

        // Keeps the first runner bound; later binds are ignored while one is held.
        if( this.esbArtifactRunner == null ) {
            this.esbArtifactRunner = esbArtifactRunner;
        }
    }

    public void unbindEsbArtifactRunner(ESBArtifactRunner esbArtifactRunner) {

        // Clears the runner only when the instance being unbound is the one currently held, so
        // unbinding some other instance keeps the current one.
        if( this.esbArtifactRunner == esbArtifactRunner ) {
            this.esbArtifactRunner = null;
        }
    }

    /**
     * Replaces the runner unconditionally, unlike the bind method, which keeps an existing one.
     */
    public void setEsbArtifactRunner(ESBArtifactRunner esbArtifactRunner) {
        this.esbArtifactRunner = esbArtifactRunner;
    }

    public void setJobControllerFactory(JobControllerFactory jobControllerFactory) {
        this.jobControllerFactory = jobControllerFactory;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    @Override
    public String getContainerId() {
        return containerId;
    }

    public void setDataUploader(DataUploaderImpl dataUploader) {
        this.uploader = dataUploader;
    }

    public void setJobContextMetricInfo(JobContextMetricInfoImpl jobContextMetricInfo) {
        this.jobContextMetricInfo = jobContextMetricInfo;
    }

    public void setWaitForConnectionParamsTimeout(long waitForConnectionParamsTimeout) {
        this.waitForConnectionParamsTimeout = waitForConnectionParamsTimeout;
    }

    public void setFlowDeploymentTimeout(long flowDeploymentTimeout) {
        this.flowDeploymentTimeout = flowDeploymentTimeout;
    }

    public void setMaxDeployedFlows(int maxDeployedFlows) {
        this.maxDeployedFlows = maxDeployedFlows;
    }

    public void setClusterEngineSameTaskParallelRun(boolean allow) {
        this.clusterEngineSameTaskParallelRun = allow;
    }

    public void setExecutionInfoStore(ExecutionInfoStore executionInfoStore) {
        this.executionInfoStore = executionInfoStore;
        // Passes the same store to the ESB deployer, so ESB and non-ESB executions are counted and
        // looked up in one place.
        this.esbTaskDeployer.setExecutionInfoStore(executionInfoStore);
    }

    public void setEngineInstanceInfo(EngineInstanceInfo engineInstanceInfo) {
        this.engineInstanceInfo = engineInstanceInfo;
    }

    public void setCustomResourcesDownloadDirectory(String path) {
        // A null or blank path keeps the field null, so CRDownloadHelper receives null for the
        // download directory. The log below describes that case as the engine's Java temporary
        // directory.
        if( null == path || path.trim().isEmpty() ) {
            return;
        }
        try {
            Path directoryPath = Paths.get(path);
            // Only an existing directory is accepted; a missing path or a regular file leaves the
            // previous value in place and only logs a warning.
            if( directoryPath.toFile().isDirectory() ) {
                this.customResourcesDownloadDirectory = directoryPath;
                LOG.info("configured custom resources download location - {}", path);
            }
            else {
                LOG.warn("specified custom resources download location '{}' does not exist or is not directory - default one (configured for engine Java temporary directory) will be used", path);
            }
        }
        catch( Exception e ) {
            LOG.error("cannot initialize specified custom resources download location '{}' - default one (configured for engine Java temporary directory) will be used", path, e);
        }
    }

    /**
     * Rejoins executions left in progress by a previous engine run; execution info of those
     * that cannot be joined (terminal or stopping) is removed.
     */
    public void restoreOrphanExecutions() {
        final String methodName = "restoreOrphanExecutions";

        LOG.debug("START {}", methodName);

        // Orphan restoration applies only in the unified engine context and requires valid account
        // and engine ids.
        if( !this.isUnifiedEngine() ) {
            LOG.info("{} - execution context is not unified engine - skipping...", methodName);
            return;
        }
        if( ! this.checkEngineConfigured() ) {
            return;
        }
        // Every stored execution is examined. Entries already stamped with the current engine run
        // id belong to this run and are skipped.
        Collection<FlowDeployInfo> executionsInProgress = this.executionInfoStore.getAllExecutionsInfo();
        if( CollectionUtils.isEmpty(executionsInProgress) ) {
            LOG.info("{} - No executions in progress", methodName);
            return;
        }
        LOG.info("{} - Found {} executions in progress", methodName, executionsInProgress.size());
        String engineRunId = this.engineInstanceInfo.getEngineRunId();
        LOG.info("{} - Current engine run id: {}", methodName, engineRunId);
        for( FlowDeployInfo executionInfo : executionsInProgress ) {
            String flowExecutionEngineRunId = executionInfo.getEngineRunId();
            if( engineRunId.equals(flowExecutionEngineRunId) ) {
                LOG.info("{} - task execution {} already followed by current engine, not restoring follow-up", methodName, executionInfo.getFlowExecutionId());
                continue;
            }
            ExecutionIdentity executionIdentity = executionInfo.getExecutionIdentity();
            FlowActivityInfo.FlowStatus flowStatus = executionInfo.getFlowStatus();
            // && binds tighter than ||, so a null status means join, and otherwise the status must
            // be non-terminal and not STOPPING_FLOW_EXECUTION. For example, EXECUTING-like
            // non-terminal statuses are joined, while a terminal status or STOPPING_FLOW_EXECUTION
            // leads to the info being removed.
            boolean tryToJoin = flowStatus == null || !flowStatus.isTerminal() && FlowActivityInfo.FlowStatus.STOPPING_FLOW_EXECUTION != flowStatus;
            String executionId = executionIdentity.getExecutionId();
            LOG.info("{} - task execution {} from engine run {} is orphan execution with status: {} - {}",
                    new Object[]{methodName, executionId, flowExecutionEngineRunId, flowStatus, tryToJoin ? "will try to join it" : "not joining it -> remove execution info"});
            if( tryToJoin ) {
                LOG.info("{} - Launching restore for task execution {}", methodName, executionId);
                // The entry is restamped with the current run id and persisted before joining, so
                // a later restore in this run skips it as already followed.
                executionInfo.setEngineRunId(engineRunId);
                this.executionInfoStore.updateExecutionInfo(executionInfo);
                // Each join gets its own new thread, so the loop goes on to the next execution
                // without waiting for the controller's join to return.
                new Thread(() -> {
                        JobController jobController = this.jobControllerFactory.create();
                        jobController.setFlowID(executionInfo.getFlowId());
                        jobController.setFlowVersion(executionInfo.getFlowVersion());
                        jobController.setFlowExecutionId(executionInfo.getFlowExecutionId());
                        jobController.join();
                }).start();
            }
            else {
                // Executions that cannot be joined only have their stored info removed; no status
                // is reported for them here.
                this.executionInfoStore.removeExecutionInfo(executionIdentity.getFlowId(), executionIdentity.getFlowVersion(), executionId);
            }
        }
    }

    /**
     * Tells whether the engine runs in unified engine execution context.
     *
     * @return <code>true</code> for unified engine execution context.
     */
    protected boolean isUnifiedEngine() {

        // Reads the static flag of EngineInstanceInfo. Because the method is protected, a subclass
        // can override it, and every branch here that depends on the context goes through this
        // call.
        return EngineInstanceInfo.UNIFIED_ENGINE;
    }

    /**
     * Checks if unified engine is properly configured.
     *
     * @return <code>true</code> if account and engine ids are valid UUID strings, <code>false</code> - otherwise.
     */
    private boolean checkEngineConfigured() {

        // Both ids must be present and parse as UUIDs. Any parse exception is swallowed and falls
        // through to the warning and false.
        if( null != this.accountId && null != this.containerId ) {
            try {
                UUID.fromString(this.accountId);
                UUID.fromString(this.containerId);

                return true;
            }
            catch( Exception ignored ) {}
        }

        LOG.warn("check is engine configured not passed: wrong value(s) for account id '{}' and/or engine id '{}'",
         this.accountId, this.containerId);

        return false;
    }

    /**
     * Returns the engine bundle version, or "0.0.0.UNKNOWN" if it cannot be read.
     *
     * @return string representation of bundle version.
     */
    private String getEngineVersion() {
        // Computed once. A failure to read the bundle version is cached as "0.0.0.UNKNOWN" too, so
        // the read is not retried.
        if( null == this.engineVersion ) {
            try {
                this.engineVersion = String.valueOf(this.bundleContext.getBundle().getVersion());
            } catch (Exception e) {
                this.engineVersion = "0.0.0.UNKNOWN";
            }
        }

        return this.engineVersion;
    }

    public void init() {
        try {
            // Reads version.txt from the directory named by the karaf.base system property. Any
            // failure leaves engineBuildInfo null and is only logged.
            this.engineBuildInfo = new String(Files.readAllBytes(Paths.get(System.getProperty("karaf.base") + "/version.txt"))).trim();
        }
        catch( Exception e ) {
            LOG.warn("Unable to read container version", e);
        }

        this.engineVersion = this.getEngineVersion();
        // The pool size comes from maxDeployedFlows, so setMaxDeployedFlows must be called before
        // init for the configured limit to take effect.
        this.executor = Executors.newFixedThreadPool(maxThreads(maxDeployedFlows));

        esbTaskDeployer.init();

        LOG.info("TaskDeployer init with direct job deployment and max deployed tasks = {}", maxDeployedFlows);
    }

    public void destroy() {
        if (null != executor) {
            try {
                // shutdownNow interrupts running deploy tasks and drops queued ones. The wait is
                // capped at 10 seconds, and the ESB deployer is destroyed even if the wait is
                // interrupted.
                executor.shutdownNow();
                executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOG.error("Exception while waiting shutdown of executor", e);
            }
        }
        esbTaskDeployer.destroy();
        LOG.info("cleanup done.");
    }

    /**
     * Implementation of {@link ShutdownAgent#stopDeployEventsProcessing()} method.
     */
    @Override
    public void stopDeployEventsProcessing() {

        // Only deploy events are affected; undeploy, parameter and state query events are still
        // handled after this call.
        this.engineShutdownState = true;

        LOG.info("deployment agent has been instructed to stop processing new task deployment events (new tasks executions will be redeployed)");
    }

    /**
     * Method helps to determine execution parallelism policy whether <code>the same</code>
     * task running now on the engine must redeploys (e.g. if parallel execution not allowed and task with
     * the same flow id and version already running on the engine).
     *
     * @param deployEvent instance of {@link DeployEvent}.
     *
     * @return <code>true</code> if this task should be redeployed to another (e.g. cluster) engine.
     */
    private boolean redeployRequiredAsSameTaskRunningAndParallelRunForbidden(DeployEvent deployEvent) {

        // Parallel runs count as allowed only when the flag is explicitly FALSE, so a null flag is
        // treated as forbidden.
        boolean parallelExecutionAllowed = Boolean.FALSE.equals(deployEvent.isParallelExecutionForbidden());
        boolean parallelExecutionPossible = true;
        if( parallelExecutionAllowed ) {
            String clusterId = deployEvent.getRemoteEngineClusterId();
            // For a cluster engine, identified by a non-blank cluster id, an allowed parallel run
            // is still subject to the engine's own clusterEngineSameTaskParallelRun setting.
            if( null != clusterId && !clusterId.trim().isEmpty() ) {
                parallelExecutionPossible = clusterEngineSameTaskParallelRun;
            }
        }
        // Any stored execution with the same flow id and version counts, including ESB executions
        // and ones still waiting for parameters.
        boolean sameFlowIsRunningNow = executionInfoStore.hasAnyExecutionInfo(deployEvent.getFlowID(), deployEvent.getFlowVersion());
        LOG.info("the same task {} {} is {} executing on the engine {} parallel task run for current execution {} is {}",
                new Object[]{deployEvent.getFlowID(), deployEvent.getFlowVersion(), sameFlowIsRunningNow ? "already" : "not", sameFlowIsRunningNow ? "but" : "and",
                        deployEvent.getFlowExecutionId(), parallelExecutionAllowed ? (parallelExecutionPossible ? "allowed" : "allowed (however disabled on the engine in cluster)") : "forbidden"});

        // A redeploy happens only when the same version is running and parallelism is either
        // forbidden or disabled. For example, a null flag with a run active gives true. An allowed
        // flag on a cluster with the setting false and a run active gives true. An allowed flag
        // without a cluster gives false, and nothing running always gives false.
        return ( !parallelExecutionAllowed || !parallelExecutionPossible ) && sameFlowIsRunningNow;
    }

    @Override
    public void processEvent(DeployEvent deployEvent) {
        ExecutionIdentity taskExecId = retrieveExecutionIdentity(deployEvent);

        LogUtils.logInfoFromDeployEvent(LOG, deployEvent, JobLogRepresentation.JobPhase.EXECUTION_EVENT_RECEIVED,
                String.format("Received deployment event (task= %s, account=%s).", taskExecId, accountId));

        /*
        Redeploy tasks that are trying to be executed on a shutting down engine.
         */
        if( this.engineShutdownState ) {
            // While the engine shuts down, every deploy event, ESB ones included, is sent back for
            // redeployment before any other check.
            LogUtils.logInfoFromDeployEvent(LOG, deployEvent, JobLogRepresentation.JobPhase.DEPLOY_FAILED, "engine is shutting down - task will be redeployed.");
            redeployFlow(deployEvent, "engine is shutting down.", RedeployCause.UNABLE_TO_DEPLOY_ON_ENGINE);

            return;
        }

        // An expired event is reported straight to the dispatcher as DEPLOY_FAILED with this
        // engine's run id. It is neither stored nor redeployed.
        if( Boolean.TRUE == deployEvent.getExpired() ) {
            LOG.error("received expired deploy event for [{}] task execution {}:{}/{} will be skipped - probably engine clock is out of sync",
                    new Object[]{deployEvent.getJobType(), deployEvent.getFlowID(), deployEvent.getFlowVersion(), deployEvent.getFlowExecutionId()});

            FlowActivityInfo flowActivityInfo = FlowActivityInfoUtils.fromDeployEvent(deployEvent, FlowActivityInfo.FlowStatus.DEPLOY_FAILED);
            flowActivityInfo.setEngineRunId(this.engineInstanceInfo.getEngineRunId());
            flowActivityInfo.setErrorMessage("Failed to deploy task - received expired event. Datetime not in sync between Talend Management Console and Remote Engine. Check and sync datetime of Remote Engine");
            this.dispatcher.storeFlowActivity(deployEvent.getAccountId(), flowActivityInfo);

            return;
        }

        // Any artifact type routes the event to the ESB deployer. This comes before the duplicate,
        // parallel-run and capacity checks, so those checks here apply only to events without an
        // artifact type.
        if( deployEvent.getArtifactType() != null ) {
            esbTaskDeployer.processDeployEventESB(deployEvent);
            return;
        }

        // An event whose flow id, version and execution id are already in the store is treated as
        // a duplicate delivery and dropped silently.
        if( null != executionInfoStore.getExecutionInfo(taskExecId.getFlowId(), taskExecId.getFlowVersion(), taskExecId.getExecutionId()) ) {
            LOG.warn("received duplicate event for already processing task execution {} - skipping", taskExecId);
            return;
        }

        if( redeployRequiredAsSameTaskRunningAndParallelRunForbidden(deployEvent) ) {
            LogUtils.logInfoFromDeployEvent(LOG, deployEvent, JobLogRepresentation.JobPhase.EXECUTION_FAILED, "Another instance of the same task with same version is already running - task will be redeployed.");
            redeployFlow(deployEvent, "another instance of the same task was running on the engine at same time.", RedeployCause.ANOTHER_INSTANCE_OF_TASK_WAS_RUNNING);

            return;
        }

        FlowDeployInfo deployInfo;
        try {
            // Failures while building the deploy info, such as in FlowDeployInfoUtils or the Java
            // version lookup, cause a redeploy carrying the exception message rather than a failed
            // status.
            deployInfo = createFlowDeployInfo(deployEvent);
        } catch (Exception e) {
            LogUtils.logInfoFromDeployEvent(LOG, deployEvent, JobLogRepresentation.JobPhase.EXECUTION_FAILED,
                    String.format("Unable to prepare task for deploy: %s - task will be redeployed", taskExecId));
            redeployFlow(deployEvent, "Unable to prepare task for deploy: " + e.getMessage(), RedeployCause.UNABLE_TO_DEPLOY_ON_ENGINE);

            return;
        }

        // Warn when the job comes from a Studio version that does not support job metrics
        if (deployInfo.getExecutionDestination().isRE() && VersionUtils.isJobMetricNotSupported(deployEvent.getCompatibilityVersion())) {
            LogUtils.logInfoFromDeployEvent(LOG, deployEvent, JobLogRepresentation.JobPhase.EXECUTION_EVENT_RECEIVED, TEXT_JOB_METRICS_NOT_SUPPORTED);
        }

        final String deployEventLog = "DeployEvent's values : "
            + "[PlanStepName] :" + deployEvent.getPlanStepName() + ", "
            + "[PlanName] : " + deployEvent.getExecutionPlanName() + ", "
            + "[ArtifactName] : " + deployEvent.getArtifactName() + ", "
            + "[RemoteEngineName] : " + deployEvent.getRemoteEngineName() + ", "
            + "[ClusterName] : " + deployEvent.getRemoteEngineClusterName() + ", "
            + "[MaxDeployAttempts] : " + deployEvent.getMaxDeployAttempts() + ", "
            + "[CompatibilityVersion] : " + deployEvent.getCompatibilityVersion() + ", "
            + "[JavaVersion] : " + deployInfo.getJavaInfo();

        LOG.info(deployEventLog);

        // The count covers only non-ESB entries. For example, with a limit of 5 and 5 such
        // executions stored, the sixth event is redeployed with the cause
        // REACHED_LIMIT_TASKS_ON_ENGINE.
        if (maxDeployedFlows > 0 && getNumberOfDeployedFlows() >= maxDeployedFlows) {
            LogUtils.logInfoFromDeployEvent(LOG, deployEvent, JobLogRepresentation.JobPhase.EXECUTION_FAILED,
                    String.format("Tasks limit reached on the engine (%d/%d) - task will be redeployed", getNumberOfDeployedFlows(), maxDeployedFlows));
            redeployFlow(deployEvent,
                    String.format("You have reached the limit of task deployments on the engine (%d/%d)", getNumberOfDeployedFlows(), maxDeployedFlows),
                    RedeployCause.REACHED_LIMIT_TASKS_ON_ENGINE);

            return;
        }

        // The restart tracking file is written before the store entry; finalizeTask removes it
        // once the execution ends.
        RestartEngineExecutionTrackUtils.createRestartEngineExecutionTrackFile(
                deployInfo.getExecutionDestination(), deployInfo.getFlowExecutionId(), deployInfo);

        // Storing the entry here, on the event thread, makes it count at once toward the limit,
        // the duplicate check and the parallel-run check for events that arrive next.
        executionInfoStore.addExecutionInfo(deployInfo);

        csuTrigger.updateContainerStatistics();

        // The payload is not part of the deploy info yet; doDeployJob adds it to the context on
        // the pool thread.
        executor.execute(() -> doDeployJob(deployInfo, deployEvent.getPayload()));
    }

    @Override
    public void processEvent(ConnectionParametersEvent connParamsEvent) {

        // Events for another container, for executions with no pending request, or for executions
        // no longer stored give null and are dropped.
        FlowDeployInfo deployInfo = getDeploymentInfoForConnectionParametersEvent(connParamsEvent);
        if( null == deployInfo ) {
            return;
        }

        // Unlike a deploy event, an expired parameters event is only logged and then processed
        // normally.
        if( Boolean.TRUE == connParamsEvent.getExpired() ) {
            LOG.warn("received expired secure parameters event for task execution {}:{}/{} - probably engine clock is out of sync",
                    new Object[]{connParamsEvent.getFlowID(), connParamsEvent.getFlowVersion(), connParamsEvent.getRequestId()});
        }

        executor.execute(() -> {
            if (!deployInfo.isESB()) {
                try {
                    // Custom resources are resolved first, so their context entries already hold
                    // local paths when the job starts.
                    processCustomResources(deployInfo, connParamsEvent.getCustomResources());

                    // When parameters are missing they are requested again and the task waits for them.
                    if( processConnectionParameters(deployInfo, connParamsEvent.getConnections()) ) {
                        // Starts the job only when every connection arrived with parameters.
                        // Otherwise processConnectionParameters has already re-requested the
                        // missing ones, and the original pending timeout still applies.
                        startJob(deployInfo);
                    }
                } catch (Throwable e) {
                    // Any failure, including download errors and wrapped startJob failures,
                    // finalizes the execution as a deployment failure.
                    logTaskDeploymentException(deployInfo, e);
                }
            } else {
                esbTaskDeployer.doConnectionParametersESB(deployInfo, connParamsEvent.getConnections(),
                        connParamsEvent.getCustomResources());
            }
        });
    }

    /**
     * Retrieves task deployment information that derived from received connection parameters event.
     *
     * @param paramsEvent instance of {@link ConnectionParametersEvent}.
     * @return instance of {@link FlowDeployInfo} for fulfillment its successful deployment.
     */
    private FlowDeployInfo getDeploymentInfoForConnectionParametersEvent(ConnectionParametersEvent paramsEvent) {

        // The event's request id is used as the execution id, matching how the request is keyed in
        // pendingConnectionParametersRequests.
        ExecutionIdentity executionIdentity = new ExecutionIdentity(paramsEvent.getFlowID(), paramsEvent.getFlowVersion(), paramsEvent.getRequestId());

        if( !this.containerId.equals(paramsEvent.getContainerId()) ) {
            LOG.warn("Received connection parameters event for {} sent to a different container - {}", executionIdentity, paramsEvent.getContainerId());
            return null;
        }
        // The pending entry disappears when the wait timeout fires or when all connections were
        // received, so late or repeated events for that execution are rejected here.
        if( !this.pendingConnectionParametersRequests.containsKey(paramsEvent.getRequestId()) ) {
            final String message = String.format("Received connection parameters event for unknown (or expired) execution %s.", executionIdentity);
            FlowEventLogUtils.logWarnFromFlowDeployInfo(LOG, null, JobLogRepresentation.JobPhase.DEPLOY_FAILED, message);
            LOG.warn(message);

            return null;
        }
        FlowDeployInfo deployInfo = executionInfoStore.getExecutionInfo(executionIdentity.getFlowId(),
                executionIdentity.getFlowVersion(), executionIdentity.getExecutionId());
        // The null is still returned, and the caller drops the event.
        if( null == deployInfo ) {
            LOG.warn("Received connection parameters event for task execution {} which is not deployed.", executionIdentity);
        }

        return deployInfo;
    }

    /**
     * Performs logging of exception occurred during tasks deployment.
     *
     * @param deployInfo instance of task deployment information.
     * @param e occurred exception.
     */
    private void logTaskDeploymentException(FlowDeployInfo deployInfo, Throwable e) {
        String message = String.format("Deployment of the task %s has failed.", deployInfo.getExecutionIdentity());

        LOG.error(message, e);

        // The throwable itself is not passed on. With a non-empty message and no throwable,
        // computeDeployInfoResult yields DEPLOY_FAILED unless the phase is TERMINATING. When the
        // message is empty, toString supplies the text.
        finalizeTask(deployInfo, StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage(), null);

        FlowEventLogUtils.logErrorFromFlowDeployInfo(LOG, deployInfo, JobLogRepresentation.JobPhase.DEPLOY_FAILED, message, e);
    }

    /**
     * {@link UndeployEvent} handling method.
     *
     * @param undeployEvent instance of {@link UndeployEvent}.
     */
    @Override
    public void processEvent(UndeployEvent undeployEvent) {
        // An UndeployCommand instance marks termination by engine shutdown; any other undeploy
        // event counts as a user termination.
        boolean engineShutdown = undeployEvent instanceof UndeployCommand;
        ExecutionIdentity executionIdentity = retrieveExecutionIdentity(undeployEvent);
        LogUtils.logInfoFromDeployEvent(LOG, undeployEvent, JobLogRepresentation.JobPhase.STOPPING_FLOW_EXECUTION,
                String.format("Task %s is being terminated %s", executionIdentity, engineShutdown ? "by engine shutdown" : "by user"));
        if( Boolean.TRUE == undeployEvent.getExpired() ) {
            LOG.warn("received expired undeploy event for [{}] task execution {}:{}/{} - probably engine clock is out of sync",
                new Object[]{undeployEvent.getJobType(), undeployEvent.getFlowID(), undeployEvent.getFlowVersion(), undeployEvent.getFlowExecutionId()});
        }

        // DATA_SERVICE and ROUTE executions are handled entirely by the ESB deployer, which also
        // owns their store entries.
        if( Arrays.asList(JobType.DATA_SERVICE, JobType.ROUTE).contains(undeployEvent.getJobType()) ) {
            esbTaskDeployer.processUndeployEventESB(undeployEvent);
            return;
        }

        FlowDeployInfo deployInfo = executionInfoStore.getExecutionInfo(undeployEvent.getFlowID(), undeployEvent.getFlowVersion(), undeployEvent.getFlowExecutionId());
        if( null == deployInfo ) {
            LOG.info("Deploy info for undeploy task execution {} hasn't been found.", executionIdentity);
        }
        else {

            // A user termination sets the TERMINATING phase, so computeDeployInfoResult gives
            // EXECUTION_TERMINATED and keeps the existing sub-status. A shutdown leaves the phase
            // unchanged, so the shutdown exception below sets the EXECUTION_TERMINATED_SHUTDOWN
            // sub-status.
            if( !engineShutdown ) {
                if (deployInfo.isESB()) {
                    deployInfo.setDeploymentPhase(DeploymentPhase.TERMINATING);
                } else {
                    deployInfo.changeDeploymentPhase(DeploymentPhase.TERMINATING);
                }
            }
            executor.execute(() -> {
                // Both kinds of termination pass the shutdown exception. For a user termination it
                // has no effect on status because the TERMINATING phase is checked first.
                finalizeTask(deployInfo, null, new TaskExecutionTerminatedByShutdownException());

                LogUtils.logInfoFromDeployEvent(LOG, undeployEvent, JobLogRepresentation.JobPhase.EXECUTION_TERMINATED,
                        String.format("Task %s has been successfully terminated %s", executionIdentity, engineShutdown ? "by engine shutdown" : "by user"));
            });
        }
    }

    @Override
    public void processEvent(StateQueryEvent stateQueryEvent) {

        if (Boolean.TRUE == stateQueryEvent.getExpired()) {
            LOG.warn("received expired state query event for [{}] task execution {}:{}/{} - probably engine clock is out of sync",
                new Object[]{stateQueryEvent.getJobType(), stateQueryEvent.getFlowID(), stateQueryEvent.getFlowVersion(), stateQueryEvent.getFlowExecutionId()});
        }

        // State queries are forwarded to the ESB deployer whatever their job type; an expired flag
        // is only logged.
        esbTaskDeployer.processStateQueryEventESB(stateQueryEvent);
    }

    private void doDeployJob(FlowDeployInfo deployInfo, String payload) {
        ExecutionIdentity executionIdentity = deployInfo.getExecutionIdentity();
        try {
            // The webhook payload becomes the context entry resource_webhook_payload and is
            // persisted before the parameter check, so the started job sees it.
            if( null != payload ) {
                deployInfo.getContext().put("resource_webhook_payload", payload);
                this.executionInfoStore.updateExecutionInfo(deployInfo);
            }
            // When connection parameters are required, the job is started once they are received.
            if( !checkForConnectionParameters(deployInfo) ) {

                startJob(deployInfo);
            }
        }
        catch( Throwable e ) {
            // Failures caused by TimeoutException or InterruptedException, or whose message
            // mentions TimeoutException, are only logged here. finalizeTask is not called for them
            // on this path.
            if( e.getCause() != null &&
                    (e.getCause() instanceof java.util.concurrent.TimeoutException
                            || e.getCause() instanceof java.lang.InterruptedException ) ) {

                LOG.info("Deployment of execution {} went over {} seconds.", executionIdentity, flowDeploymentTimeout);
                return;
            }
            if( e.getMessage() != null && e.getMessage().contains("TimeoutException") ) {

                LOG.info("Deployment of execution {} went into TimeoutException in {} seconds.", executionIdentity, flowDeploymentTimeout);
                return;
            }
            logTaskDeploymentException(deployInfo, e);
        }
    }

    /**
     * Context values under connection or custom-resource keys, as classified by
     * StudioJobContextHelper, are ids to request. Returning true tells the caller not to start the
     * job, because the ConnectionParametersEvent handler starts it later.
     */
    final boolean checkForConnectionParameters(FlowDeployInfo deployInfo) {

        Map<String, String> connections = new HashMap<>();
        Map<String, String> customResources = new HashMap<>();
        for( Map.Entry<String, String> entry : deployInfo.getContext().entrySet() ) {
            String key = entry.getKey();
            String value = entry.getValue();
            if( StudioJobContextHelper.isConnection(key) ) {
                connections.put(key, value);
            }
            else if( StudioJobContextHelper.isCustomResourceParameter(key) ) {
                customResources.put(key, value);
            }
        }
        // With no referenced connections or resources, no request or timeout is created and the
        // caller starts the job at once.
        if( connections.isEmpty() && customResources.isEmpty() ) {
            return false;
        }

        ExecutionIdentity executionIdentity = deployInfo.getExecutionIdentity();
        if( !connections.isEmpty() ) {
            LOG.info("task execution {} - extra connection parameters are required - {}", executionIdentity, connections);
        }
        if( !customResources.isEmpty() ) {
            LOG.info("task execution {} - extra custom resources are required - {}", executionIdentity, customResources);
        }

        // Both kinds of ids go in a single request with one shared wait timeout; the call returns
        // without waiting for a reply.
        requestConnectionParamsAndWaitAsync(executionIdentity, connections.values(), customResources.values());

        return true;
    }

    final FlowDeployInfo createFlowDeployInfo(DeployEvent deployEvent) {
        FlowDeployInfo flowDeployInfo = FlowDeployInfoUtils.createFlowDeployInfo(deployEvent, containerId, jobContextMetricInfo);
        flowDeployInfo.setEngineVersion(this.engineVersion);
        // The current run id stamped here is what restoreOrphanExecutions compares to decide
        // whether an execution belongs to a previous engine run.
        flowDeployInfo.setEngineRunId(this.engineInstanceInfo.getEngineRunId());
        // Java version details are filled in only for non-OSGI artifacts; events without an
        // artifact type also get them.
        if( ArtifactType.OSGI != deployEvent.getArtifactType() ) {
            this.engineJavaVersionsInfo.populateJavaVersionsInfo(flowDeployInfo);
        }

        return flowDeployInfo;
    }

    /**
     * Resolves resources and, if every connection has parameters, replaces each connection-id
     * context entry with that connection's plain-text parameters, then persists the result. For
     * example, {connKey: "c1"} with connectionInfo c1 = {host, pwd} becomes {host, pwd}. When
     * parameters are missing, the context is left unchanged.
     */
    final void collectConnectionParameters(FlowDeployInfo deployInfo, Map<String, Connection> connections, Map<String, URL> customResourcesURL) throws Exception {
        processCustomResources(deployInfo, customResourcesURL);
        if( processConnectionParameters(deployInfo, connections) ) {
            Map<String, String> connectionIds = new HashMap<>();
            // Connection entries are collected first so the context map is not modified while it
            // is being iterated.
            for( Map.Entry<String, String> entry : deployInfo.getContext().entrySet() ) {
                String key = entry.getKey();
                if( StudioJobContextHelper.isConnection(key) ) {
                    connectionIds.put(key, entry.getValue());
                }
            }

            // Replace the connection Ids by a list of real params
            for( Map.Entry<String, String> entry : connectionIds.entrySet() ) {
                deployInfo.getContext().remove(entry.getKey());
                Map<String, String> paramContext = this.connectionInfo.get(entry.getValue()).entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().getPlainTextValue()));
                deployInfo.getContext().putAll(paramContext);
            }
            this.executionInfoStore.updateExecutionInfo(deployInfo);
        }
    }

    /**
     * @return <code>true</code> if all connection parameters are not empty, <code>false</code> - otherwise.
     */
    private boolean processConnectionParameters(FlowDeployInfo deployInfo, Map<String, Connection> connections) {

        // A connection without params counts as failed. The others are decoded and stored in
        // connectionInfo, replacing any earlier values for the same id.
        Collection<String> failedConnections = new ArrayList<>();

        if( connections != null && !connections.isEmpty() ) {
            for( Map.Entry<String, Connection> connectionEntry : connections.entrySet() ) {
                Connection conn = connectionEntry.getValue();
                if( null == conn.getParams() ) {
                    failedConnections.add(connectionEntry.getKey());

                    continue;
                }
                Map<String, ParameterValue> connectionParameters = conn.getParams().getAdditionalProperties().entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> buildConnectionParameterValue(e.getValue())));

                this.connectionInfo.put(connectionEntry.getKey(), connectionParameters);
            }
        }

        // A null or empty connection map also counts as complete. Completion cancels the pending
        // wait and removes its entry, so any further parameters event for this execution is
        // rejected.
        if( failedConnections.isEmpty() ) {
            cancelTaskFailureByAbsentConnectionParametersInTime(deployInfo.getFlowExecutionId());

            return true;
        }

        LOG.warn("Connection parameters {} for execution {} missing; retry...", failedConnections, deployInfo.getFlowExecutionId());
        // Only the failed connection ids are requested again, with no custom resources and no new
        // timeout, so the original wait still bounds the whole exchange.
        dispatcher.requestConnectionParameters(accountId, deployInfo.getFlowId(), deployInfo.getFlowVersion(),
                deployInfo.getFlowExecutionId(), containerId, keypairManager.getCryptVersion(), failedConnections, null);

        return false;
    }

    private ParameterValue buildConnectionParameterValue(Value parameterValue) {
        // Only an explicit TRUE flag marks a value as encrypted; null is treated as plain text.
        // Encrypted values are decrypted by the keypair manager, and the ciphertext is kept
        // alongside, while plain values carry a null ciphertext.
        boolean encrypted = Boolean.TRUE.equals(parameterValue.getEncrypted());
        String value = parameterValue.getValue();
        String finalValue = encrypted ? keypairManager.decryptAtContainer(value) : value;
        String encryptedValue = encrypted ? value : null;

        return new ParameterValue(finalValue, encrypted, encryptedValue);
    }

    private void processCustomResources(FlowDeployInfo deployInfo, Map<String, URL> customResourcesURL) throws Exception {
        // A null or empty URL map leaves file and directory context entries holding their ids and
        // stores no resource map.
        if( null != customResourcesURL && !customResourcesURL.isEmpty() ) {
            Map<String, String> customResources = new HashMap<>();
            for( Map.Entry<String, String> entry : deployInfo.getContext().entrySet() ) {
                String key = entry.getKey();
                boolean isFile = StudioJobContextHelper.isResourceFileParameter(key);
                if( !isFile && !StudioJobContextHelper.isResourceDirectoryParameter(key) ) {
                    continue;
                }
                String id = entry.getValue();
                // Each id is downloaded once, so two context keys that reference the same id share
                // the first download's path. Backslashes are turned into forward slashes.
                String value = customResources.get(id);
                if( null == value ) {
                    value = CRDownloadHelper.downloadCustomResource(customResourcesURL.get(id), !isFile,
                            waitForConnectionParamsTimeout, customResourcesDownloadDirectory).replace('\\', '/');
                    customResources.put(id, value);
                }
                // The local path is written into the context through the entry itself, replacing
                // the id the job would otherwise receive.
                entry.setValue(value);
            }
            // The id-to-path map is kept on the deploy info so removeCustomResources can delete
            // these files when the execution ends.
            deployInfo.setCustomResources(customResources);
            this.executionInfoStore.updateExecutionInfo(deployInfo);
        }
    }

    @Override
    public FlowExecutionInfo taskStarted(String flowId, String flowVersion, String flowExecutionId) {
        ExecutionIdentity executionIdentity = new ExecutionIdentity(flowId, flowVersion, flowExecutionId);
        FlowDeployInfo deployInfo = executionInfoStore.getExecutionInfo(flowId, flowVersion, flowExecutionId);
        // A missing entry, for example one already removed by a parameter timeout or a
        // termination, makes the controller's start fail with IllegalStateException.
        if( null == deployInfo ) {
            throw new IllegalStateException(String.format("Task %s hasn't been found. Perhaps timeout occurred.", executionIdentity.toFlowIdentity()));
        }
        FlowEventLogUtils.logInfoFromFlowDeployInfo(LOG, deployInfo, JobLogRepresentation.JobPhase.STARTING_FLOW_EXECUTION, String.format("Task %s was started.", executionIdentity));
        try {
            MdcUtils.setContext(deployInfo.getMdc());

            LOG.info("Task execution {} was started; MDC: {}; engine build info: {}", executionIdentity, deployInfo.getMdc(), this.engineBuildInfo);

            FlowEventLogUtils.logContextFromFlowDeployInfo(LOG, deployInfo);

            // Outside the unified engine, the EXECUTING phase and the starting activity are set
            // here. In the unified engine, jobStarted does that instead.
            if( !this.isUnifiedEngine() ) {
                deployInfo.setStartTimestamp(new Date());
                deployInfo.changeDeploymentPhase(DeploymentPhase.EXECUTING);
                sendFlowActivity(deployInfo, FlowStatus.STARTING_FLOW_EXECUTION, null, null);
            }

            return deployInfo;
        }
        finally {
            MdcUtils.clearContext();
        }
    }

    @Override
    public void taskCompleted(String flowId, String flowVersion, String flowExecutionId) {
        ExecutionIdentity executionIdentity = new ExecutionIdentity(flowId, flowVersion, flowExecutionId);
        FlowDeployInfo deployInfo = executionInfoStore.getExecutionInfo(flowId, flowVersion, flowExecutionId);
        if( null == deployInfo ) {

            LOG.warn("taskCompleted: task execution info not found - {}", executionIdentity);

            return;
        }
        try {
            MdcUtils.setContext(deployInfo.getMdc());
            // No message and no throwable give EXECUTION_SUCCESS, unless a user undeploy already
            // set the TERMINATING phase.
            finalizeTask(deployInfo, null, null);
            FlowEventLogUtils.logInfoFromFlowDeployInfo(LOG, deployInfo, JobLogRepresentation.JobPhase.EXECUTION_SUCCESS, String.format("Task %s was completed.", executionIdentity));
        }
        finally {
            MdcUtils.clearContext();
        }
    }

    @Override
    public void taskFailed(String flowId, String flowVersion, String flowExecutionId, Throwable th) {
        ExecutionIdentity executionIdentity = new ExecutionIdentity(flowId, flowVersion, flowExecutionId);
        FlowDeployInfo deployInfo = executionInfoStore.getExecutionInfo(flowId, flowVersion, flowExecutionId);
        if( null == deployInfo ) {

            LOG.warn("taskFailed: task execution info not found - {}", executionIdentity);

            return;
        }
        try {
            MdcUtils.setContext(deployInfo.getMdc());
            // The throwable's type decides the status in computeDeployInfoResult. Timeout or
            // shutdown exceptions, JobKilledException and other throwables each map differently.
            finalizeTask(deployInfo, th.getMessage(), th);
            FlowEventLogUtils.logErrorFromFlowDeployInfo(LOG, deployInfo, JobLogRepresentation.JobPhase.EXECUTION_FAILED, String.format("Task %s failed unexpectedly.", executionIdentity), th);
        }
        finally {
            MdcUtils.clearContext();
        }
    }

    @Override
    public FlowExecutionInfo jobJoining(String flowId, String flowVersion, String flowExecutionId) {
        ExecutionIdentity executionIdentity = new ExecutionIdentity(flowId, flowVersion, flowExecutionId);
        final FlowDeployInfo deployInfo = this.executionInfoStore.getExecutionInfo(flowId, flowVersion, flowExecutionId);
        if( null == deployInfo ) {
            // Only looks up and returns the stored info; a missing entry makes joining fail with
            // IllegalStateException.
            throw new IllegalStateException(String.format("Task %s hasn't been found.", executionIdentity.toFlowIdentity()));
        }
        LOG.info("joining to job execution of task execution {}; engine build info: {}", executionIdentity, this.engineBuildInfo);

        return deployInfo;
    }

    @Override
    public void jobStarting(String flowId, String flowVersion, String flowExecutionId) {
        ExecutionIdentity executionIdentity = new ExecutionIdentity(flowId, flowVersion, flowExecutionId);
        FlowDeployInfo deployInfo = executionInfoStore.getExecutionInfo(flowId, flowVersion, flowExecutionId);
        if( null == deployInfo ) {

            LOG.warn("jobStarting: task execution info not found - {}", executionIdentity);

            return;
        }
        Integer timeout = deployInfo.getTimeout();
        // Only non-ESB executions with a timeout get a scheduled termination; a null timeout means
        // the job may run without limit.
        if( !deployInfo.isESB() && null != timeout ) {
            try {
                MdcUtils.setContext(deployInfo.getMdc());
                // Values below 1 are rejected with a warning. The return still clears the MDC
                // through the finally block.
                if( 1 > timeout ) {
                    LOG.warn("job execution timeout won't be configured for task execution {} as specified timeout value is not valid: {}",
                            executionIdentity, timeout);
                    return;
                }
                // The timeout is in minutes. For example, 30 means the execution is finalized as
                // terminated 30 minutes after this call, unless jobCompleted or finalizeTask
                // cancels it first.
                tasksJobsExecutionsTerminationsByTimeout.put(flowExecutionId, scheduledExecutor.schedule(() -> {
                    // The task removes its own entry before finalizing, so the cancel in
                    // finalizeTask finds nothing and does not cancel the running task.
                    tasksJobsExecutionsTerminationsByTimeout.remove(flowExecutionId);
                    LOG.info("timeout of {} minutes occurred for job execution under task execution {}", timeout, executionIdentity);
                    // The timeout exception gives EXECUTION_TERMINATED with the timeout
                    // sub-status, which finalizeTask does report to the dispatcher.
                    finalizeTask(deployInfo, null, new TaskExecutionTerminatedByTimeoutException());
                    FlowEventLogUtils.logErrorFromFlowDeployInfo(LOG, deployInfo, JobLogRepresentation.JobPhase.EXECUTION_FAILED,
                            String.format("Task %s was terminated by timeout (%s minutes).", executionIdentity, timeout), null);
                }, timeout, TimeUnit.MINUTES));
                LOG.info("starting job execution with {} minutes timeout under task execution {}", timeout, executionIdentity);
            }
            finally {
                MdcUtils.clearContext();
            }
        }
    }

    public void jobStarted(String flowId, String flowVersion, String flowExecutionId) {

        // Outside the unified engine this callback does nothing, because taskStarted already
        // recorded the start.
        if( !this.isUnifiedEngine() ) {

            return;
        }

        ExecutionIdentity executionIdentity = new ExecutionIdentity(flowId, flowVersion, flowExecutionId);
        FlowDeployInfo deployInfo = executionInfoStore.getExecutionInfo(flowId, flowVersion, flowExecutionId);
        if( null == deployInfo ) {
            throw new IllegalStateException(String.format("Task %s hasn't been found. Perhaps timeout occurred.", executionIdentity.toFlowIdentity()));
        }
        FlowEventLogUtils.logInfoFromFlowDeployInfo(LOG, deployInfo, JobLogRepresentation.JobPhase.STARTING_FLOW_EXECUTION, String.format("Task %s - job was started.", executionIdentity));
        try {
            MdcUtils.setContext(deployInfo.getMdc());

            LOG.info("Task execution {} - job was started", executionIdentity);

            deployInfo.setStartTimestamp(new Date());
            deployInfo.changeDeploymentPhase(DeploymentPhase.EXECUTING);
            sendFlowActivity(deployInfo, FlowStatus.STARTING_FLOW_EXECUTION, null, null);
        }
        finally {
            MdcUtils.clearContext();
        }
    }

    @Override
    public void jobCompleted(String flowId, String flowVersion, String flowExecutionId, Path fileReject) {

        // The timeout is cancelled before anything else, so it cannot fire for a job that has
        // already finished, even when no stored info is found.
        cancelJobExecutionTerminationByTimeout(flowExecutionId);

        ExecutionIdentity executionIdentity = new ExecutionIdentity(flowId, flowVersion, flowExecutionId);
        FlowDeployInfo deployInfo = executionInfoStore.getExecutionInfo(flowId, flowVersion, flowExecutionId);
        if( null == deployInfo ) {
            LOG.warn("jobCompleted: task execution info not found - {}", executionIdentity);
        } else if( null != fileReject ) {
            try {
                MdcUtils.setContext(deployInfo.getMdc());
                // Rejected rows are uploaded, and the count the uploader returns is persisted only
                // when the execution is still stored.
                deployInfo.setNumberOfRejectedRows(uploader.uploadRejectedData(flowId, flowVersion, flowExecutionId, fileReject));
                executionInfoStore.updateExecutionInfo(deployInfo);
            }
            finally {
                MdcUtils.clearContext();
            }
        }

        // The reject file is deleted in every case, including when no deploy info was found and
        // the upload was skipped.
        removeRejectedFile(fileReject, executionIdentity);
    }

    private void removeRejectedFile(Path fileReject, ExecutionIdentity executionIdentity) {
        try {
            if( null != fileReject && Files.exists(fileReject) ) {

                Files.delete(fileReject);
            }
        }
        catch( Exception e ) {

            // A deletion failure is logged without the exception, and completion handling
            // continues.
            LOG.error("failed to remove rejected data file for execution {} - {}", executionIdentity, fileReject);
        }
    }

    /**
     * Checks whether there were flows deployed.
     *
     * @return true if there are no tasks that deployed on the engine.
     */
    public boolean prepareShutdown() {

        // Counts every stored entry, ESB ones included, so shutdown is ready only when the store
        // is empty.
        return !this.executionInfoStore.hasAnyExecutionInfo();
    }

    @Override
    public int getNumberOfDeployedFlows() {
        int cnt = 0;
        // ESB executions are excluded, so the deploy limit applies only to job executions.
        for( FlowDeployInfo deployInfo : executionInfoStore.getAllExecutionsInfo() ) {
            if (!deployInfo.isESB()) {
                cnt++;
            }
        }
        return cnt;
    }

    @Override
    public Map<String, Object> getContextDataAsMap() {
        Map<String, Object> contextDataMap = new HashMap<>();
        // Takes the attributes from whichever stored execution findAny returns and adds only keys
        // whose values are non-null. An empty store gives an empty map.
        this.executionInfoStore.getAllExecutionsInfo().stream().findAny().ifPresent(value -> {
            EsbClusterTaskHandlingInfo esbClusterData = value.getEsbTaskDeploymentContinuationData();
            if( esbClusterData != null && esbClusterData.getEnvironmentName() != null ) {
                contextDataMap.put("environment_name", esbClusterData.getEnvironmentName());
            }
            if( esbClusterData != null && esbClusterData.getEnvironmentId() != null ) {
                contextDataMap.put("environment_id", esbClusterData.getEnvironmentId());
            }
            if( value.getEnvironmentVersion() != null ) {
                contextDataMap.put("environment_version", value.getEnvironmentVersion().getTitle());
            }
            if( value.getWorkspaceName() != null ) {
                contextDataMap.put("workspace_name", value.getWorkspaceName());
            }
            if( value.getWorkspaceId() != null ) {
                contextDataMap.put("workspace_id", value.getWorkspaceId());
            }
            if( value.getRemoteEngineClusterName() != null ) {
                contextDataMap.put("cluster_name", value.getRemoteEngineClusterName());
            }
            if( value.getRemoteEngineClusterId() != null ) {
                contextDataMap.put("cluster_id", value.getRemoteEngineClusterId());
            }
        });
        return contextDataMap;
    }

    /***
     * Cancels job execution termination by timeout at this point.
     *
     * @param taskExecutionId current job's task execution.
     */
    private void cancelJobExecutionTerminationByTimeout(String taskExecutionId) {
        // remove returns null when the timeout already fired or was never scheduled. cancel(false)
        // does not interrupt a termination that is already running.
        ScheduledFuture<?> killJobExecutionByTimeoutScheduledFuture = tasksJobsExecutionsTerminationsByTimeout.remove(taskExecutionId);
        if( null != killJobExecutionByTimeoutScheduledFuture ) {

            killJobExecutionByTimeoutScheduledFuture.cancel(false);
        }
    }

    /***
     * Cancels task execution failure due to absence of connection parameters in time.
     *
     * @param taskExecutionId current job's task execution.
     */
    private void cancelTaskFailureByAbsentConnectionParametersInTime(String taskExecutionId) {
        // Same pattern for the parameter wait: a null result means the request was completed or
        // has already timed out.
        ScheduledFuture<?> failTaskExecutionByAbsentConnectionParametersScheduledFuture = pendingConnectionParametersRequests.remove(taskExecutionId);
        if( null != failTaskExecutionByAbsentConnectionParametersScheduledFuture ) {

            failTaskExecutionByAbsentConnectionParametersScheduledFuture.cancel(false);
        }
    }

    /**
     * Task start executing process.
     *
     * @param deployInfo task deployment information.
     */
    private void startJob(FlowDeployInfo deployInfo) throws FlowDeploymentException {

        // The DEPLOYING phase is persisted before the controller is created, so the stored state
        // shows the attempt even if creation fails.
        deployInfo.changeDeploymentPhase(DeploymentPhase.DEPLOYING);
        this.executionInfoStore.updateExecutionInfo(deployInfo);
        try {
            JobController jobController = this.jobControllerFactory.create();
            JobControllerInitializer.initialize(jobController, deployInfo);
            jobController.run();
        }
        catch( Throwable e ) {
            // Every failure, Errors included, is wrapped in FlowDeploymentException. Callers log
            // it and finalize the execution through logTaskDeploymentException.
            throw new FlowDeploymentException("Unable to start job: " + e.getMessage(), e);
        }
    }

    /**
     * Cleans task and job execution artifacts and information about them.
     *
     * @param deployInfo task deployment information.
     */
    private void finalizeTask(FlowDeployInfo deployInfo, String message, Throwable th) {

        // Both pending timers are cancelled first, so neither one finalizes this execution a
        // second time later.
        String flowExecutionId = deployInfo.getFlowExecutionId();

        // Stop job executions timeout
        cancelJobExecutionTerminationByTimeout(flowExecutionId);

        // Stop task failure due to absence of connection parameters information.
        cancelTaskFailureByAbsentConnectionParametersInTime(flowExecutionId);

        ExecutionIdentity executionIdentity = deployInfo.getExecutionIdentity();
        if( null != message ) {
            LOG.warn("{}: {}", executionIdentity, message);
        }

        // Writes status, sub-status, error message and error type into the deploy info; the result
        // says whether the throwable was a JobKilledException.
        boolean isJobKilledException = computeDeployInfoResult(deployInfo, message, th);

        // In the unified engine the computed result is stored and the job is always stopped.
        // Outside it, a job that reported itself killed is not stopped again.
        if( isUnifiedEngine() ) {
            updateDeployInfo(deployInfo);

            stopJob(deployInfo);
        } else if( !isJobKilledException ) {

            // stop job unless it has already been killed for non-unified execution context
            stopJob(deployInfo);
        }

        // Removing the last stored execution also clears all cached connection parameters.
        this.cleanupExecutionInfo(deployInfo.getFlowId(), deployInfo.getFlowVersion(), flowExecutionId);

        // A finish time already set, for example by updateDeployInfo for a terminal status, is
        // kept.
        if( null == deployInfo.getFinishTimestamp() ) {

            deployInfo.setFinishTimestamp(new Date());
        }

        FlowStatus flowStatus = deployInfo.getFlowStatus();
        FlowSubStatus flowSubStatus = deployInfo.getFlowSubStatus();

        LOG.info("Task execution {} has been completed with status {}.", executionIdentity, flowStatus);

        // Clears the whole thread's MDC. Callers that set it, such as taskCompleted, clear it
        // again in their finally blocks.
        MdcUtils.clearContext();
        csuTrigger.updateContainerStatistics();

        RestartEngineExecutionTrackUtils.removeRestartEngineExecutionTrackFile(
                deployInfo.getExecutionDestination(), flowExecutionId);

        // Terminations other than by engine shutdown or timeout are not reported here.
        if( (flowStatus != FlowStatus.EXECUTION_TERMINATED) ||
                flowSubStatus == FlowSubStatus.EXECUTION_TERMINATED_SHUTDOWN ||
                flowSubStatus == FlowSubStatus.EXECUTION_TERMINATED_TIMEOUT ) {

            // Sends the final info to the dispatcher. Outside the unified engine, a terminal
            // status is not written back to the store, whose entry is already gone.
            sendFlowActivity(deployInfo);
        }

        // Downloaded resources are deleted on a separate thread after the status has been handled.
        removeCustomResources(deployInfo);
    }

    /**
     * Computes and updates main task deployment information
     * according to current deployment state and occurred event during current deployment iteration.
     *
     * @param deployInfo task deployment information.
     * @param errorMessage occurred deployment or execution error message.
     * @param th instance of occurred {@link Throwable}.
     *
     * @return <code>true</code> if the job was killed ({@link JobKilledException}).
     */
    protected static boolean computeDeployInfoResult(FlowDeployInfo deployInfo, String errorMessage, Throwable th) {

        boolean isJobKilledException = false;

        FlowStatus flowStatus = FlowStatus.EXECUTION_SUCCESS;
        // The sub-status and error type start from the stored values, so they carry over unless a
        // branch below replaces them.
        FlowSubStatus flowSubStatus = deployInfo.getFlowSubStatus();
        String errorType = deployInfo.getErrorType();

        // Set flow status.
        if (deployInfo.getDeploymentPhase() == DeploymentPhase.TERMINATING) {
            flowStatus = FlowStatus.EXECUTION_TERMINATED;
        } else if( th != null ) {
            if( th instanceof TaskExecutionTerminatedByTimeoutException ) {
                flowStatus = FlowStatus.EXECUTION_TERMINATED;
                flowSubStatus = FlowSubStatus.EXECUTION_TERMINATED_TIMEOUT;
                errorMessage = MESSAGE_JOB_EXECUTION_WAS_TERMINATED_BECAUSE_OF_TIMEOUT;
            } else if( th instanceof TaskExecutionTerminatedByShutdownException ) {
                flowStatus = FlowStatus.EXECUTION_TERMINATED;
                flowSubStatus = FlowSubStatus.EXECUTION_TERMINATED_SHUTDOWN;
                errorMessage = MESSAGE_JOB_EXECUTION_WAS_TERMINATED_DUE_TO_ENGINE_SHUTDOWN;
            } else if( th instanceof JobKilledException ) {
                isJobKilledException = true;

                if( FlowSubStatus.EXECUTION_TERMINATED_TIMEOUT == flowSubStatus ) {

                    flowStatus = FlowStatus.EXECUTION_TERMINATED;
                    errorMessage = MESSAGE_JOB_EXECUTION_WAS_TERMINATED_BECAUSE_OF_TIMEOUT;
                } else if(FlowSubStatus.EXECUTION_TERMINATED_SHUTDOWN == flowSubStatus ) {

                    flowStatus = FlowStatus.EXECUTION_TERMINATED;
                    errorMessage = MESSAGE_JOB_EXECUTION_WAS_TERMINATED_DUE_TO_ENGINE_SHUTDOWN;
                } else {

                    flowStatus = FlowStatus.EXECUTION_FAILED;
                }
            } else {
                flowStatus = FlowStatus.EXECUTION_FAILED;
                // Only generic throwables set an error type, taken from a TActionFailureException
                // cause; any other cause gives null and overwrites the stored type.
                errorType = errorType(th);
            }
        } else if( !StringUtils.isEmpty(errorMessage) ) {
            flowStatus = FlowStatus.DEPLOY_FAILED;
        }

        deployInfo.setFlowStatus(flowStatus);
        deployInfo.setFlowSubStatus(flowSubStatus);
        // The message is always written, so a successful run clears any earlier error message.
        deployInfo.setErrorMessage(errorMessage);
        deployInfo.setErrorType(errorType);

        return isJobKilledException;
    }

    /**
     * Stops job run.
     *
     * @param deployInfo task deployment information.
     */
    private void stopJob(FlowDeployInfo deployInfo) {
        try {
            // A new controller is bound by execution id alone and destroyed. Failures are logged
            // and not rethrown, so finalizeTask still cleans up and reports.
            JobController jobController = this.jobControllerFactory.create();
            jobController.setFlowExecutionId(deployInfo.getFlowExecutionId());
            jobController.destroy();
        }
        catch( Exception e ) {
            LOG.error("Unable to undeploy the task {}", deployInfo.getExecutionIdentity(), e);
        }
    }

    /***
     * Cleans task execution information: removes information about task deployment and job execution behind task execution.
     *
     * @param flowId unique flow identifier.
     * @param flowVersion flow version.
     * @param executionId unique execution identifier.
     */
    private void cleanupExecutionInfo(String flowId, String flowVersion, String executionId) {
        this.executionInfoStore.removeExecutionInfo(flowId, flowVersion, executionId);

        // connectionInfo is keyed by connection id and shared by executions, so it is cleared only
        // when no execution of any kind remains stored.
        if( !this.executionInfoStore.hasAnyExecutionInfo() ) {

            this.connectionInfo.clear();
        }
    }

    void sendFlowActivity(FlowDeployInfo deployInfo, FlowStatus status, String resultType, String resultMessage) {
        // Same as the five-argument form with a null sub-status.
        sendFlowActivity(deployInfo, status, null, resultType, resultMessage);
    }

    void sendFlowActivity(FlowDeployInfo deployInfo, FlowStatus status, FlowSubStatus subStatus, String resultType, String resultMessage) {
        // The given status, sub-status, error type and message replace the stored ones before the
        // info is persisted and sent.
        updateDeployInfo(deployInfo, status, subStatus, resultType, resultMessage);
        this.dispatcher.storeFlowActivity(accountId, deployInfo);
    }

    void sendFlowActivity(FlowDeployInfo deployInfo) {
        updateDeployInfo(deployInfo);
        this.dispatcher.storeFlowActivity(accountId, deployInfo);
    }

    /**
     * Used for ESB deployments: the info is sent together with continuation data through a
     * separate dispatcher call.
     */
    final void sendFlowActivity(FlowDeployInfo deployInfo, FlowStatus status, FlowSubStatus subStatus, String resultType, String resultMessage, EsbClusterTaskHandlingInfo deployContinuationInfo) {
        updateDeployInfo(deployInfo, status, subStatus, resultType, resultMessage);
        this.dispatcher.storeEsbTaskDeployContinuation(accountId, deployInfo, deployContinuationInfo);
    }

    private void updateDeployInfo(FlowDeployInfo deployInfo, FlowStatus status, FlowSubStatus subStatus, String resultType, String resultMessage) {
        deployInfo.setFlowStatus(status);
        deployInfo.setFlowSubStatus(subStatus);
        deployInfo.setErrorType(resultType);
        deployInfo.setErrorMessage(resultMessage);
        updateDeployInfo(deployInfo);
    }

    /**
     * Sets the finish timestamp for terminal statuses and stores the task deployment info,
     * except for terminal statuses outside unified engine execution context.
     */
    private void updateDeployInfo(FlowDeployInfo deployInfo) {
        // The status must be set, since isTerminal is called on it. Each terminal update resets
        // the finish time to now, and outside the unified engine a terminal status is not stored.
        boolean terminal = deployInfo.getFlowStatus().isTerminal();
        if( terminal ) {
            deployInfo.setFinishTimestamp(new Date());
        }
        if( !terminal || isUnifiedEngine() ) {
            this.executionInfoStore.updateExecutionInfo(deployInfo);
        }
    }

    private String buildNotReceivedConnectionParamsErrorMessage(Collection<String> connectionIds,
                                                                Collection<String> customResourceIds) {

        // For example, both kinds give "Connection parameters and Custom resources were not
        // received in time." Resources alone give "Custom resources were not received in time."
        StringBuilder msg = new StringBuilder(70);
        if( null != connectionIds && !connectionIds.isEmpty() ) {

            msg.append("Connection parameters");
        }
        if( null != customResourceIds && !customResourceIds.isEmpty() ) {
            if( msg.length() > 0 ) {

                msg.append(" and ");
            }
            msg.append("Custom resources");
        }
        msg.append(" were not received in time.");

        return msg.toString();
    }

    ScheduledFuture<?> requestConnectionParamsAndWaitAsync(ExecutionIdentity executionIdentity,
                                                           Collection<String> connectionIds,
                                                           Collection<String> customResourceIds) {

        if( null != connectionIds && !connectionIds.isEmpty() ) {
            // Loads the public key before encrypted connection parameters are requested.
            keypairManager.getSerializedPublicKey();
        }

        // Fails the execution if parameters have not arrived within waitForConnectionParamsTimeout
        // seconds.
        ScheduledFuture<?> scheduledFuture = scheduledExecutor.schedule(() -> {

            // Removing its own entry makes this task the only finisher. A null result means the
            // parameters were completed and the request closed, so nothing is done.
            if( null == pendingConnectionParametersRequests.remove(executionIdentity.getExecutionId()) ) {
                LOG.warn("Connection parameters request for execution {} is not found", executionIdentity);

                return;
            }

            FlowDeployInfo deployInfo = executionInfoStore.getExecutionInfo(executionIdentity.getFlowId(),
                    executionIdentity.getFlowVersion(), executionIdentity.getExecutionId());
            if( null == deployInfo ) {
                LOG.error("Task execution {} is not found for connection parameters not received in time", executionIdentity);
            } else {
                String errorMsg = buildNotReceivedConnectionParamsErrorMessage(connectionIds, customResourceIds);
                if (!deployInfo.isESB()) {
                    // A non-ESB execution gets the message with no throwable, which
                    // computeDeployInfoResult turns into DEPLOY_FAILED unless the phase is
                    // TERMINATING.
                    finalizeTask(deployInfo, errorMsg, null);
                }
                else {
                    esbTaskDeployer.finalizeESB(deployInfo, new TimeoutException(errorMsg));
                }
            }
        }, waitForConnectionParamsTimeout, TimeUnit.SECONDS);

        // The future is registered before the request is sent. A reply arriving at once would
        // otherwise be rejected as unknown by getDeploymentInfoForConnectionParametersEvent.
        pendingConnectionParametersRequests.put(executionIdentity.getExecutionId(), scheduledFuture);

        LOG.info("Request connection parameters for task execution {}", executionIdentity);

        dispatcher.requestConnectionParameters(accountId, executionIdentity.getFlowId(),
                executionIdentity.getFlowVersion(), executionIdentity.getExecutionId(), containerId,
                keypairManager.getCryptVersion(), connectionIds, customResourceIds);

        return scheduledFuture;
    }

    @Override
    public Map<String, ParameterValue> getParameters(String connectionId) {
        // Returns null for unknown connection ids, including after connectionInfo has been
        // cleared.
        return connectionInfo.get(connectionId);
    }

    final void redeployFlow(DeployEvent deployEvent, String reason, RedeployCause redeployCause) {
        LOG.warn("Redeploy task {}/{} execution {} from engine {} ({}) because {}",
                new Object[]{deployEvent.getFlowID(), deployEvent.getFlowVersion(), deployEvent.getFlowExecutionId(),
                        deployEvent.getRemoteEngineId(), this.engineBuildInfo, reason});
        // The reason and cause are set on the event itself, which is then handed to the
        // dispatcher; this engine keeps no record of it.
        deployEvent.setRedeployReason(reason);
        deployEvent.setRedeployCause(redeployCause);

        dispatcher.redeployFlow(deployEvent);
    }

    final void checkSuccess(Future<FlowDeploymentException> future, String defaultMessage)
        throws FlowDeploymentException {
        FlowDeploymentException fde;

        try {
            // The future's result is an exception to throw, and null means success. The wait is
            // bounded by flowDeploymentTimeout seconds.
            fde = future.get(flowDeploymentTimeout, TimeUnit.SECONDS);
        } catch (Throwable e) {
            // On timeout, interruption or a failure inside the task, the future is cancelled with
            // interrupt. Errors are rethrown as is, and anything else is wrapped with the default
            // message.
            future.cancel(true);

            if (e instanceof Error) {
                throw (Error) e;
            }

            throw new FlowDeploymentException(defaultMessage, e);
        }

        if (fde != null) {
            throw fde;
        }
    }

    /**
     * Removes stored info, clears the MDC and deletes resources without computing a status,
     * stopping the job or reporting to the dispatcher.
     */
    final void cleanupTaskExecution(FlowDeployInfo deployInfo) {

        cleanupExecutionInfo(deployInfo.getFlowId(), deployInfo.getFlowVersion(), deployInfo.getFlowExecutionId());
        MdcUtils.clearContext();

        removeCustomResources(deployInfo);
    }

    private static String errorType(Throwable throwable) {
        // Only a TActionFailureException cause yields an error type; a null throwable or any other
        // cause gives null.
        if (throwable != null && throwable.getCause() instanceof TActionFailureException) {
            return ((TActionFailureException) throwable.getCause()).getErrorType();
        } else {
            return null;
        }
    }

    private void removeCustomResources(FlowDeployInfo deployInfo) {
        Map<String, String> customResources = deployInfo.getCustomResources();
        if( null != customResources && !customResources.isEmpty() ) {
            // The resource paths are deleted on a new thread. Directories are removed recursively,
            // the result of file.delete is not checked, and exceptions are only logged.
            new Thread(() -> {
                for( String customResource : customResources.values() ) {
                    File file = new File(customResource);
                    try {
                        if( file.isDirectory() ) {
                            FileUtils.removeDir(file);
                        } else {
                            file.delete();
                        }
                    }
                    catch( Exception e ) {
                        LOG.warn("Unable to cleanup '{}' custom resource {} after task {}/{} execution {}",
                                new Object[]{ file.isDirectory() ? "directory" : "file", customResource, deployInfo.getFlowId(),
                                        deployInfo.getFlowVersion(), deployInfo.getFlowExecutionId(), e });
                    }
                }
            }).start();
        }
    }

    private static int maxThreads(int maxDeployedFlows) {
        // For example, 0 or 150 gives 100, 40 gives 40, and 5 or a negative value gives 10.
        if( maxDeployedFlows == 0 || maxDeployedFlows > MAX_DEPLOY_THREADS ) {

            return MAX_DEPLOY_THREADS;
        }

        return Math.max(maxDeployedFlows, MIN_DEPLOY_THREADS);
    }

    private static ExecutionIdentity retrieveExecutionIdentity(FlowExecutionEvent event) {
        // Builds the identity from the event's flow id, flow version and flow execution id.
        return new ExecutionIdentity(event.getFlowID(), event.getFlowVersion(), event.getFlowExecutionId());
    }

    /**
     * Package-private accessors through which the ESB deployer in this package reaches the shared
     * runner, pool and deployer instance.
     */
    final ESBArtifactRunner getEsbArtifactRunner() {
        return esbArtifactRunner;
    }

    final ExecutorService getExecutor() {
        return executor;
    }

    final EsbTaskDeployerImpl getEsbTaskDeployer() {
        return esbTaskDeployer;
    }

    public JobExecutionLifecycle getJobExecutionLifecycle() {
        return jobExecutionLifecycle;
    }

    public void setJobExecutionLifecycle(JobExecutionLifecycle jobExecutionLifecycle) {
        this.jobExecutionLifecycle = jobExecutionLifecycle;
    }
}
