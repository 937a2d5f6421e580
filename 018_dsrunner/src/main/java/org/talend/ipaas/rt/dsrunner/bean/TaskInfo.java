/*
 * Identifies one task execution by execution id, name, task id and version, with equality based on
 * the execution id alone. The four-argument constructor requires both ids. The no-argument
 * constructor and the setters let Jackson build it field by field.
 */
package org.talend.ipaas.rt.dsrunner.bean;

import org.talend.ipaas.rt.dsrunner.common.ExecutionIdentityInfo;

/**
 * Class which contains some TaskInfo which identifies a task execution
 */
public class TaskInfo implements ExecutionIdentityInfo {
    
    private String taskExecutionId;
    
    private String taskName;
    
    private String taskId;

    private String taskVersion;
    
    public TaskInfo(String taskExecutionId, String taskName, String taskId, String taskVersion) {
        // Name and version may be null, but the two ids may not.
        if (taskExecutionId == null || taskId == null) {
            throw new NullPointerException("Illegal null parameter. ");
        }
        
        this.taskExecutionId = taskExecutionId;
        this.taskName = taskName;
        this.taskId = taskId;
        this.taskVersion = taskVersion;
    }
    
    /**
     * Equal to any ExecutionIdentityInfo of any class with the same execution id, ignoring name,
     * id and version. Two records that differ only in version are therefore equal.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ExecutionIdentityInfo
                && taskExecutionId.equals(((ExecutionIdentityInfo) other).getTaskExecutionId());
    }

    /**
     * Hashes the same single field that equals compares, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        return taskExecutionId.hashCode();
    }

    public TaskInfo() {

    }

    @Override
    public String getTaskExecutionId() {
        return taskExecutionId;
    }

    @Override
    public String getTaskName() {
        return taskName;
    }
    
    @Override
    public String getTaskId() {
        return taskId;
    }
    
    @Override
    public String getTaskVersion() {
        return taskVersion;
    }
    
    public void setTaskExecutionId(String taskExecutionId) {
        this.taskExecutionId = taskExecutionId;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
    
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
    
    public void setTaskVersion(String taskVersion) {
        this.taskVersion = taskVersion;
    }
}
