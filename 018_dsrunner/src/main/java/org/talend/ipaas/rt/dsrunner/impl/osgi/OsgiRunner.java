/*
 * Deploys, stops, tracks and recovers KAR artifacts on a Talend Runtime instance reached through a
 * TalendRuntimeClient. A start saves the artifact locally, parses its features and contexts,
 * writes a config, installs the kar under a lock and then checks each feature's status. Each step
 * moves a StateReport through ExecutionState values, which are forwarded to an optional
 * ExecutionStartupObserver. The tasks map, keyed by flow execution id, is the state shared by
 * deploy, stop, status queries, logs collection and recovery. init reloads saved deployment
 * metadata into tasks and, when recovery is enabled, a single-thread executor re-checks or
 * redeploys them after a connection-opened notification, while a latch holds back the query
 * methods until that recovery ends.
 */
package org.talend.ipaas.rt.dsrunner.impl.osgi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.management.Notification;
import javax.management.remote.JMXConnectionNotification;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.common.retry.RetryAction;
import org.talend.ipaas.rt.common.retry.TimerType;
import org.talend.ipaas.rt.dsrunner.bean.osgi.DeploymentInfo;
import org.talend.ipaas.rt.dsrunner.bean.osgi.KarFeature;
import org.talend.ipaas.rt.dsrunner.common.DeploymentMetadata;
import org.talend.ipaas.rt.dsrunner.common.ESBArtifactRunner;
import org.talend.ipaas.rt.dsrunner.common.ExecutionIdentityInfo;
import org.talend.ipaas.rt.dsrunner.common.ExecutionStartupObserver;
import org.talend.ipaas.rt.dsrunner.common.ExecutionState;
import org.talend.ipaas.rt.dsrunner.common.LogsCollectionMetadata;
import org.talend.ipaas.rt.dsrunner.common.LogsCollector;
import org.talend.ipaas.rt.dsrunner.common.StateReport;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerDefectiveException;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerException;
import org.talend.ipaas.rt.dsrunner.common.exception.InstallationTalendRuntimeClientException;
import org.talend.ipaas.rt.dsrunner.common.exception.RecoverableTalendRuntimeClientException;
import org.talend.ipaas.rt.dsrunner.common.exception.TalendRuntimeClientException;
import org.talend.ipaas.rt.dsrunner.common.trun.FeatureInfo;
import org.talend.ipaas.rt.dsrunner.common.trun.TalendRuntimeClient;
import org.talend.ipaas.rt.dsrunner.common.trun.TalendRuntimeLifecycleListener;
import org.talend.ipaas.rt.dsrunner.common.trun.TalendRuntimeNotificationListener;
import org.talend.ipaas.rt.dsrunner.common.utils.LogUtils;
import org.talend.ipaas.rt.dsrunner.impl.StateReportImpl;
import org.talend.ipaas.rt.dsrunner.internal.OsgiConfigHolder;

public class OsgiRunner implements ESBArtifactRunner, TalendRuntimeNotificationListener {

    /**
     * Context used when the requested environment is blank or is not among the kar's contexts.
     */
    static final String DEFAULT_CONTEXT_ID = "Default";
    private static final Logger LOG = LoggerFactory.getLogger(OsgiRunner.class);
    /**
     * Grace period given to the recovery executor on shutdown before it is forced down.
     */
    private static final long RECOVERY_SERVICE_SHUTDOWN_TIMEOUT_SECONDS = 1;
    /**
     * How long a query waits on the recovery latch before it checks whether the runtime connection
     * is up.
     */
    private static final long RECOVERY_SERVICE_INITIAL_WAIT_SECONDS = 15;
    /**
     * Set once global recovery starts, or once init finds nothing to recover; after that,
     * handleNotification ignores all further notifications.
     */
    private boolean recoveredOnce;
    /**
     * Gate checked by handleNotification; when false, connection notifications never trigger
     * recovery.
     */
    private boolean listenerEnabled = true;
    private ArtifactUtil artifactUtil;
    private TalendRuntimeClient esbRuntime;
    private TalendRuntimeLifecycleListener runtimeListener;
    private LogsCollector logsCollector;
    /**
     * Deployments keyed by flow execution id. An entry is added before any deployment step and
     * removed on failed starts and on successful uninstalls; the recovery thread reads and updates
     * it concurrently with callers.
     */
    private final Map<String, DeploymentInfo> tasks = new ConcurrentHashMap<>();
    /**
     * When false, init skips global recovery and only refreshes the logs collector.
     */
    private boolean recoveryExecute;
    private ExecutorService recoveryService;
    /**
     * Starts with a count of zero, so isRecoveryDone returns at once unless init replaces it with
     * a one-count latch for recovery.
     */
    private CountDownLatch recoveryCountDown = new CountDownLatch(0);
    private EventAdmin eventAdmin;

    /**
     * Leaves artifactUtil and recoveryExecute unset; setArtifactUtil and setRecoveryExecute
     * provide them in that case.
     */
    public OsgiRunner() {
        // default constructor
    }

    /**
     * Builds the ArtifactUtil from the configured execution and done folders and reads the
     * recovery flag.
     */
    public OsgiRunner(OsgiConfigHolder config) {
        artifactUtil = new ArtifactUtil(config.getOsgiExecutionFolder(), config.getOsgiDoneFolder());
        this.recoveryExecute = config.isOsgiRecoveryExecute();
    }

