/*
 * Deployment event that combines the scheduling data of ScheduledEvent with the flow execution
 * identity of FlowExecutionEvent. It adds what a deployment needs: engine and cluster identity,
 * artifact location, name and version, plan, step and environment references, context variables,
 * log level, retry limits and a timeout. Most properties come as getter and setter pairs, while
 * isExclusiveExecution has only a getter. The interface only declares data and has no behaviour of
 * its own.
 */
package org.talend.ipaas.rt.common.event;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.talend.ipaas.model.metadata.execution.LogLevel;
import org.talend.ipaas.rt.common.model.EsbClusterTaskInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.common.model.RuntimeRunProfile;

public interface DeployEvent extends ScheduledEvent, FlowExecutionEvent {

	String getRemoteEngineName();

	void setRemoteEngineName(String remoteEngineName);

	// RE cluster
	@Override
	String getRemoteEngineClusterId();

	/**
	 * Redeclares the FlowExecutionEvent cluster id setter with the same signature, as the getter
	 * above does, so one implementing method satisfies both interfaces.
	 */
	@Override
	void setRemoteEngineClusterId(String remoteEngineClusterId);

	String getRemoteEngineClusterName();

	void setRemoteEngineClusterName(String esbClusterName);

	Collection<String> getClusterRemoteEngineIds();

	void setClusterRemoteEngineIds(Collection<String> clusterRemoteEngineIds);

	// Run profile
	String getRunProfileId();

	void setRunProfileId(String runProfileId);

	// Mapping to flow artifact that RE holds
	@Deprecated
	String getFlowArtifactURL();

	@Deprecated
	void setFlowArtifactURL(String flowArtifactURL);

	String getArtifactURL();

	void setArtifactURL(String artifactURL);

	/**
	 * This interface declares no setter for this flag, so it cannot be set through DeployEvent,
	 * and its boxed Boolean result may be null.
	 */
	Boolean isExclusiveExecution();

	/**
	 * A boxed Boolean, so a plan execution flag may be null rather than false.
	 */
	Boolean isPlanExecution();

	void setPlanExecution(Boolean isPlanExecution);

	// Directly for FlowRuntimeData
	String getPayload();

	void setPayload(String payload);

	// For analytics
	String getFlowName();

	void setFlowName(String flowName);

	// For analytics
	String getWorkspaceName();

	void setWorkspaceName(String workspaceName);

	String getPresignedUrl();

	void setPresignedUrl(String presignedUrl);

	/**
	 * Same as FlowExecution.concreteExecutionPlanId. Copy from runtime activity
	 */
	String getExecutionPlanId();

	void setExecutionPlanId(String executionPlanId);

	String getExecutionPlanName();

	void setExecutionPlanName(String executionPlanName);

	/**
	 * Same as FlowExecution.abstractExecutionPlanId. Filled for the whole Conflict group
	 */
	String getAbstractPlanId();

	void setAbstractPlanId(String abstractPlanId);

	String getEnvironmentId();

	void setEnvironmentId(String environmentId);

	String getEnvironmentName();

	void setEnvironmentName(String environmentName);

	/**
	 * Replaces variables in the artifact.
	 */
	Map<String, String> getContext();

	void setContext(Map<String, String> context);

	String getRunAsUser();

	void setRunAsUser(String runAsUser);

	/**
	 * Compatibility profile selected for Deployment;
	 */
	String getCompatibilityVersion();

	void setCompatibilityVersion(String compatibilityVersion);

	LogLevel getLogLevel();

	void setLogLevel(LogLevel logLevel);

	EsbClusterTaskInfo getEsbClusterTaskDeployInfo();

	void setEsbClusterTaskDeployInfo(EsbClusterTaskInfo esbClusterTaskInfo);

	Date getTriggerTimestamp();

	void setTriggerTimestamp(Date triggerTimestamp);

	String getPlanStepId();

	void setPlanStepId(String planStepId);

	String getPlanStepName();

	void setPlanStepName(String planStepName);

	String getPlanExecutionStepId();

	void setPlanExecutionStepId(String planExecutionStepId);

	String getArtifactName();

	void setArtifactName(String artifactName);

	String getArtifactVersion();

	void setArtifactVersion(String artifactVersion);

	/**
	 * A primitive int cannot be null, unlike the Integer attempt counters inherited from
	 * ScheduledEvent.
	 */
	int getMaxDeployAttempts();

	void setMaxDeployAttempts(int maxDeployAttempts);

	/**
	 * Like the deploy attempt limit, this is a primitive int, which sits alongside the nullable
	 * count of fast redeploy attempts from ScheduledEvent.
	 */
	int getMaxFastRedeployAttempts();

	void setMaxFastRedeployAttempts(int maxFastRedeployAttempts);

	/**
	 * When true, means that the Runtime has to put Parallel execution on Hold only this execution
	 */
	Boolean isParallelExecutionForbidden();

	/**
	 * This setter pairs with isParallelExecutionForbidden; the Boolean type lets the flag be null.
	 */
	void setParallelExecutionForbidden(Boolean parallelExecutionForbidden);

	FlowActivityInfo.ExecutionType getExecutionType();

	void setExecutionType(FlowActivityInfo.ExecutionType executionType);

	RuntimeRunProfile getRuntimeRunProfile();

	void setRuntimeRunProfile(RuntimeRunProfile runtimeRunProfile);

	/**
	 * A primitive boolean, so unlike the Boolean flags above this one always has a true or false
	 * value.
	 */
	boolean isRuntimeManaged();

	void setRuntimeManaged(boolean runtimeManaged);

	/**
	 * timeout for deploy only
	 */
	Integer getTimeout();

	/**
	 * The deploy timeout is a boxed Integer, so callers must handle null.
	 */
	void setTimeout(Integer timeout);
}
