/*
 * Drives LogsReactor against an in-process S3Server that is started fresh for each test. Each test
 * writes JSON log lines into the file the reactor reads under karaf.base/data/cls, then reads back
 * the objects stored in the bucket. karaf.base is set before any reactor is built and cleared
 * after the test, and state() reads the reactor's state file back through a new LogsStateManager.
 * The first test uploads one minute of lines, then has a second reactor resume from the state file
 * and upload only the new lines. The second test makes puts fail with a wrong secret and checks
 * that the saved file position does not move.
 */
package org.talend.ipaas.stub.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.ipaas.rt.logs.LogsReactor;
import org.talend.ipaas.rt.logs.LogsS3ClientFactory;
import org.talend.ipaas.rt.logs.LogsStateManager;
import org.talend.ipaas.rt.logs.bean.LogExecutionId;
import org.talend.ipaas.rt.logs.bean.LogExecutionState;

/**
 * The engine's cloud logs reactor (035) against the stand-in's S3 (s3proxy, in memory) in-process: a made-up JSON
 * log file of one execution, as the engine's log routing writes it under karaf.base/data/cls.
 */
class LogsReactorTest {

    private static final String BUCKET = "engine-logs";
    private static final String ACCOUNT = "account-1";
    /**
     * The task and execution ids appear in the log file name, in the object keys and in the state
     * lookup, so all three must agree.
     */
    private static final String TASK = "65f1e0c2a9b3d4e5f6a7b8c9";
    private static final String EXECUTION = "0b6c3c0e-8a3d-4a3f-9d51-2f0b1c7e4a10";

    @TempDir
    Path karafBase;

