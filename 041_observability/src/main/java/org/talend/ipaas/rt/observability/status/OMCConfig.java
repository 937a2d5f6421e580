/*
 * Keeps the last known OMC push frequency and JVM allowlist, and reports whether a new property
 * map differs from them. Values are stored parsed: an int and a set of strings. They are converted
 * from and to strings through the shared NumericProperty and CollectionProperty helpers.
 */
package org.talend.ipaas.rt.observability.status;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.talend.observability.common.model.property.CollectionProperty;
import org.talend.observability.common.model.property.NumericProperty;

public class OMCConfig {

    private int pushFrequencyMs;

    private Set<String> jvmAllowlist = Collections.emptySet();

    public String getPushFrequencyMs() {
        return String.valueOf(pushFrequencyMs);
    }

    public void setPushFrequencyMs(String pushFrequencyMs) {
        this.pushFrequencyMs = NumericProperty.PUSH_FREQUENCY_MS.from(pushFrequencyMs);
    }

    public String getJvmAllowlist() {
        return CollectionProperty.JVM_ALLOWLIST.inline(jvmAllowlist);
    }

    public void setJvmAllowlist(String jvmAllowlist) {
        this.jvmAllowlist = CollectionProperty.JVM_ALLOWLIST.from(jvmAllowlist);
    }

    public boolean hasPushFrequencyChanged(Map<String, ?> configurations) {
        // A missing key resolves to the property's default, so removing it counts as a change only
        // if the stored value differs from that default.
        int currentPushFrequencyMs = NumericProperty.PUSH_FREQUENCY_MS.getValueOrDefault(configurations);
        return pushFrequencyMs != currentPushFrequencyMs;
    }

    public boolean hasJvmAllowlistChanged(Map<String, ?> configurations) {
        Set<String> currentJvmAllowlist = CollectionProperty.JVM_ALLOWLIST.getValueOrDefault(configurations);
        // Set equality ignores element order, so reordering the same allowlist entries is not a
        // change.
        return !jvmAllowlist.equals(currentJvmAllowlist);
    }

    /**
     * Absent keys reset each field to its default rather than keeping the old value.
     */
    public void updateConfigWithProperties(Map<String, ?> properties) {
        pushFrequencyMs = NumericProperty.PUSH_FREQUENCY_MS.getValueOrDefault(properties);
        jvmAllowlist = CollectionProperty.JVM_ALLOWLIST.getValueOrDefault(properties);
    }
}
