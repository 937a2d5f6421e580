/*
 * Stand-in for the vendor's observability library (org.talend.observability.common), which is not
 * served: only the members the engine calls.
 */
package org.talend.observability.common.model.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The list settings of observability (comma separated), with their keys; the default is empty.
 */
public enum CollectionProperty {

    JVM_ALLOWLIST("omc.jvm.allowlist");

    private final String key;

    CollectionProperty(String key) {
        this.key = key;
    }

    public String inline(Set<String> values) {
        return String.join(",", values);
    }

    public Set<String> from(String value) {
        if (null == value) {
            return Collections.emptySet();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Set<String> getValueOrDefault(Map<String, ?> properties) {
        return from(PropertyValues.get(properties, key));
    }

    public Set<String> getValueOrDefault(Dictionary<String, Object> properties) {
        return from(PropertyValues.get(properties, key));
    }
}
