/*
 * Carries one resolved log record from the socket server that received it to the worker that
 * writes it: stream id, execution id, target logger, level, message and extra properties. A
 * special terminator instance marks the end of a stream; all of its fields except the stream id
 * are null.
 */
package org.talend.ipaas.rt.jobserver.client;

import java.util.Map;

import org.apache.log4j.Level;
import org.slf4j.Logger;

/**
 * Log context to transfer information between log server receiving data from appender and worker which is doing actual logging
 *
 */
public class LogContext {

    private String streamId;

    private String executionId;

    private Logger logger;

    private Level logLevel;

    private String msg;

    private Map<String, Object> properties;

    /**
     * Ordinary contexts return false. Only the instance built by buildStreamTerminatorLogContext
     * returns true, and its getters other than getStreamId return null.
     */
    public boolean terminator() {
        return false;
    }

    public static LogContext buildStreamTerminatorLogContext(String streamId) {
        return new LogContext(streamId, null, null, null, null, null) {
            @Override
            public boolean terminator() {
                return true;
            }
        };
    }

    /**
     * The message is the only field that can change after construction.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    public LogContext(String streamId, String executionId, Logger logger, Level logLevel, String msg, Map<String, Object> properties) {
        this.streamId = streamId;
        this.executionId = executionId;
        this.logger = logger;
        this.logLevel = logLevel;
        this.msg = msg;
        this.properties = properties;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getExecutionId() {
        return executionId;
    }

    public Logger getLogger() {
        return logger;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public String getMsg() {
        return msg;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

}
