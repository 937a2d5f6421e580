/*
 * Starts, stops and reports microservice task executions by calling six handlers, which must all
 * be set through the setters before any other call. startExecution registers the execution's state
 * and then moves it through downloading and deploying while the artifact stream is resolved and
 * deployed. It then picks a port, writes the configuration and log setup, and starts the process.
 * When a DSRunnerException occurs, the files are removed, a FAILED or DEFECTIVE state is reported
 * and the state is dropped. stopExecution stops the process, marks it stopped, removes the files
 * and then the state. The query methods call isRecoveryDone first and then read the per-execution
 * DeploymentInfo from the StateHandler, which every method shares.
 */
package org.talend.ipaas.rt.dsrunner.impl.microservice;

import static org.talend.ipaas.rt.dsrunner.common.utils.LogUtils.msg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.rt.common.model.FlowActivityInfo.FlowStatus;
import org.talend.ipaas.rt.dsrunner.bean.AbstractDeploymentInfo;
import org.talend.ipaas.rt.dsrunner.bean.microservice.DeploymentInfo;
import org.talend.ipaas.rt.dsrunner.common.ESBArtifactRunner;
import org.talend.ipaas.rt.dsrunner.common.ExecutionIdentityInfo;
import org.talend.ipaas.rt.dsrunner.common.ExecutionStartupObserver;
import org.talend.ipaas.rt.dsrunner.common.ExecutionState;
import org.talend.ipaas.rt.dsrunner.common.StateReport;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerDefectiveException;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerException;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerRecoverableException;

/**
 * Runs microservices as processes of this machine: the artifact (a zip of the runnable jar, its
 * scripts and config/) is downloaded, unpacked, configured (port, context, log collection) and
 * started from its script; state queries read its health. The state of each task execution
 * lives in the StateHandler and, for recovery, beside the unpacked files.
 */
public class MicroserviceRunner implements ESBArtifactRunner {

    private static final Logger LOG = LoggerFactory.getLogger(MicroserviceRunner.class);

    /**
     * Keyed by task execution id: every state change, error and report of an execution goes
     * through this handler, and its hasState decides whether an id is known.
     */
    private StateHandler stateHandler;
    private ResolutionHandler resolutionHandler;
    private DeploymentHandler deploymentHandler;
    private ConfigurationHandler configurationHandler;
    private LogHandler logHandler;
    private ExecutionHandler executionHandler;

