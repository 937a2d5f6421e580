/*
 * Mutable record of log progress for one task execution. It holds the task and execution ids, a
 * last written file name, a current file path and position, preview and finished flags, and
 * epoch-second timestamps. It can be built empty, from a LogExecutionId, from ids plus a start
 * time, or from a Jackson JsonNode. The JSON form requires some keys and lets others be left out.
 * Setters change any field after construction, and the two id accessors rebuild a LogExecutionId
 * from the current ids.
 */
package org.talend.ipaas.rt.logs.bean;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Has no equals or hashCode override, so two states with the same ids compare only by identity.
 */
public class LogExecutionState {

    private String taskId;
    private String taskExecutionId;
    private String lastWrittenFilename;
    private String currentFilePath;
    /**
     * Only the three-argument constructor sets this to true. Otherwise it comes from the JSON node
     * or a setter, and is false by default.
     */
    private boolean preview;
    private boolean jobIsFinished;

    /**
     * The four long fields default to 0 until a constructor or setter assigns them. The id-only
     * constructors leave them at 0.
     */
    private long currentFilePosition;
    private long taskExecutionStartedEpochSeconds;
    private long lastUpdateEpochSeconds;
    private long jobIsFinishedEpochSeconds;

    /**
     * Leaves every string null, both flags false and all numbers 0. Callers fill in values through
     * the setters.
     */
    public LogExecutionState() {
    }

    /**
     * Copies only the two ids from the given LogExecutionId. Preview stays false and the file
     * fields stay null.
     */
    public LogExecutionState(LogExecutionId logExecutionId) {
        this.taskId = logExecutionId.getTaskId();
        this.taskExecutionId = logExecutionId.getTaskExecutionId();
    }

    public LogExecutionState(String taskId, String taskExecutionId, long taskExecutionStartedEpochSeconds) {
        this.taskId = taskId;
        this.taskExecutionId = taskExecutionId;
        this.taskExecutionStartedEpochSeconds = taskExecutionStartedEpochSeconds;
        this.preview = true;
    }

    /**
     * The keys taskId, taskExecutionId, preview, currentFilePosition,
     * taskExecutionStartedEpochSeconds and lastUpdateEpochSeconds must be present. get returns
     * null for a missing key, so reading one of them throws a NullPointerException.
     */
    public LogExecutionState(JsonNode logExecutionStateNode) {
        this.taskId = logExecutionStateNode.get("taskId").asText();
        this.taskExecutionId = logExecutionStateNode.get("taskExecutionId").asText();
        // A missing key and a node whose text is "null" both give a Java null. For example, an
        // explicit JSON null reads as "null" through asText and becomes null, not the four-letter
        // string.
        this.lastWrittenFilename = logExecutionStateNode.get("lastWrittenFilename") == null
                || logExecutionStateNode.get("lastWrittenFilename").asText().equals("null") ? null : logExecutionStateNode.get("lastWrittenFilename").asText();
        this.currentFilePath = logExecutionStateNode.get("currentFilePath") == null
                || logExecutionStateNode.get("currentFilePath").asText().equals("null") ? null : logExecutionStateNode.get("currentFilePath").asText();
        this.preview = logExecutionStateNode.get("preview").asBoolean();
        // Missing jobIsFinished defaults to false, so older JSON without the finished fields can
        // still be read.
        this.jobIsFinished = logExecutionStateNode.get("jobIsFinished") == null ?
                false : logExecutionStateNode.get("jobIsFinished").asBoolean();
        // longValue on a non-numeric node, such as a quoted number, gives 0 and not a parsed
        // value.
        this.currentFilePosition = logExecutionStateNode.get("currentFilePosition").longValue();
        this.taskExecutionStartedEpochSeconds = logExecutionStateNode.get("taskExecutionStartedEpochSeconds").longValue();
        this.lastUpdateEpochSeconds = logExecutionStateNode.get("lastUpdateEpochSeconds").longValue();
        // Missing jobIsFinishedEpochSeconds defaults to 0, matching the unset value of the other
        // constructors.
        this.jobIsFinishedEpochSeconds = logExecutionStateNode.get("jobIsFinishedEpochSeconds") == null ?
                0 : logExecutionStateNode.get("jobIsFinishedEpochSeconds").longValue();
    }

    /**
     * Goes through the getters, while toLogExecutionId reads the fields directly. Both return a
     * new LogExecutionId from the current ids on each call.
     */
    public LogExecutionId getLogExecutionId() {
        return new LogExecutionId(getTaskId(), getTaskExecutionId());
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskExecutionId() {
        return taskExecutionId;
    }

    public void setTaskExecutionId(String taskExecutionId) {
        this.taskExecutionId = taskExecutionId;
    }

    public String getLastWrittenFilename() {
        return lastWrittenFilename;
    }

    public void setLastWrittenFilename(String lastWrittenFilename) {
        this.lastWrittenFilename = lastWrittenFilename;
    }

    public String getCurrentFilePath() {
        return currentFilePath;
    }

    public void setCurrentFilePath(String currentFilePath) {
        this.currentFilePath = currentFilePath;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public boolean isJobIsFinished() {
        return jobIsFinished;
    }

    public void setJobIsFinished(boolean jobIsFinished) {
        this.jobIsFinished = jobIsFinished;
    }

    public long getCurrentFilePosition() {
        return currentFilePosition;
    }

    public void setCurrentFilePosition(long currentFilePosition) {
        this.currentFilePosition = currentFilePosition;
    }

    public long getLastUpdateEpochSeconds() {
        return lastUpdateEpochSeconds;
    }

    public void setLastUpdateEpochSeconds(long lastUpdateEpochSeconds) {
        this.lastUpdateEpochSeconds = lastUpdateEpochSeconds;
    }

    public long getTaskExecutionStartedEpochSeconds() {
        return taskExecutionStartedEpochSeconds;
    }

    public void setTaskExecutionStartedEpochSeconds(long taskExecutionStartedEpochSeconds) {
        this.taskExecutionStartedEpochSeconds = taskExecutionStartedEpochSeconds;
    }

    public long getJobIsFinishedEpochSeconds() {
        return this.jobIsFinishedEpochSeconds;
    }

    public void setJobIsFinishedEpochSeconds(long jobIsFinishedEpochSeconds) {
        this.jobIsFinishedEpochSeconds = jobIsFinishedEpochSeconds;
    }

    public LogExecutionId toLogExecutionId() {
        return new LogExecutionId(this.taskId, this.taskExecutionId);
    }

    /**
     * Prints every field, including nulls as "null", in a single line for logging.
     */
    @Override
    public String toString() {
        return "LogExecutionState{" +
                "taskId='" + taskId + '\'' +
                ", taskExecutionId='" + taskExecutionId + '\'' +
                ", lastWrittenFilename='" + lastWrittenFilename + '\'' +
                ", currentFilePath='" + currentFilePath + '\'' +
                ", preview=" + preview +
                ", jobIsFinished=" + jobIsFinished +
                ", currentFilePosition=" + currentFilePosition +
                ", taskExecutionStartedEpochSeconds=" + taskExecutionStartedEpochSeconds +
                ", lastUpdateEpochSeconds=" + lastUpdateEpochSeconds +
                ", jobIsFinishedEpochSeconds=" + jobIsFinishedEpochSeconds +
                '}';
    }
}
