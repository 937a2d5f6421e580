package org.talend.ipaas.rt.flow.controller;

import java.nio.file.Path;

/**
 * Receives lifecycle callbacks for a flow execution, keyed by flow id, version and execution id.
 */
public interface FlowExecutionListener {

    /**
     * Called when a new task is going to be started
     *
     * @param jobName
     * @param jobVersion
     * @param flowExecutionId
     * @return flowInfo that contains elements needed to run the flow
     */
    FlowExecutionInfo taskStarted(String jobName, String jobVersion, String flowExecutionId);

    /**
     * Called when a flow is ending in error. The flow tasks may have not been started yet.
     *
     * @param flowId
     * @param flowVersion
     * @param flowExecutionId
     * @param error
     */
    void taskFailed(String flowId, String flowVersion, String flowExecutionId, Throwable error);

    /**
     * Called when all tasks have completed
     *
     * @param flowId
     * @param flowVersion
     * @param flowExecutionId
     */
    void taskCompleted(String flowId, String flowVersion, String flowExecutionId);

    /**
     * Called when the job controller join is finished it returns the info to report the job status.
     *
     * @param flowId
     * @param flowVersion
     * @param flowExecutionId
     * @return the flow info
     */
    FlowExecutionInfo jobJoining(String flowId, String flowVersion, String flowExecutionId);

    /**
     * Called when the {@code JobController} is going to be run
     *
     * @param flowId
     * @param flowVersion
     * @param flowExecutionId
     */
    void jobStarting(String flowId, String flowVersion, String flowExecutionId);

    /**
     * Called when the {@code JobController} has been successfully run
     *
     * @param flowId
     * @param flowVersion
     * @param flowExecutionId
     */
    void jobStarted(String flowId, String flowVersion, String flowExecutionId);

    /**
     * Called when the {@code JobController} finished successfully
     *
     * @param flowId
     * @param flowVersion
     * @param flowExecutionId
     * @param rejectFilePath
     */
    void jobCompleted(String flowId, String flowVersion, String flowExecutionId, Path rejectFilePath);

}
