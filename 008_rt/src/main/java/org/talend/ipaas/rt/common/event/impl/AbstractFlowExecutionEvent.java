/*
 * Adds to the flow event fields the identity of one flow execution: its ids and where it runs
 * (destination, container, remote engine and engine cluster, workspace and environment version).
 * It also holds who started it, as a user id and a user type, and the artifact, job and service
 * types. Each field is a private slot behind an overridden getter and setter with no checks,
 * defaults or copying, so every value is null until its setter is called.
 */
package org.talend.ipaas.rt.common.event.impl;

import org.talend.ipaas.model.UserType;
import org.talend.ipaas.model.metadata.EnvironmentVersion;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.artifact.ServiceType;
import org.talend.ipaas.model.metadata.execution.Destination;
import org.talend.ipaas.rt.common.event.FlowExecutionEvent;

/**
 * Fields that identify one execution of a flow: where it runs and who started it.
 */
public abstract class AbstractFlowExecutionEvent extends AbstractFlowEvent implements FlowExecutionEvent {

    /**
     * Id of this execution. clusterFlowExecutionId below is a separate value with its own
     * accessors, and neither is derived from the other here.
     */
    private String flowExecutionId;

    private String clusterFlowExecutionId;

    private Destination flowDestination;

    /**
     * containerId and remoteEngineId are independent slots, and nothing here requires exactly one
     * of them to be set.
     */
    private String containerId;

    private String remoteEngineId;

    /**
     * This is the artifact JobType enum (ROUTE or DATA_SERVICE), not the action JobType string
     * wrapper of the same simple name. A standard job leaves it null.
     */
    private JobType jobType;

    private String remoteEngineClusterId;

    private String workspaceId;

    private EnvironmentVersion environmentVersion;

    private String userId;

    /**
     * USER or SERVICE_ACCOUNT, telling what kind of principal userId names.
     */
    private UserType userType;

    /**
     * artifactType holds MICROSERVICE or OSGI, and serviceType holds REST or SOAP for a data
     * service. Nothing here ties either one to jobType.
     */
    private ArtifactType artifactType;

    private ServiceType serviceType;

    @Override
    public String getFlowExecutionId() {
        return flowExecutionId;
    }

    @Override
    public void setFlowExecutionId(String flowExecutionId) {
        this.flowExecutionId = flowExecutionId;
    }

    @Override
    public String getClusterFlowExecutionId() {
        return clusterFlowExecutionId;
    }

    @Override
    public void setClusterFlowExecutionId(String clusterFlowExecutionId) {
        this.clusterFlowExecutionId = clusterFlowExecutionId;
    }

    @Override
    public Destination getFlowDestination() {
        return flowDestination;
    }

    @Override
    public void setFlowDestination(Destination flowDestination) {
        this.flowDestination = flowDestination;
    }

    @Override
    public String getContainerId() {
        return containerId;
    }

    /**
     * The value is stored as given and is not checked against remoteEngineId or flowDestination.
     */
    @Override
    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    @Override
    public String getRemoteEngineId() {
        return remoteEngineId;
    }

    @Override
    public void setRemoteEngineId(String remoteEngineId) {
        this.remoteEngineId = remoteEngineId;
    }

    @Override
    public JobType getJobType() {
        return jobType;
    }

    @Override
    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    @Override
    public String getRemoteEngineClusterId() {
        return remoteEngineClusterId;
    }

    @Override
    public void setRemoteEngineClusterId(String remoteEngineClusterId) {
        this.remoteEngineClusterId = remoteEngineClusterId;
    }

    @Override
    public String getWorkspaceId() {
        return workspaceId;
    }

    @Override
    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    @Override
    public EnvironmentVersion getEnvironmentVersion() {
        return environmentVersion;
    }

    @Override
    public void setEnvironmentVersion(EnvironmentVersion environmentVersion) {
        this.environmentVersion = environmentVersion;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public UserType getUserType() {
        return userType;
    }

    @Override
    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    @Override
    public ArtifactType getArtifactType() {
        return artifactType;
    }

    @Override
    public void setArtifactType(ArtifactType artifactType) {
        this.artifactType = artifactType;
    }

    @Override
    public ServiceType getServiceType() {
        return serviceType;
    }

    @Override
    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }
}
