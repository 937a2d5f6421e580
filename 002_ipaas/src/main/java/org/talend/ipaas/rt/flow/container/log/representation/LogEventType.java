/*
 * Labels a log record as a job status event or an RE_STATUS event.
 */
package org.talend.ipaas.rt.flow.container.log.representation;

public enum LogEventType {
    JOB_STATUS,
    RE_STATUS
}
