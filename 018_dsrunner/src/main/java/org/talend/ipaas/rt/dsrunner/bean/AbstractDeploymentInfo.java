/*
 * Holds the shared state of one deployment for both runner kinds, and is read and written by
 * Jackson. The FlowDeployInfo constructor copies the flow's execution id, name, id and version
 * into a TaskInfo. It also copies ids, types and the context's metric path into
 * DeploymentMetadata. The no-argument constructor keeps the default empty TaskInfo, the metadata
 * and a fresh StateReportImpl, and Jackson fills the rest through the setters. Subclasses add
 * runner-specific fields and use flowDeployInfo and deploymentMetadata directly.
 */
package org.talend.ipaas.rt.dsrunner.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.dsrunner.common.DeploymentMetadata;
import org.talend.ipaas.rt.dsrunner.common.ExecutionIdentityInfo;
import org.talend.ipaas.rt.dsrunner.common.StateReport;
import org.talend.ipaas.rt.dsrunner.impl.StateReportImpl;

public abstract class AbstractDeploymentInfo {

    /**
     * Key looked up in the flow's context map to fill the metric path of the metadata.
     */
    public static final String METRIC_PATH = "metric_path";

    /**
     * Key under which a subclass stores the HTTP port in the flow's runtime info map.
     */
    public static final String HTTP_PORT = "microservicePort";

    protected FlowDeployInfo flowDeployInfo;

    protected String environmentContextId;

    /**
     * Ignored by Jackson both here and on the setter, so a deserialised object keeps the
     * StateReportImpl from this initializer unless a caller sets another.
     */
    @JsonIgnore
    protected StateReport stateReport = new StateReportImpl();

    /**
     * The property is typed by the interface, so Jackson is told to build a TaskInfo when reading
     * it.
     */
    @JsonDeserialize(as = TaskInfo.class)
    protected ExecutionIdentityInfo executionIdentityInfo = new TaskInfo();

    protected DeploymentMetadata deploymentMetadata = new DeploymentMetadata();
    
    protected AbstractDeploymentInfo(FlowDeployInfo flowDeployInfo) {
        this.flowDeployInfo = flowDeployInfo;
        // A null FlowDeployInfo leaves the default TaskInfo and metadata in place. TaskInfo's
        // constructor throws NullPointerException if the flow execution id or flow id is null.
        if (flowDeployInfo != null) {
            executionIdentityInfo = new TaskInfo(flowDeployInfo.getFlowExecutionId(), 
                    flowDeployInfo.getFlowName(), flowDeployInfo.getFlowId(), flowDeployInfo.getFlowVersion());
            deploymentMetadata.setTaskExecutionId(flowDeployInfo.getFlowExecutionId());
            deploymentMetadata.setFlowId(flowDeployInfo.getFlowId());
            deploymentMetadata.setArtifactId(flowDeployInfo.getArtifactId());
            deploymentMetadata.setArtifactType(flowDeployInfo.getArtifactType());
            deploymentMetadata.setJobType(flowDeployInfo.getJobType());
            deploymentMetadata.setServiceType(flowDeployInfo.getServiceType());
            // Without a context map, the metric path stays at the metadata's default.
            if (flowDeployInfo.getContext() != null) {
                deploymentMetadata.setMetricPath(flowDeployInfo.getContext().get(METRIC_PATH));
            }
        }
    }

    public AbstractDeploymentInfo() {
        // default constructor for jackson
    }
 
    public FlowDeployInfo getFlowDeployInfo() {
        return flowDeployInfo;
    }

    public String getEnvironmentContextId() {
        return environmentContextId;
    }

    public StateReport getStateReport() {
        return stateReport;
    }

    public ExecutionIdentityInfo getExecutionIdentityInfo() {
        return executionIdentityInfo;
    }

    public DeploymentMetadata getDeploymentMetadata() {
        return deploymentMetadata;
    }
    
    public void setFlowDeployInfo(FlowDeployInfo flowDeployInfo) {
        this.flowDeployInfo = flowDeployInfo;
    }

    public void setEnvironmentContextId(String environmentContextId) {
        this.environmentContextId = environmentContextId;
    }

    @JsonIgnore
    public void setStateReport(StateReport stateReport) {
        this.stateReport = stateReport;
    }

    @JsonDeserialize(as = TaskInfo.class)
    public void setExecutionIdentityInfo(ExecutionIdentityInfo executionIdentityInfo) {
        this.executionIdentityInfo = executionIdentityInfo;
    }

    public void setDeploymentMetadata(DeploymentMetadata deploymentMetadata) {
        this.deploymentMetadata = deploymentMetadata;
    }

}
