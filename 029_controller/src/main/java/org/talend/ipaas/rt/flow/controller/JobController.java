package org.talend.ipaas.rt.flow.controller;

import java.io.IOException;
import java.util.Map;

/**
 * The properties and identifiers should be set before run(), since run() downloads, deploys and
 * runs the job.
 */
public interface JobController {

    void setProperties(Map<String, String> p);

    void setJobUrl(String jobUrl);

    void setJobMetadataUrl(String jobMetadataUrl);

    void setFlowID(String flowID);

    void setFlowVersion(String flowVersion);

    void setFlowExecutionId(String flowExecutionId);

    /**
     * This method must be immediately called on engine shutdown to trigger Job clean up.
     *
     * @throws IOException
     */
    void destroy() throws IOException;

    /**
     * This method is responsible for:
     * <li>Downloading the job</li>
     * <li>Deploying and running this job</li>
     */
    void run();

    /**
     * This method must be immediately called after {@link #run()}. It waits for the Job to finish, either successfully or in an error
     * state.
     */
    void join();
}
