/*
 * Deploys, undeploys and queries the state of data-service and route artifacts on the engine,
 * using the runner that the owning flow deployer provides, and keeps each execution's deployment
 * phase in an execution info store. Deploy events are dispatched by cluster strategy. The rolling
 * strategy stops an older-version execution first and refuses to deploy when the same or a higher
 * version is present. The single and parallel strategies queue deployments per flow id through a
 * map of futures, undeploying any previous execution before deploying. Runner callbacks become
 * flow activity messages. init must run before startESB, and the store must be set before events
 * arrive.
 */
package org.talend.ipaas.rt.deployment.agent.impl;

import static org.talend.ipaas.rt.common.event.data.RedeployCause.UNABLE_TO_DEPLOY_ON_ENGINE;
import static org.talend.ipaas.rt.common.model.FlowActivityInfo.FlowStatus.STARTING_FLOW_EXECUTION;
import static org.talend.ipaas.rt.deployment.agent.common.utils.LogUtils.msg;
import static org.talend.ipaas.rt.dsrunner.common.ExecutionState.DEFECTIVE;
import static org.talend.ipaas.rt.dsrunner.common.ExecutionState.FAILED;
import static org.talend.ipaas.rt.dsrunner.common.ExecutionState.RUNNING_DETACHED;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;
import org.talend.ipaas.engine.DeploymentPhase;
import org.talend.ipaas.engine.ExecutionInfoStore;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.engine.FlowIdentity;
import org.talend.ipaas.model.metadata.Connection;
import org.talend.ipaas.model.metadata.execution.DeployStrategyType;
import org.talend.ipaas.model.metadata.execution.Destination;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.FlowEvent;
import org.talend.ipaas.rt.common.event.FlowExecutionEvent;
import org.talend.ipaas.rt.common.event.StateQueryEvent;
import org.talend.ipaas.rt.common.event.UndeployEvent;
import org.talend.ipaas.rt.common.model.EsbClusterTaskHandlingInfo;
import org.talend.ipaas.rt.common.model.EsbClusterTaskInfo;
import org.talend.ipaas.rt.common.model.EsbClusterTaskInfo.DeployTarget;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.deployment.agent.exception.FlowDeploymentException;
import org.talend.ipaas.rt.dsrunner.common.ESBArtifactRunner;
import org.talend.ipaas.rt.dsrunner.common.ExecutionIdentityInfo;
import org.talend.ipaas.rt.dsrunner.common.ExecutionStartupObserver;
import org.talend.ipaas.rt.dsrunner.common.ExecutionState;
import org.talend.ipaas.rt.dsrunner.common.StateReport;
import org.talend.ipaas.rt.dsrunner.common.exception.TalendRuntimeClientException;
import org.talend.ipaas.rt.flow.container.logging.MdcUtils;

public class EsbTaskDeployerImpl {

    private static final Logger LOG = LoggerFactory.getLogger(EsbTaskDeployerImpl.class);
    
    /**
     * Threads above the single core thread are reclaimed after being idle this long.
     */
    private static final long DEPLOY_THREAD_MAX_IDLE_TIME = 120; // seconds

    /**
     * Pending single-strategy deployments keyed by flow id. Each future yields the flow execution
     * id it deployed, and finished entries are pruned at the start of the next single deploy.
     */
    protected final Map<String, Future<String>> deploymentFutures = new ConcurrentHashMap<>();
    
    /**
     * Supplies the runner, the shared executor, the account id, activity sending, redeploy
     * requests and cleanup; most work here delegates to it.
     */
    private FlowDeployerImpl flowDeployer;

    /**
     * Created by init and used only by startESB for the actual artifact start.
     */
    private ExecutorService deploymentExecutor;

    private ExecutionInfoStore executionInfoStore;

