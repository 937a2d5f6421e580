/*
 * Stand-in for the job server's commons library (org.talend.remote.jobserver.commons), which is not
 * served: one execution of a deployed job, with the process that runs it (see JobsManager).
 */
package org.talend.remote.jobserver.commons;

import java.security.SecureRandom;
import java.util.HexFormat;

import org.talend.remote.jobserver.commons.job.Job;
import org.talend.remote.jobserver.commons.job.JobOutputManager;

public class JobExecution implements IJobExecution {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String id;

    private final Job job;

    private final JobOutputManager jobOutputManager;

    private volatile JOB_EXECUTION_STATE jobState = JOB_EXECUTION_STATE.NOT_STARTED;

    private volatile Integer exitCode;

    private volatile Process process;

    JobExecution(String id, Job job, JobOutputManager jobOutputManager) {
        this.id = id;
        this.job = job;
        this.jobOutputManager = jobOutputManager;
    }

    /**
     * 24 hexadecimal characters, the names that the engine's job logs cleaner accepts.
     */
    public static String createJobExecutionId() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    @Override
    public String getId() {
        return id;
    }

    public Job getJob() {
        return job;
    }

    @Override
    public JOB_EXECUTION_STATE getJobState() {
        return jobState;
    }

    void setJobState(JOB_EXECUTION_STATE jobState) {
        this.jobState = jobState;
    }

    @Override
    public JobOutputManager getJobOutputManager() {
        return jobOutputManager;
    }

    @Override
    public Integer getExitCode() {
        return exitCode;
    }

    @Override
    public void setExitCode(Integer exitCode) {
        this.exitCode = exitCode;
    }

    Process getProcess() {
        return process;
    }

    void setProcess(Process process) {
        this.process = process;
    }
}
