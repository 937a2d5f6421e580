/*
 * Routes start, stop and query calls for task executions to one of two ESBArtifactRunner
 * instances, by the artifact type recorded for each execution id. The deployments map tracks every
 * execution the dispatcher knows about. An entry is created on start, or lazily when a runner
 * already has state for the id. It is removed when a start fails, a stop ends, or a state query
 * finds the execution gone or terminal. A global ReentrantLock guards adding and removing entries.
 * Each entry also carries a transition marker, so a start and a stop on one execution cannot
 * overlap. Both runners must be set before any call.
 */
package org.talend.ipaas.rt.dsrunner.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.rt.dsrunner.common.ESBArtifactRunner;
import org.talend.ipaas.rt.dsrunner.common.ExecutionIdentityInfo;
import org.talend.ipaas.rt.dsrunner.common.ExecutionStartupObserver;
import org.talend.ipaas.rt.dsrunner.common.ExecutionState;
import org.talend.ipaas.rt.dsrunner.common.StateReport;

public class DsRunnerDispatcher implements ESBArtifactRunner {

    public static final String CONTEXT_KEY = "context";

    private static final Logger LOG = LoggerFactory.getLogger(DsRunnerDispatcher.class);

    /**
     * Marker value meaning no start or stop holds an entry. lockForStart and lockForStop return it
     * on success.
     */
    private static final long NO_CONCURRENT_TRANSITION = 0;

    private static final boolean NOT_DEPLOYED = false;
    
    private ESBArtifactRunner microserviceRunner;

    private ESBArtifactRunner osgiRunner;

    /**
     * Makes the check for an existing entry and the insert or removal one step across threads.
     */
    private ReentrantLock lock = new ReentrantLock(); 

    /**
     * A concurrent map, so plain lookups need no lock. Writes go through the global lock.
     */
    private Map<String, ArtifactDeploymentType> deployments = new ConcurrentHashMap<>();
    
    @Override
    public StateReport startExecution(FlowDeployInfo artifact, String environmentContextId, Map<String, String> overrideContextParameters, 
            Map<String, String> mdc, ExecutionStartupObserver callback) {
        StateReport result = null;
        String taskExecutionId = artifact.getFlowExecutionId();
        // This lookup can itself register an entry when a runner already has state for the id. The
        // call then answers with the current state instead of starting again.
        ArtifactDeploymentType deploymentType = getDeploymentType(taskExecutionId);
        ESBArtifactRunner runner;
        
        if (deploymentType == null) {
            // Throws IllegalStateException if another thread registered the same id in between.
            deploymentType = createArtifactDeploymentType(taskExecutionId, artifact.getArtifactType());
            runner = getRunner(deploymentType);
            // The fresh entry is marked as starting before the runner is called. A concurrent stop
            // is then refused, and getCurrentState keeps the entry while the start runs.
            long transitionHint = deploymentType.lockForStart();
            // A non-zero hint means another transition holds this entry. The request fails at once
            // rather than waiting.
            if (transitionHint != NO_CONCURRENT_TRANSITION) { 
                logConcurrentTransitionRequest(transitionHint, deploymentType, "Deployment");
                throw new IllegalStateException("Failed to acquire lock for " + taskExecutionId);
            }
            try {
                result = runner.startExecution(artifact, environmentContextId, overrideContextParameters, mdc, callback);
                // A null report, or one carrying an error, counts as failure and the entry is
                // removed. Otherwise the entry is marked deployed, which here only changes the
                // wording of concurrent-transition warnings.
                if (result == null || result.getError() != null) {
                    // failed deployments are not kept
                    releaseArtifactDeploymentType(taskExecutionId);
                } else {
                    deploymentType.setDeployed(); 
                }
            } finally {
                // The marker is cleared whether the runner returns or throws.
                deploymentType.unlock();
            }
        } else {
            // An execution that is already tracked is not started again. Its state is returned
            // instead, and that query may release the entry if the execution has terminated.
            result = getCurrentState(taskExecutionId, callback);
        }
        return result;
    }

