/*
 * Fans metadata updates out to two optional socket collectors, one for ms logs and one for OSGi
 * logs: refreshMetadata maps to setLogsMetadata, addMetadata to addLogsMetadata, and
 * partialRefreshMetadata to replaceLogsMetadata, each skipping a collector that was never set.
 */
package org.talend.ipaas.rt.dsrunner.pax.logging.enhancer;

import java.io.IOException;
import java.util.Map;

import org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.metadata.LogsCollector;

public class LogsCollectorImpl<T> implements LogsCollector<T> {

    private Log4JSocketCollector<T> msLogsCollector;
    private Log4JSocketCollector<T> osgiLogsCollector;

    /**
     * If the first close throws, the second collector is not closed.
     */
    public void destroy() throws IOException {
        if (msLogsCollector != null) {
            msLogsCollector.close();
        }
        if (osgiLogsCollector != null) {
            osgiLogsCollector.close();
        }
    }

    /**
     * init and collectLogs do nothing here; log reception runs in each collector's own threads
     * once that collector's init has run.
     */
    public void init() {
    }

    @Override
    public void collectLogs() throws Exception {
    }

    @Override
    public void refreshMetadata(Map<String, T> metadataList) {
        if (msLogsCollector != null) {
            msLogsCollector.setLogsMetadata(metadataList);
        }
        if (osgiLogsCollector != null) {
            osgiLogsCollector.setLogsMetadata(metadataList);
        }
    }

    @Override
    public void addMetadata(Map<String, T> metadataList) {
        if (msLogsCollector != null) {
            msLogsCollector.addLogsMetadata(metadataList);
        }
        if (osgiLogsCollector != null) {
            osgiLogsCollector.addLogsMetadata(metadataList);
        }
    }

    @Override
    public void partialRefreshMetadata(Map<String, T> metadataList) {
        if (msLogsCollector != null) {
            msLogsCollector.replaceLogsMetadata(metadataList);
        }
        if (osgiLogsCollector != null) {
            osgiLogsCollector.replaceLogsMetadata(metadataList);
        }
    }

    public void setMsLogsCollector(Log4JSocketCollector<T> msLogsCollector) {
        this.msLogsCollector = msLogsCollector;
    }

    public void setOsgiLogsCollector(Log4JSocketCollector<T> osgiLogsCollector) {
        this.osgiLogsCollector = osgiLogsCollector;
    }

}
