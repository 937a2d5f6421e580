/*
 * Stand-in for the job server's commons library
 * (org.talend.remote.jobserver.commons.message.server.response), which is not served: the job
 * server's answer about one execution.
 */
package org.talend.remote.jobserver.commons.message.server.response;

public class JobExecutionStateMessage {

    private final Integer exitCode;

    public JobExecutionStateMessage(Integer exitCode) {
        this.exitCode = exitCode;
    }

    /**
     * Null while the execution's process has not ended.
     */
    public Integer getExitCode() {
        return exitCode;
    }
}
