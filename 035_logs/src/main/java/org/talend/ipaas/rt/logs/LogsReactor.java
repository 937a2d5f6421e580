/*
 * Replicates per-execution JSON log files from local disk to a storage bucket through an AmazonS3
 * client, and tracks progress per task execution in a concurrent map of LogExecutionState that is
 * mirrored to state files. The setters must run before start(), which clamps the preview timeout,
 * reloads saved states and schedules an hourly orphan cleanup, a daily state-file cleanup and a
 * once-per-second replication pass. Each pass handles every state in parallel: it reads lines from
 * the saved file and offset up to a time cutoff, groups them into replicators by naming-strategy
 * prefix, flushes them, and saves the new offset and last written filename. jobIsStarting adds
 * states, jobIsFinished and logsAreFinished mark them finished, and finished states whose files
 * are all cleaned are removed.
 */
package org.talend.ipaas.rt.logs;

import com.amazonaws.services.s3.AmazonS3;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.logs.bean.LogEntry;
import org.talend.ipaas.rt.logs.bean.LogExecutionId;
import org.talend.ipaas.rt.logs.bean.LogExecutionState;

/**
 * This class is responsible for scheduling the log replication. It takes the last written log filename and replicates all subsequent logs to
 * the storage, and once the limit is reached for one log file it creates a new one.
 */
public class LogsReactor {

    private static final Logger LOG = LoggerFactory.getLogger(LogsReactor.class);

    /**
     * Size limit given to every replicator created in storeLogInReplicator; setFileSizeThreshold
     * replaces it, so it must be set before replication starts.
     */
    private long fileSizeThreshold = 10_240_000L; // NOSONAR

    private LogsStateManager logsStateManager;

    private LogsCleanerImpl logsCleaner;

    private LogsReactorSchedulingStrategy logsReactorSchedulingStrategy;

    /**
     * Maximum time used to read log.
     */
    private int previewTimeoutSeconds;

    private String bucketName;

    private String accountId;

    /**
     * When false, start() returns before creating the scheduler, so no task runs and jobIsFinished
     * does nothing.
     */
    private boolean active;

    /**
     * Grace period in seconds: orphan files modified more recently than this are kept, and the
     * same value is passed to logsCleaner.doCleanup.
     */
    private int delayBeforeCleanupSeconds;

    private LogFilesNamingStrategy namingStrategy;

    private AmazonS3 amazonS3;

    /**
     * Null until start() runs while active; stop() and jobIsFinished check for null.
     */
    private ScheduledExecutorService scheduler;

    private ObjectMapper objectMapper;

    /**
     * Be careful, this Map can be updated in concurrent way.
     */
    private Map<LogExecutionId, LogExecutionState> logStates = new ConcurrentHashMap<>();

    /**
     * Only these collaborators are built here; the state manager, S3 client, bucket, account and
     * limits come from the setters.
     */
    public LogsReactor() {
        this.objectMapper = new ObjectMapper();
        this.namingStrategy = new LogFilesNamingStrategy();
        this.logsCleaner = new LogsCleanerImpl();
        this.logsReactorSchedulingStrategy = new LogsReactorSchedulingStrategy();
    }

    public void start() {

        if (!active) {
            LOG.info("LogsReactor deactivated by configuration");
            return;
        }

        LOG.info("LogsReactor start with previewTimeoutSeconds {}", previewTimeoutSeconds);

        // Values 1 to 4 are raised to 5 and values above 55 lowered to 55, while 0 or a negative
        // value is kept and turns preview off (see isPreviewActive); for example 3 becomes 5 and
        // 60 becomes 55.
        if ((previewTimeoutSeconds > 0) && (previewTimeoutSeconds < 5)) {
            previewTimeoutSeconds = 5;
            LOG.warn("previewTimeoutSeconds too low, setting to 5");
        } else if (previewTimeoutSeconds > 55) {
            previewTimeoutSeconds = 55;
            LOG.warn("previewTimeoutSeconds too high, setting to 55");
        }

        // A failure is only logged, so the reactor still starts, holding whatever states were
        // loaded before the error.
        try {
            logsStateManager.initBaseDir();
            logStates.putAll(logsStateManager.scanFoldersForStateFiles());
        } catch (final Exception e) {
            LOG.warn("Cannot read previous state files. Please check logs details and restart the process (Engine or else) if required", e);
        }

        // A single thread means the three periodic tasks and the delayed finish marks never
        // overlap, and a run that overruns its period delays the next one. Each task catches
        // Exception because an exception escaping a fixed-rate task would stop all its later runs.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(this::cleanupOrphanLogs, 0, 1, TimeUnit.HOURS);
        scheduler.scheduleAtFixedRate(this::cleanupOldStateFiles, 0, 1, TimeUnit.DAYS);
        scheduler.scheduleAtFixedRate(this::replicateLogsTask, 0, 1, TimeUnit.SECONDS);
        LOG.info("LogsReactor started");
    }

