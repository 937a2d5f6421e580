/*
 * Mutable holder describing one deployed task: its execution id, artifact, job and service types,
 * HTTP port and metric path, all filled through setters. Equality and hashing rest on the task
 * execution id alone, so two records for the same task count as one in hash-based collections
 * whatever their other fields hold.
 */
package org.talend.ipaas.rt.dsrunner.common;

import java.util.Objects;

import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.artifact.ServiceType;

public class DeploymentMetadata {

    private String taskExecutionId;
    private ArtifactType artifactType;
    private JobType jobType;
    private ServiceType serviceType;
    /**
     * Kept as a String rather than a number, so no parsing or range check happens here.
     */
    private String httpPort;
    private String metricPath;

    public ArtifactType getArtifactType() {
        return artifactType;
    }

    public void setArtifactType(ArtifactType artifactType) {
        this.artifactType = artifactType;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public String getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(String httpPort) {
        this.httpPort = httpPort;
    }

    public String getTaskExecutionId() {
        return taskExecutionId;
    }

    public void setTaskExecutionId(String taskExecutionId) {
        this.taskExecutionId = taskExecutionId;
    }

    public String getMetricPath(){
        return metricPath;
    }

    public void setMetricPath(String metricPath){
        this.metricPath = metricPath;
    }

    @Override
    public int hashCode() {
        // Hashes only taskExecutionId to match equals, so the other fields can change while the
        // object sits in a HashSet or HashMap, but changing the id would strand the entry.
        return Objects.hash(taskExecutionId);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DeploymentMetadata)) {
            return false;
        }
        DeploymentMetadata dm = (DeploymentMetadata) o;
        // Two instances with the same taskExecutionId are equal even if port, types or metric path
        // differ, and two with null ids are also equal because Objects.equals treats null as equal
        // to null.
        return Objects.equals(taskExecutionId, dm.taskExecutionId);
    }

    @Override
    public String toString() {
        return "DeploymentMetadata{" + "taskExecutionId='" + taskExecutionId + '\'' + ", artifactType=" + artifactType
                + ", jobType=" + jobType + ", serviceType=" + serviceType + ", httpPort='" + httpPort + '\''
                + ", metricPath='" + metricPath + '\'' +'}';
    }
}
