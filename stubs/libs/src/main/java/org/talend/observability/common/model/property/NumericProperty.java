/*
 * Stand-in for the vendor's observability library (org.talend.observability.common), which is not
 * served: only the members the engine calls.
 */
package org.talend.observability.common.model.property;

import java.util.Dictionary;
import java.util.Map;

/**
 * The numeric settings of observability, with their keys and defaults. The port of the metrics
 * collector is the engine's HTTP port (pax-web configuration).
 */
public enum NumericProperty {

    PUSH_FREQUENCY_MS("omc.push.frequency_ms", 60_000),
    OMC_PORT("org.osgi.service.http.port", 8181);

    private final String key;

    private final int defaultValue;

    NumericProperty(String key, int defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public int from(String value) {
        return null == value || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }

    public int getValueOrDefault(Map<String, ?> properties) {
        return from(PropertyValues.get(properties, key));
    }

    public int getValueOrDefault(Dictionary<String, Object> properties) {
        return from(PropertyValues.get(properties, key));
    }
}
