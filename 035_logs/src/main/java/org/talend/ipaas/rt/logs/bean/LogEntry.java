/*
 * Immutable record of one log line tied to a task and one of its executions. It carries severity,
 * log type, a zoned timestamp, the message text and the bundle name and version. Every field is
 * set once by the constructor and read back through plain getters.
 */
package org.talend.ipaas.rt.logs.bean;

import java.time.ZonedDateTime;

public class LogEntry {

    private final String taskId;
    private final String executionId;
    private final String severity;
    private final String logType;
    private final ZonedDateTime logTimestamp;
    private final String logMessage;
    private final String bundleName;
    private final String bundleVersion;

    /**
     * Stores each argument as given, with no checks, so null values or empty strings are kept as
     * they are and come back unchanged from the getters.
     */
    public LogEntry(String taskId, String executionId, String severity, String logType, ZonedDateTime logTimestamp,
                    String logMessage, String bundleName, String bundleVersion) {
        this.taskId = taskId;
        this.executionId = executionId;
        this.severity = severity;
        this.logType = logType;
        this.logTimestamp = logTimestamp;
        this.logMessage = logMessage;
        this.bundleName = bundleName;
        this.bundleVersion = bundleVersion;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getExecutionId() {
        return executionId;
    }

    public String getSeverity() {
        return severity;
    }

    public String getLogType() {
        return logType;
    }

    public ZonedDateTime getLogTimestamp() {
        return logTimestamp;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }
}
