/*
 * Holds the state of one execution as reported through StateReport: the current and previous
 * ExecutionState, a microservice port and relative path, output text, and an error message with
 * its Throwable. Every field starts null and is set without validation. The setErrorMessage
 * overloads build the message with SLF4J's MessageFormatter, which fills each {} placeholder with
 * the arguments in order.
 */
package org.talend.ipaas.rt.dsrunner.impl;

import org.slf4j.helpers.MessageFormatter;
import org.talend.ipaas.rt.dsrunner.common.ExecutionState;
import org.talend.ipaas.rt.dsrunner.common.StateReport;

public class StateReportImpl implements StateReport {

    private ExecutionState executionState;
    private ExecutionState previousState;
    private Integer portNumber;
    private String relativePath;
    private String outputMessage;
    private String errorMessage;
    private Throwable error;

    @Override
    public ExecutionState getExecutionState() {
        return executionState;
    }

    @Override
    public ExecutionState getPreviousState() {
        return previousState;
    }

    @Override
    public Integer getMsPortNumber() {
        return portNumber;
    }

    public String getMsRelativePath() {
        return relativePath;
    }

    public String getOutputMessage() {
        return outputMessage;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    public void setExecutionState(ExecutionState executionState) {
        this.executionState = executionState;
    }

    @Override
    public void setPreviousState(ExecutionState previousState) {
        this.previousState = previousState;
    }

    @Override
    public void setPortNumber(Integer portNumber) {
        this.portNumber = portNumber;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public void setOutputMessage(String outputMessage) {
        this.outputMessage = outputMessage;
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public void setError(Throwable error) {
        this.error = error;
    }

    @Override
    public void setErrorMessage(String format, Object arg) {
        // For example, "Port {} busy" with 8080 gives "Port 8080 busy". Each call replaces the
        // earlier message rather than appending to it.
        errorMessage = MessageFormatter.format(format, arg).getMessage();
    }

    /**
     * Only the message text is set; the error field is left as it was, so the cause has to be
     * stored through setError.
     */
    public void setErrorMessage(String format, Object arg1, Object arg2) {
        errorMessage = MessageFormatter.format(format, arg1, arg2).getMessage();
    }

    public void setErrorMessage(String format, Object... arguments) {
        // If there are fewer arguments than placeholders, the remaining {} stay in the message as
        // written.
        errorMessage = MessageFormatter.arrayFormat(format, arguments).getMessage();
    }

}
