/*
 * Stand-in for the job server's commons library (org.talend.remote.jobserver.commons.message),
 * which is not served: the state of a job deployment.
 */
package org.talend.remote.jobserver.commons.message;

public enum PROCESSING_STATUS {
    /** the job server does not know the job */
    NONE,
    RUNNING,
    ENDED,
    FAILED
}
