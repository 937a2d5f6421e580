/*
 * Uploads a local file over HTTP PUT and waits until a file's size stops changing. uploadFile
 * streams the file with a Content-MD5 header and returns the status, message and a buffered copy
 * of any error body in a DataTransferUploadResult, or null on I/O failure. ensureFileWritten polls
 * the file length with doubling delays so that a file still being written is not uploaded too
 * early.
 */
package org.talend.ipaas.rt.dts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.cxf.helpers.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataTransferUploadHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DataTransferUploadHelper.class);

    /**
     * Highest retry index still counted as success; since counting starts at 0, up to nine length
     * checks are made.
     */
    private static final int RETRY_NUMBER_MAX = 8;

    /**
     * Base delay in milliseconds, doubled on each attempt.
     */
    private static final long TIME_BEFORE_RETRY = 1000;

    public static class DataTransferUploadResult {

        private InputStream errorStream;

        private int status;

        private String responseMessage;

        public InputStream getErrorStream() {
            return errorStream;
        }

        public void setErrorStream(final InputStream errorStream) {
            this.errorStream = errorStream;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(final int status) {
            this.status = status;
        }

        public String getResponseMessage() {
            return responseMessage;
        }

        public void setResponseMessage(final String responseMessage) {
            this.responseMessage = responseMessage;
        }

        /**
         * Reading consumes the stream, so a second call sees only what is left; a read failure is
         * reported as null rather than thrown.
         */
        public String readErrorString() {
            if (null != errorStream) {
                try {
                    return IOUtils.readStringFromStream(errorStream);
                } catch (IOException e) {
                    return null;
                }
            }
            return null;
        }

    }

    private DataTransferUploadHelper() {
    }

    public static DataTransferUploadResult uploadFile(final URL url, final Path file, final String md5, final String contentType)
            throws IOException {
        // Opening the connection sits outside the try, so its IOException reaches the caller
        // instead of turning into a null result.
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("PUT");
            conn.addRequestProperty("Content-MD5", md5);
            if (null != contentType) {
                conn.addRequestProperty("Content-Type", contentType);
            }
            // Declaring the exact length up front sends the body unbuffered with a Content-Length
            // header; the bytes copied must match this size.
            conn.setFixedLengthStreamingMode(Files.size(file));
            try (OutputStream os = conn.getOutputStream()) {
                Files.copy(file, os);
            }
            final DataTransferUploadResult result = new DataTransferUploadResult();
            result.setStatus(conn.getResponseCode());
            // getErrorStream is null when the server sent no error body.
            result.setErrorStream(null == conn.getErrorStream() ? null
                    : new ByteArrayInputStream(IOUtils.readBytesFromStream(conn.getErrorStream())));
            result.setResponseMessage(conn.getResponseMessage());
            LOG.info("Attempt to upload file {} as {} to S3 SUCCESS", file.getFileName(), contentType);
            return result;
        } catch (IOException ioException) {
            LOG.warn("Attempt to upload file {} as {} to S3 FAILED", file.getFileName(), contentType, ioException);
            return null;
        } finally {
            // Runs on both success and failure; the error body was read into memory before.
            conn.disconnect();
        }
    }

    public static boolean ensureFileWritten(Path filePath) throws InterruptedException {
        int retryNumber = 0;
        final File file = filePath.toFile();
        long length;
        do {
            // Delay is 1000 * 2^retryNumber: 1000 ms on the first pass, 2000 on the second, up to
            // 256000 on the ninth, about 511 s in total.
            long timeout = TIME_BEFORE_RETRY * Math.round(Math.pow(2, retryNumber));
            if (retryNumber != 0) {
                LOG.info("Attempt {} to wait for the file {} being available, waiting {}ms", retryNumber, file, timeout);
            }
            // Length is sampled before the sleep and compared after it; a missing file reads as 0
            // both times and so counts as stable.
            length = file.length();
            Thread.sleep(timeout);
            retryNumber++;
        } while ((file.length() != length) && (retryNumber <= RETRY_NUMBER_MAX));
        // True when the length held steady within the allowed passes; after nine unstable passes
        // retryNumber is 9 and this returns false.
        return retryNumber <= RETRY_NUMBER_MAX;
    }

}
