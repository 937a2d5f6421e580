/*
 * Stand-in for the vendor's observability library (org.talend.observability.common), which is not
 * served: only the members the engine calls.
 */
package org.talend.observability.common.model.property;

import java.util.Dictionary;

/**
 * The text settings of observability, with their keys and defaults.
 */
public enum StringProperty {

    OMC_HOST("omc.host", "localhost");

    private final String key;

    private final String defaultValue;

    StringProperty(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getValueOrDefault(Dictionary<String, Object> properties) {
        String value = PropertyValues.get(properties, key);
        return null == value ? defaultValue : value;
    }
}
