/*
 * Stand-in for the vendor's observability library (org.talend.observability.common), which is not
 * served: only the members the engine calls.
 */
package org.talend.observability.common.model.property;

import java.util.Dictionary;

/**
 * The on/off settings of observability, with their keys and defaults.
 */
public enum BooleanProperty {

    OMC_ENABLED("omc.enabled", false),
    OMC_JOBS_ENABLED("omc.jobs.enabled", true),
    OMC_REMOTE_ENGINE_ENABLED("omc.remote.engine.enabled", true),
    OMC_APM_ENABLED("omc.apm.enabled", true),
    OMC_APPENDER_REST_ENABLED("omc.appender.rest.enabled", false),
    OMC_APPENDER_PROMETHEUS_ENABLED("omc.appender.prometheus.enabled", false),
    FEATURE_UPDATE_DISABLED("omc.feature.update.disabled", false);

    private final String key;

    private final boolean defaultValue;

    BooleanProperty(String key, boolean defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean getValueOrDefault(Dictionary<String, Object> properties) {
        String value = PropertyValues.get(properties, key);
        return null == value ? defaultValue : Boolean.parseBoolean(value);
    }
}
