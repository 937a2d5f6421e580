/*
 * Periodically frees disk space under Karaf's data folder by deleting whole artifact directories
 * below m2/actions once their total size reaches a gigabyte limit. start schedules run on the
 * injected executor, and run calls the cleanup and swallows its errors. The cleanup ranks every
 * directory holding a last-exec.properties file by its recorded date, newest first. Newer
 * artifacts fill the allowance. Each artifact from the point where the running total reaches the
 * limit is deleted unless it ran within the retention window, and parent folders left empty are
 * then removed.
 */
package org.talend.ipaas.rt.deployment.agent.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.talend.ipaas.rt.common.tuple.Tuple;
import org.talend.ipaas.rt.flow.container.utils.FileUtils;

/**
 * Cleaning up Remote Engine runtime m2 artifacts if the overall size of them exceeds specified maxArtifactsGBSize.
 * The deletion is based on last execution dates of artifacts and retention days property.
 * Note, the last execution dates are read from the last-exec.properties file found in
 * each artifact directory.
 *
 */
public class KarafDataMavenCleaner implements Runnable {

    private static final Logger LOG = LogManager.getLogger(KarafDataMavenCleaner.class);

    /**
     * This is 2^30 bytes, so 1610612736 bytes reads as 1.5 GB.
     */
    private static final double BYTES_IN_GIGABYTE = 1073741824.0;

    private static final String LAST_EXECUTION_PROPERTIES_FILE_NAME = "last-exec.properties";
    private static final String ARTIFACT_LAST_EXECUTE_DATE = "artifact.last.execute.date";

    /**
     * Assigned at the start of each cleanup and then used to turn paths into relative names for
     * logging.
     */
    private Path artifactsBaseDir;

    private long cleanInterval;

    private long maxArtifactsGBSize;

    private long artifactRetentionDays;

    private ScheduledExecutorService scheduledExecutor;

    /**
     * Non-null while a schedule is active; start checks it to avoid scheduling twice.
     */
    private ScheduledFuture<?> reArtifactsCleaner;

    public void setCleanInterval(long cleanInterval) {
        this.cleanInterval = cleanInterval;
    }

    public void setMaxArtifactsGBSize(long maxArtifactsGBSize) {
        this.maxArtifactsGBSize = maxArtifactsGBSize;
    }

    public void setArtifactRetentionDays(long artifactRetentionDays) {
        this.artifactRetentionDays = artifactRetentionDays;
    }

