/*
 * Starts or shuts down the remote engine's metrics client when observability settings change. Each
 * new configuration is compared with the last one this class applied. The decision is passed to
 * whichever MetricsClientOwner is registered, or to a logging no-op owner if none is. The config
 * DAO and service monitor must be injected before init runs. init re-applies the stored
 * configuration and marks the client installation as pending. The updated callback then acts on
 * the change, records the configuration as the new baseline, and clears that pending flag on the
 * monitor.
 */
package org.talend.ipaas.rt.observability.re;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.observability.re.MetricsClientManager;
import org.talend.ipaas.engine.observability.re.MetricsClientOwner;
import org.talend.ipaas.rt.observability.monitoring.ObservabilityServiceMonitorImpl;
import org.talend.observability.common.configuration.dao.ObservabilityConfigDao;
import org.talend.observability.common.model.ObservabilityConfig;

/**
 * {@code MetricsClientManager} used by default to manage the lifecycle of the metrics client of the remote engine.
 */
public class DefaultMetricsClientManager implements MetricsClientManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultMetricsClientManager.class);
    private static final EmptyMetricsClientOwner EMPTY_METRICS_CLIENT_OWNER = new EmptyMetricsClientOwner();

    private boolean stopped;

    /**
     * This is the baseline every start/stop decision is measured against. It begins as a
     * default-constructed configuration, so the first update is compared with those defaults.
     */
    private ObservabilityConfig previousConfigurationState = new ObservabilityConfig();

    private ObservabilityServiceMonitorImpl observabilityServiceMonitor;

    private ObservabilityConfigDao observabilityConfigDao;

    /**
     * The no-op owner is used whenever no real owner is registered, so start, shutdown and update
     * calls never need a null check.
     */
    private MetricsClientOwner metricsClientOwner = EMPTY_METRICS_CLIENT_OWNER;

    /**
     * If the stored configuration requires the metrics client to be started or shut down, re-applies it
     * and marks the metrics client installation as pending.
     */
    public void init() {
        ObservabilityConfig observabilityConfig = observabilityConfigDao.getConfig();
        // Only a configuration that would start or stop the client is re-applied, and only then is
        // the installation marked pending, before the write, as the updated callback that clears
        // the flag may run before the write returns.
        if (metricsClientShouldBeShutDown(observabilityConfig) || metricsClientShouldBeLaunched(observabilityConfig)) {
            observabilityServiceMonitor.waitForObservabilityMetricClientInstallation(true);
            observabilityConfigDao.updateProperties(observabilityConfig);
        }
    }

    public void destroy() {
        // Once set, every later updated call returns before touching the client or the pending
        // flag. Only setStopped can clear it.
        this.stopped = true;
        log.info("Metrics client manager stopped");
    }

    public void registerMetricsClientOwner(MetricsClientOwner metricsClientOwner) {
        this.metricsClientOwner = metricsClientOwner;
    }

    public void unregisterMetricsClientOwner(MetricsClientOwner metricsClientOwner) {
        // The reference comparison means an owner that was already replaced cannot unregister the
        // newer one; in that case the call leaves the current owner in place.
        if(this.metricsClientOwner == metricsClientOwner) {
            this.metricsClientOwner = EMPTY_METRICS_CLIENT_OWNER;
        }
    }

    /**
     * Callback called when configuration properties are modified.
     *
     * @param properties updated properties
     */
    public void updated(Map<String, ?> properties) {
        // The raw map is wrapped without a type check, so ObservabilityConfig decides how each
        // property is read.
        ObservabilityConfig observabilityConfig = new ObservabilityConfig((Map) properties);

        if (stopped) {
            log.info("Bundle is stopping: Observability update features functionality - skipped");
            return;
        }

        // When feature updates are disabled, neither the baseline nor the pending flag changes. A
        // pending mark left by init stays in place, and the next enabled update is compared with
        // the older baseline.
        if (observabilityConfig.isDisableFeatureUpdate()) {
            log.info("Observability update features functionality - disabled");
        } else {
            // The else-if gives shutdown priority: if a shutdown is called for, the start check is
            // not evaluated for this update.
            if (metricsClientShouldBeShutDown(observabilityConfig)) {
                log.info("Metrics client is about to be shut down");
                metricsClientOwner.shutdownMetricsClient();
            } else if (metricsClientShouldBeLaunched(observabilityConfig)) {
                log.info("Metrics client is about to be started");
                metricsClientOwner.startMetricsClient();
            }
            // The baseline is replaced even when neither branch fired, so the next update is
            // compared with this configuration.
            previousConfigurationState = observabilityConfig;
            observabilityServiceMonitor.waitForObservabilityMetricClientInstallation(false);
        }
    }

    @Override
    public void updateMetricsClient() {
        // With no owner registered, this only logs through the no-op owner.
        metricsClientOwner.updateMetricsClient();
    }

    private boolean metricsClientShouldBeShutDown(ObservabilityConfig observabilityConfig) {
        // Example: with a baseline of OMC enabled and an incoming OMC disabled, hasOmcBeenDisabled
        // is true and the client is shut down, whatever the remote-engine switch says.
        return hasOmcBeenDisabled(observabilityConfig) || hasObservabilityForRemoteEngineBeenDisabled(observabilityConfig);
    }

    private boolean hasOmcBeenDisabled(ObservabilityConfig observabilityConfig) {
        // Requiring the previous state to be enabled turns a plain status change into a change
        // from enabled to disabled.
        return previousConfigurationState.hasOmcStatusChanged(observabilityConfig) && previousConfigurationState.isOmcEnabled();
    }

    private boolean hasObservabilityForRemoteEngineBeenDisabled(ObservabilityConfig observabilityConfig) {
        return previousConfigurationState.hasObservabilityForRemoteEngineStatusChanged(observabilityConfig) && previousConfigurationState.isOmcForRemoteEngineEnabled();
    }

    private boolean metricsClientShouldBeLaunched(ObservabilityConfig observabilityConfig) {
        // Starting needs both switches on in the new configuration, and one of them must have just
        // turned on. Example: baseline OMC on and remote engine off, new OMC on and remote engine
        // on: the first clause is true and the client starts.
        return (observabilityConfig.isOmcEnabled() && hasObservabilityForRemoteEngineBeenEnabled(observabilityConfig)) ||
                (observabilityConfig.isOmcForRemoteEngineEnabled() && hasOmcBeenEnabled(observabilityConfig));
    }

    private boolean hasObservabilityForRemoteEngineBeenEnabled(ObservabilityConfig observabilityConfig) {
        return previousConfigurationState.hasObservabilityForRemoteEngineStatusChanged(observabilityConfig) && !previousConfigurationState.isOmcForRemoteEngineEnabled();
    }

    private boolean hasOmcBeenEnabled(ObservabilityConfig observabilityConfig) {
        return !previousConfigurationState.isOmcEnabled() && previousConfigurationState.hasOmcStatusChanged(observabilityConfig);
    }

    public boolean isStopped() {
        return stopped;
    }

    public ObservabilityConfig getPreviousConfigurationState() {
        return previousConfigurationState;
    }

    public ObservabilityServiceMonitorImpl getObservabilityServiceMonitor() {
        return observabilityServiceMonitor;
    }

    public ObservabilityConfigDao getObservabilityConfigDao() {
        return observabilityConfigDao;
    }

    public MetricsClientOwner getMetricsClientOwner() {
        return metricsClientOwner;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setPreviousConfigurationState(ObservabilityConfig previousConfigurationState) {
        this.previousConfigurationState = previousConfigurationState;
    }

    public void setObservabilityServiceMonitor(ObservabilityServiceMonitorImpl observabilityServiceMonitor) {
        this.observabilityServiceMonitor = observabilityServiceMonitor;
    }

    public void setObservabilityConfigDao(ObservabilityConfigDao observabilityConfigDao) {
        this.observabilityConfigDao = observabilityConfigDao;
    }

    public void setMetricsClientOwner(MetricsClientOwner metricsClientOwner) {
        this.metricsClientOwner = metricsClientOwner;
    }

    /**
     * Null-object owner: each call only logs that no metrics client is registered.
     */
    private static class EmptyMetricsClientOwner implements MetricsClientOwner {

        @Override
        public void startMetricsClient() {
            log.info("No metrics client registered for the Remote Engine, nothing to start");
        }

        @Override
        public void shutdownMetricsClient() {
            log.info("No metrics client registered for the Remote Engine, nothing to shut down");
        }

        @Override
        public void updateMetricsClient() {
            log.info("No metrics client registered for the Remote Engine, nothing to update");
        }
    }
}
