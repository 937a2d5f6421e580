/*
 * Stand-in for the job server's commons library
 * (org.talend.remote.jobserver.commons.message.server.response), which is not served: the job
 * server's answer about a job deployment.
 */
package org.talend.remote.jobserver.commons.message.server.response;

import org.talend.remote.jobserver.commons.message.PROCESSING_STATUS;

public class ProcessingStatusMessage {

    private final PROCESSING_STATUS status;

    public ProcessingStatusMessage(PROCESSING_STATUS status) {
        this.status = status;
    }

    public PROCESSING_STATUS getStatus() {
        return status;
    }
}
