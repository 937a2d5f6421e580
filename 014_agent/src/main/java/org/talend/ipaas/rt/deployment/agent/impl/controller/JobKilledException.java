/*
 * Signals a task failure caused by a killed job: it passes the execution id to the parent with
 * code -1 and no cause, and builds its own message from that id.
 */
package org.talend.ipaas.rt.deployment.agent.impl.controller;

/**
 * Simple extension to {@link FlowExecutionException} to designate killed Jobs
 */
public class JobKilledException extends FlowExecutionException {

    private static final long serialVersionUID = 5737409221059670108L;

    private final String execution;

    public JobKilledException(String execution) {
        super(execution, -1, null);
        this.execution = execution;
    }

    @Override
    public String getMessage() {
        return "Task execution " + execution + " failed because job execution was killed";
    }
}
