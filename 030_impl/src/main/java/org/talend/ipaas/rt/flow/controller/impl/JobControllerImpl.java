/*
 * Runs a flow step as a job on a job server. doRun deploys the job archive if the server does not
 * have it yet, runs the job with the parameters of step 0, sends any reject file on as a
 * job-completed event and turns failures into FlowExecutionException. The remote id chosen in
 * doRun is kept so that destroy can stop that job. The job URL, the metadata URL and the client
 * must be set before running.
 */
package org.talend.ipaas.rt.flow.controller.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.talend.ipaas.rt.flow.controller.FlowExecutionInfo;
import org.talend.ipaas.rt.flow.controller.JobController;
import org.talend.ipaas.rt.flow.controller.JobExecution;
import org.talend.ipaas.rt.flow.controller.JobServerClient;

public class JobControllerImpl extends AbstractControllerImpl implements JobController {

    private static final String META_PROJECT_NAME = "project_name";
    private static final String META_JOB_NAME = "job_name";
    private static final String META_CHECKSUM = "checksum";
    static final String SNAPSHOT = "SNAPSHOT";

    private String jobUrl;
    private String jobMetadataUrl;
    private JobServerClient jobServerClient;
    private String jobRemoteId;

	public void setJobUrl(String jobUrl) {
		this.jobUrl = jobUrl;
	}
	
	public void setJobMetadataUrl(String jobMetadataUrl) {
		this.jobMetadataUrl = jobMetadataUrl;
	}
	
	public void setJobServerClient(JobServerClient jobServerClient) {
		this.jobServerClient = jobServerClient;
	}

	@Override
    void doRun(FlowExecutionInfo flowExecutionInfo) throws FlowExecutionException {

    	throwIfBlank(jobUrl, "Job URL");
    	throwIfBlank(jobMetadataUrl, "Job metadata URL");

        final String flowExecutionId = flowExecutionInfo.getFlowExecutionId();

        // Snapshot versions use the execution id, so every run deploys its own copy. Released
        // versions share one id per flow and version, for example flow f1 version 1.2 gives
        // f1_1.2, so a job that is already deployed is reused.
        if (flowExecutionInfo.getFlowVersion().endsWith(SNAPSHOT)) {
            jobRemoteId = flowExecutionId;
        } else {
            jobRemoteId = flowExecutionInfo.getFlowId() + '_' + flowExecutionInfo.getFlowVersion();
        }

        try {
            if (!jobServerClient.isJobDeployed(jobRemoteId)) {
                // Retrieve archive as zip
                try (InputStream jobInputStream = new URL(jobUrl).openConnection()
                        .getInputStream()) {
                    // Retrieve metadata
                    try (InputStream metadCon = new URL(jobMetadataUrl).openConnection()
                            .getInputStream()) {
                        // The archive stream stays open while the metadata properties are read and
                        // is then handed to deployJob; checksum, job_name and project_name must
                        // all be non-blank, or an IllegalArgumentException is thrown that the
                        // IOException handler does not wrap.
                        Properties metad = new Properties();
                        metad.load(metadCon);
                        String checksum = metad.getProperty(META_CHECKSUM);
                        throwIfBlank(checksum, META_CHECKSUM);
                        String jobName = metad.getProperty(META_JOB_NAME);
                        throwIfBlank(jobName, "jobName");
                        String projectName = metad.getProperty(META_PROJECT_NAME);
                        throwIfBlank(projectName, "projectName");
                        jobServerClient.deployJob(jobRemoteId, projectName, jobName, checksum, jobInputStream);
                    }
                }
            }
            // Step parameters come from step 0 only, and the MDC and run-as user go along with the
            // execution.
            JobExecution jobExecution = jobServerClient.executeJob(jobRemoteId, collectStepParameters(0, flowExecutionInfo),
                    flowExecutionInfo.getMDC(), flowExecutionInfo.getRunAsUser());
            Path fileReject = jobExecution.getFileReject();
            if (null != fileReject) {
                // The reject file is deleted as soon as sendJobCompletedEvent returns.
                sendJobCompletedEvent(fileReject);
                Files.delete(fileReject);
            }
            if (jobExecution.isStoppedWithError() || jobExecution.isUnableToRun()) {
                Integer exitCode = jobExecution.getExitCode();
                String errorMessage = jobExecution.getErrorMessage();
                // A missing exit code is reported as -1, and so are I/O failures in the handler
                // below.
                throw new FlowExecutionException(flowExecutionId, null != exitCode ? exitCode : -1,
                        new Exception("Job stopped with errors or unable to run. "
                                + (errorMessage == null ? "" : errorMessage)));
            }

        } catch (IOException e) {
            throw new FlowExecutionException(flowExecutionId, -1, e);
        }
    }

    @Override
    public void destroy() throws IOException {
        // Null until doRun sets it, which happens before deploying, so destroy also stops a job
        // whose run failed later.
        if(null != jobRemoteId) {
            jobServerClient.stopJob(jobRemoteId);
        }
    }

    /**
     * A value made only of whitespace counts as blank.
     */
    private static void throwIfBlank(String value, String name) throws IllegalArgumentException {
        if (null == value || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is not set.");
        }
    }

}
