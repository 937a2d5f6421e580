package org.talend.ipaas.rt.common.event;

import org.talend.ipaas.model.UserType;
import org.talend.ipaas.model.metadata.EnvironmentVersion;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.artifact.ServiceType;
import org.talend.ipaas.model.metadata.execution.Destination;

/**
 * Event related to a specific flow execution
 */
public interface FlowExecutionEvent extends FlowEvent {

    /**
     * Used to capture a specific execution
     */
    String getFlowExecutionId();

    void setFlowExecutionId(String flowExecutionId);

    /**
     * Used to capture a specific execution over all REs in cluster
     */
    String getClusterFlowExecutionId();

    void setClusterFlowExecutionId(String clusterFlowExecutionId);

    /**
     * Optional. For output or reject flow. If not set, default, none output destination
     */
    Destination getFlowDestination();

    void setFlowDestination(Destination destination);

    /**
     * container, where execution takes place
     */
    String getContainerId();

    void setContainerId(String containerId);

    /**
     * for analytics
     */
    String getRemoteEngineId();

    void setRemoteEngineId(String remoteEngineId);

    JobType getJobType();

    void setJobType(JobType jobType);

    /**
     * RE cluster (esb cluster) id
     */
    String getRemoteEngineClusterId();

    void setRemoteEngineClusterId(String remoteEngineClusterId);

    String getWorkspaceId();

    void setWorkspaceId(String workspaceId);

    /**
     * Environment version that the execution belongs to.
     */
    EnvironmentVersion getEnvironmentVersion();

    void setEnvironmentVersion(EnvironmentVersion environmentVersion);

    String getUserId();

    void setUserId(String userId);

    /**
     * Type of the user given by getUserId.
     */
    UserType getUserType();

    void setUserType(UserType userType);

    ArtifactType getArtifactType();

    void setArtifactType(ArtifactType artifactType);

    ServiceType getServiceType();

    void setServiceType(ServiceType serviceType);
}