    private S3Server s3Server;
    private AmazonS3 s3;
    private Path logFile;
    /**
     * The value is truncated to a whole minute, so line timestamps fall on exact seconds past it.
     * It is also set five minutes back, so both minutes written (0 and 1) lie in the past.
     */
    private final ZonedDateTime minute = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES).minusMinutes(5);

    @BeforeEach
    void startS3() throws Exception {
        // The server is given port 0, and clients are built from getPort(), so they reach whatever
        // port the server actually uses.
        s3Server = new S3Server(0, "engine", "secret", BUCKET, null);
        s3 = client("secret");
        System.setProperty("karaf.base", karafBase.toString());
        // The file name is task-execution-hour-001.json.log, where the hour is that of minute.
        // Both writeLines calls append to this one file even when the second call writes into the
        // next minute.
        logFile = karafBase.resolve("data/cls/" + TASK + "-" + EXECUTION + "-"
                + minute.format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH")) + "-001.json.log");
    }

    @AfterEach
    void stopS3() throws Exception {
        s3Server.close();
        System.clearProperty("karaf.base");
    }

    @Test
    void uploadsEachMinuteOnceAndResumesFromTheStateFile() throws Exception {
        LogsReactor first = reactor(s3);
        // The execution is registered with its start minute before any line exists;
        // replicateLogsTask then reads what writeLines appended.
        first.jobIsStarting(ACCOUNT, TASK, EXECUTION, minute);
        writeLines(0, "one", "two", "three");
        first.replicateLogsTask();

        Map<String, List<JsonNode>> objects = objects();
        // Object keys start with account/task/execution followed by the minute as
        // yyyy/MM/dd/HH/mm.
        String prefix = ACCOUNT + "/" + TASK + "/" + EXECUTION + "/" + minute.format(DateTimeFormatter.ofPattern("yyyy/MM/dd/HH/mm"));
        // The three lines of minute 0 end up in a single object named 00_3.log.
        assertEquals(List.of(prefix + "/00_3.log"), List.copyOf(objects.keySet()));
        JsonNode line = objects.get(prefix + "/00_3.log").get(0);
        assertEquals("one", line.get("logMessage").asText());
        assertEquals("INFO", line.get("severity").asText());
        // Fields are renamed on the way to S3: ticLogLevel "33" becomes logType, bundle.name
        // becomes bundleName, and the quoted timestamp string becomes a number.
        assertEquals("33", line.get("logType").asText());
        assertEquals("org.talend.ipaas.rt.remote-engine", line.get("bundleName").asText());
        // The first line was written one second past minute, so its timestamp is that instant in
        // epoch milliseconds.
        assertEquals(minute.plusSeconds(1).toInstant().toEpochMilli(), line.get("logTimestamp").asLong());
        // The account is also stored as tenant_id user metadata on each object.
        assertEquals(ACCOUNT, s3.getObjectMetadata(BUCKET, prefix + "/00_3.log").getUserMetaDataOf("tenant_id"));

        // a new reactor (an engine restart) takes the execution from its state file
        writeLines(1, "four", "five");
        // The second reactor gets a new LogsStateManager, so what it knows of the execution can
        // only come from the state file on disk.
        LogsReactor second = reactor(s3);
        second.setActive(true);
        second.start();
        second.stop();
        second.replicateLogsTask();

        objects = objects();
        // There are two objects, one per minute. The messages come out one to five in order
        // because the TreeMap sorts keys and the minute-0 key sorts first; no message repeats, so
        // lines one to three were not uploaded again.
        assertEquals(2, objects.size());
        List<String> messages = new ArrayList<>();
        objects.values().forEach(lines -> lines.forEach(l -> messages.add(l.get("logMessage").asText())));
        assertEquals(List.of("one", "two", "three", "four", "five"), messages);
        // A position equal to the file size means every byte written so far has been read and
        // uploaded.
        assertEquals(Files.size(logFile), state().getCurrentFilePosition());
    }

    @Test
    void keepsTheOffsetWhenS3RefusesThePut() throws Exception {
        LogsReactor reactor = reactor(s3);
        reactor.jobIsStarting(ACCOUNT, TASK, EXECUTION, minute);
        writeLines(0, "one");
        reactor.replicateLogsTask();
        // This is the position after the successful upload of "one"; the failed attempt must leave
        // it unchanged.
        long offset = state().getCurrentFilePosition();

        writeLines(1, "two");
        // The server was started with secret "secret", so this client's puts are refused.
        reactor.setAmazonS3(client("wrong-secret"));
        reactor.replicateLogsTask();
        assertEquals(offset, state().getCurrentFilePosition());
        assertEquals(1, objects().size());

        // With the working client back, the same reactor uploads "two" from the kept position,
        // adding the second object.
        reactor.setAmazonS3(s3);
        reactor.replicateLogsTask();
        assertEquals(Files.size(logFile), state().getCurrentFilePosition());
        assertEquals(2, objects().size());
    }

    private AmazonS3 client(String secret) {
        return LogsS3ClientFactory.create("http://127.0.0.1:" + s3Server.getPort(), "us-east-1", "engine", secret);
    }

    /**
     * Each call builds an independent reactor with its own state manager, the test's bucket and
     * account, and a 300-second cleanup delay.
     */
    private LogsReactor reactor(AmazonS3 amazonS3) {
        LogsReactor reactor = new LogsReactor();
        reactor.setLogsStateManager(new LogsStateManager());
        reactor.setAmazonS3(amazonS3);
        reactor.setBucketName(BUCKET);
        reactor.setAccountId(ACCOUNT);
        reactor.setDelayBeforeCleanupSeconds(300);
        return reactor;
    }

    /** Lines as the CloudLogs routing writes them, one a second from the start of the given minute. */
    private void writeLines(int minutes, String... messages) throws IOException {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < messages.length; i++) {
            // Line i is stamped i + 1 seconds into the given minute. For example, writeLines(1,
            // "four", "five") stamps 61 s and 62 s after minute.
            long millis = minute.plusMinutes(minutes).plusSeconds(i + 1L).toInstant().toEpochMilli();
            lines.append("{\"logTimestamp\":\"").append(millis).append("\",\"severity\":\"INFO\",\"ticLogLevel\":\"33\",")
                    .append("\"logMessage\":\"").append(messages[i]).append("\",")
                    .append("\"bundle.name\":\"org.talend.ipaas.rt.remote-engine\",\"bundle.version\":\"1.0.0\"}\n");
        }
        Files.createDirectories(logFile.getParent());
        // APPEND adds to the existing file instead of replacing it; the file positions checked in
        // both tests depend on this.
        Files.writeString(logFile, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * Lists every object in the bucket and parses each newline-separated line as JSON. The result
     * is keyed by object key in sorted order.
     */
    private Map<String, List<JsonNode>> objects() throws IOException {
        Map<String, List<JsonNode>> objects = new TreeMap<>();
        for (S3ObjectSummary summary : s3.listObjects(BUCKET).getObjectSummaries()) {
            List<JsonNode> lines = new ArrayList<>();
            try (S3Object object = s3.getObject(BUCKET, summary.getKey())) {
                for (String line : new String(object.getObjectContent().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    lines.add(new ObjectMapper().readTree(line));
                }
            }
            objects.put(summary.getKey(), lines);
        }
        return objects;
    }

    private LogExecutionState state() throws IOException {
        // Scans for state files and picks the one for this task and execution. If there is none,
        // the test fails with "no state file" instead of a NullPointerException later.
        LogExecutionState state = new LogsStateManager().scanFoldersForStateFiles().get(new LogExecutionId(TASK, EXECUTION));
        assertTrue(null != state, "no state file");
        return state;
    }
}
