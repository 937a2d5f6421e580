/*
 * Stand-in for the job server client library (org.talend.remote.jobserver.client), which is not
 * served: a pool of command clients that grows on demand and keeps up to its size idle.
 */
package org.talend.remote.jobserver.client;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;

import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.commons.JobsManager;

public class CommandClientPool {

    private final int size;

    private final JobsManager jobsManager;

    private final int timeout;

    private final Deque<PooledCommandClientWrapper> idle = new ConcurrentLinkedDeque<>();

    CommandClientPool(int size, JobsManager jobsManager, int timeout) {
        this.size = size;
        this.jobsManager = jobsManager;
        this.timeout = timeout;
    }

    public PooledCommandClientWrapper take() throws ClientServerException, InterruptedException, ExecutionException {
        PooledCommandClientWrapper client = idle.poll();
        return null == client ? new PooledCommandClientWrapper(jobsManager, timeout) : client;
    }

    public void offer(PooledCommandClientWrapper client) {
        if (idle.size() < size) {
            idle.push(client);
        }
    }
}
