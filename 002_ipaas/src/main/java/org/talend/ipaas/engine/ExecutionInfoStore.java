package org.talend.ipaas.engine;

import java.util.Collection;

/**
 * Storage of executing flows details.
 */
public interface ExecutionInfoStore {

    /**
     * One FlowDeployInfo per stored execution; the same flow id and version can appear more than
     * once with different flow execution ids.
     */
    Collection<FlowDeployInfo> getAllExecutionsInfo();

    /**
     * @param flowId                  Flow identification
     * @param flowVersion             Flow version
     */
    FlowDeployInfo getExecutionInfo(String flowId, String flowVersion, String flowExecutionId);

    /**
     * @param flowDeployInfo details of executing flow to be added into storage
     * @return previous execution information associated with the same flow execution
     */
    FlowDeployInfo addExecutionInfo(FlowDeployInfo flowDeployInfo);

    /**
     * @param flowDeployInfo new information about flow execution
     * @return null if previously been no information about the flow
     */
    FlowDeployInfo updateExecutionInfo(FlowDeployInfo flowDeployInfo);

    /**
     * Delete information about flow execution by flow ID and execution ID.
     *
     * @param flowId                  Flow identification
     * @param flowVersion             Flow version
     * @return previous execution information associated with the flow execution
     */
    FlowDeployInfo removeExecutionInfo(String flowId, String flowVersion, String flowExecutionId);

    /**
     * Check whether store contains any flows with any ID
     *
     * @return true if store is not empty, otherwise false.
     */
    boolean hasAnyExecutionInfo();

    /**
     * Check whether store contains any flows with given ID.
     * <p>
     * If version is null, just check whether there is any flow with given ID in the storage.
     *
     * @param flowId                  Flow identification
     * @param flowVersion             Flow version
     *
     * @return true if store contains flow with given ID, otherwise false
     */
    boolean hasAnyExecutionInfo(String flowId, String flowVersion);
}
