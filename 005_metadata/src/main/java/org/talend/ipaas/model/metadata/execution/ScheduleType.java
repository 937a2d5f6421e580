package org.talend.ipaas.model.metadata.execution;

/**
 * Type of a flow schedule; it tells which of the other FlowSchedule fields apply.
 */
public enum ScheduleType {
    /**
     * Written by constant name by default, so renaming a constant changes the serialized value.
     */
    ONCE,
    DAILY,
    WEEKLY,
    MONTHLY
}
