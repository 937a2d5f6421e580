package org.talend.ipaas.rt.dsrunner.common;

import java.util.Map;

/**
 * Tracks a set of tasks keyed by task id and gathers their logs.
 */
public interface LogsCollector {
    /**
     * Collects the logs of the monitored tasks
     * 
     */
    void collectLogs() throws Exception;

    /**
     * Refresh the tasks to be monitored for logs
     * 
     * @param metadataByTaskId List of collectable tasks
     * 
     */
    void refresh(Map<String, LogsCollectionMetadata> metadataByTaskId);

    /**
     * Add tasks to be monitored for logs
     * 
     * @param metadataByTaskId List of collectable tasks
     * 
     */
    void add(Map<String, LogsCollectionMetadata> metadataByTaskId);

    /**
     * Partially refresh the tasks to be monitored for logs
     * 
     * @param metadataByTaskId List of collectable tasks
     * 
     */
    void partialRefresh(Map<String, LogsCollectionMetadata> metadataByTaskId);


}
