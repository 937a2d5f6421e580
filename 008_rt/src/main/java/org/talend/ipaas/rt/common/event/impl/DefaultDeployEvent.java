/*
 * Flow execution event that describes one flow deployment: engine or cluster target, artifact
 * locations, plan and environment details, context values, scheduling, redeploy counters and
 * limits, and runtime options. Almost every member is a plain field with a getter and setter that
 * store and return values unchanged, so most reference fields stay null until set. Only
 * isExclusiveExecution computes a value, from the flow destination held by the parent class. The
 * two maximum-attempt limits are stored as Integer but exposed as int, so their setters must run
 * before their getters.
 */
package org.talend.ipaas.rt.common.event.impl;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.talend.ipaas.model.metadata.execution.Destination;
import org.talend.ipaas.model.metadata.execution.FlowSchedule;
import org.talend.ipaas.model.metadata.execution.LogLevel;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.data.RedeployCause;
import org.talend.ipaas.rt.common.model.EsbClusterTaskInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.common.model.RuntimeRunProfile;

class DefaultDeployEvent extends AbstractFlowExecutionEvent implements DeployEvent {
    //--------------------------------------------------------------------------------------------
    // PRIVATE MEMBERS
    //--------------------------------------------------------------------------------------------
    private String remoteEngineName;
    /**
     * Kept independent of remoteEngineName; nothing here keeps the two consistent.
     */
    private String remoteEngineClusterName;
    /**
     * Stored by reference, so the caller's collection is shared, not copied. It may be null or
     * empty.
     */
    private Collection<String> clusterRemoteEngineIds;
    /**
     * Identifier of a run profile, held apart from the RuntimeRunProfile object stored in
     * runtimeRunProfile; the two are set independently.
     */
    private String runProfileId;

    /**
     * Two separate artifact locations: flowArtifactURL and artifactURL have distinct accessors,
     * and nothing here derives one from the other.
     */
    private String flowArtifactURL;

    private String artifactURL;

    /**
     * Boxed flag, so isPlanExecution returns null rather than false when it was never set.
     */
    private Boolean planExecution;

    private String payload;

    private String flowName;

    private String workspaceName;

    private String presignedUrl;

    private String executionPlanId;

    private String executionPlanName;

    private String abstractPlanId;

    private String environmentId;

    private String environmentName;

    /**
     * Context entries are held by reference. Edits the caller makes to the map after setContext
     * are visible through getContext.
     */
    private Map<String, String> context;

    private String runAsUser;

    private String compatibilityVersion;

    /**
     * Backs the getFlowSchedule and setFlowSchedule accessors despite the shorter field name.
     */
    private FlowSchedule schedule;

    /**
     * Redeploy data comes in three parts: a numeric delay, a free-text reason and a RedeployCause
     * value. Each is set on its own with no cross-checks.
     */
    private Integer redeployDelay;

    private String redeployReason;

    private RedeployCause redeployCause;
    
    /**
     * Attempt counters are boxed and returned as stored, possibly null. Nothing here increments
     * them or compares them with the limits.
     */
    private Integer countOfAttempts; 

    /**
     * Limit held as Integer but read through getMaxDeployAttempts as int, so it must be set before
     * it is read.
     */
    private Integer maxDeployAttempts;

    private Integer countOfFastRedeployAttempts;

    private Integer maxFastRedeployAttempts;

    /**
     * Boxed, may be null. It is separate from the schedule object, and nothing here ties the two
     * together.
     */
    private Boolean scheduled;

    private LogLevel logLevel;

    private EsbClusterTaskInfo esbClusterTaskDeployInfo;

    /**
     * Mutable Date kept by reference, so changing the caller's Date afterwards changes this
     * event's trigger time too.
     */
    private Date triggerTimestamp;

    private String planStepId;

    private String planStepName;

    private String planExecutionStepId;
    
    private String artifactName;
    
    private String artifactVersion;
    
    private FlowActivityInfo.ExecutionType executionType;

    private Boolean parallelExecutionForbidden;

    private RuntimeRunProfile runtimeRunProfile;


    /**
     * Primitive, so it reads false until setRuntimeManaged(true) is called, unlike the boxed flags
     * that start null.
     */
    private boolean runtimeManaged;

    /**
     * Boxed and null until set; this class attaches no unit or range to it.
     */
    private Integer timeout;

    //--------------------------------------------------------------------------------------------
    // PUBLIC BEHAVIOUR
    //--------------------------------------------------------------------------------------------


    @Override
    public String getFlowArtifactURL() {
        return flowArtifactURL;
    }

    @Override
    public void setFlowArtifactURL(String flowArtifactURL) {
        this.flowArtifactURL = flowArtifactURL;
    }

