/*
 * Result of a runner call: current and previous ExecutionState, microservice port, output text and
 * error details.
 */
package org.talend.ipaas.rt.dsrunner.common;

public interface StateReport {

    ExecutionState getExecutionState();

    ExecutionState getPreviousState();

    int getMsPortNumber();

    String getOutputMessage();

    String getErrorMessage();

    Throwable getError();
}
