package org.talend.ipaas.rt.flow.container;

public interface HeartbeatProcessor {

    void processHeartbeat();

    /**
     * Heartbeat period; HeartbeatSender treats it as seconds.
     */
    long getInterval();
}