    /**
     * Used only to rebuild a FlowDeployInfo from an event when the runner has none. Unknown
     * properties are ignored and names match case-insensitively, so only same-named fields carry
     * over.
     */
    private final ObjectMapper om = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);;
    
    public EsbTaskDeployerImpl(FlowDeployerImpl flowDeployer) {
        // Only stores the flow deployer; the private pool comes from init and the store from its
        // setter.
        this.flowDeployer = flowDeployer;
    }

    public void init() {
        // A SynchronousQueue holds no tasks, so each submit goes straight to an idle or new
        // thread. Once 100 threads are busy, further submits are rejected by the default abort
        // policy instead of waiting.
        this.deploymentExecutor = new ThreadPoolExecutor(1, 100,
                DEPLOY_THREAD_MAX_IDLE_TIME, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
    }

    /**
     * Shuts down only the private start pool, interrupting running starts; the flow deployer's
     * shared executor is left alone.
     */
    public void destroy() {
        if (deploymentExecutor != null) {
            try {
                deploymentExecutor.shutdownNow();
                // Waits at most ten seconds; a timeout is not reported, and an interruption only
                // ends the wait and is logged.
                deploymentExecutor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOG.error("Exception while waiting shutdown of executor", e);
            }
        }
    }

    public void setExecutionInfoStore(ExecutionInfoStore executionInfoStore) {
        this.executionInfoStore = executionInfoStore;
    }


    //======================================================================================
    // ESB
    //======================================================================================

    public void processDeployEventESB(DeployEvent deployEvent) {
        // Cluster info may be absent; with no strategy the deploy is treated as SINGLE in both the
        // log and the dispatch below.
        EsbClusterTaskInfo clusterInfo = deployEvent.getEsbClusterTaskDeployInfo();
        DeployStrategyType strategy = clusterInfo == null ? null : clusterInfo.getDeploymentStrategy();
        if (LOG.isInfoEnabled()) {
            LOG.info(msg(deployEvent, "[ESB] Processing deploy event, strategy: {}",
                    strategy == null ? "SINGLE" : strategy));
        }

        // Checked before any deploy info is built, so an engine without a runner sends the event
        // back to the flow deployer for redeploy with UNABLE_TO_DEPLOY_ON_ENGINE.
        if (getEsbArtifactRunner() == null) {
            flowDeployer.redeployFlow(deployEvent, "engine has no runner for data services and routes.",
                    UNABLE_TO_DEPLOY_ON_ENGINE);
            LOG.error(msg(deployEvent, "[ESB] Engine has no runner for data services and routes"));
            return;
        }

        FlowDeployInfo deployInfo;
        try {
            // Any failure while building the deploy info is also turned into a redeploy request
            // carrying the exception message, and nothing is deployed.
            deployInfo = createFlowDeployInfo(deployEvent);
        } catch (Exception e) {
            flowDeployer.redeployFlow(deployEvent, "Unable to prepare task for deploy: " + e.getMessage(),
                    UNABLE_TO_DEPLOY_ON_ENGINE);
            LOG.warn(msg(deployEvent, "[ESB] Unable to prepare task", e));
            return;
        }

        // PARALLEL ends up on the same path as SINGLE; only ROLLING takes its own path.
        if(DeployStrategyType.ROLLING.equals(strategy)) {
            processDeployEventRollingESB(deployEvent, deployInfo);
        } else if(DeployStrategyType.PARALLEL.equals(strategy)) {
            processDeployEventParallelESB(deployEvent, deployInfo);
        } else { // null or DeployStrategyType.SINGLE
            processDeployEventSingleESB(deployEvent, deployInfo);
        }
    }

    /**
     * Builds the deploy info through the flow deployer and stamps its start time. When the cluster
     * info lists at least one target, it attaches continuation data copied from the event.
     * sendFlowActivity later hands that data to the flow deployer exactly once.
     */
    private FlowDeployInfo createFlowDeployInfo(DeployEvent deployEvent) {
        FlowDeployInfo deployInfo = flowDeployer.createFlowDeployInfo(deployEvent);
        deployInfo.setStartTimestamp(new Date());
        EsbClusterTaskInfo clusterInfo = deployEvent.getEsbClusterTaskDeployInfo();
        List<DeployTarget> targets = clusterInfo == null ? null : clusterInfo.getDeployTargets();
        // With no cluster info, or with a null or empty target list, no continuation data is
        // attached and every activity takes the plain path.
        if (targets != null && !targets.isEmpty()) {
            EsbClusterTaskHandlingInfo updateData = new EsbClusterTaskHandlingInfo();
            deployInfo.setEsbTaskDeploymentContinuationData(updateData);
            updateData.setFlowArtifactURL(deployEvent.getFlowArtifactURL());
            updateData.setFlowName(deployEvent.getFlowName());
            updateData.setWorkspaceName(deployEvent.getWorkspaceName());
            updateData.setEnvironmentId(deployEvent.getEnvironmentId());
            updateData.setEnvironmentName(deployEvent.getEnvironmentName());
            updateData.setPresignedUrl(deployEvent.getPresignedUrl());
            Map<String, String> context = deployEvent.getContext();
            if (context != null) {
                // Copies the context map so later changes to the event's map do not reach the
                // continuation data; a null context stays null.
                context = new HashMap<>(context);
            }
            updateData.setContext(context);
            updateData.setRunAsUser(deployEvent.getRunAsUser());
            updateData.setCompatibilityVersion(deployEvent.getCompatibilityVersion());
            // clusterInfo cannot be null here, because a non-null target list only comes from a
            // non-null cluster info.
            updateData.setDeploymentStrategy(clusterInfo.getDeploymentStrategy());
            updateData.setFlowSchedule(deployEvent.getFlowSchedule());
            updateData.setRedeployDelay(deployEvent.getRedeployDelay());
            updateData.setRedeployReason(deployEvent.getRedeployReason());
            updateData.setRedeployCause(deployEvent.getRedeployCause());
            updateData.setCountOfAttempts(deployEvent.getCountOfAttempts());
            updateData.setCountOfFastRedeployAttempts(deployEvent.getCountOfFastRedeployAttempts());
            updateData.setScheduled(deployEvent.getScheduled());
            updateData.setClusterRollingTimeout(clusterInfo.getClusterRollingTimeout());
            List<DeployTarget> targetData = new LinkedList<>();
            updateData.setDeployTargets(targetData);
            // Each target is reduced to its flow execution id and remote engine id; for example,
            // two targets become two new DeployTarget objects holding only those two fields.
            for (DeployTarget t : targets) {
                DeployTarget td = new DeployTarget();
                td.setFlowExecutionId(t.getFlowExecutionId());
                td.setRemoteEngineId(t.getRemoteEngineId());
                targetData.add(td);
            }
        }
        return deployInfo;
    }

    /**
     * Try to undeploy data service or route existing with older version and then deploy the new version.
     *
     * The undeployment of older version can fail and artifact is detached.
     * In this case the new version is not deployed, user only notified that it can't be deployed.
     */
    private void processDeployEventRollingESB(DeployEvent deployEvent, FlowDeployInfo deployInfo) {
        // Asks the runner for any current execution of this flow id. When there is none, the new
        // version is deployed right away on the shared executor.
        ExecutionIdentityInfo previousExec = getEsbArtifactRunner().getExecutionIdForTask(deployInfo.getFlowId(), null);
        if(previousExec == null) {
            getExecutor().execute(() -> doDeployESB(deployInfo));
            return;
        }

        // The previous execution's info comes from the store, or from the runner or event when the
        // store has none.
        FlowDeployInfo previousDeployInfo = getOrRestoreFlowDeployInfoESB(previousExec);
        // When undeployment is not allowed, the version check has already sent an activity or
        // re-queried the state, so nothing more is done.
        if(!previousExecutionUndeploymentPossible(deployEvent, deployInfo, previousDeployInfo)) {
            return;
        }

        // Marked TERMINATING and stored synchronously, before the asynchronous undeploy, so the
        // store shows the stop in progress while the worker runs.
        previousDeployInfo.setDeploymentPhase(DeploymentPhase.TERMINATING);
        executionInfoStore.updateExecutionInfo(previousDeployInfo);

        getExecutor().execute(() -> {
            // The new version is deployed only after the old execution is unknown to the runner or
            // finalized. A detached old execution makes the new deploy report FAILED instead.
            if(tryUndeployEsbArtifact(previousDeployInfo)) {
                doDeployESB(deployInfo);
            } else {
                LOG.warn(msg(deployEvent, "[ESB] Another task execution '{}' in lower version '{}' is running detached and cannot de undeployed",
                        previousDeployInfo.getFlowExecutionId(), previousDeployInfo.getFlowVersion()));
                sendFlowActivity(deployInfo, FAILED, null,
                        "Another instance of the same task '" + deployInfo.getFlowId() + "' in previous version '" + previousDeployInfo.getVersion()
                                + "' is running detached and cannot be undeployed.");
            }
        });
    }

    /**
     * Returns true only when the two versions differ as strings and the previous one does not rank
     * higher. For example, previous 1.2 and new 1.10 compare 2<10 and give -1, so it returns true;
     * previous 2.0 and new 1.9 give 1, so it returns false.
     */
    private boolean previousExecutionUndeploymentPossible(DeployEvent deployEvent, FlowDeployInfo deployInfo, FlowDeployInfo previousDeployInfo) {
        String taskVersion = deployInfo.getFlowVersion();
        String previousTaskVersion = previousDeployInfo.getFlowVersion();

        // With the same version, the same execution id means a repeated deploy event, so the
        // current state is re-reported. A different id means a concurrent instance, and the new
        // deploy is reported FAILED.
        if(previousTaskVersion.equals(taskVersion)) {
            if(deployInfo.getFlowExecutionId().equals(previousDeployInfo.getFlowExecutionId())) {
                if(LOG.isWarnEnabled()) {
                    LOG.warn(msg(deployEvent, "[ESB] Another deploy event exists already"));
                }
                doStateQuery(previousDeployInfo);
            } else {
                if(LOG.isWarnEnabled()) {
                    LOG.warn(msg(deployEvent, "[ESB] Another task execution '{}' is running on the engine at the same time.", previousDeployInfo.getFlowExecutionId()));
                }
                sendFlowActivity(deployInfo, FAILED, null,
                        "Another instance of the same task '" + previousDeployInfo.getFlowId() + "' in version '" + previousTaskVersion
                                + "' is running on the engine at the same time.");
            }
            return false;
        }

        // A previous execution with a higher version blocks the deploy.
        if(compareFlowVersions(previousTaskVersion, taskVersion) == 1) {
            if(LOG.isWarnEnabled()) {
                LOG.warn(msg(deployEvent, "[ESB] Another flowExecutionId '{}' in higher version '{}' is running on the engine at same time.",
                        previousDeployInfo.getFlowExecutionId(), previousTaskVersion));
            }
            // When both carry the same non-null cluster flow execution id, only the warning is
            // logged and no failure activity is sent.
            if(!nonNullAndEquals(previousDeployInfo.getClusterFlowExecutionId(), deployInfo.getClusterFlowExecutionId())) {
                sendFlowActivity(deployInfo, FAILED, null,
                        "Another instance of the same task '" + previousDeployInfo.getFlowId() + "' in higher version '" + previousTaskVersion
                                + "' is running on the engine at the same time.");
            }
            return false;
        }

        return true;
    }

    private void processDeployEventParallelESB(DeployEvent deployEvent, FlowDeployInfo deployInfo) {
        // do not care currently for specific service, we have no ability to do something similar
        processDeployEventSingleESB(deployEvent, deployInfo);
    }

    /**
     * Fail when previous execution is running (detached or maybe failed recovery)
     */
    private void processDeployEventSingleESB(DeployEvent deployEvent, FlowDeployInfo deployInfo) {
        // Deployments are keyed by flow id alone, so deploys of different versions of one flow are
        // also queued behind each other.
        FlowIdentity flowIdentity = deployInfo.getExecutionIdentity().toFlowIdentity();
        // Removes finished futures so the map only keeps deployments that may still be running;
        // isDone already covers cancelled futures.
        deploymentFutures.entrySet().stream().filter(entry -> entry.getValue().isDone() || entry.getValue().isCancelled())
                .forEach(entry -> deploymentFutures.remove(entry.getKey()));
        // compute runs atomically per key on the concurrent map. When an earlier future exists,
        // the calling thread blocks on it before submitting the new deployment, which keeps
        // deploys for one flow in order.
        deploymentFutures.compute(flowIdentity.getFlowId(), (deploymentFutureKey, deploymentFutureValue) -> {
            if(deploymentFutureValue != null) {
                LOG.info("[ESB] Waiting end of previous deployment for {}", flowIdentity);
                try {
                    // The earlier future yields its execution id for the log. Its failure or an
                    // interruption is only logged, and the new deploy still goes ahead.
                    String previousDeployment = deploymentFutureValue.get();
                    LOG.debug("[ESB] Previous deployment {} executed, now processing {}", previousDeployment, deployInfo.getFlowExecutionId());
                } catch (Exception e) {
                    LOG.warn("[ESB] Previous deployment for {} has been interrupted", flowIdentity, e);
                }
            }

            // The task returns this deploy's execution id, which the next deploy of the same flow
            // logs after waiting on it.
            return getExecutor().submit(() -> {          
                try {
                    // Looks for any running execution of the flow regardless of version; it must
                    // be undeployed before the new one starts.
                    ExecutionIdentityInfo previousExecution = getEsbArtifactRunner().getExecutionIdForTask(
                            flowIdentity.getFlowId(), null);
                    if (previousExecution != null) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info(msg(previousExecution, "[ESB] Previous execution found for {}", flowIdentity));
                        }
                        FlowDeployInfo previousFlowDeployInfo = getOrRestoreFlowDeployInfoESB(previousExecution);
                        if (tryUndeployEsbArtifact(previousFlowDeployInfo)) {
                            doDeployESB(deployInfo);
                        } else {
                            // A previous execution running detached cannot be stopped, so the new
                            // deploy is reported DEFECTIVE and not started.
                            sendFlowActivity(deployInfo, DEFECTIVE, null, MessageFormatter.arrayFormat(
                            "Previous execution '{}', artifact '{}' is running on the engine in a detached process."
                            + "Please stop the process manually '{}'",  new String[]{ 
                            previousFlowDeployInfo.getFlowExecutionId(), previousFlowDeployInfo.getArtifactId()}).getMessage());
                            LOG.warn(msg(deployInfo,
                                    "[ESB] Deploy failed for {}, previous instance running in a detached process",
                                    flowIdentity));
                        }
                    } else {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("[ESB] Previous execution not found for {}", flowIdentity);
                        }
                        doDeployESB(deployInfo);
                    }
                } catch (Exception e) {
                    // Any unexpected error is reported as FAILED with its message; the future
                    // still completes normally with the execution id.
                    LOG.error("[ESB] Unexpected error for {}", flowIdentity, e);
                    sendFlowActivity(deployInfo, FAILED, null, e.getMessage());
                }

                return deployInfo.getFlowExecutionId();
            });
        });
    }

    /**
     * Loads or rebuilds the execution info, records the requesting user and marks it TERMINATING
     * synchronously. Finalization then runs on the shared executor.
     */
    public void processUndeployEventESB(UndeployEvent undeployEvent) {
        if (LOG.isInfoEnabled()) LOG.info(msg(undeployEvent, "[ESB] Processing task undeployment"));

        FlowDeployInfo deployInfo = getOrRestoreFlowDeployInfoESB(undeployEvent);
        deployInfo.setUserId(undeployEvent.getUserId());
        deployInfo.setUserType(undeployEvent.getUserType());
        deployInfo.setDeploymentPhase(DeploymentPhase.TERMINATING);
        executionInfoStore.updateExecutionInfo(deployInfo);

        // A null cause marks this as user-triggered, so the runner gets a callback and finalize
        // logs at info level.
        getExecutor().execute(() -> finalizeESB(deployInfo, null));

    }

    /**
     * Prepares the execution info on the event thread and runs the actual state query on the
     * shared executor.
     */
    public void processStateQueryEventESB(StateQueryEvent stateQueryEvent) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(msg(stateQueryEvent, "[ESB] Processing state query event"));
        }

        FlowDeployInfo deployInfo = getOrRestoreFlowDeployInfoESB(stateQueryEvent);
        deployInfo.setUserId(stateQueryEvent.getUserId());
        // The MDC is stored on the deploy info so doStateQuery can install it on the worker
        // thread.
        MdcUtils.initMdc(deployInfo, flowDeployer.getAccountId());
        getExecutor().execute(() -> doStateQuery(deployInfo));
    }

    private FlowDeployInfo getOrRestoreFlowDeployInfoESB(FlowExecutionEvent flowEvent) {
        // Looks up the store by flow id, version and execution id. On a miss, the info from the
        // runner, or one rebuilt from the event, is added so later lookups find it.
        FlowDeployInfo deployInfo = executionInfoStore.getExecutionInfo(flowEvent.getFlowID(), flowEvent.getFlowVersion(),
                flowEvent.getFlowExecutionId());

        if (null == deployInfo) {
            deployInfo = getCurrentFlowDeployInfoESB(flowEvent);
            executionInfoStore.addExecutionInfo(deployInfo);
        }
        return deployInfo;
    }

    private FlowDeployInfo getOrRestoreFlowDeployInfoESB(ExecutionIdentityInfo executionIdentityInfo) {
        // Same lookup keyed by the runner's task id, version and execution id. On a miss, only the
        // runner's own info is used, with no rebuild from an event.
        FlowDeployInfo deployInfo = executionInfoStore.getExecutionInfo(executionIdentityInfo.getTaskId(),
                executionIdentityInfo.getTaskVersion(), executionIdentityInfo.getTaskExecutionId());

        if (null == deployInfo) {
            deployInfo = getCurrentFlowDeployInfoESB(executionIdentityInfo.getTaskExecutionId());
            executionInfoStore.addExecutionInfo(deployInfo);
        }
        return deployInfo;
    }

    /**
     * Prefers the runner's record for the execution id. Otherwise it converts the event into a new
     * info with a fresh start timestamp.
     */
    protected FlowDeployInfo getCurrentFlowDeployInfoESB(FlowExecutionEvent flowExecutionEvent) {
        FlowDeployInfo fdi = getCurrentFlowDeployInfoESB(flowExecutionEvent.getFlowExecutionId());
        if (fdi == null) {
            fdi = recreatePreviousFlowDeployInfo(flowExecutionEvent);
            fdi.setStartTimestamp(new Date());
            if (LOG.isDebugEnabled()) LOG.debug(msg(fdi, "[ESB] Recreate flow deploy info"));
        } else {
            if (LOG.isDebugEnabled()) LOG.debug(msg(fdi, "[ESB] DSRunner flow deploy info"));
        }
        return fdi;
    }

    protected FlowDeployInfo getCurrentFlowDeployInfoESB(String taskExecutionId) {
        return getEsbArtifactRunner().getCurrentFlowDeployInfo(taskExecutionId);
    }

    /**
     * Stamps the query time and installs the execution's MDC on this worker thread. It then asks
     * the runner for the current state, passing a callback that relays each reported state as an
     * activity and finalizes when the runner asks. The MDC is cleared in finally.
     */
    private void doStateQuery(FlowDeployInfo deployInfo) {
        deployInfo.setQueryTimestamp(new Date());
        try {
            MdcUtils.setContext(deployInfo.getMdc());
            ExecutionStartupObserver callback = (executionState, errorMessage, doFinalize, port) -> {
                sendFlowActivity(deployInfo, executionState, null, errorMessage);
                if (doFinalize) {
                    deployInfo.setDeploymentPhase(DeploymentPhase.TERMINATING);
                    // The non-null exception only marks the finalize as runner-triggered: the stop
                    // runs without a callback and the info logs are suppressed.
                    finalizeESB(deployInfo, new Exception());
                }
            };
            StateReport report = getEsbArtifactRunner().getCurrentState(deployInfo.getFlowExecutionId(), callback);
            // A null report means the runner no longer knows this execution, so it is reported
            // DEFECTIVE and its phase is set to TERMINATING on the in-memory info.
            if (report == null) {
                deployInfo.setDeploymentPhase(DeploymentPhase.TERMINATING);
                sendFlowActivity(deployInfo, ExecutionState.DEFECTIVE, null, "Task execution '"
                        + deployInfo.getFlowExecutionId() + "' doesn't exist on Remote Engine. " +
                        "Potential cause is a previous clean of Remote Engine data, or disabled recovery");
                if (LOG.isDebugEnabled())
                    LOG.debug(msg(deployInfo, "[ESB] State query event report not found. Sending {}",
                            ExecutionState.DEFECTIVE));
            } else {
                if (LOG.isDebugEnabled())
                    LOG.debug(msg(deployInfo, "[ESB] State query event report found. Sending {}",
                            report.getExecutionState()));
            }
        } catch (Exception e) {
            // Query failures are only logged; no activity is sent for them.
            LOG.error(msg(deployInfo, "[ESB] State query failed"), e);
        } finally {
            MdcUtils.clearContext();
        }
    }

    private void doDeployESB(FlowDeployInfo deployInfo) {
        // Registered in the store first, so finalize and later lookups can find the execution even
        // when the start fails.
        executionInfoStore.addExecutionInfo(deployInfo);
        try {
            // When checkForConnectionParameters returns true, startESB is not called here;
            // doConnectionParametersESB is the other entry point that calls it after collecting
            // the parameters.
            if (!flowDeployer.checkForConnectionParameters(deployInfo)) {
                startESB(deployInfo);
            }

        } catch (Exception e) {
            // Runtime connection errors are logged with the message only, other errors with the
            // stack trace. Both then finalize with a cause, which stops the artifact without a
            // callback.
            if (e.getCause() instanceof TalendRuntimeClientException) {
                LOG.error(msg(deployInfo, "[ESB] Deploy failed due to Talend Runtime connection issue: {}", e.getMessage()));
            } else {
                LOG.error(msg(deployInfo, "[ESB] Deploy failed"), e);
            }
            finalizeESB(deployInfo, e);
        }
    }

    /**
     * Package-visible entry that collects connection parameters and then starts the artifact. Any
     * failure finalizes the execution the same way doDeployESB does.
     */
    final void doConnectionParametersESB(FlowDeployInfo deployInfo, Map<String, Connection> connections,
                                         Map<String, URL> customResourcesURL) {
        try {

            flowDeployer.collectConnectionParameters(deployInfo, connections, customResourcesURL);
            startESB(deployInfo);

        } catch (Exception e) {

            LOG.error(msg(deployInfo, "[ESB] Connection parameters failed"), e);
            finalizeESB(deployInfo, e);

        }
    }

    /**
     * Sets the phase to DEPLOYING and stores it, then runs the start on the private pool. The
     * callable returns the exception instead of throwing it, so a null result means success; the
     * flow deployer's checkSuccess decides what becomes a thrown FlowDeploymentException.
     */
    private void startESB(FlowDeployInfo deployInfo) throws FlowDeploymentException {
        deployInfo.setStartTimestamp(new Date());
        deployInfo.changeDeploymentPhase(DeploymentPhase.DEPLOYING);
        executionInfoStore.updateExecutionInfo(deployInfo);

        // Checked again because the runner is looked up on every call and may be absent by now.
        if (getEsbArtifactRunner() == null) {
            throw new FlowDeploymentException("ESB deploy requested, but no runner configured.");
        }

        Future<FlowDeploymentException> future = deploymentExecutor.submit(() -> {
            try {
                deployEsbArtifact(deployInfo);
            } catch (FlowDeploymentException e) {
                return e;
            } catch (Exception e) {
                return new FlowDeploymentException(e);
            }
            return null;
        });

        checkSuccess(future, "ESB deploy failed.");
    }

    /**
     * Stops the artifact through the runner and tells the job lifecycle the job has finished. A
     * null cause means user-triggered: the stop gets a state callback and the info logs appear.
     * Any other cause is only a flag and is never reported. A stop or lifecycle failure is
     * reported as DEFECTIVE with its message.
     */
    public void finalizeESB(FlowDeployInfo deployInfo, Exception cause) {
        StateReport stateReport = null;
        boolean guiTriggered = cause == null;
        if (LOG.isInfoEnabled() && guiTriggered) LOG.info(msg(deployInfo, "[ESB] Finalize start"));
        try {
            stateReport = undeployEsbArtifact(deployInfo, guiTriggered);
            flowDeployer.getJobExecutionLifecycle().jobIsFinished(flowDeployer.getAccountId(),
                    deployInfo.getFlowId(), deployInfo.getFlowExecutionId());
        } catch (Exception e) {
            if (guiTriggered) {
                LOG.warn(msg(deployInfo, "[ESB] Finalize failed"), e);
            }
            sendFlowActivity(deployInfo, DEFECTIVE, null, e.getMessage());
        }
        // Cleanup runs only when the stop report is terminal. A failed stop leaves stateReport
        // null, which counts as terminal, so the execution is still cleaned up; a non-terminal
        // report leaves it registered.
        if (isTerminal(stateReport)) {
            if (LOG.isInfoEnabled() && guiTriggered) {
                if (stateReport == null) {
                    LOG.info(msg(deployInfo, "[ESB] Finalize success with unknown status"));
                } else {
                    LOG.info(msg(deployInfo, "[ESB] Finalize success with status '{}'", stateReport.getExecutionState()));
                }
            }
            flowDeployer.cleanupTaskExecution(deployInfo);
        }

    }


    /**
     * Runs on the private pool. It starts the artifact with the environment name, context, MDC and
     * callback. RUNNING moves the phase to EXECUTING and tells the job lifecycle the job is
     * starting. FAILED or DEFECTIVE stores the error message and throws, preferring the carried
     * Throwable. Any other state is thrown as irregular.
     */
    private void deployEsbArtifact(FlowDeployInfo deployInfo) throws FlowDeploymentException {
        if (LOG.isInfoEnabled()) LOG.info(msg(deployInfo, "[ESB] Deploy start"));

        // The callback can fire after startExecution returns. A reported port is stored as
        // microservicePort runtime info before the activity is sent, and a finalize request stops
        // the artifact without a callback.
        ExecutionStartupObserver callback = (executionState, errorMessage, doFinalize, port) -> {
            if(port != null) {
                putRuntimeInfo(deployInfo, "microservicePort", String.valueOf(port));
            }
            sendFlowActivity(deployInfo, executionState, null, errorMessage);
            if (doFinalize) {
                finalizeESB(deployInfo, new Exception());
            }
        };
        // The query timestamp is set before the start call so it reflects when the engine was last
        // asked about this execution.
        deployInfo.setQueryTimestamp(new Date());
        try {
            MdcUtils.setContext(deployInfo.getMdc());
            StateReport deployResult = getEsbArtifactRunner().startExecution(deployInfo, deployInfo.getEnvironmentName(),
                    deployInfo.getContext(), deployInfo.getMdc(), callback);
            ExecutionState es = deployResult.getExecutionState();
            if (es == ExecutionState.RUNNING) {
                deployInfo.changeDeploymentPhase(DeploymentPhase.EXECUTING);
                executionInfoStore.updateExecutionInfo(deployInfo);
                if (LOG.isInfoEnabled()) {
                    LOG.info(msg(deployInfo, "[ESB] Deploy success"));
                }
                flowDeployer.getJobExecutionLifecycle().jobIsStarting(flowDeployer.getAccountId(),
                        deployInfo.getFlowId(), deployInfo.getFlowExecutionId(), ZonedDateTime.now());

            } else if (es == ExecutionState.FAILED || es == ExecutionState.DEFECTIVE) {
                deployInfo.setErrorMessage(deployResult.getErrorMessage());
                executionInfoStore.updateExecutionInfo(deployInfo);
                if (deployResult.getError() != null) {
                    throw new FlowDeploymentException(deployResult.getError());
                } else {
                    throw new FlowDeploymentException(deployResult.getErrorMessage());
                }
            } else {
                throw new FlowDeploymentException("Irregular state of ESB artifact deployment: " + es);
            }
        } finally {
            MdcUtils.clearContext();
        }
    }
    
    /**
     * With useCallback, every state reported during the stop is relayed as an activity, and
     * RUNNING_DETACHED also refreshes the query timestamp. Otherwise the runner gets a null
     * callback. A null deploy info sends a null execution id to the runner.
     */
    public StateReport undeployEsbArtifact(FlowDeployInfo deployInfo, boolean useCallback) {
        ExecutionStartupObserver callback = useCallback ? (executionState, errorMessage, doFinalize, port) -> {
            if (executionState == RUNNING_DETACHED) {
                deployInfo.setQueryTimestamp(new Date());
            }
            sendFlowActivity(deployInfo, executionState, null, errorMessage);
        } : null;
        String taskExecutionId = deployInfo == null ? null : deployInfo.getFlowExecutionId();
        return getEsbArtifactRunner().stopExecution(taskExecutionId, callback);
    }

    /**
     * Returns false only when the previous execution runs detached, and reports that state. It
     * returns true when the runner does not know the execution. It also returns true after
     * finalizing an execution that is not yet terminal, and otherwise true without further action.
     */
    private boolean tryUndeployEsbArtifact(FlowDeployInfo deployInfo) {
        StateReport sr = getEsbArtifactRunner().getCurrentState(deployInfo.getFlowExecutionId(), null);

        if (sr == null) {
            if (LOG.isInfoEnabled()) {
                LOG.info(msg(deployInfo, "[ESB] Undeploy already done"));
            }
            return true;
        }

        ExecutionState executionState = sr.getExecutionState();
        // A detached execution cannot be stopped from here, so callers skip the new deploy.
        if (ExecutionState.RUNNING_DETACHED == executionState) {
            sendFlowActivity(deployInfo, ExecutionState.RUNNING_DETACHED, null,
                MessageFormatter.arrayFormat("Task '{}', version '{}', artifact '{}' is running on the engine in a detached process", new String[] { 
                deployInfo.getFlowId(), deployInfo.getVersion(), deployInfo.getArtifactId()}).getMessage());
            LOG.warn(msg(deployInfo, "[ESB] Undeploy failed, instance running in a detached process"));
            return false;
        } else if (! executionState.getFlowStatus().isTerminal() || ExecutionState.UNDEPLOYING.equals(sr.getPreviousState()) 
                && ExecutionState.FAILED.equals(executionState)) {
            // Re-reads the stored info with the same keys and finalizes with a null cause, so the
            // stop uses a state callback.
            finalizeESB(executionInfoStore.getExecutionInfo(deployInfo.getFlowId(), deployInfo.getFlowVersion(),
                    deployInfo.getFlowExecutionId()), null);
        }

        return true;
    }


    private void sendFlowActivity(FlowDeployInfo deployInfo, ExecutionState executionState, String resultType, String resultMessage) {
        // Splits the runner's execution state into the flow status and sub-status that activity
        // messages carry.
        sendFlowActivity(deployInfo, executionState.getFlowStatus(), executionState.getFlowSubStatus(), resultType, resultMessage);
    }

    private void sendFlowActivity(FlowDeployInfo deployInfo, FlowActivityInfo.FlowStatus status,
            FlowActivityInfo.FlowSubStatus flowSubStatus, String resultType, String resultMessage) {
        // The first starting or terminal activity carries the continuation data and clears it, so
        // it is handed over at most once; all other activities take the plain overload.
        if(status == STARTING_FLOW_EXECUTION || status.isTerminal()) {
            EsbClusterTaskHandlingInfo deployContinuationInfo = deployInfo.getEsbTaskDeploymentContinuationData();
            if(deployContinuationInfo != null) {
                deployInfo.setEsbTaskDeploymentContinuationData(null);
                flowDeployer.sendFlowActivity(deployInfo, status, flowSubStatus, resultType, resultMessage, deployContinuationInfo);
                return;
            }
        }
        flowDeployer.sendFlowActivity(deployInfo, status, flowSubStatus, resultType, resultMessage);
    }

    private static void putRuntimeInfo(FlowDeployInfo deployInfo, String name, String value) {
        // Null names or values are ignored, and the runtime info map is created on first use.
        if(name == null || value == null) {
            return;
        }

        Map<String, String> runtimeInfo = deployInfo.getRuntimeInfo();
        if(runtimeInfo == null) {
            runtimeInfo = new HashMap<>();
            deployInfo.setRuntimeInfo(runtimeInfo);
        }

        runtimeInfo.put(name, value);
    }

    private FlowDeployInfo recreatePreviousFlowDeployInfo(FlowEvent flowEvent) {
        // Fields of the event whose names match FlowDeployInfo properties are copied, and the
        // execution type and destination are always set to MANUAL and REMOTE_ENGINE.
        FlowDeployInfo flowDeployInfo = om.convertValue(flowEvent, FlowDeployInfo.class);
        flowDeployInfo.setExecutionType(FlowActivityInfo.ExecutionType.MANUAL);
        flowDeployInfo.setExecutionDestination(Destination.REMOTE_ENGINE);
        return flowDeployInfo;
    }

    private ESBArtifactRunner getEsbArtifactRunner() {
        // Looked up on every call, so it can be null; processDeployEventESB and startESB check for
        // that.
        return flowDeployer.getEsbArtifactRunner();
    }

    private ExecutorService getExecutor() {
        return flowDeployer.getExecutor();
    }

    private void checkSuccess(Future<FlowDeploymentException> future, String defaultMessage) throws FlowDeploymentException {
        // The flow deployer waits on the future and turns a returned exception or a
        // default-message failure into a thrown FlowDeploymentException.
        flowDeployer.checkSuccess(future, defaultMessage);
    }

    /**
     * A missing report or a missing state counts as terminal, so finalizeESB cleans up when the
     * stop gives no answer.
     */
    private static boolean isTerminal(StateReport stateReport) {
        if (stateReport == null) {
            return true;
        }
        ExecutionState state = stateReport.getExecutionState();
        if(state == null) {
            return true;
        }
        return state.getFlowStatus().isTerminal();
    }

    /**
     * Compares dot-separated numeric versions token by token, and the first difference decides.
     * For example, 1.2 and 1.10 give 2<10 and return -1, and 1.2 and 1.2.1 return -1 because the
     * first runs out of tokens. A non-numeric token, as in 1.x, makes the two versions compare as
     * equal (0).
     */
    private static int compareFlowVersions(String first, String second) {
        if(first.equals(second)) {
            return 0;
        }

        StringTokenizer st1 = new StringTokenizer(first, ".");
        StringTokenizer st2 = new StringTokenizer(second, ".");
        while(true) {
            if (! st1.hasMoreTokens()) {
                return -1;
            }
            // Reached only when the first version still has tokens, so a longer first version with
            // an equal prefix ranks higher.
            if (! st2.hasMoreTokens()) {
                return 1;
            }

            try {
                int i1 = Integer.parseInt(st1.nextToken());
                int i2 = Integer.parseInt(st2.nextToken());
                if (i1 < i2) {
                    return -1;
                }
                if (i1 > i2) {
                    return 1;
                }
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    private static boolean nonNullAndEquals(Object first, Object second) {
        // Returns false whenever the first value is null, even if both are null, so missing
        // cluster ids never count as a match.
        return (null != first && first.equals(second));
    }

}