    public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
        this.scheduledExecutor = scheduledExecutor;
    }

    public void start() {
        if (reArtifactsCleaner != null) {
            LOG.warn("The KarafDataMavenCleaner is already running");
            return;
        }

        // The first run starts immediately and each later run starts cleanInterval days after the
        // previous one ends; zero or less schedules nothing.
        if (cleanInterval > 0) {
            reArtifactsCleaner = scheduledExecutor.scheduleWithFixedDelay(this, 0, cleanInterval, TimeUnit.DAYS);
        }
    }

    public void stop() {
        if (reArtifactsCleaner != null) {
            // Passing false lets a cleanup already in progress finish; clearing the handle allows
            // a later start to schedule again.
            reArtifactsCleaner.cancel(false);
            reArtifactsCleaner = null;
        }
    }

    @Override
    public void run() {
        // Catching everything keeps a failed run from ending the schedule, since a scheduled task
        // that throws is not run again.
        try {
            cleanupM2Artifacts();
        } catch (Exception e) {
            LOG.error("Unable to cleanup Remote Engine m2 artifacts", e);
        }
    }

    private void cleanupM2Artifacts() throws IOException {
        artifactsBaseDir = Paths.get(System.getProperty("karaf.data"), "m2/actions");
        // Sizes are compared in GB, so with a limit of 2 a folder of 1.9 GB is left alone.
        if (getGbSize(FileUtils.getFolderSize(artifactsBaseDir)) < maxArtifactsGBSize) {
            LOG.info("Remote Engine m2 artifacts size does not overreach allowed GB size: " + maxArtifactsGBSize);
            return;
        }
        LocalDate today = LocalDate.now();
        // Every last-exec.properties found at any depth marks its parent directory as one
        // artifact.
        List<Tuple<Path, LocalDate>> artifactsWithLastExecDate = Files.find(artifactsBaseDir, Integer.MAX_VALUE,
                (filePath, fileAttr) -> filePath.getFileName().toString().equals(LAST_EXECUTION_PROPERTIES_FILE_NAME))
                .map(path -> resolvePathWithLastExecDatePair(path, today))
                .sorted(Comparator.comparing(Tuple::getB, Comparator.reverseOrder()))
                .collect(Collectors.toList());
        long filesSize = 0;
        long deletionNotAllowedCount = 0;
        long cleanupNotAllowedArtifactsSize = 0;
        long deletedArtifactCount = 0;
        long unableToDeleteCount = 0;
        long unableToDeleteArtifactsSize = 0;
        long purgedArtifactsSize = 0;
        for (Tuple<Path, LocalDate> artifact : artifactsWithLastExecDate) {
            long artifactSize = FileUtils.getFolderSize(artifact.getA());
            filesSize += artifactSize;
            // Example with a 2 GB limit and 30 retention days: artifacts of 1.5, 1 and 1 GB,
            // newest first, give totals of 1.5, 2.5 and 3.5. The first is kept, and the second and
            // third are deleted only if their last run is 30 or more days ago. The total also
            // counts artifacts that end up deleted, so once the limit is reached every older
            // artifact is considered.
            if (getGbSize(filesSize) >= maxArtifactsGBSize) {
                if (ChronoUnit.DAYS.between(artifact.getB(), today) < artifactRetentionDays) {
                    deletionNotAllowedCount++;
                    cleanupNotAllowedArtifactsSize += artifactSize;
                } else if (!deleteArtifact(artifact.getA())) {
                    unableToDeleteCount++;
                    unableToDeleteArtifactsSize += artifactSize;
                } else {
                    purgedArtifactsSize += artifactSize;
                    deletedArtifactCount++;
                    deleteEmptyParentFolders(artifact.getA());
                }
            }
        }

        LOG.info(
                "Remote Engine m2 artifacts cleanup performed: deleted {} artifacts with {} total size. {} artifacts with {} size are not deleted due to retention {} days",
                deletedArtifactCount, String.format("%.3f", getGbSize(purgedArtifactsSize)), deletionNotAllowedCount,
                String.format("%.3f", getGbSize(cleanupNotAllowedArtifactsSize)),
                artifactRetentionDays);

        if (unableToDeleteCount != 0) {
            LOG.info("Remote Engine m2 artifacts cleanup performed: unable to delete {} artifacts with {} size",
                    unableToDeleteCount, getGbSize(unableToDeleteArtifactsSize));
        }
    }

    /**
     * A missing file, a missing key or a date not in ISO form falls back to today, which protects
     * the artifact whenever retention days is above zero.
     */
    private Tuple<Path, LocalDate> resolvePathWithLastExecDatePair(Path lastExecDateFilePath, LocalDate today) {
        Properties properties = new Properties();
        LocalDate lastExecDate;
        try (FileInputStream propertiesFile = new FileInputStream(lastExecDateFilePath.toFile())) {
            properties.load(propertiesFile);
            lastExecDate = LocalDate.parse(properties.get(ARTIFACT_LAST_EXECUTE_DATE).toString());
        } catch (Exception e) {
            LOG.warn("Unable to get last execution date property value for artifact {}",
                    resolveFileRelativeName(lastExecDateFilePath.getParent()), e);
            lastExecDate = today;
        }
        return Tuple.tuple(lastExecDateFilePath.getParent(), lastExecDate);
    }

    private boolean deleteArtifact(Path artifactDir) {
        try {
            // Failures on single files are logged by the callback; any exception escaping the
            // delete counts as not deleted.
            return FileUtils.deleteFolder(artifactDir,
                    (path, e) -> LOG.warn("Unable to delete file " + resolveFileRelativeName(path), e));
        } catch (Exception e) {
            LOG.warn("Exception on artifact delete " + resolveFileRelativeName(artifactDir), e);
            return false;
        }
    }

    private String resolveFileRelativeName(Path file) {
        // Gives the path relative to the artifacts base folder for log messages.
        return artifactsBaseDir.toUri().relativize(file.toUri()).getPath();
    }

    private void deleteEmptyParentFolders(Path artifact) {
        try {
            File file = artifact.getParent().toFile();
            // Walks upward from the artifact's parent, removing each folder that is now empty, and
            // stops at the first non-empty folder, at the base folder itself, or when a delete
            // fails.
            while (file.isDirectory() && file.list().length == 0 && !file.toPath().equals(artifactsBaseDir)) {
                if (!file.delete()) {
                    break;
                }
                file = file.getParentFile();
            }
        } catch (RuntimeException e) {
            LOG.warn("Unable to delete empty parent folders for {}", resolveFileRelativeName(artifact));
        }
    }

    private double getGbSize(long fileSize) {
        return fileSize / BYTES_IN_GIGABYTE;
    }
}
