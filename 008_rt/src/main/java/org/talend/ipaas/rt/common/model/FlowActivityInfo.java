/*
 * Holds one flow execution record as a mutable bean: ids of the flow, execution, user, workspace,
 * plan, step, artifact and engine, plus timestamps, row counts, status and sub-status, error
 * details, and the parameter, connection and resource lists used for the run. Plain getters and
 * setters read and write the fields, and Schema annotations describe them for generated API
 * documentation. getFlowStatus reports a success that has rejected rows as EXECUTION_REJECTED.
 * adaptEsbFlowActivityDestination turns a remote engine destination into a cluster destination
 * once a cluster execution id is present. Records sort by the ordinal of their stored status.
 */
package org.talend.ipaas.rt.common.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.talend.ipaas.model.UserType;
import org.talend.ipaas.model.metadata.EnvironmentVersion;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.artifact.ServiceType;
import org.talend.ipaas.model.metadata.execution.DeployStrategyType;
import org.talend.ipaas.model.metadata.execution.Destination;
import org.talend.ipaas.model.metadata.execution.LogLevel;
import org.talend.ipaas.rt.common.model.jobcontextparameter.JobConnectionConfiguration;
import org.talend.ipaas.rt.common.model.jobcontextparameter.JobParameter;
import org.talend.ipaas.rt.common.model.jobcontextparameter.JobResourceConfiguration;

/**
 * The Schema annotations only describe fields for API documentation; required = true is metadata
 * that nothing in this class enforces, so any field may still be null.
 */
@Schema(description = "Flow Activity Information")
public class FlowActivityInfo implements Comparable<FlowActivityInfo> {

    /**
     * Constants run from event receipt through dispatch, start and stop to the outcomes, and
     * compareTo subtracts ordinals, so the declaration order is the sort order; inserting or
     * moving a constant changes how records sort.
     */
    public enum FlowStatus {
        EXECUTION_EVENT_RECEIVED,
        DISPATCHING_FLOW,
        STARTING_FLOW_EXECUTION,
        STOPPING_FLOW_EXECUTION,
        /**
         * The five constants built with true are the terminal ones, and EXECUTION_REJECTED is
         * among them, so a rejection that getFlowStatus derives from a stored success also reports
         * isTerminal as true.
         */
        EXECUTION_TERMINATED(true),
        DEPLOY_FAILED(true),
        EXECUTION_FAILED(true),
        EXECUTION_REJECTED(true),
        EXECUTION_SUCCESS(true);

        /**
         * Fixed per constant when the enum loads; a new constant is non-terminal unless it passes
         * true.
         */
        private final boolean terminal;

        /**
         * Used by each constant declared without arguments, which leaves it non-terminal.
         */
        FlowStatus() {
            this.terminal = false;
        }

        FlowStatus(boolean terminal) {
            this.terminal = terminal;
        }

        public boolean isTerminal() {
            return terminal;
        }
    }

    /**
     * Finer detail stored next to flowStatus; nothing in this class checks that a sub-status fits
     * the main status, and getFlowStatus never changes it.
     */
    public enum FlowSubStatus {
        DOWNLOADING_ARTIFACT,
        STARTING_ARTIFACT,
        TASK_ACTIVE,
        TASK_INACTIVE,
        TASK_DETACHED,
        SENDING_REQUEST,
        UNDEPLOYING_TASK,
        EXECUTION_TERMINATED_TIMEOUT,
        EXECUTION_TERMINATED_SHUTDOWN
    }

    /**
     * How the run was started; it is stored in executionType as given, and no logic in this class
     * reads it.
     */
    public enum ExecutionType {
        MANUAL,
        SCHEDULED,
        WEBHOOK,
        PLAN
    }

    @Schema(description = "Name of task")
    private String flowName;

    @Schema(description = "Id of task", required = true)
    private String flowId;

    @Schema(description = "Version of task", required = true)
    private String flowVersion;

    @Schema(description = "Version of execution environment", required = true)
    private EnvironmentVersion environmentVersion;

    @Schema(description = "Id of task execution", required = true)
    private String flowExecutionId;

    /**
     * A non-null, non-empty value here is what makes adaptEsbFlowActivityDestination switch a
     * REMOTE_ENGINE destination to REMOTE_ENGINE_CLUSTER.
     */
    @Schema(description = "Id of cluster task execution")
    private String clusterFlowExecutionId;

    @Schema(description = "Time of start", required = true)
    private Date startTimestamp;

    @Schema(description = "Time of trigger", required = true)
    private Date triggerTimestamp;

    @Schema(description = "Time of finish", required = true)
    private Date finishTimestamp;

