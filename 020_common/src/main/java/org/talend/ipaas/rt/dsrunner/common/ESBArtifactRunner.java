/*
 * Contract for starting, stopping and querying artifact executions keyed by task execution id.
 * Start, stop and state calls each return a StateReport and accept an ExecutionStartupObserver
 * that can receive status updates.
 */
package org.talend.ipaas.rt.dsrunner.common;

import java.util.Map;

import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;

public interface ESBArtifactRunner {
    StateReport startExecution(FlowDeployInfo flowDeployInfo, String environmentContextId, Map<String, String> overrideContextParameters, Map<String, String> mdc, ExecutionStartupObserver startupObserver);

    StateReport stopExecution(String taskExecutionId, ExecutionStartupObserver startupObserver);

    StateReport getCurrentState(String taskExecutionId, ExecutionStartupObserver startupObserver);

    FlowDeployInfo getCurrentFlowDeployInfo(String taskExecutionId);

    boolean hasState(String taskExecutionId);

    /**
     * Finds an execution from a task id and version, the reverse of getExecutionIdInfo.
     */
    ExecutionIdentityInfo getExecutionIdForTask(String taskId, String taskVersion);

    ExecutionIdentityInfo getExecutionIdInfo(String taskExecutionId);

    ArtifactType getArtifactType(String taskExecutionId);
}
