/*
 * Binds the generic MS JSON handler to LogsCollectionMetadata and meets LogEventHandler with two
 * no-op metadata methods.
 */
package org.talend.ipaas.rt.dsrunner.log.collector.handlers;

import java.util.Map;

import org.talend.ipaas.rt.dsrunner.common.LogsCollectionMetadata;

public class MsJsonLogEventHandler
    extends org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.handlers.MsJsonLogEventHandler<LogsCollectionMetadata>
    implements LogEventHandler {

    /**
     * Keeps no task lookup maps, so refreshes and replacements are ignored.
     */
    public void refreshLogMetaData(Map<String, LogsCollectionMetadata> logMetaData, boolean clearMaps) {
        // do nothing
    }

    public void replaceLogMetaData(Map<String, LogsCollectionMetadata> logMetaData) {
        // do nothing
    }
}
