/*
 * Builds the FlowDeployInfo for a deployment from a DeployEvent. FlowActivityInfoUtils fills the
 * common activity fields, the remaining fields are copied one by one, and the job-context metric
 * list is collected last. As side effects it writes the execution type back into the event and
 * initialises the logging MDC.
 */
package org.talend.ipaas.rt.deployment.agent.common.utils;

import org.talend.ipaas.engine.DeploymentPhase;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.utils.FlowActivityInfoUtils;
import org.talend.ipaas.rt.deployment.agent.impl.JobContextMetricInfoImpl;
import org.talend.ipaas.rt.flow.container.logging.MdcUtils;

/**
 * Utility class to support to create 'FlowDeployInfo' from 'deployEvent'
 * 
 */
public final class FlowDeployInfoUtils {

    private FlowDeployInfoUtils() {
        // hidden constructor
    }

    public static FlowDeployInfo createFlowDeployInfo(final DeployEvent deployEvent, final String containerId,
            final JobContextMetricInfoImpl jobContextMetricInfo) {
        FlowDeployInfo deployInfo = new FlowDeployInfo();
        FlowActivityInfoUtils.initFlowActivityInfo(deployEvent, deployInfo);
        // The passed container id is recorded only when initFlowActivityInfo set no remote engine
        // id.
        if (null == deployInfo.getRemoteEngineId()) {
            deployInfo.setContainerId(containerId);
        }
        // Every new deployment starts in the PREPARING phase.
        deployInfo.changeDeploymentPhase(DeploymentPhase.PREPARING);
        deployInfo.setFlowName(deployEvent.getFlowName());
        deployInfo.setWorkspaceName(deployEvent.getWorkspaceName());
        deployInfo.setFlowArtifactURL(deployEvent.getFlowArtifactURL());
        deployInfo.setArtifactURL(deployEvent.getArtifactURL());
        deployInfo.setRunAsUser(deployEvent.getRunAsUser());
        deployInfo.setContext(deployEvent.getContext());
        deployInfo.setCompatibilityVersion(deployEvent.getCompatibilityVersion());
        deployInfo.setEnvironmentVersion(deployEvent.getEnvironmentVersion());
        deployInfo.setArtifactVersion(deployEvent.getArtifactVersion());
        deployInfo.setEnvironmentId(deployEvent.getEnvironmentId());
        deployInfo.setEnvironmentName(deployEvent.getEnvironmentName());
        deployInfo.setCountOfAttempts(deployEvent.getCountOfAttempts());
        deployInfo.setTriggerTimestamp(deployEvent.getTriggerTimestamp());
        deployInfo.setRemoteEngineName(deployEvent.getRemoteEngineName());
        // This runs before metric collection so that the run_type metric, which calls toString on
        // the event's execution type, reads the value taken from deployInfo.
        deployEvent.setExecutionType(deployInfo.getExecutionType());
        // The plan step execution id is copied only when the event belongs to an execution plan.
        if (null != deployEvent.getExecutionPlanId()) {
            deployInfo.setPlanExecutionStepId(deployEvent.getPlanExecutionStepId());
        }
        // JVM arguments stay unset when the event has no runtime run profile.
        if (deployEvent.getRuntimeRunProfile() != null) {
            deployInfo.setJvmArgs(deployEvent.getRuntimeRunProfile().getJvmArguments());
        }
        // jobContextMetricInfo must not be null.
        deployInfo.setJobContextMetricInfo(jobContextMetricInfo.collectJobContextMetricInfo(deployEvent));

        // Initialize MDC when creating the flowDeployInfo object; it is not cleared here.
        MdcUtils.initMdc(deployInfo, deployEvent.getAccountId());

        return deployInfo;
    }
}