    @Override
    public StateReport stopExecution(String taskExecutionId, ExecutionStartupObserver callback) {
        // The lookup first asks both runners, so an execution that a runner already knows can be
        // stopped even if it was never started through this dispatcher.
        ArtifactDeploymentType deploymentType = getDeploymentType(taskExecutionId);
        if (deploymentType == null) {
            throw new IllegalStateException("Deployment " + taskExecutionId + " does not exist");
        }
        ESBArtifactRunner runner = getRunner(deploymentType);
        // Marks the entry as stopping with a negative timestamp, so a concurrent start or stop on
        // it is refused.
        long transitionHint = deploymentType.lockForStop();
        if (transitionHint != NO_CONCURRENT_TRANSITION) {
            logConcurrentTransitionRequest(transitionHint, deploymentType, "Un-deployment");
            throw new IllegalStateException("Failed to acquire lock for " + taskExecutionId);
        }
        try {
            // Re-checked after taking the marker, because a state query may have removed the entry
            // in between. It is then re-registered only if a runner still has state for the id.
            if (getDeploymentType(taskExecutionId) == null) {
                throw new IllegalStateException("Deployment " + taskExecutionId + " has just been undeployed");
            }
            try {
                return runner.stopExecution(taskExecutionId, callback);
            } finally {
                // The entry is removed whether the runner's stop returns or throws.
                releaseArtifactDeploymentType(taskExecutionId);
            }
        } finally {
            // The marker is released only after the entry has left the map.
            deploymentType.unlock();
        }
    }

    @Override
    public boolean hasState(String taskExecutionId) {
        // May register an entry as a side effect when a runner reports state for the id.
        return (getDeploymentType(taskExecutionId) != null);
    }

    @Override
    public ExecutionIdentityInfo getExecutionIdForTask(String taskId, String taskVersion) {
        // Asks the microservice runner first, and the OSGi runner only when that returns null. The
        // tracking map is not consulted.
        ExecutionIdentityInfo result = microserviceRunner.getExecutionIdForTask(taskId, taskVersion);
        if (result == null) {
            result = osgiRunner.getExecutionIdForTask(taskId, taskVersion);
        }
        return result;
    }

    @Override
    public ExecutionIdentityInfo getExecutionIdInfo(String taskExecutionId) {
        ExecutionIdentityInfo result = microserviceRunner.getExecutionIdInfo(taskExecutionId);
        if (result == null) {
            result = osgiRunner.getExecutionIdInfo(taskExecutionId);
        }
        return result;
    }

    @Override
    public FlowDeployInfo getCurrentFlowDeployInfo(String taskExecutionId) {
        // A tracked execution asks only its own runner. Otherwise both runners are tried in turn.
        // Any exception is logged and yields null.
        ArtifactDeploymentType deploymentType = getDeploymentType(taskExecutionId);
        FlowDeployInfo flowDeployInfo = null;
        try {
            if (deploymentType != null) {
                flowDeployInfo = getRunner(deploymentType).getCurrentFlowDeployInfo(taskExecutionId);
            } else { 
                flowDeployInfo = microserviceRunner.getCurrentFlowDeployInfo(taskExecutionId);            
                if (flowDeployInfo == null) {
                    flowDeployInfo = osgiRunner.getCurrentFlowDeployInfo(taskExecutionId);
                }
            }
        } catch (Exception e) {
            LOG.error("Failed to retrieve flowDeployInfo of {}", taskExecutionId, e);
        }
        return flowDeployInfo;
    }

    @Override
    public StateReport getCurrentState(String taskExecutionId, ExecutionStartupObserver callback) {
        ArtifactDeploymentType deploymentType = getDeploymentType(taskExecutionId);
        // Ids that neither the map nor either runner knows give null.
        if (deploymentType == null) {
            return null;
        }
        StateReport report;
        try {
            // A runner exception becomes a FAILED report carrying the cause's message, and the
            // entry stays in place.
            report = getRunner(deploymentType).getCurrentState(taskExecutionId, callback);
        } catch (Exception e) {
            LOG.error("Failed to retrieve state of " + taskExecutionId, e);
            report = new StateReportImpl();
            report.setExecutionState(ExecutionState.FAILED);
            report.setErrorMessage("Failed to retrieve deployment state: " + e.getMessage() + ". Please, try again later.");
            return report;
        }
        // A missing report or state, or a terminal flow status, drops the tracking entry unless a start is in progress.
        if ((report == null || report.getExecutionState() == null || report.getExecutionState().getFlowStatus().isTerminal())
                && !deploymentType.isStarting()) {
            // deployments that are gone or have terminated are not kept
            releaseArtifactDeploymentType(taskExecutionId);
        }
        // The report is returned even when the entry has just been dropped.
        return report;
    }

    /**
     * Both runners are dereferenced on every lookup path, so both setters must be called before
     * use.
     */
    public void setMicroserviceRunner(ESBArtifactRunner microserviceRunner) {
        this.microserviceRunner = microserviceRunner;
    }
    
