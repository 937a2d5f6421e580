package org.talend.ipaas.rt.deployment.agent.impl.controller;

/**
 * A task execution that failed in its job: the execution id, the job's exit code (-1 when there is
 * none) and the reason.
 */
public class FlowExecutionException extends Exception {

    private static final long serialVersionUID = -2707395162858155187L;

    private final String flowExecutionId;

    private final int exitCode;

    public FlowExecutionException(String flowExecutionId, int exitCode, Throwable cause) {
        super(cause);
        this.flowExecutionId = flowExecutionId;
        this.exitCode = exitCode;
    }

    /**
     * The reason's own text, which the task reports as its error message.
     */
    @Override
    public String getMessage() {
        // With no cause, the message is built from the id and the exit code. With a cause, it is
        // the cause's message, which may be null.
        return null == getCause() ? "Task execution " + flowExecutionId + " failed with exit code " + exitCode
                : getCause().getMessage();
    }
}
