package org.talend.ipaas.rt.deployment.agent.impl.controller;

import java.net.URI;

import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.flow.controller.JobController;

/**
 * Hands a task's deployment information to the controller that runs its job: identity, context and
 * the job archive's URLs. The archive is the artifact URL (the flow artifact URL of older events), a
 * zip; its metadata (project_name, job_name, checksum) is the properties file beside it, the same URL
 * with "properties" in place of the trailing "zip".
 */
public final class JobControllerInitializer {

    private JobControllerInitializer() {
    }

    public static void initialize(JobController jobController, FlowDeployInfo deployInfo) {
        jobController.setFlowID(deployInfo.getFlowId());
        jobController.setFlowVersion(deployInfo.getFlowVersion());
        jobController.setFlowExecutionId(deployInfo.getFlowExecutionId());
        jobController.setProperties(deployInfo.getContext());
        // The artifact URL wins; the flow artifact URL is used only when it is null.
        URI artifact = null != deployInfo.getArtifactURL() ? deployInfo.getArtifactURL() : deployInfo.getFlowArtifactURL();
        // With neither URL, the job and metadata URLs stay unset on the controller.
        if (null != artifact) {
            String jobUrl = artifact.toString();
            jobController.setJobUrl(jobUrl);
            // An artifact without the zip suffix gets a job URL but no metadata URL.
            if (jobUrl.endsWith(FlowDeployInfo.ZIP)) {
                jobController.setJobMetadataUrl(jobUrl.substring(0, jobUrl.length() - FlowDeployInfo.ZIP.length()) + "properties");
            }
        }
    }
}
