/*
 * Contract for starting, stopping and querying an artifact execution by id, each call answering
 * with a StateReport.
 */
package org.talend.ipaas.rt.dsrunner.common;

import java.io.IOException;
import java.util.Map;

public interface ESBArtifactRunner {

    public StateReport startExecution(String id, ESBArtifact artifact, String name,Map<String, String> requestParams, Map<String, String> headerParams) throws IOException;

    public StateReport stopExecution(String id) throws IOException;

    StateReport getCurrentState(String id);

}
