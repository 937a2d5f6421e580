/*
 * The link between a socket collector and event parsing: handle reads events from one connection's
 * stream, and the two metadata methods receive the collector's full, merging or replacing updates.
 */
package org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.handlers;

import java.io.InputStream;
import java.util.Map;

import org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.LogsMetadataProvider;
import org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.processors.Processor;

public interface LogEventHandler<T> {

    void handle(InputStream inputStream, Processor processor, LogsMetadataProvider<T> metadataProvider)
            throws Exception;

    void refreshLogMetaData(Map<String, T> metadata, boolean reinitialize);

    void replaceLogMetaData(Map<String, T> metadata);
}