    /**
     * Rejects an execution id that is still held in tasks; a stopped or failed start has removed
     * its id, so the same id can be started again.
     */
    @Override
    public StateReport startExecution(FlowDeployInfo artifact, String environmentContextId,
        Map<String, String> overrideContextParameters, Map<String, String> mdc, ExecutionStartupObserver callback) {

        String taskExecutionId = artifact.getFlowExecutionId();
        DeploymentInfo deploymentInfo = new DeploymentInfo(artifact);
        deploymentInfo.setEnvironmentContextId(environmentContextId);

        if (tasks.containsKey(taskExecutionId)) {
            throw new IllegalStateException("Deployment " + taskExecutionId + " already running");
        }
        return doStartExecution(deploymentInfo, artifact, callback);
    }

    /**
     * Try to deploy the kar again, use for global recovery
     */
    private StateReport restartExecution(DeploymentInfo deploymentInfo) {
        // A null artifact makes doStartExecution reuse the file path already stored in the info
        // and skip the DOWNLOADING step. A null callback means no status updates are sent.
        return doStartExecution(deploymentInfo, null, null);
    }

    /**
     * Start execution of deployment artifact. Executes highest level deployment of artifact in OSGI, this includes all
     * necessary steps to start the kar on the active Talend Runtime instance, including saving the artifact locally if
     * one is given.
     *
     * @param artifact may be null
     * @return state report of the deployment
     */
    private StateReport doStartExecution(DeploymentInfo info, FlowDeployInfo artifact,
        ExecutionStartupObserver callback) {

        String taskExecutionId = info.getFlowDeployInfo().getFlowExecutionId();
        if (LOG.isInfoEnabled()) {
            LOG.info(LogUtils.msg(info, "[ESB] Start begin"));
        }

        // A new report replaces any earlier one, so a redeploy during recovery starts with a clean
        // error state and no previous state.
        StateReport report = new StateReportImpl();
        report.setError(null);
        report.setErrorMessage(null);
        report.setPortNumber(null);
        info.setStateReport(report);

        // Registered before any work so that status queries and the kar uniqueness check can see
        // it; every failure path below removes it again.
        putExecutionId(taskExecutionId, info);

        Map<String, String> context;
        try {
            String artifactFile = info.getArtifactFile();
            // Only a fresh start carries the artifact; a restart relies on the file that an
            // earlier start already saved.
            if (artifact != null) {
                setAndShiftExecutionState(report, ExecutionState.DOWNLOADING, callback, false, false);
                artifactFile = artifactUtil.saveArtifact(taskExecutionId, artifact);
                info.setArtifactFile(artifactFile);
            }

            setAndShiftExecutionState(report, ExecutionState.DEPLOYING, callback, false, false);
            KarFeature feature = artifactUtil.parseKarFeature(artifactFile);
            // A "context" key in the flow's own parameters overrides the stored environment.
            // Example: parameters {context=Prod, x=1} with kar contexts {Default, Prod} select
            // Prod.
            Map<String, String> overrideContextParameters = info.getFlowDeployInfo().getContext();
            String environmentContextId = overrideContextParameters != null
                    ? overrideContextParameters.getOrDefault("context", info.getEnvironmentContextId())
                    : info.getEnvironmentContextId();
            // Example: an environment "QA" with kar contexts {Default, Prod} falls back to
            // Default. If Default is missing too, the next line yields an empty map.
            if (StringUtils.isBlank(environmentContextId) || !feature.getContexts().containsKey(environmentContextId)) {
                LOG.warn("[ESB] Environment {} doesn't match any model environment {}. Falling back to {}",
                        environmentContextId, feature.getContexts().keySet(), DEFAULT_CONTEXT_ID);
                environmentContextId = DEFAULT_CONTEXT_ID;
            }
            context = feature.getContexts().getOrDefault(environmentContextId, new HashMap<>());
            // The flow's parameters are laid over the chosen context's values, so a key present in
            // both takes the flow's value.
            if (info.getFlowDeployInfo().getContext() != null) {
                context.putAll(overrideContextParameters);
            }
            // add or overwrite active context
            context.put("context", environmentContextId);

            // The features and info are saved with the artifact so that readMetadatas can rebuild
            // this deployment after a restart.
            info.setFeatures(feature.getFeatures());
            artifactUtil.saveInfo(taskExecutionId, info);
        } catch (DSRunnerDefectiveException e) {
            LOG.error(LogUtils.msg(info, "[ESB] Start failed"), e);
            artifactUtil.deleteArtifact(taskExecutionId);
            removeExecutionId(taskExecutionId);
            report.setError(e);
            report.setErrorMessage(e.getMessage());
            setAndShiftExecutionState(report, ExecutionState.DEFECTIVE, callback, false, false);
            return report;
        } catch (DSRunnerException e) {
            LOG.error(LogUtils.msg(info, "[ESB] Start failed: {}", e.getMessage()));
            artifactUtil.deleteArtifact(taskExecutionId);
            removeExecutionId(taskExecutionId);
            report.setError(e);
            report.setErrorMessage(e.getMessage());
            setAndShiftExecutionState(report, ExecutionState.FAILED, callback, false, false);
            return report;
        }

        installKar(info, callback, taskExecutionId, report, context);
        return report;
    }

