/*
 * doRun checks both URLs, derives the job's remote id and deploys the archive under a lock when it
 * is needed. It then collects the context parameters, gathering sensitive values separately,
 * signals job start, runs the job, and turns its outcome into an exception or a normal return.
 * doJoin attaches by remote id to an execution that is already running instead of starting one.
 * Both paths end in completed, which sends the job-completed event first and then judges the
 * result. jobServerClient and both URLs must be set before either method runs.
 */
package org.talend.ipaas.rt.deployment.agent.impl.controller;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.flow.controller.FlowExecutionInfo;
import org.talend.ipaas.rt.flow.controller.JobExecution;
import org.talend.ipaas.rt.flow.controller.JobServerClient;
import org.talend.ipaas.rt.flow.controller.LostJobArtifactException;
import org.talend.ipaas.rt.flow.controller.ParameterValue;

/**
 * Runs the job of a task through the job server: deploys the job archive unless the job server
 * already has it, then runs it with the task's context and reports its end.
 */
public class JobControllerImpl extends TaskControllerImpl {

    private static final Logger LOG = LoggerFactory.getLogger(JobControllerImpl.class);

    private static final String META_PROJECT_NAME = "project_name";
    private static final String META_JOB_NAME = "job_name";
    private static final String META_CHECKSUM = "checksum";
    /**
     * A flow version ending with this gets the execution id as its remote id, so its executions do
     * not share one deployment.
     */
    static final String SNAPSHOT = "SNAPSHOT";

    /**
     * One lock per job remote id, so that parallel executions of the same task deploy its job once.
     */
    private static final Map<String, Object> DEPLOYMENT_LOCKS = new ConcurrentHashMap<>();

    private String jobUrl;
    private String jobMetadataUrl;
    private JobServerClient jobServerClient;
    /**
     * When false, deployJob synchronizes on a fresh object, which excludes no other thread.
     */
    private boolean lockSameTaskJobsParallelDeployment;

    @Override
    public void setJobUrl(String jobUrl) {
        this.jobUrl = jobUrl;
    }

    @Override
    public void setJobMetadataUrl(String jobMetadataUrl) {
        this.jobMetadataUrl = jobMetadataUrl;
    }

    void setJobServerClient(JobServerClient jobServerClient) {
        this.jobServerClient = jobServerClient;
    }

    void setLockSameTaskJobsParallelDeployment(boolean lockSameTaskJobsParallelDeployment) {
        this.lockSameTaskJobsParallelDeployment = lockSameTaskJobsParallelDeployment;
    }

    @Override
    void doRun(FlowExecutionInfo flowExecutionInfo) throws FlowExecutionException {
        throwIfBlank(jobUrl, "Job URL");
        throwIfBlank(jobMetadataUrl, "Job metadata URL");
        final String flowExecutionId = flowExecutionInfo.getFlowExecutionId();
        final String jobRemoteId = jobRemoteId(flowExecutionInfo);
        try {
            deployJob(jobRemoteId, false);
            // Filled by collectParametersWithSensitiveValues; only its values are passed to
            // executeJob, alongside params.
            Map<String, String> sensitiveParams = new HashMap<>();
            Map<String, ParameterValue> params = collectParametersWithSensitiveValues(flowExecutionInfo, sensitiveParams);
            sendJobStartingEvent();
            JobExecution jobExecution;
            try {
                jobExecution = jobServerClient.executeJob(jobRemoteId, params, sensitiveParams.values(), flowExecutionInfo, listener);
            } catch (LostJobArtifactException e) {
                // the job server lost the archive (e.g. its cleanup): deployed again, run once more
                LOG.warn("job {} of task execution {} is no longer deployed, deploying it again", jobRemoteId, flowExecutionId);
                // again=true skips the isJobDeployed check, so the archive is always downloaded
                // and deployed.
                deployJob(jobRemoteId, true);
                // A second LostJobArtifactException is not caught by this inner block.
                jobExecution = jobServerClient.executeJob(jobRemoteId, params, sensitiveParams.values(), flowExecutionInfo, listener);
            }
            completed(flowExecutionId, jobExecution);
        } catch (IOException e) {
            // Failures while downloading, deploying or running have no job exit code, hence -1.
            throw new FlowExecutionException(flowExecutionId, -1, e);
        }
    }

