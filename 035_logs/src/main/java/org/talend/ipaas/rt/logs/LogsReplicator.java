package org.talend.ipaas.rt.logs;

import java.io.IOException;

import org.talend.ipaas.rt.logs.bean.LogEntry;

/**
 * This class abstract all necessary logic to handle storage of replicated logs.
 */
public interface LogsReplicator {
    /**
     * Append the log info to the current storage.
     *
     * @param logEntry entry to append
     * @throws IOException if the entry cannot be written
     */
    void append(final LogEntry logEntry) throws IOException;

    /**
     * Stores the current content to storage.
     *
     * @return The name of the file written if occurs
     */
    String flushToStorage();

    /**
     * Closes this replicator.
     *
     * @throws IOException if closing fails
     */
    void close() throws IOException;
}