    /**
     * Runs the runtime-side part of a start. The report moves through DEPLOYED and RUNNING, and
     * any TalendRuntimeClientException ends it in FAILED. The log collector is paused for the
     * whole method and resumed in the finally block.
     */
    private void installKar(DeploymentInfo info, ExecutionStartupObserver callback, String taskExecutionId,
        StateReport report, Map<String, String> context) {
        // Stays false until the uniqueness check passes. A failure before that point must not
        // uninstall anything, because the installed kar may belong to another task.
        boolean rollbackOnException = false;
        try {
            // Pause the log collector while the KAR is being installed on the Runtime
            Event event = new Event("org/talend/ipaas/rt/log_collector/pause", Collections.emptyMap());
            // The pause is posted before the lock is taken, so the matching resume in the finally
            // block is posted on every path, including failures.
            eventAdmin.postEvent(event);
            // Serializes check, config and install across concurrent starts, so two tasks cannot
            // both pass the uniqueness check for the same kar name.
            synchronized (this) {
                ensureUniqueKarInstallation(taskExecutionId, artifactUtil.getKarName(info));
                rollbackOnException = true;
                // The config is written before the kar is installed, and DEPLOYED is reported
                // between the two steps.
                esbRuntime.createConfig(taskExecutionId, artifactUtil.getConfigName(info), context);
                setAndShiftExecutionState(report, ExecutionState.DEPLOYED, callback, false, false);
                esbRuntime.installKar(info.getArtifactFile());
            }
            // RUNNING is reported before the features are checked; a feature error found below
            // moves the report on to FAILED.
            setAndShiftExecutionState(report, ExecutionState.RUNNING, callback, false, false);
            List<FeatureInfo> featuresList = getRuntimeInstallationStatus(info.getFeatures());

            if (logsCollector != null) {
                logsCollector.refresh(getLogsMetadata());
            }

            enableMetrics(info);

            // A per-feature error recorded by getRuntimeInstallationStatus is turned into an
            // exception, so that the catch block rolls back the whole install.
            for (FeatureInfo fInfo : featuresList) {
                if (fInfo.getErrorMessage() != null) {
                    throw new TalendRuntimeClientException(fInfo.getErrorMessage());
                }
            }
        } catch (TalendRuntimeClientException e) {
            LOG.error(LogUtils.msg(info, "[ESB] Start failed: {}", e.getMessage()));
            // After the uniqueness check, a rollback uninstalls the kar, deletes the config and
            // the file, and removes the tasks entry. If the rollback itself fails, it is only
            // logged, and the task may then stay in tasks.
            if (rollbackOnException) {
                tryUninstallKar(info, taskExecutionId);
            } else {
                // shallow cleanup
                artifactUtil.deleteArtifact(taskExecutionId);
                removeExecutionId(taskExecutionId);
            }
            report.setError(e);
            report.setErrorMessage(e.getMessage());
            setAndShiftExecutionState(report, ExecutionState.FAILED, callback, false, false);
            return;
        } finally {
            // Resume the log collector
            Event event = new Event("org/talend/ipaas/rt/log_collector/resume", Collections.emptyMap());
            eventAdmin.postEvent(event);
        }
    }

    /**
     * Ensure that requested kar installation is a unique installation. Throw exception if the kar is already installed
     * on the target platform
     * 
     * @param taskExecutionId - id of the task trying to install the kar
     * @param karName - name of the kar to be installed
     * @throws TalendRuntimeClientException
     */
    private void ensureUniqueKarInstallation(String taskExecutionId, String karName)
            throws TalendRuntimeClientException {
        List<DeploymentInfo> existingKarDeployments = getExistingKarDeployments(taskExecutionId, karName);
        for (String installedKarName : esbRuntime.getInstalledKars()) {
            // check if same kar is installed by another task
            if (karName.equals(installedKarName)) {
                if (existingKarDeployments.isEmpty()) {
                    // there is no active task where kar is installed but the kar is installed on the TRUN instance
                    throw new TalendRuntimeClientException(
                            "Duplicate installation of kar {} is not supported. The kar {} is already installed on target Talend Runtime. No active task associated with the kar installation could be found on the target Remote Engine instance",
                            karName, karName);

                }
                // if there is a task associated with the kar deployment allow the same service to be re-deployed
                // by uninstalling it.
                for (DeploymentInfo info : existingKarDeployments) {
                    // Relies on doStartExecution having put the current task into tasks before
                    // installKar runs.
                    String flowId = tasks.get(taskExecutionId).getFlowDeployInfo().getFlowId();
                    if (flowId.equals(info.getFlowDeployInfo().getFlowId())) {
                        // same service, redeploying by undeploying first
                        uninstallKar(info, info.getFlowDeployInfo().getFlowExecutionId(), installedKarName);
                    } else {
                        // another service installed the kar, refuse the deployment of the current one.
                        String karTaskName = info.getExecutionIdentityInfo().getTaskName();
                        String karTaskId = info.getExecutionIdentityInfo().getTaskId();
                        String karTaskVersion = info.getExecutionIdentityInfo().getTaskVersion();
                        String karTaskExecutionId = info.getExecutionIdentityInfo().getTaskExecutionId();
                        throw new TalendRuntimeClientException(
                                "Duplicate installation of kar {} is not supported. The kar {} is already installed on target Talend Runtime. The kar was instaled by Task {} (ID: {}, Version: {}, Execution ID: {})",
                                karName, karName, karTaskName, karTaskId, karTaskVersion, karTaskExecutionId);
                    }
                }
            }
        }
    }