    @Schema(description = "Time of last state query")
    private Date queryTimestamp;

    @Schema(description = "Number of processed rows", required = true)
    private Long numberOfProcessedRows;

    /**
     * May be null; getFlowStatus counts rejections only when this value is non-null and above 0.
     */
    @Schema(description = "Number of rejected rows", required = true)
    private Long numberOfRejectedRows;

    /**
     * Raw stored status: compareTo and the setter use it directly, while getFlowStatus and
     * toString may report EXECUTION_REJECTED in place of EXECUTION_SUCCESS.
     */
    @Schema(description = "Status of flow", required = true)
    private FlowStatus flowStatus;

    @Schema(description = "Sub-status of flow")
    private FlowSubStatus flowSubStatus;

    @Schema(description = "Reschedule attempts")
    private Integer attempts;
    
    @Schema(description = "Execution timeout")
    private Integer timeout;

    @Schema(description = "Id of container", required = true)
    private String containerId;

    @Schema(description = "Id of workspace", required = true)
    private String workspaceId;

    @Schema(description = "Id of user", required = true)
    private String userId;

    @Schema(description = "Type of user. Human by default")
    private UserType userType;

    @Schema(description = "Error message", required = true)
    private String errorMessage;

    @Schema(description = "Error type", required = true)
    private String errorType;

    @Schema(description = "Type of execution", required = true)
    private ExecutionType executionType;

    /**
     * adaptEsbFlowActivityDestination can rewrite this in place, so its value depends on whether
     * that method has run.
     */
    @Schema(description = "Execution destination")
    private Destination executionDestination;

    @Schema(description = "Run profile ID")
    private String runProfileId;

    @Schema(description = "Run profile version")
    private Integer runProfileVersion;

    @Schema(description = "Remote engine ID", required = true)
    private String remoteEngineId;

    @Schema(description = "Remote engine Cluster name")
    private String remoteEngineClusterName;
    
    @Schema(description = "Remote engine Cluster ID")
    private String remoteEngineClusterId;

    @Schema(description = "Average duration")
    private Long avgDuration;

    @Schema(description = "Plan name of execution")
    private String executionPlanName;

    @Schema(description = "ID of execution")
    private String executionPlanId;

    @Schema(description = "Plan ID")
    private String abstractPlanId;

    @Schema(description = "Name of step")
    private String stepName;

    @Schema(description = "ID of step")
    private String stepId;

    @Schema(description = "Id of artifact")
    private String taskArtifactId;

    @Schema(description = "Name of artifact")
    private String artifactName;

    @Schema(description = "Version of artifact")
    private String artifactVersion;

    @Schema(description = "Artifact type")
    private ArtifactType artifactType;

    @Schema(description = "Job type")
    private JobType jobType;

    @Schema(description = "Service type")
    private ServiceType serviceType;

    /**
     * Unlike the three lists below, this has no initializer, so getRuntimeInfo returns null until
     * setRuntimeInfo is called.
     */
    @Schema(description = "Runtime info")
    private Map<String, String> runtimeInfo;

    @Schema(description = "Log level")
    private LogLevel logLevel;

    @Schema(description = "Whether parallel run was allowed for the execution")
    private Boolean parallelExecutionAllowed;

    @Schema(description = "Deployment strategy. Only for Esb tasks")
    private DeployStrategyType deploymentStrategy;

    /**
     * The three lists start empty, so a fresh instance returns non-null lists; a setter can still
     * replace one with null or with the caller's own list, which is then shared.
     */
    @Schema(description = "Job parameters (simple and advanced) used to run the job")
    private List<JobParameter> jobParameters = new ArrayList<>();
    
    @Schema(description = "Connections used to run the job")
    private List<JobConnectionConfiguration> jobConnectionConfigurations = new ArrayList<>();

    @Schema(description = "Resources (file, directory, synonym) used to run the job")
    private List<JobResourceConfiguration> jobResourceConfigurations = new ArrayList<>();

    @Schema(description = "Information about Java used to run the task artifact")
    private JavaInfo javaInfo;

    @Schema(description = "Engine version")
    private String engineVersion;

    @Schema(description = "Engine run ID")
    private String engineRunId;

