/*
 * Adapts the generic collector to the LogsCollector interface for LogsCollectionMetadata. refresh,
 * add and partialRefresh each pass the task-keyed map to the matching inherited method, and the
 * two setters narrow the MS and OSGi collectors to this package's Log4JSocketCollector.
 */
package org.talend.ipaas.rt.dsrunner.log.collector;

import java.util.Map;

import org.talend.ipaas.rt.dsrunner.common.LogsCollectionMetadata;
import org.talend.ipaas.rt.dsrunner.common.LogsCollector;

public class LogsCollectorImpl
    extends org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.LogsCollectorImpl<LogsCollectionMetadata>
    implements LogsCollector {
    public void refresh(Map<String, LogsCollectionMetadata> metaDataMap) {
        refreshMetadata(metaDataMap);
    }

    public void add(Map<String, LogsCollectionMetadata> metaDataMap) {
        addMetadata(metaDataMap);
    }

    public void partialRefresh(Map<String, LogsCollectionMetadata> metaDataMap) {
        partialRefreshMetadata(metaDataMap);
    }

    public void setMsLogsCollector(Log4JSocketCollector logsCollector) {
        super.setMsLogsCollector(logsCollector);
    }

    public void setOsgiLogsCollector(Log4JSocketCollector logsCollector) {
        super.setOsgiLogsCollector(logsCollector);
    }
}
