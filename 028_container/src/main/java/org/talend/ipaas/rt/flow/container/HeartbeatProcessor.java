package org.talend.ipaas.rt.flow.container;

public interface HeartbeatProcessor {

    void processHeartbeat();

    /**
     * Heartbeat period; HeartbeatSender treats it as seconds.
     */
    long getInterval();

    /**
     * Called when the processor is taken down, e.g. to tell the server that heartbeats stop.
     */
    void destroy() throws Exception;
}