    /**
     * Get all DeploymentInfo associated with a kar except the current active task
     */
    private List<DeploymentInfo> getExistingKarDeployments(String taskExecutionId, String karName) {
        List<DeploymentInfo> existingKarDeployments = new ArrayList<>();
        for (Map.Entry<String, DeploymentInfo> entry : tasks.entrySet()) {
            DeploymentInfo info = entry.getValue();
            if (!taskExecutionId.equals(entry.getKey()) && karName.equals(artifactUtil.getKarName(info))) {
                existingKarDeployments.add(info);
            }
        }
        return existingKarDeployments;
    }

    /**
     * The order matters. If ensureUninstalledFeatures throws, the config, the local file and the
     * tasks entry are all kept, so the deployment can still be queried and stopped again. Config
     * deletion is best effort; metrics stop and the logs refresh run last, once the entry is gone.
     */
    private void uninstallKar(DeploymentInfo info, String taskExecutionId, String karName)
            throws TalendRuntimeClientException {
        esbRuntime.uninstallKar(karName);
        ensureUninstalledFeatures(info);
        tryDeleteConfig(artifactUtil.getConfigName(info));
        artifactUtil.deleteArtifact(taskExecutionId);
        removeExecutionId(taskExecutionId);
        disableMetrics(info);
    }

    /**
     * Swallows every failure, so it can be used on a path that is already reporting another error.
     */
    private void tryUninstallKar(DeploymentInfo info, String taskExecutionId) {
        String karName = artifactUtil.getKarName(info);
        try {
            uninstallKar(info, taskExecutionId, karName);
        } catch (Exception e) {
            LOG.warn("Failed to stop and uninstall kar {}", karName, e);
        }
    }

    /**
     * A failed deletion is logged, not raised, so it never turns a successful uninstall into a
     * failure.
     */
    private void tryDeleteConfig(String cfgName) {
        try {
            esbRuntime.deleteConfigProperties(cfgName);
        } catch (Exception e) {
            LOG.warn("Failed to delete config {}", cfgName, e);
        }
    }

    /**
     * Throws for an unknown id. A non-null callback marks the stop as user-triggered, and that
     * only controls the begin and failure log lines.
     */
    @Override
    public StateReport stopExecution(String taskExecutionId, ExecutionStartupObserver callback) {
        DeploymentInfo info = tasks.get(taskExecutionId);
        if (info == null) {
            throw new IllegalStateException("Deployment " + taskExecutionId + " does not exist");
        }

        boolean guiTriggered = callback != null;

        // Reuses the existing report, so the previous state carries over into the UNDEPLOYING
        // shift and its callback decision.
        StateReport report = info.getStateReport();
        if (report == null) {
            report = new StateReportImpl();
            info.setStateReport(report);
        }
        report.setErrorMessage(null);
        report.setError(null);

        if (LOG.isInfoEnabled() && guiTriggered) {
            LOG.info(LogUtils.msg(info, "[ESB] Stop begin"));
        }

        setAndShiftExecutionState(report, ExecutionState.UNDEPLOYING, callback, false, false);

        String karName = artifactUtil.getKarName(info);
        try {
            // The uninstall is run through RetryAction, with a retry count of 3, a 5 second linear
            // backoff and RecoverableTalendRuntimeClientException as the exception class given to
            // the builder; doWithRetryBlocking blocks the caller while it runs.
            RetryAction.builder().logger(LOG).action(() -> {
                esbRuntime.uninstallKar(karName);
                return true;
            }).retryCount(3).backoffSec(5).timerType(TimerType.LINEAR).actionName("undeploying " + karName)
                    .throwable(RecoverableTalendRuntimeClientException.class).build().doWithRetryBlocking();
            ensureUninstalledFeatures(info);
            // STOPPED is reported only once no feature remains installed; UNDEPLOYED follows after
            // the config, the file, the tasks entry and the metrics have been cleaned up.
            setAndShiftExecutionState(report, ExecutionState.STOPPED, callback, false, false);
            tryDeleteConfig(artifactUtil.getConfigName(info));
            artifactUtil.deleteArtifact(taskExecutionId);
            removeExecutionId(taskExecutionId);
            disableMetrics(info);
            setAndShiftExecutionState(report, ExecutionState.UNDEPLOYED, callback, false, false);
        } catch (TalendRuntimeClientException e) {
            if (guiTriggered) {
                LOG.error(LogUtils.msg(info, "[ESB] Stop failed due to Talend Runtime issue: {}", e.getMessage()), e);
            }
            report.setError(e);
            report.setErrorMessage("Failed when undeploying: " + e.getMessage());
            setAndShiftExecutionState(report, ExecutionState.FAILED, callback, false, false);

        } catch (Exception e) {
            if (guiTriggered) {
                LOG.error(LogUtils.msg(info, "[ESB] Stop failed"), e);
            }
            LOG.error("Failed to uninstall kar {} | {}", karName, taskExecutionId, e);
            report.setError(e);
            report.setErrorMessage("Failed when stopping: " + e.getMessage());
            setAndShiftExecutionState(report, ExecutionState.FAILED, callback, false, false);
        }
        return report;
    }

