/*
 * Extends the cluster deploy-task description with what running one flow needs: artifact location,
 * flow and workspace names, environment, context values, run-as user, compatibility version,
 * schedule, and redeploy and attempt bookkeeping. It is a plain mutable bean with no logic. Its
 * setters return void, unlike the chaining setters it inherits. Those inherited setters return the
 * parent type, so a chain that starts with one cannot reach the setters declared here without a
 * cast.
 */
package org.talend.ipaas.rt.common.model;

import java.util.Map;

import org.talend.ipaas.model.metadata.execution.FlowSchedule;
import org.talend.ipaas.rt.common.event.data.RedeployCause;

public class EsbClusterTaskHandlingInfo extends EsbClusterTaskInfo {
    private String flowArtifactURL;
    private String flowName;
    private String workspaceName;
    private String presignedUrl;
    private String environmentId;
    private String environmentName;
    /**
     * Context values as string pairs; null when never set, which is not the same as an empty map.
     */
    private Map<String, String> context;
    private String runAsUser;
    private String compatibilityVersion;
    private FlowSchedule flowSchedule;
    private Integer redeployDelay;
    private String redeployReason;
    private RedeployCause redeployCause;
    private Integer countOfAttempts; // the current number of execution attempts
    private Integer countOfFastRedeployAttempts; // the current number of fast redeploy attempts
    /**
     * Three states: true, false, or null when never set.
     */
    private Boolean scheduled;

    public String getFlowArtifactURL() {
        return flowArtifactURL;
    }

    public void setFlowArtifactURL(String flowArtifactURL) {
        this.flowArtifactURL = flowArtifactURL;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    public void setWorkspaceName(String workspaceName) {
        this.workspaceName = workspaceName;
    }

    public String getPresignedUrl() {
        return presignedUrl;
    }

    public void setPresignedUrl(String presignedUrl) {
        this.presignedUrl = presignedUrl;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public void setEnvironmentId(String environmentId) {
        this.environmentId = environmentId;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    public Map<String, String> getContext() {
        return context;
    }

    /**
     * Stores the caller's map object itself, so later changes to that map show through getContext.
     */
    public void setContext(Map<String, String> context) {
        this.context = context;
    }

    public String getRunAsUser() {
        return runAsUser;
    }

    public void setRunAsUser(String runAsUser) {
        this.runAsUser = runAsUser;
    }

    public String getCompatibilityVersion() {
        return compatibilityVersion;
    }

    public void setCompatibilityVersion(String compatibilityVersion) {
        this.compatibilityVersion = compatibilityVersion;
    }

    public FlowSchedule getFlowSchedule() {
        return flowSchedule;
    }

    public void setFlowSchedule(FlowSchedule flowSchedule) {
        this.flowSchedule = flowSchedule;
    }

    public Integer getRedeployDelay() {
        return redeployDelay;
    }

    public void setRedeployDelay(Integer redeployDelay) {
        this.redeployDelay = redeployDelay;
    }

    public String getRedeployReason() {
        return redeployReason;
    }

    public void setRedeployReason(String redeployReason) {
        this.redeployReason = redeployReason;
    }

    public RedeployCause getRedeployCause() {
        return redeployCause;
    }

    public void setRedeployCause(RedeployCause redeployCause) {
        this.redeployCause = redeployCause;
    }

    /**
     * Returns null when never set, so unboxing it straight into an int throws
     * NullPointerException; callers that count attempts must handle null first.
     */
    public Integer getCountOfAttempts() {
        return countOfAttempts;
    }

    public void setCountOfAttempts(Integer countOfAttempts) {
        this.countOfAttempts = countOfAttempts;
    }

    /**
     * Kept apart from countOfAttempts; setting one leaves the other unchanged.
     */
    public Integer getCountOfFastRedeployAttempts() {
        return countOfFastRedeployAttempts;
    }

    public void setCountOfFastRedeployAttempts(Integer countOfFastRedeployAttempts) {
        this.countOfFastRedeployAttempts = countOfFastRedeployAttempts;
    }

    public Boolean getScheduled() {
        return scheduled;
    }

    public void setScheduled(Boolean scheduled) {
        this.scheduled = scheduled;
    }

}
