/*
 * Keeps the in-memory lifecycle state of each deployed artifact, keyed by task execution id, and
 * reports transitions to a caller-supplied ExecutionStartupObserver. The state-changing methods
 * and setError all go through setExecutionState, which creates an entry on first use and, on a
 * real change, records the previous state and clears stale errors. executeCallback then notifies
 * only when forced or when the flow status or sub-status differs from the previous state. Health
 * probes through the injected MicroserviceClient decide whether a process can be stopped and, in
 * retrieveAndUpdateActualState, which state an existing deployment is set to.
 */
package org.talend.ipaas.rt.dsrunner.impl.microservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.dsrunner.bean.microservice.DeploymentInfo;
import org.talend.ipaas.rt.dsrunner.common.DeploymentMetadata;
import org.talend.ipaas.rt.dsrunner.common.ExecutionIdentityInfo;
import org.talend.ipaas.rt.dsrunner.common.ExecutionStartupObserver;
import org.talend.ipaas.rt.dsrunner.common.ExecutionState;
import org.talend.ipaas.rt.dsrunner.common.MicroserviceClient;
import org.talend.ipaas.rt.dsrunner.common.StateReport;
import org.talend.ipaas.rt.dsrunner.common.exception.MicroserviceClientException;
import org.talend.ipaas.rt.dsrunner.common.exception.RecoverableMicroserviceClientException;
import org.talend.ipaas.rt.dsrunner.impl.StateReportImpl;

public class StateHandler {

    /**
     * The concurrent map lets computeIfAbsent create at most one entry per id even when
     * transitions for that id race.
     */
    private final Map<String, DeploymentInfo> states = new ConcurrentHashMap<>();

    /**
     * Injected through setMicroserviceClient; only isStoppable and checkIfServiceIsHealthy use it.
     */
    private MicroserviceClient microserviceClient;

    /**
     * Returns a new list, so callers can iterate or filter it while the map keeps changing.
     */
    public List<DeploymentInfo> getAllStates() {
        return new ArrayList<>( states.values() );
    }

    /**
     * Keeps only reports that are exactly RUNNING; RUNNING_DETACHED and every other state are left
     * out.
     */
    public List<DeploymentInfo> getAllRunningStates() {
        return getAllStates().stream().filter( state -> {
            return ExecutionState.RUNNING.equals( state.getStateReport().getExecutionState() );
        } ).collect( Collectors.toList() );
    }

    /**
     * Keyed by the id inside the identity info, so it replaces any entry already stored for that
     * id and returns the replaced one, or null.
     */
    public DeploymentInfo put( DeploymentInfo state ) {
        return states.put( state.getExecutionIdentityInfo().getTaskExecutionId(), state );
    }

    /**
     * Creates the entry only when the id is absent; an existing entry is returned unchanged and
     * the artifact argument is then ignored.
     */
    public DeploymentInfo put( String taskExecutionId, FlowDeployInfo artifact ) {
        return states.computeIfAbsent( taskExecutionId, key -> {
            DeploymentInfo newDeploymentInfo = new DeploymentInfo( artifact );
            newDeploymentInfo.setStateReport( new StateReportImpl() );
            newDeploymentInfo.setFlowDeployInfo( artifact );
            return newDeploymentInfo;
        } );
    }

    /**
     * The transition is made without a callback because setExecutionState clears the error fields
     * on a real change. The error is written afterwards and only then reported, with doFinalize
     * passed on, so the observer receives the message.
     */
    public DeploymentInfo setError( String taskExecutionId, ExecutionState executionState, String errorMessage,
            Throwable error, final ExecutionStartupObserver callback, boolean doFinalize ) {

        DeploymentInfo deploymentInfo = setExecutionState( taskExecutionId, executionState, null );
        StateReportImpl stateReport = (StateReportImpl) deploymentInfo.getStateReport();
        stateReport.setError( error );
        stateReport.setErrorMessage( errorMessage );
        executeCallback( stateReport, callback, false, doFinalize );

        return deploymentInfo;
    }

