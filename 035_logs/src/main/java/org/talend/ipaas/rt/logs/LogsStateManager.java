package org.talend.ipaas.rt.logs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.logs.bean.LogExecutionId;
import org.talend.ipaas.rt.logs.bean.LogExecutionState;

/**
 * This class handles state files for all tasks running with logs enabled.
 *
 * <p>For each execution for which logs must be collected, we create a file named ${taskId}-${executionId}-state.dat, it is replaced each time execution
 * status changes.
 * </p>
 * <p>This class also handles log files, it provides an alphabetical order list of log files to support tailing/delete/move
 * operations.
 * </p>
 */
public class LogsStateManager {
    /**
     * Keeps one state file per task execution directly under baseDir and lists the JSON log files
     * below it.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LogsStateManager.class);

    private static final String LOG_STATE_SUFFIX = "-state.dat";

    private static final String JSON_LOG_SUFFIX = ".json.log";

    private static final String LOG_STATE_FILE_PATTERN = ".*" + LOG_STATE_SUFFIX;

    private static final String JSON_LOG_FILE_PATTERN = ".*" + JSON_LOG_SUFFIX;

    private static final String ENGINE_CLOUD_LOGS_BASE = "ENGINE_CLOUD_LOGS_BASE";

    private Path baseDir;

    private final Pattern stateFilePattern;

    private final Pattern logFilePattern;

    private ObjectMapper objectMapper = new ObjectMapper();

    public LogsStateManager() {
        baseDir = getCloudLogsBaseDir();
        this.stateFilePattern = Pattern.compile(LOG_STATE_FILE_PATTERN);
        this.logFilePattern = Pattern.compile(JSON_LOG_FILE_PATTERN);
    }

    public void initBaseDir() {
        try {
            if (!Files.exists(baseDir)) {
                Files.createDirectories(baseDir);
                LOG.info("baseDir created : " + baseDir);
            }
        } catch (Exception e) {
            LOG.error("Cannot init baseDir " + baseDir, e);
        }
    }

    /**
     * Parse all state files and returns the result.
     * @return a Map whose key is the taskId+executionId and value the parsed state.
     * @throws IOException when there is an issue while scanning state files
     */
    public Map<LogExecutionId, LogExecutionState> scanFoldersForStateFiles() throws IOException {
        LOG.info("scanFolders started for : " + baseDir);

        final Map<LogExecutionId, LogExecutionState> result = new HashMap<>();

        // The pattern matches the whole path string, so any file ending in -state.dat at any depth
        // is loaded, not only those written by this class.
        Files.walk(baseDir).filter(path -> Files.isRegularFile(path))
                .filter(path -> this.stateFilePattern.matcher(path.toString()).matches())
                .forEach(path -> loadLogExecutionStateFromPath(result, path));

        LOG.info("Found {} item(s)", result.size());
        return result;
    }

