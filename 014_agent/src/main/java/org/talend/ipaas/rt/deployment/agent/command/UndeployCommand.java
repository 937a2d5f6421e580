/*
 * Holds the identifiers of a deployment that is to be undeployed, as a mutable bean implementing
 * UndeployEvent with plain getters and setters. The static factory fromDeployInfo fills a new
 * instance from a running deployment's FlowDeployInfo. It also stamps the current time, marks the
 * command as not expired and records a fixed literal in place of a user. Every field is set on its
 * own, so callers building one by hand must set whatever consumers read, and the factory leaves
 * accountId null.
 */
package org.talend.ipaas.rt.deployment.agent.command;

import java.util.Date;

import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.model.UserType;
import org.talend.ipaas.model.metadata.EnvironmentVersion;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.artifact.ServiceType;
import org.talend.ipaas.model.metadata.execution.Destination;
import org.talend.ipaas.rt.common.event.UndeployEvent;

/**
 * Mutable bean carrying the data of an undeploy request; fromDeployInfo builds one from a running
 * deployment's FlowDeployInfo.
 */
public class UndeployCommand implements UndeployEvent {

    /**
     * Never filled by fromDeployInfo, so it stays null unless setAccountId is called after the
     * factory.
     */
    private String accountId;

    private Date creationTime;

    /**
     * A Boolean wrapper, so a command made with the no-arg constructor reports null here until it
     * is set; the factory sets false.
     */
    private Boolean expired;

    private String flowID;

    private String flowVersion;

    private String flowExecutionId;

    private String clusterFlowExecutionId;

    private EnvironmentVersion environmentVersion;

    private Destination flowDestination;

    private String containerId;

    private String remoteEngineId;

    private String remoteEngineClusterId;

    private JobType jobType;

    private ArtifactType artifactType;

    private ServiceType serviceType;

    private String workspaceId;

    private String userId;

    private UserType userType;

    /**
     * Copies each identifier from deployInfo one getter at a time, so a null deployInfo throws
     * NullPointerException at the first getter call. Creation time, expired flag, user id and user
     * type are not taken from deployInfo but set to fixed values.
     */
    public static UndeployCommand fromDeployInfo(FlowDeployInfo deployInfo) {
        UndeployCommand command = new UndeployCommand();
        // The timestamp is the moment the command is built, not when the deployment started.
        command.setCreationTime(new Date());
        command.setExpired(false);
        command.setFlowID(deployInfo.getFlowId());
        command.setFlowVersion(deployInfo.getFlowVersion());
        command.setFlowExecutionId(deployInfo.getFlowExecutionId());
        command.setClusterFlowExecutionId(deployInfo.getClusterFlowExecutionId());
        command.setEnvironmentVersion(deployInfo.getEnvironmentVersion());
        // The source getter is getExecutionDestination, and its value is stored under the
        // flowDestination name.
        command.setFlowDestination(deployInfo.getExecutionDestination());
        command.setContainerId(deployInfo.getContainerId());
        command.setRemoteEngineId(deployInfo.getRemoteEngineId());
        command.setRemoteEngineClusterId(deployInfo.getRemoteEngineClusterId());
        command.setJobType(deployInfo.getJobType());
        command.setArtifactType(deployInfo.getArtifactType());
        command.setServiceType(deployInfo.getServiceType());
        command.setWorkspaceId(deployInfo.getWorkspaceId());
        // A fixed descriptive literal stands in for a real user identifier, so getUserId on a
        // factory-built command returns this text rather than an account user.
        command.setUserId("engine graceful shutdown");
        // Set explicitly to null, so anything calling getUserType on a factory-built command has
        // to handle null.
        command.setUserType(null);
        return command;
    }


    public String getAccountId() {
        return accountId;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    /**
     * Returns the wrapper as stored, which can be null when the command was not built by the
     * factory.
     */
    @Override
    public Boolean getExpired() {
        return expired;
    }

    @Override
    public String getFlowID() {
        return flowID;
    }

    @Override
    public String getFlowVersion() {
        return flowVersion;
    }

    @Override
    public String getFlowExecutionId() {
        return flowExecutionId;
    }

    public String getClusterFlowExecutionId() {
        return clusterFlowExecutionId;
    }

    public EnvironmentVersion getEnvironmentVersion() {
        return environmentVersion;
    }

    public Destination getFlowDestination() {
        return flowDestination;
    }

    public String getContainerId() {
        return containerId;
    }

    public String getRemoteEngineId() {
        return remoteEngineId;
    }

    public String getRemoteEngineClusterId() {
        return remoteEngineClusterId;
    }

    @Override
    public JobType getJobType() {
        return jobType;
    }

    public ArtifactType getArtifactType() {
        return artifactType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public UserType getUserType() {
        return userType;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public void setExpired(Boolean expired) {
        this.expired = expired;
    }

    public void setFlowID(String flowID) {
        this.flowID = flowID;
    }

    public void setFlowVersion(String flowVersion) {
        this.flowVersion = flowVersion;
    }

    public void setFlowExecutionId(String flowExecutionId) {
        this.flowExecutionId = flowExecutionId;
    }

    public void setClusterFlowExecutionId(String clusterFlowExecutionId) {
        this.clusterFlowExecutionId = clusterFlowExecutionId;
    }

    public void setEnvironmentVersion(EnvironmentVersion environmentVersion) {
        this.environmentVersion = environmentVersion;
    }

    public void setFlowDestination(Destination flowDestination) {
        this.flowDestination = flowDestination;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public void setRemoteEngineId(String remoteEngineId) {
        this.remoteEngineId = remoteEngineId;
    }

    public void setRemoteEngineClusterId(String remoteEngineClusterId) {
        this.remoteEngineClusterId = remoteEngineClusterId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setArtifactType(ArtifactType artifactType) {
        this.artifactType = artifactType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }
}