    @Override
    public String getArtifactURL() {
        return artifactURL;
    }

    @Override
    public void setArtifactURL(String artifactURL) {
        this.artifactURL = artifactURL;
    }

    @Override
    public String getRemoteEngineName() {
        return remoteEngineName;
    }

    @Override
    public void setRemoteEngineName(String remoteEngineName) {
        this.remoteEngineName = remoteEngineName;
    }

    @Override
    public String getRemoteEngineClusterName() {
        return remoteEngineClusterName;
    }

    @Override
    public void setRemoteEngineClusterName(String remoteEngineClusterName) {
        this.remoteEngineClusterName = remoteEngineClusterName;
    }

    @Override
    public Collection<String> getClusterRemoteEngineIds() {
        return clusterRemoteEngineIds;
    }

    @Override
    public void setClusterRemoteEngineIds(Collection<String> clusterRemoteEngineIds) {
        this.clusterRemoteEngineIds = clusterRemoteEngineIds;
    }

    @Override
    public String getRunProfileId() {
        return runProfileId;
    }

    @Override
    public void setRunProfileId(String runProfileId) {
        this.runProfileId = runProfileId;
    }

    @Override
    public Boolean isExclusiveExecution() {
        // Compares the flow destination from the parent class with CLOUD_EXCLUSIVE by reference
        // (==). A match autoboxes to true and any other or a null destination to false, so the
        // result is never null.
        return Destination.CLOUD_EXCLUSIVE == getFlowDestination();
    }

    @Override
    public Boolean isPlanExecution() {
        // Returns the boxed field as is, so callers testing it in an if must handle null.
        return planExecution;
    }

    @Override
    public void setPlanExecution(Boolean planExecution) {
        this.planExecution = planExecution;
    }

    @Override
    public String getPayload() {
        return payload;
    }

    @Override
    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public String getFlowName() {
        return flowName;
    }

    @Override
    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    @Override
    public String getWorkspaceName() {
        return workspaceName;
    }

    @Override
    public void setWorkspaceName(String workspaceName) {
        this.workspaceName = workspaceName;
    }

    @Override
    public String getPresignedUrl() {
        return presignedUrl;
    }

    @Override
    public void setPresignedUrl(String presignedUrl) {
        this.presignedUrl = presignedUrl;
    }

    @Override
    public String getExecutionPlanId() {
        return executionPlanId;
    }

    @Override
    public void setExecutionPlanId(String executionPlanId) {
        this.executionPlanId = executionPlanId;
    }

    @Override
    public String getExecutionPlanName() {
        return executionPlanName;
    }

    /**
     * The parameter is named planName but sets the execution plan name.
     */
    @Override
    public void setExecutionPlanName(String planName) {
        this.executionPlanName = planName;
    }

    @Override
    public String getAbstractPlanId() {
        return abstractPlanId;
    }

    @Override
    public void setAbstractPlanId(String abstractPlanId) {
        this.abstractPlanId = abstractPlanId;
    }

    @Override
    public String getEnvironmentId() {
        return environmentId;
    }

    @Override
    public void setEnvironmentId(String environmentId) {
        this.environmentId = environmentId;
    }

    @Override
    public String getEnvironmentName() {
        return environmentName;
    }

    @Override
    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    @Override
    public Map<String, String> getContext() {
        return context;
    }

    @Override
    public void setContext(Map<String, String> context) {
        // Replaces the whole map reference; entries are not merged with any earlier context.
        this.context = context;
    }

    @Override
    public FlowSchedule getFlowSchedule() {
        // Returns the object held in the schedule field, the same instance passed to
        // setFlowSchedule.
        return schedule;
    }

    @Override
    public void setFlowSchedule(FlowSchedule schedule) {
        this.schedule = schedule;
    }

    @Override
    public Integer getRedeployDelay() {
        return redeployDelay;
    }

    @Override
    public void setRedeployDelay(Integer redeployDelay) {
        this.redeployDelay = redeployDelay;
    }

    @Override
    public String getRedeployReason() {
        return redeployReason;
    }

    @Override
    public void setRedeployReason(String redeployReason) {
        this.redeployReason = redeployReason;
    }

    @Override
    public RedeployCause getRedeployCause() {
        return redeployCause;
    }

    @Override
    public void setRedeployCause(RedeployCause redeployCause) {
        this.redeployCause = redeployCause;
    }
    
    @Override
    public Integer getCountOfAttempts() {
        return countOfAttempts;
    }
    
    @Override
    public void setCountOfAttempts(Integer countOfAttempts) {
        // Stores the count as given, including null or negative values. No bound against
        // maxDeployAttempts is checked.
        this.countOfAttempts = countOfAttempts;
    }

