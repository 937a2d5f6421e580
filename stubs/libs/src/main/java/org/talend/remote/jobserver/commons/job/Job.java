/*
 * Stand-in for the job server's commons library (org.talend.remote.jobserver.commons.job), which is
 * not served: a deployed job and the folder its archive was unpacked into.
 */
package org.talend.remote.jobserver.commons.job;

import java.nio.file.Path;

public class Job {

    private final String id;

    private final Path directory;

    public Job(String id, Path directory) {
        this.id = id;
        this.directory = directory;
    }

    public String getId() {
        return id;
    }

    public Path getDirectory() {
        return directory;
    }
}