    @Override
    public StateReport startExecution(FlowDeployInfo artifact, String environmentContextId,
            Map<String, String> overrideContextParameters, Map<String, String> mdc, ExecutionStartupObserver callback) {
        String taskExecutionId = artifact.getFlowExecutionId();
        String artifactId = artifact.getArtifactId();
        // Checked before any state is written, so a second start with the same id throws and
        // leaves the running execution's state as it was.
        if (hasState(taskExecutionId)) {
            throw new IllegalStateException("Deployment " + taskExecutionId + " already running");
        }
        if (LOG.isInfoEnabled()) {
            LOG.info(msg(artifact, "[ESB] Microservice start begin"));
        }
        // Registered before the try so that the catch block can record the error against this id;
        // the returned info is filled further below with the context id, metric path and
        // additional info.
        DeploymentInfo info = stateHandler.put(taskExecutionId, artifact);
        info.setEnvironmentContextId(environmentContextId);
        try {
            stateHandler.setToDownloadingState(taskExecutionId, callback);
            // The stream is closed as soon as resolution ends; an IOException becomes a
            // recoverable DSRunnerException and is handled by the outer catch like any other
            // failure.
            try (InputStream artifactStream = artifact.getAsStream()) {
                resolutionHandler.resolve(taskExecutionId, artifactId, artifactStream);
            } catch (IOException e) {
                throw new DSRunnerRecoverableException("Can't download artifact {} due to: {}", artifactId, e.getMessage(), e);
            }
            stateHandler.setToDeployingState(taskExecutionId, callback);
            deploymentHandler.deploy(taskExecutionId, artifactId, callback);

            // a port the platform already gave this execution is kept
            Map<String, String> runtimeInfo = artifact.getRuntimeInfo();
            // A null runtime info map yields a null hint instead of a NullPointerException; the
            // single port chosen here goes both into the configured files and to start, so the two
            // agree.
            Integer port = executionHandler.getNextAvailablePort(
                    runtimeInfo == null ? null : runtimeInfo.get(AbstractDeploymentInfo.HTTP_PORT));
            configurationHandler.configureMicroserviceFiles(artifact, taskExecutionId, port, environmentContextId,
                    overrideContextParameters);
            // Both values are read only after configureMicroserviceFiles has written this
            // execution's files, and the log setup follows them, before the process is started.
            info.getDeploymentMetadata().setMetricPath(configurationHandler.extractMetricPath(taskExecutionId,
                    artifactId, environmentContextId, overrideContextParameters));
            info.setAdditionalInfo(configurationHandler.loadApplicationProps(taskExecutionId, artifactId));
            logHandler.configureMicroservice(taskExecutionId, mdc, artifactId);

            // The report from the execution handler is returned unchanged; the success line is
            // logged only after start returns without throwing.
            StateReport report = executionHandler.start(artifact, port, callback);
            if (LOG.isInfoEnabled()) {
                LOG.info(msg(artifact, "[ESB] Microservice started on port {}", port));
            }
            return report;
        } catch (DSRunnerException e) {
            LOG.error(msg(info, "[ESB] Microservice start failed: {}", e.getMessage()), e);
            try {
                // A null callback keeps the clean-up from reporting to the observer, and a failed
                // removal is only logged, so the original error is still what gets reported.
                deploymentHandler.undeploy(taskExecutionId, null);
            } catch (DSRunnerException cleanup) {
                LOG.warn("[ESB] Failed to remove the files of {}", taskExecutionId, cleanup);
            }
            // A DSRunnerDefectiveException maps to DEFECTIVE, and any other DSRunnerException, for
            // example the recoverable one from a failed download, maps to FAILED.
            ExecutionState failure = e instanceof DSRunnerDefectiveException ? ExecutionState.DEFECTIVE : ExecutionState.FAILED;
            StateReport report = stateHandler.setError(taskExecutionId, failure, e.getMessage(), e, callback, false)
                    .getStateReport();
            // The report is taken before the state is removed, so the caller still gets the error
            // while a later start with the same id passes the duplicate check.
            stateHandler.removeState(taskExecutionId);
            return report;
        }
    }

    @Override
    public StateReport stopExecution(String taskExecutionId, ExecutionStartupObserver callback) {
        // An unknown id throws here instead of returning null, unlike getCurrentState.
        DeploymentInfo info = stateHandler.getState(taskExecutionId);
        if (info == null) {
            throw new IllegalStateException("Deployment " + taskExecutionId + " does not exist");
        }
        // a healthy service that this engine did not start cannot be stopped from here
        if (!stateHandler.isStoppable(taskExecutionId)) {
            LOG.warn(msg(info, "[ESB] Microservice runs detached and is left running"));
            // Such an execution is reported as started again on its stored HTTP port, and its
            // state and files stay in place.
            return stateHandler.setToStartedState(taskExecutionId, info.getDeploymentMetadata().getHttpPort(), callback, true)
                    .getStateReport();
        }
        // The begin line is logged only when a callback is given.
        if (LOG.isInfoEnabled() && callback != null) {
            LOG.info(msg(info, "[ESB] Microservice stop begin"));
        }
        // The undeploying state is set before the process is stopped, so an observer sees it while
        // the stop runs.
        stateHandler.setToUndeployingState(taskExecutionId, callback);
        try {
            executionHandler.stop(taskExecutionId, callback);
        } catch (DSRunnerException e) {
            // the process had already ended: only its files are left to remove
            LOG.warn(msg(info, "[ESB] Microservice stop: {}", e.getMessage()));
        }
        try {
            // The state is marked stopped before the files go; if undeploy throws, removeState is
            // skipped, so the id stays known with a FAILED error state.
            stateHandler.setToStoppedState(taskExecutionId, callback);
            StateReport report = deploymentHandler.undeploy(taskExecutionId, callback);
            stateHandler.removeState(taskExecutionId);
            return report;
        } catch (DSRunnerException e) {
            LOG.error(msg(info, "[ESB] Microservice stop failed: {}", e.getMessage()), e);
            return stateHandler.setError(taskExecutionId, ExecutionState.FAILED, "Failed when undeploying: " + e.getMessage(),
                    e, callback, false).getStateReport();
        }
    }

