package org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.metadata;

import java.util.Map;

/**
 * Combines per-job metadata, keyed by job, into one value.
 */
public interface MetadataAccumulator<T> {

    /**
     * Summarize accumulated logs meta data as a whole
     *
     * @param jobsLogsMetadata: logs meta data of various jobs
     * @return summarized meta data of jobs logs
     */
    T summarizeLogsMetaData(Map<String, T> jobsLogsMetadata);

}