    /**
     * The field is never changed here; only a stored EXECUTION_SUCCESS is rewritten, into
     * EXECUTION_REJECTED. Success with numberOfRejectedRows 3 returns EXECUTION_REJECTED, success
     * with 0 or null returns EXECUTION_SUCCESS, and EXECUTION_FAILED with 3 stays
     * EXECUTION_FAILED.
     */
    @Schema(description = "Status of flow", required = true)
    public FlowStatus getFlowStatus() {
        // The nonNull check comes first because unboxing a null Long for the > 0 test would throw
        // NullPointerException; equals is called on the constant, so a null flowStatus falls
        // through and null is returned.
        if (FlowStatus.EXECUTION_SUCCESS.equals(flowStatus) && Objects.nonNull(numberOfRejectedRows)
         && numberOfRejectedRows > 0) {
            return FlowStatus.EXECUTION_REJECTED;
        }
        return flowStatus;
    }

    /**
     * Orders by the stored field, not by getFlowStatus, so a success with rejections sorts as
     * EXECUTION_SUCCESS. Both records need a non-null flowStatus, or the call to ordinal throws
     * NullPointerException.
     */
    @Override
    public int compareTo(FlowActivityInfo o) {
        // Ordinals run from 0 to 8, so the difference cannot overflow; DISPATCHING_FLOW (1)
        // against EXECUTION_FAILED (6) gives -5, which puts the dispatching record first in
        // ascending order.
        return this.flowStatus.ordinal() - o.flowStatus.ordinal();
    }

    /**
     * Only a REMOTE_ENGINE destination with a cluster execution id is changed; any other
     * destination, null included, stays as it is. Call it after both fields are populated, since
     * it reads them once and does not react to later setter calls. A second call does nothing,
     * because after the switch the destination is no longer REMOTE_ENGINE.
     */
    public void adaptEsbFlowActivityDestination() {
        // Identity comparison is enough for enum constants and also copes with a null destination.
        if (this.getExecutionDestination() == Destination.REMOTE_ENGINE) {
            String clusterFlowExecutionId = this.getClusterFlowExecutionId();
            // Null and empty ids both leave REMOTE_ENGINE unchanged, while an id of length 1 or
            // more switches it; an id of only whitespace has a length above 0, so it switches too.
            if (clusterFlowExecutionId != null && clusterFlowExecutionId.length() > 0) {
                this.setExecutionDestination(Destination.REMOTE_ENGINE_CLUSTER);
            }
        }
    }