    /**
     * Same as setError, but also marks the process as no longer running.
     */
    public DeploymentInfo setErrorAndUpdateProcessStatus( String taskExecutionId, ExecutionState executionState,
            String errorMessage, Throwable error, final ExecutionStartupObserver callback, boolean doFinalize ) {

        DeploymentInfo deploymentInfo =
                setError( taskExecutionId, executionState, errorMessage, error, callback, doFinalize );
        deploymentInfo.setRunning( false );

        return deploymentInfo;
    }

    public DeploymentInfo setToDownloadingState( String taskExecutionId, final ExecutionStartupObserver callback ) {
        return setExecutionState( taskExecutionId, ExecutionState.DOWNLOADING, callback );
    }

    public DeploymentInfo setToDeployingState( String taskExecutionId, final ExecutionStartupObserver callback ) {
        return setExecutionState( taskExecutionId, ExecutionState.DEPLOYING, callback );
    }

    /**
     * After the UNREACHEABLE_STATE transition, drops the running flag, the future and the port in
     * both metadata and report, so isProcessAttached and isRunning return false for this id.
     */
    public DeploymentInfo setToInactiveState( String taskExecutionId, final ExecutionStartupObserver callback ) {
        DeploymentInfo deploymentInfo =
                setExecutionState( taskExecutionId, ExecutionState.UNREACHEABLE_STATE, callback );
        deploymentInfo.setRunning( false );
        deploymentInfo.setFuture( null );
        deploymentInfo.getDeploymentMetadata().setHttpPort( null );

        StateReportImpl stateReport = (StateReportImpl) deploymentInfo.getStateReport();
        stateReport.setPortNumber( null );

        return deploymentInfo;
    }

    public DeploymentInfo setToUndeployingState( String taskExecutionId, final ExecutionStartupObserver callback ) {
        return setExecutionState( taskExecutionId, ExecutionState.UNDEPLOYING, callback );
    }

    /**
     * Clears the same runtime fields as setToInactiveState after moving to STOPPED.
     */
    public DeploymentInfo setToStoppedState( String taskExecutionId, final ExecutionStartupObserver callback ) {
        DeploymentInfo deploymentInfo = setExecutionState( taskExecutionId, ExecutionState.STOPPED, callback );
        deploymentInfo.setRunning( false );
        deploymentInfo.setFuture( null );
        deploymentInfo.getDeploymentMetadata().setHttpPort( null );

        StateReportImpl stateReport = (StateReportImpl) deploymentInfo.getStateReport();
        stateReport.setPortNumber( null );

        return deploymentInfo;
    }

    /**
     * Passes a null future, so any future already stored on the entry is kept.
     */
    public DeploymentInfo setToStartedState( String taskExecutionId, Integer port,
            final ExecutionStartupObserver callback, boolean forceCallback ) {

        return setToStartedState( taskExecutionId, port, null, callback, forceCallback );
    }

    public DeploymentInfo setToStartedState( String taskExecutionId, Integer port, Future<Boolean> future,
            final ExecutionStartupObserver callback, boolean forceCallback ) {

        // The callback is withheld here so that the observer is notified once, below, with the
        // port already set.
        DeploymentInfo deploymentInfo = setExecutionState( taskExecutionId, ExecutionState.RUNNING, null );
        if( future != null ) {
            deploymentInfo.setFuture( future );
        }
        // Without a passed or stored future, the report is switched straight to RUNNING_DETACHED.
        // previousState therefore still holds the state from before RUNNING.
        if( deploymentInfo.getFuture() == null ) {
            deploymentInfo.getStateReport().setExecutionState( ExecutionState.RUNNING_DETACHED );
            deploymentInfo.getStateReport().setErrorMessage( "Artifact {} is running detached from Remote Engine",
                    deploymentInfo.getFlowDeployInfo().getArtifactId() );
        }
        deploymentInfo.setRunning( true );
        deploymentInfo.getDeploymentMetadata().setHttpPort( port );

        StateReportImpl stateReport = (StateReportImpl) deploymentInfo.getStateReport();
        stateReport.setPortNumber( port );
        executeCallback( stateReport, callback, forceCallback, false );
        return deploymentInfo;
    }

