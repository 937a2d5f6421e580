package org.talend.ipaas.rt.logs;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.logs.bean.LogEntry;

/**
 * This class writes a list of LogEntry to MiniO. It also create new files when metadata change.
 */
public class LogsReplicatorMinio implements LogsReplicator, Closeable {

    /**
     * Buffers log entries for one task execution and one UTC-minute window in memory, and uploads
     * the buffer as a single object when the task, execution or minute changes or the buffer
     * passes the size threshold.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LogsReplicatorMinio.class);

    private final LogFilesNamingStrategy logFilesNamingStrategy;

    private final AmazonS3 s3Client;

    private final String bucket;

    private final String accountId;

    private final long sizeThreshold;

    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Name of the last object written for the current prefix; it is passed to the naming strategy
     * to derive the next name and is reset to null when the prefix changes.
     */
    private String lastFilename;

    private JsonGenerator generator;

    private ByteArrayOutputStream inMemoryOutputStream;

    private int nbLogs;

    // fields copied from metadata of the current file.
    private String currentTaskId;

    private String currentExecutionId;

    /**
     * Window is [currentMinuteStart, currentMinuteEnd) in epoch millis, one minute long.
     */
    private long currentMinuteStart;

    private long currentMinuteEnd;

    private String prefix;

    public LogsReplicatorMinio(LogFilesNamingStrategy logFilesNamingStrategy, AmazonS3 s3Client, String bucket,
            String accountId, long sizeThreshold, String lastFilename) throws NoSuchAlgorithmException {
        this.bucket = bucket;
        this.s3Client = s3Client;
        this.logFilesNamingStrategy = logFilesNamingStrategy;
        this.accountId = accountId;
        this.sizeThreshold = sizeThreshold;
        this.nbLogs = 0;
        this.lastFilename = lastFilename;
        // set dummy value that doesn't not match current file, false match not possible.
        this.currentTaskId = null;
        this.currentExecutionId = null;
        this.currentMinuteStart = -1L;
        this.currentMinuteEnd = -1L;
        this.prefix = null;

    }

    @Override
    public void append(LogEntry logEntry) throws IOException {
        ZonedDateTime timestamp = logEntry.getLogTimestamp();

        // The same instant is written twice: as epoch millis for ordering and as a formatted
        // string in the timestamp's own zone.
        long logTimestampMilli = timestamp.toInstant().toEpochMilli();
        String isoDate = timestamp.format(dateTimeFormatter);
        String taskId = logEntry.getTaskId();
        String executionId = logEntry.getExecutionId();
        // target file rules are the following:
        // the tasId does not match, start a new one
        // the executionId does not match, start a new one
        // the timestamp is before the beginning of the current file
        // the timestamp is more than 1 minute after the beginning of the current file.
        // the file is larger than the size threshold
        if (!taskId.equals(currentTaskId) || !executionId.equals(currentExecutionId)
                || currentMinuteStart > logTimestampMilli || currentMinuteEnd <= logTimestampMilli
                || inMemoryOutputStream.size() > sizeThreshold) {
            // Rotation must happen before writing so the entry lands in the buffer for its own
            // task, execution and minute.
            rotate(taskId, executionId, timestamp);
        }
        generator.writeStartObject();
        generator.writeNumberField("logTimestamp", logTimestampMilli);
        generator.writeStringField("isoDate", isoDate);
        generator.writeStringField("severity", logEntry.getSeverity());
        generator.writeStringField("logType", logEntry.getLogType());
        generator.writeStringField("logMessage", logEntry.getLogMessage());
        generator.writeStringField("bundleName", logEntry.getBundleName());
        generator.writeStringField("bundleVersion", logEntry.getBundleVersion());

        generator.writeEndObject();
        // One JSON object per line; the empty-separator pretty printer keeps each object on one
        // line.
        generator.writeRaw('\n');
        // Flushing after every entry keeps inMemoryOutputStream.size() accurate for the threshold
        // check and for flushToStorage.
        generator.flush();
        this.nbLogs++;
    }

