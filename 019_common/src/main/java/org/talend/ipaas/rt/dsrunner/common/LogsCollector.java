/*
 * Collects logs; refresh supplies log metadata for the currently active tasks.
 */
package org.talend.ipaas.rt.dsrunner.common;

import java.util.List;

public interface LogsCollector {

    void collectLogs() throws Exception;

    void refresh(List<LogsCollectionMetadata> activeTasks);
}
