/*
 * Deletes a task's older log files, deciding for each file from the hour encoded in its name, the
 * hour of the file currently being processed, and whether the job finished long enough ago.
 * doCleanup walks the given list, asks shouldRemoveLogFile about each file, and deletes it. Both
 * rely on getLocalDateTimeFromFilename to turn names into hour-precision times. Files whose
 * deletion hit a file-system error are kept in a map across calls, with the time of the attempt,
 * and are skipped until the retry delay has passed.
 */
package org.talend.ipaas.rt.logs;

import java.io.File;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LogsCleaner methods component
 *
 */
public class LogsCleanerImpl {

    private static final Logger LOG = LoggerFactory.getLogger(LogsCleanerImpl.class);

    private static final int DELAY_BEFORE_CLEANUP_RETRY_SECONDS = 30;

    /**
     * Map of log files that could not be deleted yet
     */
    private Map<String, Long> failedDeletionLogFiles = new ConcurrentHashMap<>();

    /**
     * Cleanup logs based on currently processed file, previous existing logs files and job state
     */
    public int doCleanup(String currentProcessedFilePath, long jobIsFinishedEpochSeconds, List<Path> allLogFiles,
            boolean jobIsFinished, int delayBeforeCleanupSeconds) {

        // With no current file or no candidate list there is nothing to compare against, so
        // nothing is deleted and 0 is returned.
        if (currentProcessedFilePath == null || currentProcessedFilePath.length() == 0 || allLogFiles == null) {
            return 0;
        }

        // The lambda below cannot change a plain local variable, so the count is held in an
        // AtomicInteger.
        AtomicInteger deletedCount = new AtomicInteger();
        LocalDateTime currentProcessedFileLocalDateTime = getLocalDateTimeFromFilename(new File(currentProcessedFilePath).getName());
        long currentEpochSeconds = ZonedDateTime.now().toEpochSecond();

        allLogFiles.forEach(log -> {
            String logPath = log.toString();
            Long lastDeletionAttemptEpochSeconds = failedDeletionLogFiles.get(logPath);
            if (null != lastDeletionAttemptEpochSeconds) {
                // Example: a failure recorded at second 100 is skipped while now is below 130, and
                // deletion is retried from second 130 on.
                if (lastDeletionAttemptEpochSeconds + DELAY_BEFORE_CLEANUP_RETRY_SECONDS > currentEpochSeconds) {
                    // Not ready to try deletion again
                    return;
                } else {
                    // Ready to try deletion again (will be put back in the failed list if raised exception)
                    failedDeletionLogFiles.remove(logPath, lastDeletionAttemptEpochSeconds);
                }
            }

            if (shouldRemoveLogFile(currentProcessedFileLocalDateTime, log.getFileName().toString(), jobIsFinished,
                    jobIsFinishedEpochSeconds, currentEpochSeconds, delayBeforeCleanupSeconds)) {
                try {
                    LOG.debug("Deleting file {}", log);
                    Files.delete(log);
                    deletedCount.getAndIncrement(); // Counter of deleted files
                    failedDeletionLogFiles.remove(logPath);
                } catch (Exception e) {
                    // Only file-system errors are recorded for a delayed retry; other exceptions
                    // are just logged, so that file is considered again on the next call without
                    // waiting.
                    if (e instanceof FileSystemException) { // Deletion will be retried later
                        failedDeletionLogFiles.put(logPath, currentEpochSeconds);
                        LOG.warn("Cannot delete {}, will retry later... - {}", log, e.getMessage());
                    } else {
                        LOG.warn(String.format("Cannot delete %s, will retry later...", log), e);
                    }
                }
            }
        });
        return deletedCount.get();
    }

    /**
     * Filter previous logs files to check which one, if any, can be deleted safely.
     */
    boolean shouldRemoveLogFile(LocalDateTime currentProcessedFileLocalDateTime, String logFilename, boolean jobIsFinished,
            long jobIsFinishedEpochSeconds, long currentEpochSeconds, int delayBeforeCleanupSeconds) {
        try {
            // The file whose name ends in zeros carries no usable time, so it is removed only once
            // the job has finished and the delay has passed.
            if (logFilename.endsWith("0000-00-00-00-000.json.log")) {
                return jobIsFinished && (jobIsFinishedEpochSeconds + delayBeforeCleanupSeconds < currentEpochSeconds);
            }
            // Any other file goes when its hour plus one is strictly before the current file's
            // hour, or when the finished-job delay has passed. For example, a 10:00 file is kept
            // while the current file is at 11:00 and is deleted once it is at 12:00.
            LocalDateTime logFileDateTime = getLocalDateTimeFromFilename(logFilename);
            /* Safety margin of 1hour before deleting */
            boolean shouldDeleteFile = logFileDateTime.plus(1, ChronoUnit.HOURS).isBefore(currentProcessedFileLocalDateTime) /*
                                                                                                                             * The job is finished for
                                                                                                                             * more than X seconds
                                                                                                                             */
                    || (jobIsFinished && (jobIsFinishedEpochSeconds + delayBeforeCleanupSeconds < currentEpochSeconds));
            return shouldDeleteFile;
        } catch (Exception e) {
            // A name that cannot be parsed yields false, so that file is kept.
            LOG.error(String.format("Cannot parse %s or %s", currentProcessedFileLocalDateTime, logFilename), e);
            return false;
        }
    }

    /**
     * Convert filename to datetime
     */
    LocalDateTime getLocalDateTimeFromFilename(String filename) {
        // The zero-named file maps to the start of the epoch in UTC, which is earlier than any
        // real file.
        if (filename.endsWith("0000-00-00-00-000.json.log")) {
            return LocalDateTime.ofEpochSecond(0L, 0, ZoneOffset.UTC);
        }
        // Names are split on dashes, and fields 6 to 9 are read as year, month, day and hour.
        // Minutes are always 0, so times have hour precision, and a name with fewer than ten
        // fields throws.
        String[] split = filename.split("-");
        return LocalDateTime.of(Integer.parseInt(split[6]), Integer.parseInt(split[7]), Integer.parseInt(split[8]),
                Integer.parseInt(split[9]), 0);
    }
}
