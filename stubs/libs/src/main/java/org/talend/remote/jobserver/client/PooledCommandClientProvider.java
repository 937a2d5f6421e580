/*
 * Stand-in for the job server client library (org.talend.remote.jobserver.client), which is not
 * served: only the members the engine calls.
 */
package org.talend.remote.jobserver.client;

import org.talend.remote.jobserver.commons.JobsManager;

public final class PooledCommandClientProvider {

    private PooledCommandClientProvider() {
    }

    /**
     * The job server runs in this JVM (see JobsManager): host, port, credentials and the transport
     * settings only name the job server the commands go to.
     */
    public static CommandClientPool getCommandClientPool(int size, String host, Integer port, Object transport,
            JobsManager jobsManager, int timeout, String user, String password, boolean secure, boolean keepAlive) {
        return new CommandClientPool(size, jobsManager, timeout);
    }
}