    @Override
    public Boolean getScheduled() {
        return scheduled;
    }

    @Override
    public void setScheduled(Boolean scheduled) {
        this.scheduled = scheduled;
    }

    @Override
    public String getRunAsUser() {
        return runAsUser;
    }

    @Override
    public void setRunAsUser(String runAsUser) {
        this.runAsUser = runAsUser;
    }

    @Override
    public String getCompatibilityVersion() {
        return compatibilityVersion;
    }

    @Override
    public void setCompatibilityVersion(String compatibilityVersion) {
        this.compatibilityVersion = compatibilityVersion;
    }

    @Override
    public LogLevel getLogLevel() {
        return logLevel;
    }

    @Override
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public EsbClusterTaskInfo getEsbClusterTaskDeployInfo() {
        return esbClusterTaskDeployInfo;
    }

    @Override
    public void setEsbClusterTaskDeployInfo(EsbClusterTaskInfo esbClusterTaskDeployInfo) {
        this.esbClusterTaskDeployInfo = esbClusterTaskDeployInfo;
    }

    @Override
    public Date getTriggerTimestamp() {
        return triggerTimestamp;
    }

    @Override
    public void setTriggerTimestamp(Date date) {
        triggerTimestamp = date;
    }

    @Override
    public String getPlanExecutionStepId() {
        return planExecutionStepId;
    }

    @Override
    public void setPlanExecutionStepId(String planExecutionStepId) {
        this.planExecutionStepId = planExecutionStepId;
    }

    @Override
    public String getPlanStepId() {
        return planStepId;
    }

    @Override
    public void setPlanStepId(String planStepId) {
        this.planStepId = planStepId;
    }

    @Override
    public String getPlanStepName() {
        return planStepName;
    }

    @Override
    public void setPlanStepName(String planStepName) {
        this.planStepName = planStepName;
    }

    @Override
    public String getArtifactName() {
        return artifactName;
    }

    @Override
    public void setArtifactName(String artifactName) {
        this.artifactName = artifactName;
    }
    
    @Override
    public String getArtifactVersion() {
        return artifactVersion;
    }

    @Override
    public void setArtifactVersion(String artifactVersion) {
        this.artifactVersion = artifactVersion;
    }

    @Override
    public int getMaxDeployAttempts() {
        // Unboxes the Integer field. If setMaxDeployAttempts was never called, the field is null
        // and this throws NullPointerException. Example: after setMaxDeployAttempts(3) it returns
        // 3.
        return maxDeployAttempts;
    }

    @Override
    public void setMaxDeployAttempts(int redeployCountMax) {
        // The int argument is autoboxed into the Integer field, so once set the value can no
        // longer be null.
        this.maxDeployAttempts = redeployCountMax;
    }

    @Override
    public int getMaxFastRedeployAttempts() {
        // Same unboxing as getMaxDeployAttempts: a null field throws NullPointerException, so call
        // setMaxFastRedeployAttempts first.
        return maxFastRedeployAttempts;
    }

    @Override
    public void setMaxFastRedeployAttempts(int maxFastRedeployAttempts) {
        this.maxFastRedeployAttempts = maxFastRedeployAttempts;
    }

    @Override
    public Integer getCountOfFastRedeployAttempts() {
        // Unlike the max values, this counter keeps its Integer type on the way out and can be
        // null.
        return countOfFastRedeployAttempts;
    }
    @Override
    public void setCountOfFastRedeployAttempts(Integer countOfFastRedeployAttempts) {
        this.countOfFastRedeployAttempts = countOfFastRedeployAttempts;
    }

    @Override
    public Boolean isParallelExecutionForbidden() {
        // Boxed Boolean returned unchanged; null when never set.
        return parallelExecutionForbidden;
    }

    @Override
    public void setParallelExecutionForbidden(Boolean parallelExecutionForbidden) {
        this.parallelExecutionForbidden = parallelExecutionForbidden;
    }

    @Override
    public FlowActivityInfo.ExecutionType getExecutionType() {
        return executionType;
    }

    @Override
    public void setExecutionType(FlowActivityInfo.ExecutionType executionType) {
        this.executionType = executionType;
    }

    @Override
    public RuntimeRunProfile getRuntimeRunProfile() {
        return runtimeRunProfile;
    }

    @Override
    public void setRuntimeRunProfile(RuntimeRunProfile runtimeRunProfile) {
        this.runtimeRunProfile = runtimeRunProfile;
    }

    @Override
    public boolean isRuntimeManaged() {
        return runtimeManaged;
    }

    @Override
    public void setRuntimeManaged(boolean runtimeManaged) {
        this.runtimeManaged = runtimeManaged;
    }

    @Override
    public Integer getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
}