    /**
     * Queries the runtime again and throws, listing the feature names, if any feature of the
     * deployment still reports as installed.
     */
    private void ensureUninstalledFeatures(DeploymentInfo info) throws TalendRuntimeClientException {
        List<FeatureInfo> installed = getRuntimeFeatures(info.getFeatures(), true);
        if (!installed.isEmpty()) {
            String featureList = installed.stream().map(FeatureInfo::getName).collect(Collectors.joining(", "));
            throw new TalendRuntimeClientException("Failed to uninstall features {}", featureList);
        }
    }

    @Override
    public boolean hasState(String taskExecutionId) {
        isRecoveryDone();
        return tasks.containsKey(taskExecutionId);
    }

    @Override
    public ExecutionIdentityInfo getExecutionIdForTask(String taskId, String taskVersion) {
        isRecoveryDone();
        for (DeploymentInfo d : tasks.values()) {
            ExecutionIdentityInfo executionIdentityInfo = d.getExecutionIdentityInfo();
            if (executionIdentityInfo.getTaskId().equals(taskId)
                    && (taskVersion == null || taskVersion.equals(executionIdentityInfo.getTaskVersion()))) {
                return executionIdentityInfo;
            }
        }
        return null;
    }

    /**
     * The caught NullPointerException only affects the debug line: a deployment with no flow
     * deploy info is logged with "?" as its task id.
     */
    private void putExecutionId(String taskExecutionId, DeploymentInfo deploymentInfo) {
        if (LOG.isDebugEnabled()) {
            String taskId = "?";
            try {
                taskId = deploymentInfo.getFlowDeployInfo().getFlowId();
            } catch (NullPointerException e) {
                // no Worry
            }
            LOG.debug("[ESB] Task {} put taskExecutionId {}", taskId, taskExecutionId);
        }
        tasks.put(taskExecutionId, deploymentInfo);
    }

    /**
     * Removing an id that is not present does nothing; the debug line then shows "?".
     */
    private void removeExecutionId(String taskExecutionId) {
        if (LOG.isDebugEnabled()) {
            String taskId = "?";
            try {
                taskId = tasks.get(taskExecutionId).getFlowDeployInfo().getFlowId();
            } catch (NullPointerException e) {
                // no Worry
            }
            LOG.debug("[ESB] Task {} remove taskExecutionId {}", taskId, taskExecutionId);
        }
        tasks.remove(taskExecutionId);

    }

    @Override
    public ExecutionIdentityInfo getExecutionIdInfo(String taskExecutionId) {
        isRecoveryDone();
        DeploymentInfo result = tasks.get(taskExecutionId);
        return result == null ? null : result.getExecutionIdentityInfo();
    }

    /**
     * Blocks until global recovery counter is zero, or if it takes more than {@link #RECOVERY_SERVICE_INITIAL_WAIT_SECONDS},
     * check if JMX connection is up.
     */
    protected boolean isRecoveryDone() {
        try {
            // Example: recovery is still running after 15 seconds and the runtime is down. The
            // runner registers itself as a listener; if that attempt fails, it returns false
            // without waiting any longer.
            if (!recoveryCountDown.await(RECOVERY_SERVICE_INITIAL_WAIT_SECONDS, TimeUnit.SECONDS)) {
                if (!esbRuntime.isRuntimeAvailable()) {
                    try {
                        esbRuntime.addListener(this, true);
                    } catch (Exception e) {
                        LOG.debug("JMX connect attempt failed. ", e);
                        return false;
                    }
                }
                // This second wait has no timeout and returns only when recovery counts the latch
                // down, or when the thread is interrupted.
                recoveryCountDown.await();
            }
            return true;
        } catch (Exception e) {
            LOG.error("[ESB] OSGi Global Recovery took too much time", e);
            // An interruption is logged as an error and still reported as done, so callers are not
            // held back.
            return true; // not blocking flow any more but alert with nominal logs
        }
    }

    @Override
    public FlowDeployInfo getCurrentFlowDeployInfo(String taskExecutionId) {
        // hasState waits for recovery before the map is read.
        if (hasState(taskExecutionId)) {
            return tasks.get(taskExecutionId).getFlowDeployInfo();
        }
        return null;
    }

    @Override
    public StateReport getCurrentState(String taskExecutionId, ExecutionStartupObserver callback) {
        StateReport report = null;
        DeploymentInfo info = tasks.get(taskExecutionId);
        if (info != null) {
            report = info.getStateReport();
            if ((report == null || report.getExecutionState() == null
                    || (report.getExecutionState() != null && report.getExecutionState().getFlowStatus()
                            .equals(FlowActivityInfo.FlowStatus.STARTING_FLOW_EXECUTION)))) {
                report = retrieveAndUpdateActualState(info, callback);
            } else {
                if ((report.getExecutionState() == null) && !esbRuntime.isRuntimeAvailable()) {
                    LOG.warn("OSGi task with execution ID {} cannot be recovered as Talend runtime is not connected",
                            taskExecutionId);
                    if (callback != null) {
                        callback.updateStatus(ExecutionState.UNREACHEABLE_STATE, "Talend runtime not connected", false,
                                null);
                    }
                }
            }
        } else {
            LOG.warn("[ESB] No info found for {}", taskExecutionId);
        }
        return report;
    }

