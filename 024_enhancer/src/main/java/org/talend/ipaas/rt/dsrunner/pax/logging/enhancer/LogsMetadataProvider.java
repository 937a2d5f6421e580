/*
 * Gives handlers per-key metadata and an optional summary of it.
 */
package org.talend.ipaas.rt.dsrunner.pax.logging.enhancer;

import java.util.Map;

public interface LogsMetadataProvider<T> {

    T getSummarizedLogsMetadata();

    Map<String, T> getLogsMetadata();
}
