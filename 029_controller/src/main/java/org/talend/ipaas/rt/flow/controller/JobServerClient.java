package org.talend.ipaas.rt.flow.controller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

/**
 * A job is named by its remote id, a stop by the flow execution id; every operation may throw
 * IOException.
 */
public interface JobServerClient {

    boolean isJobDeployed(String jobRemoteId) throws IOException;

    void deployJob(String jobRemoteId, String projectName, String jobName, String checksum, InputStream job) throws IOException;

    /**
     * The listener passed here receives callbacks while the job executes.
     */
    JobExecution executeJob(String jobRemoteId,
            Map<String, ParameterValue> params,
            Collection<String> sensitiveValues,
            FlowExecutionInfo flowInfo,
            FlowExecutionListener listener) throws IOException;

    /**
     * Reattaches to a run already under way through its executionId instead of starting a new one.
     */
    JobExecution joinJobExecution(String jobRemoteId,
            String executionId,
            FlowExecutionListener listener) throws IOException;

    void stopJob(String flowExecutionId) throws IOException;

}
