/*
 * Read-only identity of one execution: its id, task name, task id and version.
 */
package org.talend.ipaas.rt.dsrunner.common;

public interface ExecutionIdentityInfo {
    String getTaskExecutionId();

    String getTaskName();

    String getTaskId();

    String getTaskVersion();
}