    // in state "deployed" process is not running, so no port...
    public DeploymentInfo setToDeployedState( String taskExecutionId, final ExecutionStartupObserver callback ) {

        return setExecutionState( taskExecutionId, ExecutionState.DEPLOYED, callback );
    }

    public DeploymentInfo setToUndeployedState( String taskExecutionId, final ExecutionStartupObserver callback ) {
        return setExecutionState( taskExecutionId, ExecutionState.UNDEPLOYED, callback );
    }

    /**
     * Creates the entry with an empty report on first use. Only a real change rewrites
     * previousState and clears the error and message; repeating the current state leaves the
     * report as it is.
     */
    private DeploymentInfo setExecutionState( final String taskExecutionId, final ExecutionState executionState,
            final ExecutionStartupObserver callback ) {

        DeploymentInfo deploymentInfo = states.computeIfAbsent( taskExecutionId, key -> {
            DeploymentInfo newDeploymentInfo = new DeploymentInfo();
            newDeploymentInfo.setStateReport( new StateReportImpl() );
            return newDeploymentInfo;
        } );

        StateReportImpl stateReport = (StateReportImpl) deploymentInfo.getStateReport();
        // ensure unique event for same state
        if( stateReport.getExecutionState() != executionState ) {
            stateReport.setPreviousState( stateReport.getExecutionState() );
            stateReport.setExecutionState( executionState );
            stateReport.setError( null );
            stateReport.setErrorMessage( null );
        }
        // execute callback to notify platform about state change
        executeCallback( stateReport, callback, false, false );

        return deploymentInfo;
    }

    private void executeCallback( StateReport stateReport, final ExecutionStartupObserver callback,
            boolean forceCallback, boolean doFinalize ) {
        // Fires when a callback is given and either forceCallback is set or the flow status
        // changed. Example: previous DEPLOYED and current RUNNING with a different flow status
        // triggers a notification. Repeating RUNNING leaves previousState at DEPLOYED, so the
        // comparison gives the same result again.
        if( callback != null && ( forceCallback
                || differentStates( stateReport.getPreviousState(), stateReport.getExecutionState() ) ) ) {
            callback.updateStatus( stateReport.getExecutionState(), stateReport.getErrorMessage(), doFinalize,
                    stateReport.getMsPortNumber() );
        }
    }

    /**
     * A null previous state, as on an entry's first transition, counts as a change. Two
     * ExecutionState values that share the same flow status and sub-status do not.
     */
    private boolean differentStates( ExecutionState previous, ExecutionState current ) {
        return ( previous == null || previous.getFlowStatus() != current.getFlowStatus()
                || previous.getFlowSubStatus() != current.getFlowSubStatus() );
    }

    public void removeState( final String taskExecutionId ) {
        states.remove( taskExecutionId );
    }

    public DeploymentInfo getState( final String taskExecutionId ) {
        return states.get( taskExecutionId );
    }

    /**
     * Linear scan that returns the first match. A null taskVersion matches any version, and with
     * several matches the map's iteration order decides which one is found. taskId must not be
     * null.
     */
    public ExecutionIdentityInfo getExecutionIdForTask( String taskId, String taskVersion ) {
        for( DeploymentInfo deploymentInfo : states.values() ) {
            ExecutionIdentityInfo executionIdentityInfo = deploymentInfo.getExecutionIdentityInfo();
            if( taskId.equals( executionIdentityInfo.getTaskId() )
                    && ( taskVersion == null || taskVersion.equals( executionIdentityInfo.getTaskVersion() ) ) ) {
                return executionIdentityInfo;
            }
        }
        return null;
    }

    public boolean hasState( final String taskExecutionId ) {
        return states.containsKey( taskExecutionId );
    }

    public boolean isProcessAttached( final String taskExecutionId ) {
        return states.get( taskExecutionId ) != null && states.get( taskExecutionId ).getFuture() != null;
    }

