/*
 * Merges the metadata of several tasks into one LogsCollectionMetadata that carries only a
 * combined MDC. Keys whose values agree stay as they are. Keys with differing values are replaced
 * by a comma-joined List entry. Execution ids are joined into two list entries.
 */
package org.talend.ipaas.rt.dsrunner.log.metadata.impl;

import java.util.HashMap;
import java.util.Map;

import org.talend.ipaas.rt.dsrunner.common.LogsCollectionMetadata;
import org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.metadata.MetadataAccumulator;

public class MetadataAccumulatorImpl implements MetadataAccumulator<LogsCollectionMetadata> {

    @Override
    public LogsCollectionMetadata summarizeLogsMetaData(Map<String, LogsCollectionMetadata> logsMetadata) {
        Map<String, String> result = new HashMap<>();
        Map<String, String> listProps = new HashMap<>();
        String tidList = null;

        // The iteration order of logsMetadata decides the order of joined values; null entries are
        // skipped.
        for (final LogsCollectionMetadata mdata : logsMetadata.values()) {
            if (mdata == null) {
                continue;
            }
            // Comma-joins execution ids; with no non-null metadata tidList stays null, and both
            // list entries become null.
            tidList =
                (tidList == null ? mdata.getTaskExecutionId()
                    : tidList + "," + mdata.getTaskExecutionId());
            if (mdata.getMdc() == null) {
                continue;
            }

            for (final Map.Entry<String, String> entry : mdata.getMdc().entrySet()) {

                final String key = entry.getKey();
                final String value = entry.getValue();

                // Execution ids appear only in the list entries set after the loop.
                if ("flowExecutionId".equals(key) || "taskExecutionId".equals(key)) {
                    continue;
                }
                /*
                 * 1. if this key is already in Xlist form then just append to
                 * list
                 */
                String listProp = listProps.get(key);
                if (listProp != null) {
                    // Once a key has become a list, every later value is appended, even a repeat.
                    result.put(listProp, result.get(listProp) + "," + value);
                } else {

                    String currentValue = result.get(key);
                    if (currentValue == null) {
                        // this props hasnt been set yet so set it without
                        // alteration
                        result.put(key, value);
                        continue;
                    }

                    // Example: region=eu then region=us gives regionList=eu,us and removes region;
                    // a third value us gives eu,us,us. Equal values leave the single key.
                    if (!currentValue.equals(value)) {
                        // this property is different than what was already set
                        // so it goes in list
                        String lp = key + "List";
                        listProps.put(key, lp);
                        result.put(lp, currentValue + "," + value);
                        // remove the old prop
                        result.remove(key);
                    }
                }
            }
        }

        result.put("flowExecutionIdList", tidList);
        result.put("taskExecutionIdList", tidList);

        LogsCollectionMetadata lcmd = new LogsCollectionMetadata();
        lcmd.rawSetMdc(result);
        return lcmd;
    }
}
