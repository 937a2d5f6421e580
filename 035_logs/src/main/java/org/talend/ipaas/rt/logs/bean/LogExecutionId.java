package org.talend.ipaas.rt.logs.bean;

import java.util.Objects;

/**
 * Identifies one task execution whose logs are replicated: a task id and an execution id. Used as a
 * map key, so equal ids give equal keys.
 */
public class LogExecutionId {

    private final String taskId;
    private final String taskExecutionId;

    public LogExecutionId(String taskId, String taskExecutionId) {
        this.taskId = taskId;
        this.taskExecutionId = taskExecutionId;
    }

    /**
     * Reads the ids from a JSON log file name, {@code <taskId>-<executionId>-yyyy-MM-dd-HH-NNN.json.log}: the task
     * id has no dash and the execution id is a UUID, five dash-separated parts. A name with fewer parts throws
     * ArrayIndexOutOfBoundsException.
     */
    public LogExecutionId(String logFileName) {
        // For "abc-11111111-2222-3333-4444-555555555555-<timestamp>.json.log", the task id is
        // "abc" and the execution id is the five UUID parts joined again.
        String[] split = logFileName.split("-");
        this.taskId = split[0];
        // Parts six onward, the timestamp and counter, are dropped. A task id that contains a dash
        // would shift every part.
        this.taskExecutionId = String.join("-", split[1], split[2], split[3], split[4], split[5]);
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskExecutionId() {
        return taskExecutionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LogExecutionId)) {
            return false;
        }
        LogExecutionId that = (LogExecutionId) o;
        return Objects.equals(taskId, that.taskId) && Objects.equals(taskExecutionId, that.taskExecutionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskId, taskExecutionId);
    }

    @Override
    public String toString() {
        // This output has exactly six dash parts, so the file-name constructor reads it back to an
        // equal id.
        return taskId + "-" + taskExecutionId;
    }
}
