/*
 * Contract with one no-argument method that starts heartbeats and returns nothing.
 */
package org.talend.ipaas.rt.flow.container;

public interface HeartbeatLauncher {

    void startHeartbeat();
}
