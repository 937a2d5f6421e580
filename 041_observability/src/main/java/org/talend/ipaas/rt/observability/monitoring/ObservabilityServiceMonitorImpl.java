/*
 * Holds two pending-installation flags, one for observability features and one for the metrics
 * client, which callers set and clear. Readiness is reported only while both are cleared.
 */
package org.talend.ipaas.rt.observability.monitoring;

import org.talend.ipaas.engine.observability.ObservabilityServiceMonitor;

/**
 * Internal monitoring component used to visualize (monitor) OMC's services' status.
 */
public class ObservabilityServiceMonitorImpl implements ObservabilityServiceMonitor {

    private volatile boolean waitForObservabilityFeaturesInstallation;

    private volatile boolean waitForObservabilityMetricClientInstallation;

    public boolean isReady() {
        // Both flags start false, so a fresh monitor reports ready until a caller marks an
        // installation pending.
        return !(waitForObservabilityFeaturesInstallation || waitForObservabilityMetricClientInstallation);
    }

    public synchronized void waitForObservabilityFeaturesInstallation(boolean state) {
        waitForObservabilityFeaturesInstallation = state;
    }

    public synchronized void waitForObservabilityMetricClientInstallation(boolean state) {
        waitForObservabilityMetricClientInstallation = state;
    }

}
