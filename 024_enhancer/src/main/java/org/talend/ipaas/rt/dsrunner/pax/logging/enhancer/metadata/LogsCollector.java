package org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.metadata;

import java.util.Map;

/**
 * Collects logs and keeps per-bundle metadata keyed by bundle name.
 */
public interface LogsCollector<T> {

    void collectLogs() throws Exception;

    void refreshMetadata(Map<String, T> bundlesInfo);

    void addMetadata(Map<String, T> bundlesInfo);

    /**
     * Refresh the metadata only upon new bundles use case, reusing the existing ones
     *
     * @param newBundlesInfo
     */
    void partialRefreshMetadata(Map<String, T> newBundlesInfo);

}
