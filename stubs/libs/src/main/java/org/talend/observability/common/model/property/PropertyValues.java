/*
 * Stand-in for the vendor's observability library (org.talend.observability.common), which is not
 * served: only the members the engine calls.
 */
package org.talend.observability.common.model.property;

import java.util.Dictionary;
import java.util.Map;

/**
 * Reads a property as text from a configuration map or dictionary; null when absent or blank.
 */
final class PropertyValues {

    private PropertyValues() {
    }

    static String get(Dictionary<String, ?> properties, String key) {
        return null == properties ? null : text(properties.get(key));
    }

    static String get(Map<String, ?> properties, String key) {
        return null == properties ? null : text(properties.get(key));
    }

    private static String text(Object value) {
        return null == value || String.valueOf(value).trim().isEmpty() ? null : String.valueOf(value).trim();
    }
}