    public void stop() {
        LOG.info("LogsReactor stop");
        if (scheduler != null) {
            try {
                // shutdownNow interrupts the running task, and delayed markFinishedIfRequired
                // calls that have not started yet never run.
                scheduler.shutdownNow();
                final boolean result = scheduler.awaitTermination(10, TimeUnit.SECONDS);
                if (!result) {
                    LOG.warn("Scheduler termination forced");
                }
            } catch (final InterruptedException e) {
                LOG.error("Exception while waiting shutdown of executor", e);
            }
        }
    }

    /**
     * cleanup all logs files that are not tracked by any state.
     * @see #fileModifiedAfterTime(Path, Instant)
     */
    public void cleanupOrphanLogs() {
        try {
            final List<Path> allLogsFiles = logsStateManager.getAllLogsFiles();
            final Set<Path> logFilesToDelete = new HashSet<>();

            // A file name that LogExecutionId cannot split (ArrayIndexOutOfBoundsException) is
            // treated as an orphan, the same as a name whose id has no state.
            allLogsFiles.forEach(path -> {
                try {
                    final LogExecutionId lei = new LogExecutionId(path.getFileName().toString());

                    if (!logStates.containsKey(lei)) {
                        logFilesToDelete.add(path);
                    }
                } catch (final ArrayIndexOutOfBoundsException e1) {
                    logFilesToDelete.add(path);
                }
            });

            // Example: with a 300 second delay at 12:00:00 the cutoff is 11:55:00, so a file
            // modified at 11:57 survives until a later hourly run.
            final Instant checkTime = Instant.now().minus(delayBeforeCleanupSeconds, ChronoUnit.SECONDS);

            logFilesToDelete.forEach(path -> {
                if (fileModifiedAfterTime(path, checkTime)) {
                    LOG.debug("Orphan log file {} cannot be deleted as modified after {}", path, checkTime);
                } else {
                    try {
                        Files.delete(path);
                        LOG.warn("Orphan log file was deleted {}", path);
                    } catch (final IOException e1) {
                        LOG.warn(String.format("Cannot delete %s, will retry later...", path), e1);
                    }
                }
            });

        } catch (final Exception e) {
            LOG.error("Error in cleanupOrphanLogs", e);
        }
    }

    /**
     * Returns false when neither time is available or the attributes cannot be read, so such files
     * count as old and deletion is attempted.
     */
    private static boolean fileModifiedAfterTime(Path filePath, Instant time) {
        try {
            final BasicFileAttributes attr = Files.readAttributes(filePath, BasicFileAttributes.class);
            FileTime fileTime = attr.lastModifiedTime();
            if (null == fileTime) {
                // If lastModified is not available check creationTime
                fileTime = attr.creationTime();
                if (null == fileTime) {
                    return false;
                }
            }
            return fileTime.toInstant().isAfter(time);
        } catch (final Exception e) {
            LOG.warn(String.format("Cannot check modification time for file - %s", filePath), e);
        }
        return false;
    }

    /**
     * Delete old state files.
     */
    public void cleanupOldStateFiles() {
        try {
            logsStateManager.cleanupStateFiles();
        } catch (final Exception e) {
            LOG.error("Error in cleanupOldStateFiles", e);
        }
    }

