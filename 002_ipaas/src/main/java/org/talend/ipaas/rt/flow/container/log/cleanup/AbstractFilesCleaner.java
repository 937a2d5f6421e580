/*
 * Periodically deletes aged files from one directory, and subclasses decide through
 * isValidFilenameToDelete which names directly in that directory qualify. Configuration comes
 * through setters: the location, retention period, clean interval and ScheduledExecutorService
 * must be set before start, which schedules this Runnable so that each run calls doCleanup. A
 * cleanup compares last-modified times with a cutoff of now minus the retention period. It deletes
 * older plain files directly and, for matching directories, their older direct children, then logs
 * the deleted and failed counts. The future in scheduledCleaner is shared by start and stop and
 * marks whether a schedule is active.
 */
package org.talend.ipaas.rt.flow.container.log.cleanup;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.flow.container.utils.FileUtils;

public abstract class AbstractFilesCleaner implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractFilesCleaner.class);

    private String location;

    private long cleanIntervalDays;

    private long retentionPeriodDays;

    private ScheduledExecutorService scheduledExecutor;

    private ScheduledFuture<?> scheduledCleaner;

    public void start() {

        // Zero is reachable only when setCleanIntervalDays was never called, since that setter
        // raises anything below 1 to 1.
        if (cleanIntervalDays == 0) {

            LOG.info("Not starting {} as clean interval set to zero", getName());
            stop();
            return;
        }

        if (scheduledCleaner == null) {
            // The null check keeps repeated start calls from scheduling a second task. An initial
            // delay of 0 runs a cleanup at once; each later run begins cleanIntervalDays after the
            // previous run ends.
            scheduledCleaner = scheduledExecutor.scheduleWithFixedDelay(this, 0, cleanIntervalDays, TimeUnit.DAYS);
        }
    }

    public void stop() {
        if (scheduledCleaner != null) {
            // Passing false lets a cleanup already in progress finish; clearing the field allows a
            // later start to schedule again.
            scheduledCleaner.cancel(false);
            scheduledCleaner = null;
        }
    }

    public String getName() {
        return this.getClass().getName();
    }

    public abstract boolean isValidFilenameToDelete(String fileName);

    public void doCleanup() {
        try {

            LOG.info("Performing cleanup {}", getName());

            // The cutoff is in epoch milliseconds; for a 7-day retention it is now minus 7 ×
            // 86,400,000 = 604,800,000 ms. The product is computed in long because the getter
            // returns long.
            long retentionTime = System.currentTimeMillis()
                    - (getRetentionPeriodDays() * 24 * 60 * 60 * 1000);

            File dir = new File(getLocation());
            if (!dir.exists()) {
                LOG.warn("Skipping clean up for {}, as folder for cleanup is missing {}", getLocation(), getName());
                return;
            }

            // The name filter applies only to entries directly in the location; files inside a
            // matching directory are judged by age alone.
            File[] listFiles = dir.listFiles((directory, name) -> {
                    return isValidFilenameToDelete(name);
            });

            // listFiles returns null when the path is not a directory or cannot be read.
            if (listFiles == null) {
                LOG.info("No files for cleanup were found by  {}", getName());
                return;
            }

            long unableToDeleteCount = 0;
            long deletedCount = 0;

            // Files and files inside subdirectories are deleted based on their last modification date.
            for (File listFile : listFiles) {
                // A directory whose contents cannot be listed falls through to the else branch and
                // is handled like a file, deleted whole if it is older than the cutoff.
                if (listFile.isDirectory() && listFile.listFiles() != null) {
                    for (File innerFile : listFile.listFiles()) {
                        if (innerFile.lastModified() < retentionTime) {
                            if (!deleteFile(innerFile)) {
                                unableToDeleteCount++;
                            } else {
                                deletedCount++;
                            }
                        }

                        // Removing empty directories
                        if (listFile.lastModified() < retentionTime
                                && listFile.list().length == 0) {
                            // A directory removed here is counted in neither deletedCount nor
                            // unableToDeleteCount.
                            deleteFile(listFile);
                        }
                    }

                } else {
                    if (listFile.lastModified() < retentionTime) {

                        if (!deleteFile(listFile)) {
                            unableToDeleteCount++;
                        } else {
                            deletedCount++;
                        }
                    }

                }
            }

            if (unableToDeleteCount > 0) {
                LOG.warn("{} - Unable to delete {} files", getName(), unableToDeleteCount);
            }
            if (deletedCount > 0) {
                LOG.info("{} - Cleaned {} files", getName(), deletedCount);
            }
        } catch (Exception e) {
            // Any exception ends this run after being logged, so it never reaches the executor,
            // and scheduleWithFixedDelay keeps running later cleanups.
            LOG.error(getName() + " - Exception during cleanup of execution log files", e);
        }
    }

    @Override
    public void run() {
        doCleanup();
    }

    /**
     * Returns false instead of throwing when deletion fails, so doCleanup can count the failure
     * and go on to the next entry.
     */
    protected boolean deleteFile(File file) {
        try {
            if (file.isDirectory()) {
                return FileUtils.deleteFolder(file.toPath());
            } else {
                return file.delete();
            }
        } catch (Exception e) {
            LOG.warn("Exception on file delete " + file.getName(), e);
        }
        return false;
    }

    public void setRetentionPeriodDays(long retentionPeriodDays) {
        // Values below 1, including 0, become 1 day, so once this setter has run the cutoff lies
        // at least a day in the past.
        if (retentionPeriodDays < 1) {
            LOG.warn("Missing or wrong retention period in {}, setting to default 1 Day", getName());
            this.retentionPeriodDays = 1;
        } else {
            this.retentionPeriodDays = retentionPeriodDays;
        }
    }

    public void setCleanIntervalDays(long cleanIntervalDays) {
        // Values below 1 become 1 day; scheduleWithFixedDelay rejects a delay that is not
        // positive, so this keeps a configured interval schedulable.
        if (cleanIntervalDays < 1) {
            LOG.warn("Missing or wrong cleanup interval in {}, setting to default 1 Day", getName());
            this.cleanIntervalDays = 1;
        } else {
            this.cleanIntervalDays = cleanIntervalDays;
        }
    }

    public void setLocation(String location) {
        this.location = location;
        LOG.info("location {} set for {}", location, getName());
    }

    public String getLocation() {
        return location;
    }

    public long getCleanIntervalDays() {
        return cleanIntervalDays;
    }

    public long getRetentionPeriodDays() {
        return retentionPeriodDays;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }

    public ScheduledFuture<?> getScheduledCleaner() {
        return scheduledCleaner;
    }

    public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
        this.scheduledExecutor = scheduledExecutor;
    }

    /**
     * Setting the future here bypasses the null check in start; stop cancels whatever future is
     * held.
     */
    public void setScheduledCleaner(ScheduledFuture<?> scheduledCleaner) {
        this.scheduledCleaner = scheduledCleaner;
    }
}