    /**
     * The health is read again while the service is (said to be) running; other states are
     * answered as they stand.
     */
    @Override
    public StateReport getCurrentState(String taskExecutionId, ExecutionStartupObserver callback) {
        // Called before each lookup, like in the other query methods; its return value is not
        // used.
        executionHandler.isRecoveryDone();
        DeploymentInfo info = stateHandler.getState(taskExecutionId);
        if (info == null) {
            LOG.warn("[ESB] No info found for {}", taskExecutionId);
            // An unknown id yields null here rather than an exception.
            return null;
        }
        ExecutionState state = info.getStateReport().getExecutionState();
        // The health is fetched again only when no state is recorded yet or the status is
        // STARTING_FLOW_EXECUTION; any other status is answered from the stored report without
        // contacting the service.
        if (state == null || state.getFlowStatus() == FlowStatus.STARTING_FLOW_EXECUTION) {
            return stateHandler.retrieveAndUpdateActualState(info, callback).getStateReport();
        }
        return info.getStateReport();
    }

    @Override
    public FlowDeployInfo getCurrentFlowDeployInfo(String taskExecutionId) {
        executionHandler.isRecoveryDone();
        DeploymentInfo info = stateHandler.getState(taskExecutionId);
        return info == null ? null : info.getFlowDeployInfo();
    }

    @Override
    public boolean hasState(String taskExecutionId) {
        executionHandler.isRecoveryDone();
        return stateHandler.hasState(taskExecutionId);
    }

    @Override
    public ExecutionIdentityInfo getExecutionIdForTask(String taskId, String taskVersion) {
        executionHandler.isRecoveryDone();
        return stateHandler.getExecutionIdForTask(taskId, taskVersion);
    }

    @Override
    public ExecutionIdentityInfo getExecutionIdInfo(String taskExecutionId) {
        executionHandler.isRecoveryDone();
        DeploymentInfo info = stateHandler.getState(taskExecutionId);
        return info == null ? null : info.getExecutionIdentityInfo();
    }

    @Override
    public ArtifactType getArtifactType(String taskExecutionId) {
        // Goes through hasState, so this also makes the recovery call and answers null for unknown
        // ids.
        return hasState(taskExecutionId) ? ArtifactType.MICROSERVICE : null;
    }

    /**
     * Setter injection: none of the handler fields is checked for null, so a missing handler fails
     * at its first use.
     */
    public void setStateHandler(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    public void setResolutionHandler(ResolutionHandler resolutionHandler) {
        this.resolutionHandler = resolutionHandler;
    }

    public void setDeploymentHandler(DeploymentHandler deploymentHandler) {
        this.deploymentHandler = deploymentHandler;
    }

    public void setConfigurationHandler(ConfigurationHandler configurationHandler) {
        this.configurationHandler = configurationHandler;
    }

    public void setLogHandler(LogHandler logHandler) {
        this.logHandler = logHandler;
    }

    public void setExecutionHandler(ExecutionHandler executionHandler) {
        this.executionHandler = executionHandler;
    }
}