    public void setOsgiRunner(ESBArtifactRunner osgiRunner) {
        this.osgiRunner = osgiRunner;
    }

    public void init() {
        // no-op
    }

    public void destroy() {
        // no-op
    }

    /**
     * Registers a new entry, rejecting null or empty ids and ids that are already tracked.
     */
    private ArtifactDeploymentType createArtifactDeploymentType(String taskExecutionId, ArtifactType artifactType) {
        if (taskExecutionId == null || taskExecutionId.isEmpty()) {
            throw new IllegalArgumentException("Empty taskExecutionId");
        }

        // Cheap check without the lock. It is repeated under the lock because another thread can
        // insert in between.
        ArtifactDeploymentType deploymentType = deployments.get(taskExecutionId);
        if (deploymentType != null) {
            throw new IllegalStateException("Deployment " + taskExecutionId + " already exists");
        }

        // get a global lock and create or remove a deployment type to not damage other threads working on the deployment type
        try {
            // Waits at most one second for the global lock, then gives up with a RuntimeException.
            if (!lock.tryLock(1, TimeUnit.SECONDS)) {
                LOG.warn("Failed to acquire lock to deploy " + taskExecutionId);
                throw new RuntimeException("Failed to acquire lock " + taskExecutionId);
            }
        } catch (InterruptedException e) {
            LOG.warn("Interrupted while creating artifact deployment type " + taskExecutionId, e);
            Thread.currentThread().interrupt();
            // When interrupted, it restores the interrupt flag and returns null instead of an
            // entry.
            return null;
        }
        try {
            deploymentType = deployments.get(taskExecutionId);
            if (deploymentType != null) {
                throw new IllegalStateException("Deployment " + taskExecutionId + " already exists");
            }
            deploymentType = new ArtifactDeploymentType(taskExecutionId, artifactType);
            deployments.put(taskExecutionId, deploymentType);
            
            return deploymentType;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes an entry under the same global lock used for creation. Removing an absent id leaves
     * the map unchanged.
     */
    private void releaseArtifactDeploymentType(String taskExecutionId) {
        // get a global lock and create or remove a deployment type to not damage other threads working on the deployment type
        try {
            if (!lock.tryLock(1, TimeUnit.SECONDS)) {
                throw new RuntimeException("Failed to acquire lock " + taskExecutionId);
            }
        } catch (InterruptedException e) {
            // When interrupted, the entry stays in the map and the interrupt flag is restored.
            LOG.error("Interrupted while releasing artifact deployment type " + taskExecutionId, e);
            Thread.currentThread().interrupt();
            return;
        }
        try {
            deployments.remove(taskExecutionId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Like every lookup here, this may register an entry when a runner has state for the id.
     */
    public ArtifactType getArtifactType(String taskExecutionId) {
        ArtifactDeploymentType deploymentType = getDeploymentType(taskExecutionId);
        if (deploymentType != null) {
            return deploymentType.getArtifactType();
        }
        return null;
    }
    
    /**
     * Returns the tracked entry, or registers one typed by the first runner that reports state,
     * checking the microservice runner before the OSGi runner.
     */
    private ArtifactDeploymentType getDeploymentType(String taskExecutionId) {
        ArtifactDeploymentType deploymentType = deployments.get(taskExecutionId);
        if (deploymentType == null) {
            // not tracked here yet: register it if one of the runners already knows the execution
            if (microserviceRunner.hasState(taskExecutionId)) {
                // If another thread registers the same id first, createArtifactDeploymentType
                // throws IllegalStateException here.
                return createArtifactDeploymentType(taskExecutionId, ArtifactType.MICROSERVICE);
            }
            if (osgiRunner.hasState(taskExecutionId)) {
                return createArtifactDeploymentType(taskExecutionId, ArtifactType.OSGI);
            }
            return null;
        }
        return deploymentType;
    }

    private ESBArtifactRunner getRunner(ArtifactDeploymentType artifactDeploymentType) {
        // Any artifact type other than MICROSERVICE or OSGI is rejected.
        if (artifactDeploymentType == null || artifactDeploymentType.getArtifactType() == null) {
            throw new IllegalArgumentException("Artifact type is null");
        }
        if (ArtifactType.MICROSERVICE == artifactDeploymentType.getArtifactType()) {
            return microserviceRunner;
        } else if (ArtifactType.OSGI == artifactDeploymentType.getArtifactType()) {
            return osgiRunner;
        } else {
            throw new IllegalArgumentException("Invalid artifact type: " + artifactDeploymentType.toString());
        }
    }
    
    /**
     * Builds a warning about a refused start or stop. Nothing is built when warn logging is off.
     */
    private void logConcurrentTransitionRequest(long transitionHint, ArtifactDeploymentType deploymentType, String request) {
        if (!LOG.isWarnEnabled()) {
            return;
        }
        String taskExecutionId = deploymentType.getTaskExecutionId();
        // This queries both runners for task details.
        ExecutionIdentityInfo execInfo = getExecutionIdInfo(taskExecutionId);
        // The hint is the other transition's start time, negated for a stop, so its absolute value
        // gives the elapsed time. A hint of -1000 with the clock at 1250 reports 250 milliseconds
        // of un-deployment.
        long time = System.currentTimeMillis() - Math.abs(transitionHint);
        StringBuilder msg = new StringBuilder(request);
        msg.append(" cannot be triggered for task execution \"");
        msg.append(taskExecutionId);
        msg.append("\". Concurrent ").append((transitionHint > 0) ? "" : "un-").append("deployment is in progress for ");
        msg.append(time);
        msg.append(" milliseconds.");
        if (!deploymentType.isDeployed()) {
            msg.append(" The task has not reached the state of being successfully deployed.");
        }
        // Task details are appended only when one of the runners knows the execution.
        if (execInfo != null) {
            msg.append(" Task ID is \"");
            msg.append(execInfo.getTaskId());
            msg.append("\", task name is \"");
            msg.append(execInfo.getTaskName());
            msg.append("\", task version is \"");
            msg.append(execInfo.getTaskVersion());
            msg.append("\".");
        }
        LOG.warn(msg.toString());
    }
    
    /**
     * Per-execution record of the artifact type, a deployed flag and a transition marker. The
     * marker is zero when free, a positive start time while starting, and a negated start time
     * while stopping.
     */
    private static final class ArtifactDeploymentType {

        private ArtifactType artifactType;

        private String taskExecutionId;

        /**
         * Read and written only inside the synchronized methods.
         */
        private long transitionTime = NO_CONCURRENT_TRANSITION;
        
        /**
         * Set once after a successful start and never reset.
         */
        private boolean deployed = NOT_DEPLOYED;

        ArtifactDeploymentType(String taskExecutionId, ArtifactType artifactType) {
            this.artifactType = artifactType;
            this.taskExecutionId = taskExecutionId;
        }

        public ArtifactType getArtifactType() {
            return artifactType;
        }

        public String getTaskExecutionId() {
            return taskExecutionId;
        }

        /**
         * Acquires the transition lock for the start transition. The transition lock is shared by
         * startExecution() and stopExecution() to synchronize concurrent requests.
         * 
         * @return 0 if the transition lock has been acquired, otherwise the time in milliseconds since unix epoch
         * when it was acquired by another request: positive for a start transition, negative for a stop transition
         */
        public synchronized long lockForStart() {
            // Returns the holder's marker unchanged, so the caller can tell a start (positive)
            // from a stop (negative).
            if (transitionTime != NO_CONCURRENT_TRANSITION) {
                return transitionTime;
            }
            // The current time is stored as a positive value, so its sign marks a start
            // transition.
            transitionTime = System.currentTimeMillis();
            return NO_CONCURRENT_TRANSITION;
        }

        /**
         * Acquires the transition lock for the stop transition. The transition lock is shared by
         * startExecution() and stopExecution() to synchronize concurrent requests.
         * 
         * @return 0 if the transition lock has been acquired, otherwise the time in milliseconds since unix epoch
         * when it was acquired by another request: positive for a start transition, negative for a stop transition
         */
        public synchronized long lockForStop() {
            if (transitionTime != NO_CONCURRENT_TRANSITION) {
                return transitionTime;
            }
            // Negated so the same field tells a stop from a start. A clock reading of 1000 stores
            // -1000.
            transitionTime = -System.currentTimeMillis();
            return NO_CONCURRENT_TRANSITION;
        }

        public synchronized void unlock() {
            // Frees the marker whichever transition took it. Callers only reach this after their
            // own lock call succeeded.
            transitionTime = NO_CONCURRENT_TRANSITION;
        }

        private synchronized boolean isStarting() {
            // Lets getCurrentState keep an entry while its start runs, even if the runner reports
            // no state yet.
            return transitionTime > 0;
        }
        
        /**
         * @return true if the deployment is completed successfully; false if the deployment is in progress or has failed.
         */
        public boolean isDeployed() {
            return deployed;
        }
        
        /**
         * Marks deployment type as successfully deployed.
         */
        public void setDeployed() {
            deployed = true;
        }
        
    }

}
