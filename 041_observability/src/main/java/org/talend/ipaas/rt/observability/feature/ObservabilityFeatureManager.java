/*
 * Installs or uninstalls Karaf features so that their running state matches the feature flags in
 * the main observability settings. init compares those flags with the current states. If any
 * differ, it marks the monitor as pending and writes the same settings back, leaving the install
 * work to the update callback. updateOmcFeatures builds the difference the same way, applies each
 * entry, then clears the pending flag. destroy sets a stop flag, so later updates are skipped.
 */
package org.talend.ipaas.rt.observability.feature;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.karaf.features.Feature;
import org.apache.karaf.features.FeatureState;
import org.apache.karaf.features.FeaturesService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.observability.monitoring.ObservabilityServiceMonitorImpl;
import org.talend.observability.common.configuration.dao.ObservabilityConfigDao;
import org.talend.observability.common.model.ObservabilityConfig;
import org.talend.observability.common.model.ObservabilityFeature;

public class ObservabilityFeatureManager {

    private static final Logger log = LoggerFactory.getLogger(ObservabilityFeatureManager.class);

    /**
     * Set by destroy or the setter and checked only in updateOmcFeatures.
     */
    private boolean stopped;

    private FeaturesService featuresService;

    private ObservabilityConfigDao observabilityConfigDao;

    private ObservabilityServiceMonitorImpl observabilityServiceMonitor;

    public void init() {
        ObservabilityConfig observabilityConfig = observabilityConfigDao.getConfig();
        // The difference is used only to decide whether to write; the settings written are the
        // ones just read, unchanged.
        Map<ObservabilityFeature, Boolean> configToApply = getPropertiesToUpdate(observabilityConfig.getFeaturesConfig());
        if (!configToApply.isEmpty()) {
            // Marked pending before that write, as its update callback, which clears the flag, may
            // run before the write returns.
            observabilityServiceMonitor.waitForObservabilityFeaturesInstallation(true);
            observabilityConfigDao.updateProperties(observabilityConfig);
        }
    }

    public void destroy() {
        stopped = true;
        log.info("Observability feature manager stopped");
    }

    public void updateOmcFeatures(Map<String, ?> properties) {
        // The configuration is built before the stop check, so a bad property map fails even while
        // stopping.
        ObservabilityConfig observabilityConfig = new ObservabilityConfig((Map) properties);
        if (stopped) {
            log.info("Bundle is stopping: Observability update features functionality - skipped");
        } else if (observabilityConfig.isDisableFeatureUpdate()) {
            log.info("Observability update features functionality - disabled");
        } else {
            Map<ObservabilityFeature, Boolean> configToApply = getPropertiesToUpdate(observabilityConfig.getFeaturesConfig());
            log.info("OMC features configs to apply: {}", configToApply);
            // Each feature is handled on its own; failures are logged inside processOmcFeature, so
            // the loop continues and the pending flag below is still cleared.
            configToApply.forEach(this::processOmcFeature);
            observabilityServiceMonitor.waitForObservabilityFeaturesInstallation(false);
        }
    }

    private Map<ObservabilityFeature, Boolean> getPropertiesToUpdate(Map<ObservabilityFeature, Boolean> updatedConfig) {
        Map<ObservabilityFeature, Boolean> currentConfig = getCurrentOMCFeaturesStates();
        log.info("OMC features states: {}", currentConfig);
        Map<ObservabilityFeature, Boolean> configWithStoppedDependentFeatures = stopDependentFeatures(updatedConfig);
        log.info("Config with applied stop feature dependencies: {}", configWithStoppedDependentFeatures);
        // keep only the features whose requested state differs from the current one
        configWithStoppedDependentFeatures.entrySet().removeIf(f -> f.getValue().equals(currentConfig.get(f.getKey())));
        return configWithStoppedDependentFeatures;
    }

    /**
     * Only the Started state counts as true; features whose lookup throws are left out of the map
     * instead of being recorded as false.
     */
    private Map<ObservabilityFeature, Boolean> getCurrentOMCFeaturesStates() {
        Map<ObservabilityFeature, Boolean> currentStates = new HashMap<>();
        Arrays.stream(ObservabilityFeature.values()).forEach(f -> {
            try {
                Feature feature = featuresService.getFeature(f.getFeatureName());
                FeatureState state = featuresService.getState(feature.getId());
                currentStates.put(f, FeatureState.Started.equals(state));
            } catch (Exception e) {
                log.warn("Can't find OMC feature {}", f.getFeatureName());
            }
        });
        return currentStates;

    }

    /**
     * Example: {X:false}, where X lists Y as a dependent, becomes {X:false, Y:false}, overriding
     * even Y:true. Only the input map is checked, so a dependent forced to false here does not in
     * turn stop its own dependents.
     */
    private Map<ObservabilityFeature, Boolean> stopDependentFeatures(Map<ObservabilityFeature, Boolean> config) {
        Map<ObservabilityFeature, Boolean> configToApply = new HashMap<>(config);

        Stream.of(ObservabilityFeature.values()).forEach(feature -> {
            // A null entry means the feature was not mentioned; only an explicit false stops its
            // dependents.
            if (Objects.nonNull(config.get(feature)) && !config.get(feature)) {
                feature.getDependentFeaturesToStop().forEach(toStop -> {
                    configToApply.put(toStop, false);
                });
            }
        });

        return configToApply;
    }

    private void processOmcFeature(ObservabilityFeature omcFeature, Boolean enabled) {
        try {
            if (enabled) {
                log.info("Installing feature {}", omcFeature.getFeatureName());
                // NoAutoRefreshBundles keeps Karaf from refreshing already-wired bundles during
                // the install.
                featuresService.installFeature(omcFeature.getFeatureName(),
                        EnumSet.of(FeaturesService.Option.NoAutoRefreshBundles));
                log.info("Feature {} was installed", omcFeature.getFeatureName());
            } else {
                log.info("Uninstalling feature {}", omcFeature.getFeatureName());
                featuresService.uninstallFeature(omcFeature.getFeatureName(),
                        EnumSet.of(FeaturesService.Option.NoAutoRefreshBundles));
                log.info("Feature {} was uninstalled", omcFeature.getFeatureName());
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so one failing feature does not stop the
            // others.
            log.warn("Can't install/uninstall feature {} because of {}", omcFeature.getFeatureName(), e.getMessage(), e);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public FeaturesService getFeaturesService() {
        return featuresService;
    }

    public ObservabilityConfigDao getObservabilityConfigDao() {
        return observabilityConfigDao;
    }

    public ObservabilityServiceMonitorImpl getObservabilityServiceMonitor() {
        return observabilityServiceMonitor;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setFeaturesService(FeaturesService featuresService) {
        this.featuresService = featuresService;
    }

    public void setObservabilityConfigDao(ObservabilityConfigDao observabilityConfigDao) {
        this.observabilityConfigDao = observabilityConfigDao;
    }

    public void setObservabilityServiceMonitor(ObservabilityServiceMonitorImpl observabilityServiceMonitor) {
        this.observabilityServiceMonitor = observabilityServiceMonitor;
    }

}
