/*
 * Routes OSGi JSON events to metadata. After conversion, the subclass picks one metadata value
 * from the thread name and the context values "org.talend.esb.jobclass.name" and "bundle.id". A
 * match produces one processed event; otherwise the provider's summary is used if present, or else
 * one event copy per stored metadata entry.
 */
package org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.handlers;

import java.util.Map;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.util.ReadOnlyStringMap;
import org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.LogsMetadataProvider;
import org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.processors.Processor;

public abstract class OsgiJsonLogEventHandler<T> extends AbstractJsonLogEventHandler<T> {

    @Override
    protected void handleLogEvent(String textLogEvent, Processor processor, LogsMetadataProvider<T> logsMetadataProvider)
            throws Exception {
        // Returning before convert avoids parsing text that nobody would consume.
        if (processor == null) {
            return;
        }

        LogEvent logEvent = convert(textLogEvent);

        if (logEvent == null) {
            return;
        }
        
        ReadOnlyStringMap logContextData = logEvent.getContextData();
        
        // The two context values are cast to String, so a non-string value under either key throws
        // ClassCastException out of handle.
        T selectedLogsMetadata = selectLogsMetadata(logEvent.getThreadName(),
                (String)logContextData.getValue("org.talend.esb.jobclass.name"), 
                (String)logContextData.getValue("bundle.id"), 
                logsMetadataProvider);

        if (selectedLogsMetadata != null) {
            processor.processLogEvent(updateMdcForLogEvent(logEvent, 
            		getExtraLogEventProperties(textLogEvent, selectedLogsMetadata)));
        } else {
            T summarizedLogsMetadata = logsMetadataProvider.getSummarizedLogsMetadata();
            // The stored map is used only when there is no summary; for example three entries give
            // three processLogEvent calls, each with its own extra properties, and an empty map
            // gives none.
            Map<String, T> logsMetadata = summarizedLogsMetadata == null ? 
                logsMetadataProvider.getLogsMetadata() : null;

            if (logsMetadata != null) {
                for (T m : logsMetadata.values()) {
                    processor.processLogEvent(updateMdcForLogEvent(logEvent, 
                    		getExtraLogEventProperties(textLogEvent, m)));
                }
            } else {
                // Reached with the summary, or with null if the provider also returned a null map.
                processor.processLogEvent(updateMdcForLogEvent(logEvent, 
                		getExtraLogEventProperties(textLogEvent, summarizedLogsMetadata)));
            }
        }
    }

    /**
     * A null result sends the event to the summary or per-entry fallback.
     */
    protected abstract T selectLogsMetadata(String threadName, String jobClassName,
            String bundleId, LogsMetadataProvider<T> logsMetadataProvider);
}
