package org.talend.ipaas.rt.dsrunner.common;

import java.util.Objects;

import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.artifact.ServiceType;

/**
 * Holds what the runner knows about one deployed task execution; identity rests on taskExecutionId
 * alone, the other fields are mutable details.
 */
public class DeploymentMetadata {
    /**
     * Property keys; the values stored under them land in managementServerBasePath,
     * securityUsername and securityPassword.
     */
    public static final String MGMT_SERVER_BASE_PATH = "management.server.base-path";

    public static final String SECURITY_USER_NAME = "security.user.name";

    public static final String SECURITY_USER_PASSWORD = "security.user.password";

    public static final String MICROSERVICE_IDENTIFIER = "ismicroservice";

    
    private String taskExecutionId;
    private String flowId;
    private String artifactId;
    private ArtifactType artifactType;
    private JobType jobType;
    private ServiceType serviceType;
    private Integer httpPort;
    private String metricPath;
    private String managementServerBasePath;
    private String securityUsername;
    private String securityPassword;
    
    /**
     * Selects the standalone variants of MicroserviceClient calls, which take credentials and a
     * relative path.
     */
    private boolean isStandaloneMicroservice;



    /**
     * Hashes only taskExecutionId so it stays consistent with equals; a null id hashes to a fixed
     * value and all instances with a null id are equal.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.taskExecutionId);
    }

    /**
     * Two instances are equal when their taskExecutionId matches, whatever the other fields hold,
     * so a set or map key keeps one entry per execution.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DeploymentMetadata)) {
            return false;
        }
        DeploymentMetadata dm = (DeploymentMetadata) o;
        return Objects.equals(this.taskExecutionId, dm.taskExecutionId);
    }

    public DeploymentMetadata() {

        super();
    }

    /**
     * @return the taskExecutionId
     */
    public String getTaskExecutionId() {
        return taskExecutionId;
    }

    /**
     * @return the flowId
     */
    public String getFlowId() {
        return flowId;
    }

    /**
     * @return the artifactId
     */
    public String getArtifactId() {
        return artifactId;
    }

    /**
     * @return the artifactType
     */
    public ArtifactType getArtifactType() {
        return artifactType;
    }

    /**
     * @return the jobType
     */
    public JobType getJobType() {
        return jobType;
    }

    /**
     * @return the serviceType
     */
    public ServiceType getServiceType() {
        return serviceType;
    }

    /**
     * @return the httpPort
     */
    public Integer getHttpPort() {
        return httpPort;
    }

    /**
     * @return the metricPath
     */
    public String getMetricPath() {
        return metricPath;
    }

    /**
     * @return the managementServerBasePath
     */
    public String getManagementServerBasePath() {
        return managementServerBasePath;
    }

    /**
     * @return the securityUsername
     */
    public String getSecurityUsername() {
        return securityUsername;
    }

    /**
     * @return the securityPassword
     */
    public String getSecurityPassword() {
        return securityPassword;
    }

    /**
     * @return the isStandaloneMicroservice
     */
    public boolean isStandaloneMicroservice() {
        return isStandaloneMicroservice;
    }

    /**
     * @param taskExecutionId the taskExecutionId to set
     */
    public void setTaskExecutionId(String taskExecutionId) {
        // Changing the id of an instance already stored in a hash set or used as a map key makes
        // it unreachable there, since hashCode follows this field.
        this.taskExecutionId = taskExecutionId;
    }

    /**
     * @param flowId the flowId to set
     */
    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    /**
     * @param artifactId the artifactId to set
     */
    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    /**
     * @param artifactType the artifactType to set
     */
    public void setArtifactType(ArtifactType artifactType) {
        this.artifactType = artifactType;
    }

    /**
     * @param jobType the jobType to set
     */
    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    /**
     * @param serviceType the serviceType to set
     */
    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * @param httpPort the httpPort to set
     */
    public void setHttpPort(Integer httpPort) {
        this.httpPort = httpPort;
    }

    /**
     * @param metricPath the metricPath to set
     */
    public void setMetricPath(String metricPath) {
        this.metricPath = metricPath;
    }

    /**
     * @param managementServerBasePath the managementServerBasePath to set
     */
    public void setManagementServerBasePath(String managementServerBasePath) {
        this.managementServerBasePath = managementServerBasePath;
    }

    /**
     * @param securityUsername the securityUsername to set
     */
    public void setSecurityUsername(String securityUsername) {
        this.securityUsername = securityUsername;
    }

    /**
     * @param securityPassword the securityPassword to set
     */
    public void setSecurityPassword(String securityPassword) {
        this.securityPassword = securityPassword;
    }

    /**
     * @param isStandaloneMicroservice the isStandaloneMicroservice to set
     */
    public void setStandaloneMicroservice(boolean isStandaloneMicroservice) {
        this.isStandaloneMicroservice = isStandaloneMicroservice;
    }

    /**
     * Every field goes into the string; the securityPassword value is masked, so this output does
     * not carry the password wherever it is printed or logged.
     */
    @Override
    public String toString() {
        return "DeploymentMetadata(taskExecutionId=" + this.getTaskExecutionId() + ", flowId=" + this.getFlowId()
                + ", artifactId=" + this.getArtifactId() + ", artifactType=" + this.getArtifactType() + ", jobType="
                + this.getJobType() + ", serviceType=" + this.getServiceType() + ", httpPort=" + this.getHttpPort()
                + ", metricPath=" + this.getMetricPath() + ", managementServerBasePath="
                + this.getManagementServerBasePath() + ", securityUsername=" + this.getSecurityUsername()
                + ", securityPassword=" + (this.getSecurityPassword() == null ? null : "****") + ", isStandaloneMicroservice="
                + this.isStandaloneMicroservice() + ")";
    }


}
