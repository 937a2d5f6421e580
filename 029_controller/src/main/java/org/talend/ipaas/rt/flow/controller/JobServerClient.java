package org.talend.ipaas.rt.flow.controller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

/**
 * All operations are keyed by the flow execution id and may throw IOException.
 */
public interface JobServerClient {

    boolean isJobDeployed(String flowExecutionId) throws IOException;

    void deployJob(String name, String version, String groupid, String serviceUrl, InputStream metadata) throws IOException;

    /**
     * The listener passed here receives callbacks while the job executes.
     */
    JobExecution executeJob(String flowExecutionId,
            Map<String, ParameterValue> params,
            Collection<String> jvmArgs,
            FlowExecutionInfo flowInfo,
            FlowExecutionListener listener) throws IOException;

    /**
     * Reattaches to a run already under way through its executionId instead of starting a new one.
     */
    JobExecution joinJobExecution(String flowExecutionId,
            String executionId,
            FlowExecutionListener listener) throws IOException;

    void stopJob(String flowExecutionId) throws IOException;

}