    public String getFlowName() {
        return flowName;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getFlowVersion() {
        return flowVersion;
    }

    public EnvironmentVersion getEnvironmentVersion() {
        return environmentVersion;
    }

    public String getFlowExecutionId() {
        return flowExecutionId;
    }

    public String getClusterFlowExecutionId() {
        return clusterFlowExecutionId;
    }

    public Date getStartTimestamp() {
        return startTimestamp;
    }

    public Date getTriggerTimestamp() {
        return triggerTimestamp;
    }

    public Date getFinishTimestamp() {
        return finishTimestamp;
    }

    public Date getQueryTimestamp() {
        return queryTimestamp;
    }

    public Long getNumberOfProcessedRows() {
        return numberOfProcessedRows;
    }

    public Long getNumberOfRejectedRows() {
        return numberOfRejectedRows;
    }

    public FlowSubStatus getFlowSubStatus() {
        return flowSubStatus;
    }

    public Integer getAttempts() {
        return attempts;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public String getContainerId() {
        return containerId;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public String getUserId() {
        return userId;
    }

    public UserType getUserType() {
        return userType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorType() {
        return errorType;
    }

    public ExecutionType getExecutionType() {
        return executionType;
    }

    public Destination getExecutionDestination() {
        return executionDestination;
    }

    public String getRunProfileId() {
        return runProfileId;
    }

    public Integer getRunProfileVersion() {
        return runProfileVersion;
    }

    public String getRemoteEngineId() {
        return remoteEngineId;
    }

    public String getRemoteEngineClusterName() {
        return remoteEngineClusterName;
    }

    public String getRemoteEngineClusterId() {
        return remoteEngineClusterId;
    }

    public Long getAvgDuration() {
        return avgDuration;
    }

    public String getExecutionPlanName() {
        return executionPlanName;
    }

    public String getExecutionPlanId() {
        return executionPlanId;
    }

    public String getAbstractPlanId() {
        return abstractPlanId;
    }

    public String getStepName() {
        return stepName;
    }

    public String getStepId() {
        return stepId;
    }

    public String getTaskArtifactId() {
        return taskArtifactId;
    }

    public String getArtifactName() {
        return artifactName;
    }

    public String getArtifactVersion() {
        return artifactVersion;
    }

    public ArtifactType getArtifactType() {
        return artifactType;
    }

    public JobType getJobType() {
        return jobType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    /**
     * Returns the stored map itself, not a copy, so a caller's edits show up in this record and in
     * toString.
     */
    public Map<String, String> getRuntimeInfo() {
        return runtimeInfo;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public Boolean getParallelExecutionAllowed() {
        return parallelExecutionAllowed;
    }

    public DeployStrategyType getDeploymentStrategy() {
        return deploymentStrategy;
    }

    /**
     * Returns the live list, so a caller adding to it changes this record; the default empty
     * ArrayList accepts additions.
     */
    public List<JobParameter> getJobParameters() {
        return jobParameters;
    }

    public List<JobConnectionConfiguration> getJobConnectionConfigurations() {
        return jobConnectionConfigurations;
    }

    public List<JobResourceConfiguration> getJobResourceConfigurations() {
        return jobResourceConfigurations;
    }

    public JavaInfo getJavaInfo() {
        return javaInfo;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public String getEngineRunId() {
        return engineRunId;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public void setFlowVersion(String flowVersion) {
        this.flowVersion = flowVersion;
    }

    public void setEnvironmentVersion(EnvironmentVersion environmentVersion) {
        this.environmentVersion = environmentVersion;
    }

    public void setFlowExecutionId(String flowExecutionId) {
        this.flowExecutionId = flowExecutionId;
    }

    /**
     * Only stores the id; the destination does not follow until adaptEsbFlowActivityDestination is
     * called afterwards.
     */
    public void setClusterFlowExecutionId(String clusterFlowExecutionId) {
        this.clusterFlowExecutionId = clusterFlowExecutionId;
    }

    public void setStartTimestamp(Date startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setTriggerTimestamp(Date triggerTimestamp) {
        this.triggerTimestamp = triggerTimestamp;
    }

    public void setFinishTimestamp(Date finishTimestamp) {
        this.finishTimestamp = finishTimestamp;
    }

    public void setQueryTimestamp(Date queryTimestamp) {
        this.queryTimestamp = queryTimestamp;
    }

    public void setNumberOfProcessedRows(Long numberOfProcessedRows) {
        this.numberOfProcessedRows = numberOfProcessedRows;
    }

    /**
     * Affects getFlowStatus: a positive count on a record stored as EXECUTION_SUCCESS makes it
     * report EXECUTION_REJECTED.
     */
    public void setNumberOfRejectedRows(Long numberOfRejectedRows) {
        this.numberOfRejectedRows = numberOfRejectedRows;
    }

    /**
     * Stores the status unchanged; a directly set EXECUTION_REJECTED reads back as
     * EXECUTION_REJECTED whatever the row counts, since only success is rewritten.
     */
    public void setFlowStatus(FlowStatus flowStatus) {
        this.flowStatus = flowStatus;
    }

    public void setFlowSubStatus(FlowSubStatus flowSubStatus) {
        this.flowSubStatus = flowSubStatus;
    }

    public void setAttempts(Integer attempts) {
        this.attempts = attempts;
    }
    
    public void setTimeout(Integer timeout) {
    	this.timeout = timeout;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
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

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public void setExecutionType(ExecutionType executionType) {
        this.executionType = executionType;
    }

    /**
     * A later adaptEsbFlowActivityDestination call may overwrite a REMOTE_ENGINE value set here.
     */
    public void setExecutionDestination(Destination executionDestination) {
        this.executionDestination = executionDestination;
    }

    public void setRunProfileId(String runProfileId) {
        this.runProfileId = runProfileId;
    }

    public void setRunProfileVersion(Integer runProfileVersion) {
        this.runProfileVersion = runProfileVersion;
    }

    public void setRemoteEngineId(String remoteEngineId) {
        this.remoteEngineId = remoteEngineId;
    }

    public void setRemoteEngineClusterName(String remoteEngineClusterName) {
        this.remoteEngineClusterName = remoteEngineClusterName;
    }

    public void setRemoteEngineClusterId(String remoteEngineClusterId) {
        this.remoteEngineClusterId = remoteEngineClusterId;
    }
    
    public void setAvgDuration(Long avgDuration) {
        this.avgDuration = avgDuration;
    }

    public void setExecutionPlanName(String executionPlanName) {
        this.executionPlanName = executionPlanName;
    }

    public void setExecutionPlanId(String executionPlanId) {
        this.executionPlanId = executionPlanId;
    }

    public void setAbstractPlanId(String abstractPlanId) {
        this.abstractPlanId = abstractPlanId;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    public void setTaskArtifactId(String taskArtifactId) {
        this.taskArtifactId = taskArtifactId;
    }

    public void setArtifactName(String artifactName) {
        this.artifactName = artifactName;
    }

    public void setArtifactVersion(String artifactVersion) {
        this.artifactVersion = artifactVersion;
    }

    public void setArtifactType(ArtifactType artifactType) {
        this.artifactType = artifactType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Keeps the caller's map reference, so later edits to that map show here; null is accepted and
     * stored.
     */
    public void setRuntimeInfo(Map<String, String> runtimeInfo) {
        this.runtimeInfo = runtimeInfo;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setParallelExecutionAllowed(Boolean parallelExecutionAllowed) {
        this.parallelExecutionAllowed = parallelExecutionAllowed;
    }

    public void setDeploymentStrategy(DeployStrategyType deploymentStrategy) {
        this.deploymentStrategy = deploymentStrategy;
    }

    /**
     * Replaces the default empty list with the given reference; passing null makes
     * getJobParameters return null.
     */
    public void setJobParameters(List<JobParameter> jobParameters) {
        this.jobParameters = jobParameters;
    }

    public void setJobConnectionConfigurations(List<JobConnectionConfiguration> jobConnectionConfigurations) {
        this.jobConnectionConfigurations = jobConnectionConfigurations;
    }

    public void setJobResourceConfigurations(List<JobResourceConfiguration> jobResourceConfigurations) {
        this.jobResourceConfigurations = jobResourceConfigurations;
    }

    public void setJavaInfo(JavaInfo javaInfo) {
        this.javaInfo = javaInfo;
    }

    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    public void setEngineRunId(String engineRunId) {
        this.engineRunId = engineRunId;
    }

    @Override
    public String toString() {
        // Goes through the getters, so flowStatus prints the derived value (EXECUTION_REJECTED for
        // a success with rejected rows) while compareTo still uses the stored one. Null fields
        // print as "null", and lists and maps print through their own toString.
        return "FlowActivityInfo(flowName=" + this.getFlowName() + ", flowId=" + this.getFlowId() + ", flowVersion="
                + this.getFlowVersion() + ", environmentVersion=" + this.getEnvironmentVersion()
                + ", flowExecutionId=" + this.getFlowExecutionId() + ", clusterFlowExecutionId=" + this.getClusterFlowExecutionId()
                + ", startTimestamp=" + this.getStartTimestamp() + ", triggerTimestamp=" + this.getTriggerTimestamp()
                + ", finishTimestamp=" + this.getFinishTimestamp() + ", queryTimestamp=" + this.getQueryTimestamp()
                + ", numberOfProcessedRows=" + this.getNumberOfProcessedRows() + ", numberOfRejectedRows="
                + this.getNumberOfRejectedRows() + ", flowStatus=" + this.getFlowStatus() + ", flowSubStatus="
                + this.getFlowSubStatus() + ", attempts=" + this.getAttempts() + ", timeout=" + this.getTimeout() + ", containerId="
                + this.getContainerId() + ", workspaceId=" + this.getWorkspaceId() + ", userId="
                + this.getUserId() + ", userType=" + this.getUserType() + ", errorMessage=" + this.getErrorMessage()
                + ", errorType=" + this.getErrorType() + ", executionType=" + this.getExecutionType()
                + ", executionDestination=" + this.getExecutionDestination() + ", runProfileId=" + this.getRunProfileId()
                + ", runProfileVersion=" + this.getRunProfileVersion() + ", remoteEngineId=" + this.getRemoteEngineId()
                + ", remoteEngineClusterName=" + this.getRemoteEngineClusterName() + ", remoteEngineClusterId=" + this.getRemoteEngineClusterId()
                + ", avgDuration=" + this.getAvgDuration() + ", executionPlanName=" + this.getExecutionPlanName()
                + ", executionPlanId=" + this.getExecutionPlanId() + ", abstractPlanId=" + this.getAbstractPlanId()
                + ", stepName=" + this.getStepName() + ", stepId=" + this.getStepId() + ", taskArtifactId="
                + this.getTaskArtifactId() + ", artifactName=" + this.getArtifactName() + ", artifactVersion="
                + this.getArtifactVersion() + ", artifactType=" + this.getArtifactType() + ", jobType="
                + this.getJobType() + ", serviceType=" + this.getServiceType() + ", runtimeInfo="
                + this.getRuntimeInfo() + ", logLevel=" + this.getLogLevel() + ", parallelExecutionAllowed="
                + this.getParallelExecutionAllowed() + ", deploymentStrategy=" + this.getDeploymentStrategy()
                + ", jobParameters=" + this.getJobParameters() + ", jobConnectionConfigurations=" + this.getJobConnectionConfigurations()
                + ", jobResourceConfigurations=" + this.getJobResourceConfigurations() + ", javaInfo=" + this.getJavaInfo()
                + ", engineVersion=" + this.getEngineVersion() + ", engineRunId=" + this.getEngineRunId() + ")";
    }
}
