/*
 * Stand-in for the job server's commons library (org.talend.remote.jobserver.commons), which is not
 * served: one execution of a deployed job, as the engine sees it.
 */
package org.talend.remote.jobserver.commons;

import org.talend.remote.jobserver.commons.job.JobOutputManager;

public interface IJobExecution {

    String getId();

    JOB_EXECUTION_STATE getJobState();

    JobOutputManager getJobOutputManager();

    Integer getExitCode();

    void setExitCode(Integer exitCode);
}
