/*
 * Stand-in for the job server client library (org.talend.remote.jobserver.client), which is not
 * served: only the members the engine calls.
 */
package org.talend.remote.jobserver.client;

import java.io.IOException;

import org.talend.remote.commons.exception.ClientServerException;

public final class CommandClient {

    public enum RETRY_REQUIREMENT {
        NONE,
        RETRY_REQUIRED,
        REDEPLOY_REQUIRED
    }

    private CommandClient() {
    }

    /**
     * What may mend a failed job server command: an input/output failure may pass on a retry; a
     * command refused by the job server (unknown job or archive) needs the job sent and deployed
     * again; anything else is not mended by either.
     */
    public static RETRY_REQUIREMENT requiresRetry(Exception e) {
        if (e instanceof IOException || e.getCause() instanceof IOException) {
            return RETRY_REQUIREMENT.RETRY_REQUIRED;
        }
        return e instanceof ClientServerException ? RETRY_REQUIREMENT.REDEPLOY_REQUIRED : RETRY_REQUIREMENT.NONE;
    }
}
