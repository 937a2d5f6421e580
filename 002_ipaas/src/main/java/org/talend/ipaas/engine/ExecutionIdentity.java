/*
 * Immutable key for one flow execution, made of flow id, version and execution id. Each part is
 * rejected when null or whitespace-only. Lombok adds getters and value equality, and it builds the
 * builder over the validating constructor, so builder-made instances are checked too.
 */
package org.talend.ipaas.engine;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class ExecutionIdentity {
    private final String flowId;

    private final String flowVersion;

    private final String executionId;

    @Builder
    @SuppressWarnings("unused")
    public ExecutionIdentity(String flowId, String flowVersion, String executionId) {
        if(isBlank(flowId)) {
            throw new IllegalArgumentException("empty executable id");
        }
        if(isBlank(flowVersion)) {
            throw new IllegalArgumentException("empty executable version");
        }
        if(isBlank(executionId)) {
            throw new IllegalArgumentException("empty execution id");
        }
        this.flowId = flowId;
        this.flowVersion = flowVersion;
        this.executionId = executionId;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    @Override
    public String toString() {
        // Renders as flowId:flowVersion/executionId, for example f1:2/e9; the 70 is only the
        // initial buffer capacity.
        return new StringBuilder(70).append(flowId).append(':').append(flowVersion).append('/').append(executionId)
                .toString();
    }

    /**
     * @return immutable flow identity
     */
    public FlowIdentity toFlowIdentity() {
        // Drops the execution id. FlowIdentity repeats the blank checks, which pass here because
        // this constructor already checked both values.
        return new FlowIdentity(flowId, flowVersion);
    }
}
