/*
 * Stand-in for the job server client library (org.talend.remote.jobserver.client.conf), which is
 * not served: only the members the engine calls.
 */
package org.talend.remote.jobserver.client.conf;

public final class JobServerClientConfiguration {

    private static final JobServerClientConfiguration INSTANCE = new JobServerClientConfiguration();

    private JobServerClientConfiguration() {
    }

    public static JobServerClientConfiguration getInstance() {
        return INSTANCE;
    }

    /**
     * Milliseconds a command waits for the job server, e.g. for a killed job to end.
     */
    public int getTimeout() {
        return 30_000;
    }
}
