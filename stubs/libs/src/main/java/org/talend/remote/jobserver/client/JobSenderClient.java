/*
 * Stand-in for the job server client library (org.talend.remote.jobserver.client), which is not
 * served: sends a job archive to the job server, which here runs in this JVM (see JobsManager), so
 * the archive is stored where that job server reads it; address, port and credentials only name it.
 */
package org.talend.remote.jobserver.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.commons.JobsManager;

public class JobSenderClient implements AutoCloseable {

    private final InputStream job;

    private RuntimeException sendingException;

    public JobSenderClient(InetAddress address, Integer port, InputStream job, boolean secure, String user, String password) {
        this.job = job;
    }

    public void connect(boolean keepAlive) throws ClientServerException {
        // nothing to connect to: the job server is in this JVM
    }

    /**
     * Stores the archive as the job's; project, job name and checksum only describe it. A failure is
     * recorded, not thrown.
     */
    public void sendJob(String jobId, String jobFileName, String projectName, String jobName, String checksum,
            boolean overwrite) throws ClientServerException {
        Path archive = JobsManager.getArchive(jobId);
        try {
            Files.createDirectories(archive.getParent());
            Path received = Files.createTempFile(archive.getParent(), jobId, ".part");
            Files.copy(job, received, StandardCopyOption.REPLACE_EXISTING);
            Files.move(received, archive, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            sendingException = new UncheckedIOException("failed to send job " + jobId, e);
        }
    }

    public boolean isSendingFileFailed() {
        return null != sendingException;
    }

    public RuntimeException getThrowedFileSendingException() {
        return sendingException;
    }

    @Override
    public void close() {
        // the caller owns the archive stream
    }
}
