/*
 * Mutable report of one execution: its current and previous ExecutionState, microservice port and
 * relative path, output and error messages, and a Throwable. setErrorMessage has overloads that
 * take message arguments.
 */
package org.talend.ipaas.rt.dsrunner.common;

public interface StateReport {

    ExecutionState getExecutionState();

    ExecutionState getPreviousState();

    Integer getMsPortNumber();

    String getMsRelativePath();

    String getOutputMessage();

    String getErrorMessage();

    Throwable getError();

    void setExecutionState(final ExecutionState executionState);

    /**
     * @param previousState the previousState to set
     */
    void setPreviousState(ExecutionState previousState);

    void setErrorMessage(final String errorMessage);

    /**
     * The one- and two-argument overloads sit beside the varargs form, so calls with one or two
     * arguments resolve to them without building an array.
     */
    void setErrorMessage(final String message, final Object arg1);

    void setErrorMessage(final String message, final Object arg1, final Object arg2);

    void setErrorMessage(final String message, final Object... args);

    void setError(final Throwable error);

    void setOutputMessage(final String outputMessage);

    void setPortNumber(final Integer portNumber);

    void setRelativePath(final String relativePath);

}
