/*
 * Stand-in for the vendor's observability library (org.talend.observability.common), which is not
 * served: only the members the engine calls.
 */
package org.talend.observability.common.model;

import java.util.Collections;
import java.util.Dictionary;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Map;

import org.talend.observability.common.model.property.BooleanProperty;

/**
 * The observability configuration: the properties of its configuration pid.
 */
public class ObservabilityConfig {

    private final Hashtable<String, Object> properties = new Hashtable<>();

    public ObservabilityConfig() {
    }

    public ObservabilityConfig(Map<String, ?> properties) {
        if (null != properties) {
            properties.forEach((k, v) -> {
                if (null != v) {
                    this.properties.put(k, v);
                }
            });
        }
    }

    public ObservabilityConfig(Dictionary<String, Object> properties) {
        if (null != properties) {
            Collections.list(properties.keys()).forEach(k -> this.properties.put(k, properties.get(k)));
        }
    }

    public boolean isOmcEnabled() {
        return BooleanProperty.OMC_ENABLED.getValueOrDefault(properties);
    }

    public boolean isOmcForRemoteEngineEnabled() {
        return BooleanProperty.OMC_REMOTE_ENGINE_ENABLED.getValueOrDefault(properties);
    }

    public boolean hasOmcStatusChanged(ObservabilityConfig other) {
        return isOmcEnabled() != other.isOmcEnabled();
    }

    public boolean hasObservabilityForRemoteEngineStatusChanged(ObservabilityConfig other) {
        return isOmcForRemoteEngineEnabled() != other.isOmcForRemoteEngineEnabled();
    }

    public boolean isDisableFeatureUpdate() {
        return BooleanProperty.FEATURE_UPDATE_DISABLED.getValueOrDefault(properties);
    }

    /**
     * Each feature is wanted when OMC is enabled and its own setting is on.
     */
    public Map<ObservabilityFeature, Boolean> getFeaturesConfig() {
        Map<ObservabilityFeature, Boolean> features = new EnumMap<>(ObservabilityFeature.class);
        for (ObservabilityFeature feature : ObservabilityFeature.values()) {
            features.put(feature, isOmcEnabled() && feature.getProperty().getValueOrDefault(properties));
        }
        return features;
    }

    public Dictionary<String, Object> toDictionary() {
        return new Hashtable<>(properties);
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
