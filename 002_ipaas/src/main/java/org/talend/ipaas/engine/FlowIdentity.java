/*
 * Immutable pair of flow id and version with value equality; it is what ExecutionIdentity reduces
 * to without its execution id. Both parts are rejected when null or whitespace-only.
 */
package org.talend.ipaas.engine;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
public class FlowIdentity {
    @Getter
    private final String flowId;

    @Getter
    private final String flowVersion;

    public FlowIdentity(String flowId, String flowVersion) {
        if(isBlank(flowId)) {
            throw new IllegalArgumentException("empty executable id");
        }
        if(isBlank(flowVersion)) {
            throw new IllegalArgumentException("empty executable version");
        }
        this.flowId = flowId;
        this.flowVersion = flowVersion;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    @Override
    public String toString() {
        // Renders as flowId:flowVersion, for example f1:2.
        return new StringBuilder(32).append(flowId).append(':').append(flowVersion).toString();
    }
}
