/*
 * Copies a text file into a temporary file wrapped in square brackets, stopping before the first
 * line that would push the output past a byte limit. It records the row count, whether it stopped
 * early, and a Base64 MD5 of exactly the bytes written. close deletes the temporary copy, so
 * getFile is only usable until then. A static helper computes the same style of checksum for any
 * existing file.
 */
package org.talend.ipaas.rt.deployment.agent.impl;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonSerializer implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(JsonSerializer.class);

    private static final char CHAR_BRACKET_LEFT = '[';
    private static final char CHAR_BRACKET_RIGHT = ']';

    private Path file;

    private boolean truncated;

    private String md5;

    private long rows;

    public JsonSerializer(Path file, long maxSize) throws IOException {
        // The field points at the new temporary copy, while the parameter named file is the source
        // being read.
        this.file = Files.createTempFile(null, null);
        try (DigestOutputStream outStream = new DigestOutputStream(
                new BufferedOutputStream(Files.newOutputStream(this.file)), MessageDigest.getInstance("MD5"))) {
            outStream.write(CHAR_BRACKET_LEFT);
            // Lines are written back to back with no separators or newlines, so only their UTF-8
            // bytes and the two brackets count. Example: with maxSize 10, the line "abcdef" brings
            // the count to 8 and is written; the next line "xyz" would make 11, so it is dropped
            // and truncated is set.
            long bytesCount = 2; //account for left and right bracket
            try (BufferedReader br = Files.newBufferedReader(file)) {
                String line;
                while (null != (line = br.readLine())) {
                    byte[] bytesRow = line.getBytes(StandardCharsets.UTF_8);
                    bytesCount += bytesRow.length;
                    if (bytesCount > maxSize) {
                        truncated = true;
                        break;
                    }
                    outStream.write(bytesRow);
                    rows++;
                }
            }
            outStream.write(CHAR_BRACKET_RIGHT);
            // The digest covers the brackets and rows exactly as written, and the right bracket is
            // written in the truncated case too.
            setMd5(outStream.getMessageDigest().digest());

        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static String getMD5(Path path) throws IOException {
        try (DigestOutputStream os =
                new DigestOutputStream(new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        //no-op
                    }
                }, MessageDigest.getInstance("MD5"))) {
            Files.copy(path, os);
            // The 16-byte digest is rendered in Base64, not hex, matching the checksum the
            // constructor stores.
            return DatatypeConverter.printBase64Binary(os.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void setMd5(byte[] md5) {
        this.md5 = DatatypeConverter.printBase64Binary(md5);
    }

    public Path getFile() throws IOException {
        return file;
    }

    public String getMd5() {
        return md5;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public long getRows() {
        return rows;
    }

    @Override
    public void close() {
        // A failed delete is logged rather than thrown, since close declares no exception.
        if (null != file) {
            try {
                Files.delete(file);
            } catch (IOException e) {
                LOG.warn("unable to remove temporary file {}", file, e);
            }
        }
    }
}