    private void rotate(String taskId, String executionId, ZonedDateTime logTimestamp) throws IOException {
        // A null prefix means nothing has been buffered yet, so there is nothing to upload.
        if (prefix != null) {
            // rotate an existing file, write it to minio and close the generator
            if (lastFilename != null && !lastFilename.contains(prefix)) {
                lastFilename = null;
            }
            lastFilename = flushToStorage();
            // Closing only the generator; the byte buffer is reused and reset by init.
            close();
        }
        currentTaskId = taskId;
        currentExecutionId = executionId;
        // Truncation uses the timestamp's own zone, e.g. 10:42:37.5 gives a window 10:42:00.000 to
        // 10:43:00.000.
        ZonedDateTime minuteStart = logTimestamp.truncatedTo(ChronoUnit.MINUTES);
        currentMinuteStart = minuteStart.toInstant().toEpochMilli();
        currentMinuteEnd = minuteStart.plusMinutes(1).toInstant().toEpochMilli();
        prefix = logFilesNamingStrategy.computePrefix(accountId, taskId, executionId, logTimestamp);
        // Keeps the sequence going when the new prefix matches the one lastFilename was written
        // under, as with a size-triggered rotation.
        if (lastFilename != null && !lastFilename.contains(prefix)) {
            lastFilename = null;
        }

        init();
    }

    @Override
    public String flushToStorage() {
        // An empty buffer uploads nothing and keeps the previous name, so repeated flushes are
        // harmless.
        if (inMemoryOutputStream == null || inMemoryOutputStream.size() == 0) {
            // nothing to do.
            return lastFilename;
        }
        byte[] content = inMemoryOutputStream.toByteArray();
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(content.length);
        // The Content-MD5 lets the storage side reject a body altered in transit.
        byte[] rawMD5 = getMessageDigest().digest(content);
        String base64MD5 = Base64.getEncoder().encodeToString(rawMD5);
        metadata.setContentMD5(base64MD5);
        Map<String, String> userMetadata = new HashMap<>();
        /*
            These headers should be passed to minio using HTTP headers formated like :
            'X-Amz-Meta-Tenant_id': tenant_id
            'X-Amz-Meta-Application': application
            'X-Amz-Meta-Owner': owner
            'X-Amz-Meta-Environment': environment
            'X-Amz-Meta-Category': category
            'X-Amz-Meta-Service': service
            'X-Amz-Meta-Repository': repository
         */
        userMetadata.put("tenant_id", accountId);
        userMetadata.put("application", "tmc");
        userMetadata.put("owner", "tpops");
        userMetadata.put("environment", "na");
        userMetadata.put("category", "application");
        userMetadata.put("service", "engine-gen1");
        userMetadata.put("repository", "tipaas-runtime");
        metadata.setUserMetadata(userMetadata);

        // The buffer is reset after the upload, so a later flush without rotation uploads only
        // entries appended since.
        String newFilename = logFilesNamingStrategy.computeNextFilename(prefix, this.lastFilename, nbLogs);
        PutObjectRequest putRequest = new PutObjectRequest(bucket, newFilename, new ByteArrayInputStream(content),
                metadata);
        s3Client.putObject(putRequest);

        LOG.debug("Write {} logs to {}", this.nbLogs, newFilename);
        inMemoryOutputStream.reset();
        this.nbLogs = 0;

        this.lastFilename = newFilename;

        return this.lastFilename;
    }

    /**
     * Reuses the existing buffer when present; a new generator is needed because the previous one
     * was closed on rotation.
     */
    void init() throws IOException {
        if (inMemoryOutputStream == null) {
            inMemoryOutputStream = new ByteArrayOutputStream();
        } else {
            inMemoryOutputStream.reset();
        }

        JsonFactory factory = new JsonFactory();
        this.generator = factory.createGenerator(inMemoryOutputStream);
        this.generator.setPrettyPrinter(new MinimalPrettyPrinter(""));
        this.nbLogs = 0;
    }

    @Override
    public void close() throws IOException {
        if (generator != null) {
            generator.close();
        }

    }

    private MessageDigest getMessageDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

}
