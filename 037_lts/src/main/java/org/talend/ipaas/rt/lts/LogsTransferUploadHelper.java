package org.talend.ipaas.rt.lts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.cxf.helpers.IOUtils;

/**
 * Logs transfer helper operations.
 * 
 */
public final class LogsTransferUploadHelper {
    /**
     * Static helpers only; this class is never instantiated.
     */
    private LogsTransferUploadHelper() {
    }

    /**
     * Puts file contents onto S3 by provided S3 signed URL.
     * 
     * @param url signed URL
     * @param file file
     * @param md5 base 64 encoded file content md5
     * @param contentType content type (optional)
     * @return upload result
     * @throws IOException in case of problem with upload
     */
    public static LogsTransferUploadResult uploadFile(URL url, Path file, String md5, String contentType) throws IOException {
        // The connection is closed in finally, even when the upload fails partway through.
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("PUT");
            // md5 is the base64 digest of the whole file. A digest that does not match the bytes
            // sent makes the storage side reject the PUT.
            conn.addRequestProperty("Content-MD5", md5);
            if (null != contentType) {
                conn.addRequestProperty("Content-Type", contentType);
            }
            // Uses a fixed length taken from the file size, so the body streams without buffering
            // and sends Content-Length. If the file changes size before the copy ends, the request
            // fails.
            conn.setFixedLengthStreamingMode(Files.size(file));
            try (OutputStream os = conn.getOutputStream()) {
                Files.copy(file, os);
            }
            LogsTransferUploadResult result = new LogsTransferUploadResult();
            // This is only set when the status is an error, so it is null on success. It is read
            // into memory before disconnect closes it.
            result.setStatus(conn.getResponseCode());
            result.setErrorStream(readErrorStream(conn));
            result.setResponseMessage(conn.getResponseMessage());
            return result;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The error body, read into memory so that it outlives disconnect; null unless the status
     * read before is an error.
     */
    private static InputStream readErrorStream(HttpURLConnection conn) throws IOException {
        InputStream errorStream = conn.getErrorStream();
        return null == errorStream ? null : new ByteArrayInputStream(IOUtils.readBytesFromStream(errorStream));
    }

    /**
     * Puts stream contents onto S3 by provided S3 signed URL.
     * 
     * @param url signed URL
     * @param is input stream
     * @param contentType content type
     * @return upload result
     * @throws IOException in case of problem with upload
     */
    public static LogsTransferUploadResult uploadStream(URL url, InputStream is, String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("PUT");
            // Unlike uploadFile, Content-Type is always set here, even when contentType is null.
            conn.addRequestProperty("Content-Type", contentType);
            // The stream is read fully into memory first, so the fixed length matches the bytes
            // sent.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            IOUtils.copy(is, buf);
            conn.setFixedLengthStreamingMode(buf.size());
            try (OutputStream os = conn.getOutputStream()) {
                buf.writeTo(os);
            }
            LogsTransferUploadResult result = new LogsTransferUploadResult();
            result.setStatus(conn.getResponseCode());
            result.setErrorStream(readErrorStream(conn));
            result.setResponseMessage(conn.getResponseMessage());
            return result;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Holds the outcome of an upload. A status outside 2xx means failure, and readErrorString then
     * gives the server's explanation.
     */
    public static class LogsTransferUploadResult {
        private InputStream errorStream;
        private int status;
        private String responseMessage;

        public InputStream getErrorStream() {
            return errorStream;
        }

        public void setErrorStream(InputStream errorStream) {
            this.errorStream = errorStream;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getResponseMessage() {
            return responseMessage;
        }

        public void setResponseMessage(String responseMessage) {
            this.responseMessage = responseMessage;
        }

        /**
         * Returns null when there is no error body or when reading it fails, so callers must allow
         * for null.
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
}