    public boolean isRunning( final String taskExecutionId ) {
        DeploymentInfo state = states.get( taskExecutionId );
        return state != null && state.isRunning();
    }

    /**
     * An attached process is always stoppable. Otherwise the service is probed on the stored port:
     * unhealthy means stoppable and a RecoverableMicroserviceClientException counts as stoppable.
     * Any other exception, including the one raised when no entry exists for the id, gives false.
     */
    public boolean isStoppable( final String taskExecutionId ) {
        if( isProcessAttached( taskExecutionId ) ) {
            return true;
        }
        boolean stoppable;
        try {
            stoppable = !microserviceClient.isHealthy( taskExecutionId, getState( taskExecutionId )
                    .getDeploymentMetadata().getHttpPort() );
        } catch( RecoverableMicroserviceClientException e ) {
            stoppable = true;
        } catch( Exception e ) {
            stoppable = false;
        }
        return stoppable;
    }

    /**
     * The id comes from the FlowDeployInfo's flow execution id. Each branch updates the state
     * without a callback and then sends one forced callback, so the observer hears the outcome
     * even when nothing changed. Healthy starts on the stored port without finalizing. Unhealthy
     * sets FAILED with message Unhealthy and finalizes. A probe error sets UNREACHEABLE_STATE with
     * the exception message and does not finalize.
     */
    public DeploymentInfo retrieveAndUpdateActualState( final DeploymentInfo deploymentInfo,
            final ExecutionStartupObserver callback ) {
        final String taskExecutionId = deploymentInfo.getFlowDeployInfo().getFlowExecutionId();
        boolean isHealthy = false;
        DeploymentInfo state;

        try {
            isHealthy = checkIfServiceIsHealthy( deploymentInfo, taskExecutionId );
            if( isHealthy ) {
                // A null future keeps any stored future; without one the entry becomes
                // RUNNING_DETACHED.
                state = setToStartedState( taskExecutionId, deploymentInfo.getDeploymentMetadata().getHttpPort(), null,
                        false );
                executeCallback( state.getStateReport(), callback, true, false );
            } else {
                state = setErrorAndUpdateProcessStatus( taskExecutionId, ExecutionState.FAILED, "Unhealthy", null, null,
                        false );
                executeCallback( state.getStateReport(), callback, true, true );
            }
        } catch( Exception e ) {
            state = setErrorAndUpdateProcessStatus( taskExecutionId, ExecutionState.UNREACHEABLE_STATE, e.getMessage(),
                    e, null, false );
            executeCallback( state.getStateReport(), callback, true, false );
        }

        return state;
    }

    private boolean checkIfServiceIsHealthy( DeploymentInfo deploymentInfo, String taskExecutionId )
            throws MicroserviceClientException {

        boolean isHealthy = false;
        boolean isStandaloneMS = false;
        DeploymentMetadata deploymentMetaData = deploymentInfo.getDeploymentMetadata();

        // Standalone services are probed with the management base path and credentials from the
        // metadata; all others get a plain check on the HTTP port.
        if( null != deploymentMetaData && deploymentMetaData.isStandaloneMicroservice() ) {
            isStandaloneMS = true;
        }

        if( isStandaloneMS ) {

            isHealthy = microserviceClient.isStandaloneMSHealthy( taskExecutionId,
                    deploymentMetaData.getHttpPort(), deploymentMetaData.getManagementServerBasePath(),
                    deploymentMetaData.getSecurityUsername(), deploymentMetaData.getSecurityPassword() );
        } else {
            isHealthy = microserviceClient.isHealthy( taskExecutionId, deploymentInfo.getDeploymentMetadata()
                    .getHttpPort() );
        }
        return isHealthy;
    }

    /**
     * Must be set before isStoppable or retrieveAndUpdateActualState probes a service.
     */
    public void setMicroserviceClient( MicroserviceClient microserviceClient ) {
        this.microserviceClient = microserviceClient;
    }
}