    /**
     * An unreadable file is logged and skipped, so one bad file does not stop the scan. On
     * duplicate keys the last file read wins, and walk order is not guaranteed.
     */
    public void loadLogExecutionStateFromPath(Map<LogExecutionId, LogExecutionState> result, Path path) {
        try {
            JsonNode jsonNode = objectMapper.readTree(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
            LogExecutionState les = new LogExecutionState(jsonNode);

            LogExecutionId key = new LogExecutionId(les.getTaskId(), les.getTaskExecutionId());
            if (result.containsKey(key)) {
                LOG.warn("Duplicate key found for " + key);
            }
            result.put(key, les);
        } catch (Exception e) {
            LOG.error("Cannot read file " + path, e);
        }
    }

    /**
     * Scan all log files under the base directory and returns the sorted list of paths
     * @return the sorted list of paths
     */
    public List<Path> getAllLogsFiles() {
        try {
            // Paths are sorted lexically, so callers get files in name order. Any scan failure
            // yields an empty list rather than an exception.
            final List<Path> paths = Files.walk(baseDir).filter(path -> Files.isRegularFile(path))
                    .filter(path -> this.logFilePattern.matcher(path.toString()).matches()).sorted()
                    .collect(Collectors.toList());

            LOG.debug("All logs : Found {} item(s)", paths.size());
            return paths;
        } catch (Exception e) {
            LOG.error("Error while scanning folders", e);
            return Collections.emptyList();
        }
    }

    /**
     * Create a new file to keep the state for a LogExecutionId
     * @param logExecutionId identifies the execution the state file belongs to
     * @param logExecutionState LogExecutionState used to fill the content of new file
     * @return true if the file has been created
     */
    public boolean createStateFile(LogExecutionId logExecutionId, LogExecutionState logExecutionState) {
        Path targetPath = buildLogExecutionStateFilePath(logExecutionId);

        try {
            // When the file already exists it is simply overwritten below, so create also acts as
            // an update.
            if (!Files.exists(targetPath)) {

                if (!targetPath.getParent().toFile().exists()) {
                    boolean mkdirs = targetPath.getParent().toFile().mkdirs();

                    if (!mkdirs) {
                        LOG.warn("Cannot create parent dirs for path " + targetPath);
                        return false;
                    }
                }

                boolean newFile = targetPath.toFile().createNewFile();
                if (!newFile) {
                    LOG.warn("Cannot create new file in path " + targetPath);
                    return false;
                }
            }

            // writeValue truncates and rewrites the file in place, so a crash mid-write can leave
            // a partial file that the scan later skips.
            objectMapper.writeValue(targetPath.toFile(), logExecutionState);
            return true;
        } catch (Exception e) {
            LOG.error("Cannot write log state " + logExecutionState.toString() + " to file path " + targetPath, e);
            return false;
        }
    }

    /**
     * Update the file keeping the state for a LogExecutionId
     * @param logExecutionId identifies the execution the state file belongs to
     * @param logExecutionState LogExecutionState used to fill the content of the file
     * @return true if the file has been updated
     */
    public boolean updateStateFile(LogExecutionId logExecutionId, LogExecutionState logExecutionState) {
        Path targetPath = buildLogExecutionStateFilePath(logExecutionId);

        try {
            // No existence check: this creates the file if it is missing, but fails if baseDir
            // itself does not exist.
            objectMapper.writeValue(targetPath.toFile(), logExecutionState);
            return true;
        } catch (Exception e) {
            LOG.error("Cannot write log state " + logExecutionState.toString() + " to file path " + targetPath, e);
            return false;
        }
    }

    /**
     * Delete a state file
     * @param logExecutionId identifies the execution whose state file is deleted
     * @return true if the file has been deleted
     */
    public boolean removeStateFile(LogExecutionId logExecutionId) {
        Path targetPath = buildLogExecutionStateFilePath(logExecutionId);

        // Returns false both when the file is absent and when deletion fails, so callers cannot
        // tell the two apart.
        if (targetPath.toFile().exists()) {
            boolean delete = targetPath.toFile().delete();
            if (!delete) {
                LOG.warn("Cannot delete parent dirs for path " + targetPath);
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Delete the state files that have not been updated for more than 14 days
     */
    public void cleanupStateFiles() {
        // The cleanup clock is UTC to match the UTC conversion of the stored epoch seconds.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        LOG.debug("Start cleanupStateFiles {}", now);
        Map<LogExecutionId, LogExecutionState> logExecutionIdLogExecutionStateMap = null;
        try {
            logExecutionIdLogExecutionStateMap = scanFoldersForStateFiles();
        } catch (Exception e) {
            LOG.error("Error while reading state files. Cleanup will be run next time.", e);
            return; // try next time
        }
        // A state whose file failed to parse never appears in the map, so that file is never
        // cleaned up here.
        logExecutionIdLogExecutionStateMap.values().forEach(les -> cleanupLogExecutionState(les, now));
    }

    private void cleanupLogExecutionState(LogExecutionState les, ZonedDateTime now) {
        ZonedDateTime lastUpdate = ZonedDateTime
                .ofInstant(Instant.ofEpochSecond(les.getLastUpdateEpochSeconds()), ZoneOffset.UTC);
        // Removed only when the last update is strictly more than 14 days old; for example,
        // updated day 0 at 12:00 and still kept at day 14 12:00.
        if (lastUpdate.plus(14, ChronoUnit.DAYS).isBefore(now)) {
            boolean removed = removeStateFile(les.getLogExecutionId());
            if (removed) {
                LOG.info("Removing old state file {} now {} lastUpdate {}", les.getLogExecutionId(), now, lastUpdate);
            } else {
                LOG.warn("Cannot remove old state file {} now {} lastUpdate {}",
                        les.getLogExecutionId(), now, lastUpdate);
            }
        }
    }

    private Path buildLogExecutionStateFilePath(LogExecutionId logExecId) {
        String stateFileName = logExecId.getTaskId() + "-" + logExecId.getTaskExecutionId() + LOG_STATE_SUFFIX;

        // Rejects ids that would let the name escape baseDir or create subdirectories, since both
        // ids are concatenated into the file name.
        if (stateFileName.contains("..") || stateFileName.contains("/") || stateFileName.contains("\\")) {
            throw new IllegalArgumentException("invalid log execution state file name");
        }

        return this.baseDir.resolve(stateFileName);
    }

    /**
     * Get cloud logs base directory from system environment parameter ENGINE_CLOUD_LOGS_BASE.
     * Default to karaf.base/data/cls if system environment ENGINE_CLOUD_LOGS_BASE is not set or does not exist.
     *
     * @return the cloud logs base directory
     */
    protected Path getCloudLogsBaseDir() {
        final String sysEnvCloudLogsBaseDir = getCloudLogsEnvironmentConfiguration();
        // A blank or non-existent configured directory falls back to the default, and is never
        // created here.
        if (null != sysEnvCloudLogsBaseDir && !sysEnvCloudLogsBaseDir.isBlank()) {
            final Path sysEnvCloudLogsBaseDirPath = FileSystems.getDefault().getPath(sysEnvCloudLogsBaseDir);
            if (Files.exists(sysEnvCloudLogsBaseDirPath)) {
                return sysEnvCloudLogsBaseDirPath;
            } else {
                LOG.warn("Cloud logs base directory configured via system environment does not exist - {}",
                        sysEnvCloudLogsBaseDir);
            }
        }
        // fallback to karaf.base
        return FileSystems.getDefault().getPath(System.getProperty("karaf.base"), "data", "cls");
    }

    /**
     * @return get environment configuration for ENGINE_CLOUD_LOGS_BASE
     */
    @SuppressWarnings("squid:S3008")
    protected String getCloudLogsEnvironmentConfiguration() {
        return System.getenv(ENGINE_CLOUD_LOGS_BASE);
    }

    /**
     * @param baseDir sets this.baseDir property
     */
    protected void setBaseDir(Path baseDir) {
        this.baseDir = baseDir;
    }
}
