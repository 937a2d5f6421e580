/*
 * Stand-in for the job server's commons library (org.talend.remote.jobserver.commons), which is not
 * served: the states of a job execution.
 */
package org.talend.remote.jobserver.commons;

public enum JOB_EXECUTION_STATE {
    NOT_STARTED,
    RUNNING,
    /** the process ended with exit code 0 */
    ENDED,
    /** the process ended with another exit code */
    ENDED_WITH_ERROR,
    /** the process could not be started */
    UNABLE_TO_RUN,
    /** a kill was requested and the process has not ended yet */
    KILLING,
    KILLED;

    public boolean isRunning() {
        return this == RUNNING;
    }

    public boolean isStoppedWithError() {
        return this == ENDED_WITH_ERROR;
    }

    public boolean isUnableToRun() {
        return this == UNABLE_TO_RUN;
    }
}