    /**
     * Main task loop that read log lines and replicate them to storage.
     */
    public void replicateLogsTask() {
        try {
            // One UTC instant is shared by all states in this pass, so they all use the same
            // cutoff.
            final ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);

            // Files are listed once per pass and then narrowed for each state by filterPaths.
            final List<Path> allLogsFiles = logsStateManager.getAllLogsFiles();

            LOG.debug("logStates size {} now {}/{}", logStates.size(), now, now.toEpochSecond());

            // States are processed concurrently on the common fork-join pool, and
            // processOneTaskExecutionLog may remove entries while this iterates; the
            // ConcurrentHashMap view tolerates that.
            logStates.values() //
                    .parallelStream() //
                    .forEach(les -> processOneTaskExecutionLog(allLogsFiles, now, les));
        } catch (final Exception e) {
            LOG.error("Error in replicateLogsTask", e);
        }
    }

    /**
     * Keeps logs files where path contains given strings.
     */
    private List<Path> filterPaths(final List<Path> logFilePaths, final String... contains) {
        // Matches on the full path string, and a path is kept only if it contains every given
        // string; with no strings, every path is kept.
        return logFilePaths.stream() //
                .filter(logFilePath -> {
                    for (final String contain : contains) {
                        if (!logFilePath.toString().contains(contain)) {
                            return false;
                        }
                    }
                    return true;
                }) //
                .collect(Collectors.toList());
    }

    /**
     * @param logFilePaths all known log files
     * @param now current time
     * @param les state of the job execution to process
     */
    private void processOneTaskExecutionLog(List<Path> logFilePaths, ZonedDateTime now, LogExecutionState les) {

        // Files are picked by the task id and execution id both appearing in the path.
        final List<Path> logsForThisStateFile = filterPaths(logFilePaths, les.getTaskId(), les.getTaskExecutionId());

        if (logsForThisStateFile.isEmpty()) {
            // no logs available: state files of finished jobs are reaped.
            if (les.isJobIsFinished()) {
                LOG.info("Reaping state file for {} {} :: job is finished and no logs", les.getTaskId(), les.getTaskExecutionId());
                logStates.remove(les.toLogExecutionId());
                logsStateManager.removeStateFile(les.toLogExecutionId());
                LOG.info("Reaping state file for {} {} :: no logs : done", les.getTaskId(), les.getTaskExecutionId());

            }
            return;
        }

        // Once a preview execution is older than the timeout, it is read once up to start plus
        // timeout. Example: started at epoch 1000 with timeout 30, a pass at 1031 reads until
        // 1030. The preview flag is then cleared, so the non-preview block below also runs in the
        // same call.
        if (isPreviewActive() && les.isPreview() && ( now.toEpochSecond() - les.getTaskExecutionStartedEpochSeconds() > previewTimeoutSeconds)) {
            LOG.debug("### preview read for {}", les);
            processLogsUntil(ZonedDateTime.ofInstant(Instant.ofEpochSecond(les.getTaskExecutionStartedEpochSeconds() + previewTimeoutSeconds), ZoneOffset.UTC), les, logsForThisStateFile);
            les.setPreview(false);
            // Uses a fresh clock reading rather than the pass's shared now.
            les.setLastUpdateEpochSeconds(ZonedDateTime.now().toEpochSecond());
            logsStateManager.updateStateFile(les.getLogExecutionId(), les);
        }

        // Non-preview executions, and all executions when preview is off, read only up to the last
        // closed 30 second slot, so logs still being written in the current slot wait for a later run.
        if (!les.isPreview() || !isPreviewActive()) {
            // not a preview
            final ZonedDateTime endTime = logsReactorSchedulingStrategy.getNextEndProcessingTime(now);

            // Example: now 12:00:45 gives 12:00:29.999999999, and now 12:00:10 gives
            // 11:59:59.999999999, so only complete 30 second slots are read.
            LOG.debug("### not a preview, read until {}", endTime);
            processLogsUntil(endTime, les, logsForThisStateFile);
        }

        // cleanup per state files
        try {
            // The cleaner gets the file currently being read and the finish time, and returns how
            // many of the listed files it removed.
            int nbCleaned = logsCleaner.doCleanup(les.getCurrentFilePath(), les.getJobIsFinishedEpochSeconds(), logsForThisStateFile,
                    les.isJobIsFinished(), delayBeforeCleanupSeconds);
            if (nbCleaned > 0) {
                LOG.info("Cleaned {} files for {} {}", nbCleaned, les.getTaskId(), les.getTaskExecutionId());
            }
            // The state is dropped only when every file of a finished job was cleaned in this
            // pass; otherwise the check repeats on the next pass.
            if ((nbCleaned == logsForThisStateFile.size()) && les.isJobIsFinished()) {
                LOG.info("Reaping state file for {} {}", les.getTaskId(), les.getTaskExecutionId());
                logStates.remove(les.toLogExecutionId());
                logsStateManager.removeStateFile(les.toLogExecutionId());
                LOG.info("Reaping state file for {} {} : done", les.getTaskId(), les.getTaskExecutionId());
            }
        } catch (Exception e) {
            LOG.warn(String.format("Cannot cleanup old files %s", les.getLogExecutionId()), e);
        }
    }

    private boolean isPreviewActive() {
        return previewTimeoutSeconds > 0;
    }

    /**
     * This method read log until a specific time (exclusive).
     * The log line are read sequentially (file to file).
     * For each "last written file", it create a stream of log to write, until the file size reach fileSizeThreshold.
     *
     * @param endTime points to read until this time
     * @param les state of the job execution currently managed
     * @param logsFilePaths log files of this job execution
     */
    private void processLogsUntil(ZonedDateTime endTime, LogExecutionState les, List<Path> logsFilePaths) {

        LOG.debug("### Must read {} before {}", les, endTime);

        // Replicators live only for this call, one per prefix, and are all closed before it
        // returns.
        Map<String, LogsReplicator> logReplicators = new ConcurrentHashMap<>();

        // Reading resumes from the saved path and offset; a null path is passed when no file has
        // been read yet.
        try (final LogsInputStream lis = new LogsInputStream(() -> logsFilePaths,
                les.getCurrentFilePath() == null ? null : FileSystems.getDefault().getPath(les.getCurrentFilePath()),
                les.getCurrentFilePosition())) {

            // These start at the resume point and move only past consumed lines, so a line that is
            // read but not accepted is read again on the next pass.
            Path finalPath = lis.getCurrentPath();
            long finalOffset = lis.getFileOffset();
            boolean stop = false;
            boolean updated = false;
            while (!stop) {
                final String line = lis.readLine();
                if (line == null) {
                    stop = true;
                    continue;
                }
                LOG.debug("### Line read {} {}", les.getLogExecutionId(), line);
                try {

                    final LogEntry log = parseLine(line, les);
                    // A null entry comes from a non-JSON-syntax error; it matches neither branch,
                    // so the offset moves past it only if a later line is accepted.
                    if (log != null && log.getLogTimestamp().isBefore(endTime)) {
                        storeLogInReplicator(logReplicators, log, les.getLastWrittenFilename());
                        LOG.debug("### Line added {} offset {} path {}", line, lis.getFileOffset(), lis.getCurrentPath());
                        updated = true;
                        finalPath = lis.getCurrentPath();
                        finalOffset = lis.getFileOffset();
                    }
                    // The first line at or after the cutoff ends reading, and any lines after it
                    // wait for a later pass, so later lines are assumed to carry later timestamps.
                    if (log != null && !log.getLogTimestamp().isBefore(endTime)) {
                        stop = true;
                        LOG.debug("Reached time {} that is after endTime {}", log.getLogTimestamp(), endTime);
                    }
                } catch (JsonParseException e) {
                    // we ignore this line and drop it.
                    LOG.warn("Skipping line that cannot be read : {}", line, e);
                    // A line with broken JSON counts as consumed, so the offset moves past it and
                    // it is never retried.
                    updated = true;
                    finalPath = lis.getCurrentPath();
                    finalOffset = lis.getFileOffset();
                }
            }

            if (updated) {
                // update state with last read log file
                LOG.debug("### Updating state file {}", les);
                // Every replicator is flushed in prefix order, and skipping all but the last keeps
                // the filename from the highest prefix. Example: prefixes A, B and C give skip 2,
                // and C's filename is kept. With no replicators (only bad-JSON lines), nothing is
                // flushed and lastWrittenFilename stays unchanged.
                logReplicators.keySet().stream().sorted() //
                        .map(key -> logReplicators.get(key).flushToStorage()) //
                        .skip(Math.max(0L, logReplicators.size() - 1L)) //
                        .findFirst() //
                        .ifPresent(les::setLastWrittenFilename);

                les.setCurrentFilePath(finalPath.toString());
                les.setCurrentFilePosition(finalOffset);
                // Clearing preview here means that once any line has been consumed, later passes
                // use the 30 second slot cutoff.
                les.setPreview(false);
                les.setLastUpdateEpochSeconds(ZonedDateTime.now().toEpochSecond());

                logsStateManager.updateStateFile(les.getLogExecutionId(), les);
                LOG.debug("### State file updated {}", les);
            }
            // close all replicators
            try {
                // Replicators are closed whether or not the state was updated.
                for (LogsReplicator lr : logReplicators.values()) {
                    lr.close();
                }
                logReplicators.clear();
            } catch (IOException e) {
                LOG.error("Failed to close Json generator", e);
            }

        } catch (Exception e) { // NOSONAR
            // Any failure, including one while reading, skips the state update, so the same lines
            // are read again on the next pass.
            LOG.error("Failing to read", e);
        }
    }

    /**
     * JsonParseException is rethrown so the caller drops the line for good. Other failures, such
     * as a missing logTimestamp or logMessage field that makes get return null, are logged and
     * give null.
     */
    private LogEntry parseLine(String line, LogExecutionState les) throws JsonParseException {
        try {
            final JsonNode jsonNode = objectMapper.readTree(line);

            ZonedDateTime logTimestamp = parseZonedDateTime(jsonNode.get("logTimestamp").asText());

            return new LogEntry(les.getTaskId(), les.getTaskExecutionId(),
                    jsonNode.get("severity") == null ? null : jsonNode.get("severity").asText(),
                    jsonNode.get("ticLogLevel") == null ? null : jsonNode.get("ticLogLevel").asText(), //
                    logTimestamp, //
                    jsonNode.get("logMessage").asText(), //
                    jsonNode.get("bundle.name") == null ? null : jsonNode.get("bundle.name").asText(),
                    jsonNode.get("bundle.version") == null ? null : jsonNode.get("bundle.version").asText());

        } catch (JsonParseException e) {
            throw e;
        } catch (Exception e) {
            LOG.error("Cannot parse line: " + line, e);
            return null;
        }
    }

    /**
     * A digits-only value is read as epoch milliseconds in UTC, so "1500" becomes
     * 1970-01-01T00:00:01.500Z; anything else goes to ZonedDateTime.parse, whose failure reaches
     * parseLine's general catch. A null or empty value gives null.
     */
    ZonedDateTime parseZonedDateTime(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }

        ZonedDateTime zdt;
        try {
            // try and parse as number of milliseconds since epoch, otherwise go for usual ISO8601 parsing.
            long nb = Long.parseLong(value);
            zdt = Instant.ofEpochMilli(nb).atZone(ZoneOffset.UTC);
        } catch (NumberFormatException e) {
            zdt = ZonedDateTime.parse(value);
        }
        return zdt;
    }

    /**
     * This method grab the expected @LogReplicator according to naming strategy and add the LogEntry to replicate.
     * LogSink is created if none exists.
     *
     * @param logReplicators replicators by prefix
     * @param logEntry entry to replicate
     * @throws IOException Thrown if the logSink cannot be instantiated (missing digest algorithm)
     */
    private void storeLogInReplicator(Map<String, LogsReplicator> logReplicators, LogEntry logEntry, String lastWrittenFilename) throws IOException {
        // Entries whose account, task, execution and timestamp map to the same prefix share one
        // replicator within this call.
        final String prefix = namingStrategy.computePrefix(accountId, logEntry.getTaskId(), logEntry.getExecutionId(), logEntry.getLogTimestamp());
        LogsReplicator logSink = logReplicators.get(prefix);
        if (logSink == null) {
            try {
                LOG.debug("### new logSink creation prefix {} last {}", prefix, lastWrittenFilename);
                // Each new replicator receives the state's last written filename as it was before
                // this call, since it is only updated after the flush.
                logSink = new LogsReplicatorMinio(namingStrategy, amazonS3, bucketName, accountId, fileSizeThreshold, lastWrittenFilename);
                logReplicators.put(prefix, logSink);
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("Failed to create logSink for logs writing", e);
            }
        }
        logSink.append(logEntry);
    }

    /**
     * The state is tracked only if its state file is created; otherwise this run holds no state
     * for it, so cleanupOrphanLogs treats its files as orphans once the grace period passes.
     */
    public void jobIsStarting(String accountId, String taskId, String taskExecutionId, ZonedDateTime startTime) {
        LogExecutionId id = new LogExecutionId(taskId, taskExecutionId);
        // The start epoch seconds are what the preview timeout is measured from.
        LogExecutionState les = new LogExecutionState(taskId, taskExecutionId, startTime.toInstant().getEpochSecond());
        les.setLastUpdateEpochSeconds(ZonedDateTime.now().toEpochSecond());
        if (logsStateManager.createStateFile(id, les)) {
            logStates.put(id, les);
            LOG.info("Job State added for {} {} {} {}", accountId, taskId, taskExecutionId, startTime);
        } else {
            LOG.error("Cannot update for {}/{}, sending will be resumed on next restart", taskId, taskExecutionId);
        }

    }

    /**
     * The delay lets late log lines still arrive. With no scheduler (inactive, or start() not yet
     * called) the job is not marked.
     */
    public void jobIsFinished(String accountId, String taskId, String taskExecutionId) {
        if (scheduler != null) {

            // delayed so that remaining logs can still be written
            scheduler.schedule(() -> {
                markFinishedIfRequired(accountId, taskId, taskExecutionId);
            }, 2, TimeUnit.MINUTES);
        }
    }

    /**
     * Marks the job only once, so the first recorded finish time is kept.
     */
    protected void markFinishedIfRequired(String accountId, String taskId, String taskExecutionId) {
        final LogExecutionId id = new LogExecutionId(taskId, taskExecutionId);
        LogExecutionState les = logStates.get(id);
        if (les == null) {
            LOG.warn("markFinishedIfRequired :: LogState not existing, cannot mark finished for {} {} {}", accountId, taskId, taskExecutionId);
            return;
        }
        if (!les.isJobIsFinished()) {
            les.setJobIsFinished(true);
            les.setJobIsFinishedEpochSeconds(ZonedDateTime.now().toEpochSecond());
            logsStateManager.updateStateFile(id, les);
            LOG.info("markFinishedIfRequired :: mark finished for {} {} {}", accountId, taskId, taskExecutionId);
        }
    }

    /**
     * Unlike jobIsFinished, this marks the job at once and replaces the finish time on every call.
     */
    public void logsAreFinished(String accountId, String taskId, String taskExecutionId) {
        LOG.debug("Updating finished job status for {} {} {}", accountId, taskId, taskExecutionId);
        final LogExecutionId id = new LogExecutionId(taskId, taskExecutionId);
        LogExecutionState les = logStates.get(id);
        if (les == null) {
            LOG.warn("logsAreFinished :: LogState not existing, cannot mark finished for {} {} {}", accountId, taskId, taskExecutionId);
            return;
        }
        les.setJobIsFinished(true);
        les.setJobIsFinishedEpochSeconds(ZonedDateTime.now().toEpochSecond());
        logsStateManager.updateStateFile(id, les);
    }

    public void setLogsStateManager(LogsStateManager logsStateManager) {
        this.logsStateManager = logsStateManager;
    }

    /**
     * Clamped only in start(), so it must be set before start() to be checked.
     */
    public void setPreviewTimeoutSeconds(int previewTimeoutSeconds) {
        this.previewTimeoutSeconds = previewTimeoutSeconds;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAmazonS3(AmazonS3 amazonS3) {
        this.amazonS3 = amazonS3;
    }

    public void setFileSizeThreshold(long fileSizeThreshold) {
        this.fileSizeThreshold = fileSizeThreshold;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDelayBeforeCleanupSeconds(int delayBeforeCleanupSeconds) {
        this.delayBeforeCleanupSeconds = delayBeforeCleanupSeconds;
    }
}
