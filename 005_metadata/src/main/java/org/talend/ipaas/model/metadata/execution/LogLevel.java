/*
 * Log severity levels, declared from OFF through ALL, so ordinal order follows this list.
 */
package org.talend.ipaas.model.metadata.execution;

public enum LogLevel {
    OFF,
    FATAL,
    ERROR,
    WARN,	/* Warning conditions */
    INFO,
    DEBUG,
    TRACE,
    ALL
}
