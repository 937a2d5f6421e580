/*
 * Specializes the generic socket collector to LogsCollectionMetadata, installs a
 * MetadataAccumulatorImpl when it is constructed, and accepts only this package's LogEventHandler
 * type.
 */
package org.talend.ipaas.rt.dsrunner.log.collector;

import org.talend.ipaas.rt.dsrunner.common.LogsCollectionMetadata;
import org.talend.ipaas.rt.dsrunner.log.collector.handlers.LogEventHandler;
import org.talend.ipaas.rt.dsrunner.log.metadata.impl.MetadataAccumulatorImpl;

public class Log4JSocketCollector
    extends org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.Log4JSocketCollector<LogsCollectionMetadata> {
    public Log4JSocketCollector() {
        // Set in the constructor, so each instance has an accumulator before any handler is
        // attached.
        setMetadataAccumulator(new MetadataAccumulatorImpl());
    }

    public void setLogEventHandler(LogEventHandler mdata) {
        super.setLogEventHandler(mdata);
    }
}
