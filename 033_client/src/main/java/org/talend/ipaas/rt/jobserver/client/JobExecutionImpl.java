/*
 * Adapts a remote IJobExecution to the JobExecution interface. State and exit code are read live
 * from the wrapped object on each call, while the combined output and error text and the reject
 * file path are set by the caller.
 */
package org.talend.ipaas.rt.jobserver.client;

import java.io.IOException;
import java.nio.file.Path;

import org.talend.ipaas.rt.flow.controller.JobExecution;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JOB_EXECUTION_STATE;

public class JobExecutionImpl implements JobExecution {

    private final IJobExecution jobExecution;

    private Path fileReject;

    private String outErrMessage;

    public JobExecutionImpl(IJobExecution jobExecution) {
        this.jobExecution = jobExecution;
    }


    /**
     * Error and output share one field, so both getters return the same text set through
     * setOutErrMessage; it is null until set.
     */
    @Override
    public String getErrorMessage() throws IOException {
        return outErrMessage;
    }

    @Override
    public String getOutputMessage() throws IOException {
        return outErrMessage;
    }

    public void setOutErrMessage(String outErrMessage) {
        this.outErrMessage = outErrMessage;
    }

    @Override
    public boolean isStoppedWithError() {
        return jobExecution.getJobState().isStoppedWithError();
    }

    @Override
    public boolean isUnableToRun() {
        return this.jobExecution.getJobState().isUnableToRun();
    }

    /**
     * KILLING also counts, so this is true while a kill is still in progress.
     */
    @Override
    public boolean isKilled() {
        return this.jobExecution.getJobState() == JOB_EXECUTION_STATE.KILLED || this.jobExecution.getJobState() == JOB_EXECUTION_STATE.KILLING;
    }

    @Override
    public Integer getExitCode() {
        return this.jobExecution.getExitCode();
    }

    @Override
    public Path getFileReject() {
        return fileReject;
    }

    public void setFileReject(Path fileReject) {
        this.fileReject = fileReject;
    }
}