    /**
     * Retrieves actual state of deployment from given {@link DeploymentInfo} when needed in this state aware Runtime DS
     * lifecycle.
     *
     * @param deploymentInfo to be used to retrieve actual deployment state
     */
    private StateReport retrieveAndUpdateActualState(DeploymentInfo deploymentInfo, ExecutionStartupObserver callback) {
        String taskExecutionId = deploymentInfo.getFlowDeployInfo().getFlowExecutionId();
        StateReport report = deploymentInfo.getStateReport();
        if (report == null) {
            report = new StateReportImpl();
            deploymentInfo.setStateReport(report);
        }

        try {
            List<FeatureInfo> features = deploymentInfo.getFeatures();
            List<FeatureInfo> notInstalled = getRuntimeFeatures(features, false);
            if (!notInstalled.isEmpty()) {
                // Example: two missing features with errors "A" and "B" give the message "Failed
                // when deploying.\nA.\nB".
                report.setErrorMessage(MessageFormatter.format( //
                        "Failed when deploying.\n{}", //
                        notInstalled.stream() //
                                .map(FeatureInfo::getErrorMessage) //
                                .collect(Collectors.joining(".\n")) //
                ).getMessage());
                report.setError(null);
                setAndShiftExecutionState(report, ExecutionState.FAILED, callback, true, true);
                disableMetrics(deploymentInfo);
            } else {
                report.setErrorMessage(null);
                report.setError(null);
                // The logs collector is refreshed for this task only when some feature reports a
                // modification.
                if (features.stream().anyMatch(FeatureInfo::isModified)) {
                    logsCollector.partialRefresh(getLogsMetadata(taskExecutionId));
                }
                setAndShiftExecutionState(report, ExecutionState.RUNNING, callback, true, false);
            }
        } catch (TalendRuntimeClientException e) {
            LOG.error("Failed to retrieve status of {} due to Talend Runtime connection issue: {}", taskExecutionId,
                    e.getMessage());
            report.setErrorMessage(e.getMessage());
            report.setError(e.getCause());
            setAndShiftExecutionState(report, ExecutionState.UNREACHEABLE_STATE, callback, true, false);
        }
        return report;
    }

    /**
     * Must run after the setters. A failure to create the execution folder aborts init with a
     * RuntimeException. Saved metadata is loaded before the latch is created, so that
     * initArtifacts sees the restored tasks.
     */
    public void init() {
        try {
            artifactUtil.createExecutionDir();
        } catch (IOException e) {
            throw new RuntimeException("Failed to create execution dir", e);
        }
        readMetadatas();
        if (recoveryExecute) {
            // Replaced before the recovery task is queued, so any query from now on waits until
            // recovery counts it down.
            recoveryCountDown = new CountDownLatch(1);
            // initialize deployment state retrieval task that will be executed as soon as remote engine is connected to
            // the target Talend Runtime instance
            initRecoveryService();
            recoveryService.submit(this::initArtifacts);
        } else {
            if (logsCollector != null) {
                logsCollector.refresh(getLogsMetadata());
            }
        }
    }

