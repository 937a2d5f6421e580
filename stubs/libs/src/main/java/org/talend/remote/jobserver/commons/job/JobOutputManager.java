/*
 * Stand-in for the job server's commons library (org.talend.remote.jobserver.commons.job), which is
 * not served: the standard and error output of one job execution, kept in a file.
 */
package org.talend.remote.jobserver.commons.job;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

public class JobOutputManager {

    private final Path output;

    private RandomAccessFile handle;

    private long position;

    public JobOutputManager(Path output) {
        this.output = output;
    }

    public Path getOutput() {
        return output;
    }

    /**
     * The output written since the last call, or null when there is none.
     */
    public synchronized String getUnretrievedContent() throws IOException {
        if (null == handle) {
            if (!Files.exists(output)) {
                return null;
            }
            handle = new RandomAccessFile(output.toFile(), "r");
            handle.seek(position);
        }
        byte[] content = new byte[(int) (handle.length() - position)];
        handle.readFully(content);
        position += content.length;
        return content.length == 0 ? null : new String(content, Charset.defaultCharset());
    }

    public synchronized void closeKeepOpenedHandles() throws IOException {
        if (null != handle) {
            handle.close();
            handle = null;
        }
    }
}
