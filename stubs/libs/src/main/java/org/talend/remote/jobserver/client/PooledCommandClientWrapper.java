/*
 * Stand-in for the job server client library (org.talend.remote.jobserver.client), which is not
 * served: the job server commands, carried out by the job server in this JVM (JobsManager).
 */
package org.talend.remote.jobserver.client;

import java.util.List;
import java.util.Map;

import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JOB_EXECUTION_STATE;
import org.talend.remote.jobserver.commons.JobsManager;
import org.talend.remote.jobserver.commons.message.server.response.JobExecutionStateMessage;
import org.talend.remote.jobserver.commons.message.server.response.ProcessingStatusMessage;

public class PooledCommandClientWrapper {

    private final JobsManager jobsManager;

    private final int timeout;

    PooledCommandClientWrapper(JobsManager jobsManager, int timeout) {
        this.jobsManager = jobsManager;
        this.timeout = timeout;
    }

    public ProcessingStatusMessage requestJobIsDeployed(String jobId) throws ClientServerException {
        return new ProcessingStatusMessage(jobsManager.getDeploymentStatus(jobId));
    }

    public void requestDeployJob(String jobId) throws ClientServerException {
        jobsManager.deploy(jobId);
    }

    /**
     * @return the execution id
     */
    public String requestStartJob(String jobId, String executionId, List<String> jvmArgs, Map<String, String> startParameters,
            Map<String, String> contextParameters) throws ClientServerException {
        return jobsManager.start(jobId, executionId, jvmArgs, startParameters, contextParameters);
    }

    public JOB_EXECUTION_STATE requestJobExecutionState(IJobExecution jobExecution) throws ClientServerException {
        return jobsManager.getJobExecutionState(jobExecution);
    }

    public JobExecutionStateMessage requestJobExecutionStateMessage(IJobExecution jobExecution) throws ClientServerException {
        return new JobExecutionStateMessage(jobsManager.getExitCode(jobExecution));
    }

    public void requestKillJob(IJobExecution jobExecution) throws ClientServerException, InterruptedException {
        jobsManager.kill(jobExecution, timeout);
    }
}