    /**
     * A single thread runs initArtifacts, every recoverArtifacts and the recovery task that
     * recoverArtifacts queues, one after another in submission order.
     */
    protected void initRecoveryService() {
        recoveryService = Executors.newFixedThreadPool(1);
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdownRecoveryService));
    }

    /**
     * Waits one second for queued recovery work, then interrupts it; an interruption during the
     * wait also forces the shutdown.
     */
    protected void shutdownRecoveryService() {
        if (recoveryService != null) {
            recoveryService.shutdown();
            try {
                if (!recoveryService.awaitTermination(RECOVERY_SERVICE_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    recoveryService.shutdownNow();
                }
            } catch (InterruptedException e) {
                recoveryService.shutdownNow();
            }
        }
    }

    /**
     * Waits for JMX connection state change notification and then submit recovery task to recovery service given that
     * by default there will be only one thread to execute the global recovery at runtime startup.
     */
    public void handleNotification(Notification notification, Object handback) {
        // Every OPENED notification that arrives before recoveredOnce is set queues one more
        // recoverArtifacts; the later ones run after it has been set, but each still checks the
        // runtime and queues its own recovery pass.
        if (listenerEnabled && !recoveredOnce && notification instanceof JMXConnectionNotification) {
            JMXConnectionNotification jmxConnectionNotification = (JMXConnectionNotification) notification;
            LOG.trace("Received notification id={}, type={}", jmxConnectionNotification.getConnectionId(),
                    jmxConnectionNotification.getType());
            if (JMXConnectionNotification.OPENED.equals(jmxConnectionNotification.getType())) {
                // as soon as connection is established, retrieve state of already deployed artifacts
                recoveryService.submit(this::recoverArtifacts);
            }
        }
    }

    /**
     * Checks if artifact is running and recover its state in order to make state correctly after DS Runners (re)start.
     */
    private void recoverArtifact(String taskId, DeploymentInfo info) {
        if (info.isFromInit()) {

            if (LOG.isInfoEnabled()) {
                LOG.info(LogUtils.msg(info, "[ESB] OSGi Recovery start"));
            }

            StateReport stateReport = retrieveAndUpdateActualState(info, null);
            if (ExecutionState.FAILED == stateReport.getExecutionState()) {
                stateReport = restartExecution(info);
            }

            if (ExecutionState.RUNNING != stateReport.getExecutionState()) {
                LOG.error(LogUtils.msg(info, "[ESB] OSGi Recovery failed: {}", stateReport.getErrorMessage()));
            } else {
                if (LOG.isInfoEnabled()) {
                    LOG.info(LogUtils.msg(info, "[ESB] OSGi Recovery success with execution state: {}",
                            stateReport.getExecutionState()));
                }
                logsCollector.add(mapLogsMetadata(taskId, info, null));
                enableMetrics(info);
            }
        }
    }

    /**
     * Read already existing metadata in current environment and prepare it's state for usage in recovery activities
     * that will be started in {@link #recoverArtifacts}.
     */
    private void readMetadatas() {
        try {
            LOG.info("[ESB] OSGi metadata read");
            tasks.putAll(artifactUtil.recoverDeploymentState());
        } catch (Exception e) {
            LOG.error("[ESB] OSGi metadata read failed", e);
        }
    }

    /**
     * Completes the recovery right away when there is nothing to recover, refreshes the logs collector and registers
     * this runner as listener for Talend Runtime connection notifications.
     */
    private void initArtifacts() {
        try {
            if (LOG.isInfoEnabled()) {
                LOG.info("[ESB] OSGi Global Recovery init");
            }
            // Refreshed before the latch is released: a start waits for the latch, so this refresh
            // cannot overwrite the one that the start makes with its task.
            if (logsCollector != null) {
                logsCollector.refresh(getLogsMetadata());
            }
            if (tasks.isEmpty()) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("[ESB] OSGi Global Recovery nothing to recover");
                    LOG.info("[ESB] OSGi Global Recovery success");
                }
                // With nothing restored there is nothing to wait for, so the latch is released
                // here rather than by recoverArtifacts.
                recoveredOnce = true;
                recoveryCountDown.countDown();
            }
            esbRuntime.addListener(this, !tasks.isEmpty());
        } catch (TalendRuntimeClientException e) {
            LOG.warn("[ESB] OSGi Global Recovery wait for next Talend Runtime connection. Current connection issue: {}",
                    e.getMessage());
        } catch (Exception e) { // NOSONAR
            LOG.error("[ESB] OSGi Global Recovery failed", e);
            recoveryCountDown.countDown();
        }
    }

    /**
     * Runs on the recovery thread. When the runtime is up, it marks recovery as started and queues
     * the real pass behind itself on the same single thread. When the runtime is down it does
     * nothing and the latch stays closed until the next OPENED notification.
     */
    private void recoverArtifacts() {
        try {
            if (esbRuntime.isRuntimeAvailable()) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("[ESB] OSGi Global Recovery start");
                }
                recoveredOnce = true;
                recoveryService.submit(() -> {
                    try {
                        if (LOG.isInfoEnabled() && tasks.isEmpty()) {
                            LOG.info("[ESB] OSGi Global Recovery nothing to recover");
                        }
                        for (Map.Entry<String, DeploymentInfo> entry : tasks.entrySet()) {
                            recoverArtifact(entry.getKey(), entry.getValue());
                        }
                        if (LOG.isInfoEnabled()) {
                            LOG.info("[ESB] OSGi Global Recovery success");
                        }
                    } catch (Exception e) { // NOSONAR
                        LOG.error("[ESB] OSGi Global Recovery failed", e);
                    } finally {
                        // Released whatever the outcome of the pass, so waiting queries are never
                        // held forever by a failed recovery.
                        recoveryCountDown.countDown();
                    }
                });
            }
        } catch (Exception e) {
            // Also releases the latch when the availability check itself throws.
            recoveryCountDown.countDown();
            LOG.error("[ESB] OSGi Global Recovery failed", e);
        }
    }

    /**
     * Notifies the lifecycle listener only when one is set and the deployment has a non-blank
     * metric path.
     */
    private void enableMetrics(DeploymentInfo deploymentInfo) {
        if (null != runtimeListener
                && StringUtils.isNotBlank(deploymentInfo.getDeploymentMetadata().getMetricPath())) {
            DeploymentMetadata dm = deploymentInfo.getDeploymentMetadata();
            runtimeListener.serviceStarted(dm);
            if (LOG.isDebugEnabled()) {
                LOG.debug(LogUtils.msg(dm, "[ESB] Sent metrics event"));
            }
        }
    }

    /**
     * Always notifies the stop when a listener is set. The full logs refresh runs after the tasks
     * entry has been removed, so the removed deployment drops out of collection.
     */
    private void disableMetrics(DeploymentInfo deploymentInfo) {
        if (null != runtimeListener) {
            runtimeListener.serviceStopped(deploymentInfo.getDeploymentMetadata());
        }
        if (logsCollector != null) {
            logsCollector.refresh(getLogsMetadata());
        }
    }

    /**
     * The previous state changes only when the state itself changes. Setting the same state twice
     * therefore keeps the older previous state, and the second call sends the callback again if
     * that older pair differs in flow terms.
     */
    private void setAndShiftExecutionState(StateReport stateReport, ExecutionState executionState,
            ExecutionStartupObserver callback, boolean forceCallback, boolean doFinalize) {
        if (stateReport.getExecutionState() != executionState) {
            stateReport.setPreviousState(stateReport.getExecutionState());
            stateReport.setExecutionState(executionState);
        }
        if (callback != null && (forceCallback
                || differentFlowDeployerStates(stateReport.getPreviousState(), stateReport.getExecutionState()))) {
            callback.updateStatus(executionState, stateReport.getErrorMessage(), doFinalize, null);
        }
    }

    /**
     * Compare two states in terms of FlowDeployer
     */
    private boolean differentFlowDeployerStates(ExecutionState previous, ExecutionState current) {
        return previous == null || previous.getFlowStatus() != current.getFlowStatus()
                || previous.getFlowSubStatus() != current.getFlowSubStatus();
    }

    /**
     * For each <tt>FeatureInfo</tt> from <tt>List</tt> try to get corresponding feature from TRUN or exception message
     * from it. Operation is applied to every item from list and returned collection is the same as input one. All
     * necessary data are kept in result <tt>List</tt>. So caller is able to determine whenever for particular
     * <tt>FeatureInfo</tt> was installed or not.
     *
     * @param features collections of <tt>FeatureInfo</tt> that need to be checked
     * @return initial collections with status/error message for every feature item
     */
    private List<FeatureInfo> getRuntimeInstallationStatus(List<FeatureInfo> features)
            throws TalendRuntimeClientException {
        if (features == null || features.isEmpty()) {
            throw new IllegalArgumentException("List of features can not be null or empty");
        }

        for (FeatureInfo feature : features) {
            try {
                esbRuntime.checkFeatureInstalled(feature);
                feature.setInstalledOnRuntime(true);
            } catch (InstallationTalendRuntimeClientException e) {
                feature.setErrorMessage(e.getMessage());
                feature.setInstalledOnRuntime(false);
            }
        }

        return features;
    }

    /**
     * Extract out from provided list of features only installed or not installed based on <tt>installed</tt> param. for
     * extracted <tt>FeatureInfo</tt> condition <tt>installed == featureInfo.isInstalledOnRuntime()</tt> is true.
     *
     * @param features collection of <tt>FeatureInfo</tt> to be extracted by particular condition
     * @param installed define what features need to be extracted exactly.
     * @return list of features which subjected to extraction condition
     * @throws TalendRuntimeClientException
     */
    private List<FeatureInfo> getRuntimeFeatures(List<FeatureInfo> features, boolean installed)
            throws TalendRuntimeClientException {
        return getRuntimeInstallationStatus(features).stream()
                .filter(featureInfo -> installed == featureInfo.isInstalledOnRuntime()).collect(Collectors.toList());
    }

    /**
     * Stops the recovery executor the same way the shutdown hook does.
     */
    public void destroy() {
        shutdownRecoveryService();
    }

    /**
     * Used without null checks by the start, stop and recovery paths, so it must be set before
     * init.
     */
    public void setEsbRuntimeClient(TalendRuntimeClient client) {
        this.esbRuntime = client;
    }

    public void setRuntimeListener(TalendRuntimeLifecycleListener runtimeListener) {
        this.runtimeListener = runtimeListener;
    }

    /**
     * Takes a snapshot of all current tasks; a task whose mapping throws is logged and left out.
     */
    private Map<String, LogsCollectionMetadata> getLogsMetadata() {
        Map<String, LogsCollectionMetadata> m = new HashMap<>();
        for (Map.Entry<String, DeploymentInfo> task : tasks.entrySet()) {
            mapLogsMetadata(task.getKey(), task.getValue(), m);
        }
        return m;
    }

    /**
     * Returns a one-entry map for this task, or null if building the entry fails.
     */
    private Map<String, LogsCollectionMetadata> getLogsMetadata(String task) {
        return mapLogsMetadata(task, tasks.get(task), null);
    }

    /**
     * With a null resultMap, returns a new singleton map; otherwise adds the entry to resultMap
     * and returns it. On failure, resultMap is returned unchanged.
     */
    private Map<String, LogsCollectionMetadata> mapLogsMetadata(String task, DeploymentInfo info,
            Map<String, LogsCollectionMetadata> resultMap) {
        try {
            LogsCollectionMetadata cm = new LogsCollectionMetadata();
            cm.setTaskExecutionId(task);
            cm.setMdc(info.getFlowDeployInfo().getMdc());
            cm.setFeatureInfos(info.getFeatures());
            if (resultMap == null) {
                return Collections.singletonMap(task, cm);
            }
            resultMap.put(task, cm);
        } catch (Exception e) { // NOSONAR
            LOG.error(LogUtils.msg(info, "[ESB] Error when setting log"), e);
        }
        return resultMap;
    }

    public ArtifactType getArtifactType(String taskExecutionId) {
        return null;
    }

    public boolean isListenerEnabled() {
        return listenerEnabled;
    }

    public void setListenerEnabled(boolean listenerEnabled) {
        this.listenerEnabled = listenerEnabled;
    }

    public void setLogsCollector(LogsCollector logsCollector) {
        this.logsCollector = logsCollector;
    }

    /**
     * Needed when the no-argument constructor is used, since that constructor leaves artifactUtil
     * unset.
     */
    protected void setArtifactUtil(ArtifactUtil artifactUtil) {
        this.artifactUtil = artifactUtil;
    }

    /**
     * Takes effect only if set before init, which reads it once.
     */
    protected void setRecoveryExecute(boolean recoveryExecute) {
        this.recoveryExecute = recoveryExecute;
    }

    /**
     * Null until init runs with recovery enabled.
     */
    protected ExecutorService getRecoveryService() {
        return recoveryService;
    }

    protected boolean isRecoveredOnce() {
        return recoveredOnce;
    }

    /**
     * installKar posts pause and resume events through it without a null check, so it must be set
     * before any start.
     */
    public void setEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }
}