    @Override
    boolean doJoin(FlowExecutionInfo flowExecutionInfo) throws FlowExecutionException {
        final String flowExecutionId = flowExecutionInfo.getFlowExecutionId();
        try {
            // Joins by remote id and execution id without deploying; the outcome goes through the
            // same completed checks as doRun.
            completed(flowExecutionId, jobServerClient.joinJobExecution(jobRemoteId(flowExecutionInfo), flowExecutionId, listener));
            return true;
        } catch (IOException e) {
            throw new FlowExecutionException(flowExecutionId, -1, e);
        }
    }

    /**
     * Kills the job execution of this task execution, if it runs.
     */
    @Override
    public void destroy() throws IOException {
        // Stops by execution id before the base cleanup; an IOException from stopJob skips
        // super.destroy.
        jobServerClient.stopJob(getFlowExecutionId());
        super.destroy();
    }

    private void completed(String flowExecutionId, JobExecution jobExecution) throws IOException, FlowExecutionException {
        // Sent before the checks below, so it goes out for killed and failed runs too.
        sendJobCompletedEvent(jobExecution.getFileReject());
        if (jobExecution.isKilled()) {
            // Checked first, so a killed job that also reports an error raises this exception and
            // not FlowExecutionException.
            throw new JobKilledException(flowExecutionId);
        }
        if (jobExecution.isStoppedWithError() || jobExecution.isUnableToRun()) {
            Integer exitCode = jobExecution.getExitCode();
            // A missing exit code becomes -1; the job's error message becomes the cause's text,
            // which FlowExecutionException.getMessage returns.
            throw new FlowExecutionException(flowExecutionId, null != exitCode ? exitCode : -1,
                    new Exception(jobExecution.getErrorMessage()));
        }
    }

    private static String jobRemoteId(FlowExecutionInfo flowExecutionInfo) {
        // For example, flow f1 at version 1.0 gives f1_1.0, while version 0.1-SNAPSHOT gives the
        // execution id.
        return flowExecutionInfo.getFlowVersion().endsWith(SNAPSHOT) ? flowExecutionInfo.getFlowExecutionId()
                : flowExecutionInfo.getFlowId() + '_' + flowExecutionInfo.getFlowVersion();
    }

    private void deployJob(String jobRemoteId, boolean again) throws IOException {
        // computeIfAbsent creates at most one lock per remote id, so all threads deploying the
        // same id wait on the same monitor.
        Object lock = lockSameTaskJobsParallelDeployment ? DEPLOYMENT_LOCKS.computeIfAbsent(jobRemoteId, id -> new Object())
                : new Object();
        synchronized (lock) {
            // Checked inside the lock, so a thread that waited finds the deployment the first
            // thread just made and returns.
            if (!again && jobServerClient.isJobDeployed(jobRemoteId)) {
                return;
            }
            Properties metadata = new Properties();
            // The metadata is read before the archive is opened, so a blank checksum, job name or
            // project name fails before any download.
            try (InputStream in = new URL(jobMetadataUrl).openStream()) {
                metadata.load(in);
            }
            String checksum = metadata.getProperty(META_CHECKSUM);
            // Its IllegalArgumentException is unchecked and not an IOException, so doRun does not
            // wrap it in FlowExecutionException.
            throwIfBlank(checksum, META_CHECKSUM);
            String jobName = metadata.getProperty(META_JOB_NAME);
            throwIfBlank(jobName, "jobName");
            String projectName = metadata.getProperty(META_PROJECT_NAME);
            throwIfBlank(projectName, "projectName");
            try (InputStream job = new URL(jobUrl).openStream()) {
                // The client reads the open stream while this try block holds it, and the stream
                // is closed afterwards.
                jobServerClient.deployJob(jobRemoteId, projectName, jobName, checksum, job);
            }
        }
    }

    private static void throwIfBlank(String value, String name) {
        if (null == value || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is not set.");
        }
    }
}
