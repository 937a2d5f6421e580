/*
 * Writes one semicolon-separated log line per container statistics snapshot, at a level chosen
 * from CPU, memory and disk checks. log() does nothing until setEnabled(true) is called. It grades
 * each resource against warn and error thresholds and logs at the worst grade found. The setters
 * replace those thresholds, and every later log call reads the new values.
 */
package org.talend.ipaas.rt.deployment.agent.impl.statistics;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.talend.ipaas.rt.common.model.ContainerStatisticsInfo;

public final class ContainerStatisticsLogger {

    private static final Logger LOG = LogManager.getLogger(ContainerStatisticsLogger.class);

    /**
     * Defaults to false, so a new instance logs nothing.
     */
    private boolean enabled;

    private int warnCpuLevelPct = 80;
    private int errorCpuLevelPct = 95;

    /**
     * Despite the names, these four thresholds hold bytes: the defaults are 1 GiB and 512 MiB, and
     * the setters convert their megabyte arguments to bytes.
     */
    private long warnMemoryFreeMb = 1024 * 1024 * 1024; // 1 GiB
    private long errorMemoryFreeMb = 512 * 1024 * 1024; // 0.5 GiB

    private long warnDiskFreeMb = 1024 * 1024 * 1024;
    private long errorDiskFreeMb = 512 * 1024 * 1024;

    public void log(ContainerStatisticsInfo in) {
        if (!enabled) {
            return;
        }

        Level cpuLevel = getCpuLevel(in);
        Level memoryLevel = getMemoryLevel(in);
        Level diskLevel = getDiskLevel(in);

        // The worst of the three grades wins: any ERROR gives ERROR, otherwise any WARN gives
        // WARN, otherwise INFO.
        Level logLevel =
            Level.ERROR == cpuLevel || Level.ERROR == memoryLevel || Level.ERROR == diskLevel ? Level.ERROR
                : Level.WARN == cpuLevel || Level.WARN == memoryLevel || Level.WARN == diskLevel ? Level.WARN
                    : Level.INFO;

        // Eleven fields, with each resource's status column after its numbers; the status is empty
        // when that resource is below its warn threshold.
        LOG.log(logLevel, "{};{};{};{};{};{};{};{};{};{};{}",
            in.getFlowCount(),
            in.getMaxDeployedFlow(),
            in.getCPUUsage(),
            getResourceStatus(cpuLevel),
            in.getUsedMemory(),
            in.getMaxMemory(),
            getResourceStatus(memoryLevel),
            in.getEngineDisk(),
            in.getUsedDisk(),
            in.getMaxDisk(),
            getResourceStatus(diskLevel)
        );
    }

    /**
     * Comparisons are strictly greater than: with the defaults, 80 stays INFO, 81 is WARN and 96
     * is ERROR. A null usage counts as INFO.
     */
    private Level getCpuLevel(ContainerStatisticsInfo in) {
        if (null != in.getCPUUsage()) {
            if (in.getCPUUsage() > errorCpuLevelPct) {
                return Level.ERROR;
            } else if (in.getCPUUsage() > warnCpuLevelPct) {
                return Level.WARN;
            }
        }
        return Level.INFO;
    }

    private Level getMemoryLevel(ContainerStatisticsInfo in) {
        if (null != in.getUsedMemory() && null != in.getMaxMemory()) {
            // Free memory is max minus used. With the defaults, 700 MiB free is below 1 GiB but
            // not below 512 MiB, so the grade is WARN. If either value is null, the grade is INFO.
            long freeMemory = in.getMaxMemory() - in.getUsedMemory();
            if (freeMemory < errorMemoryFreeMb) {
                return Level.ERROR;
            } else if (freeMemory < warnMemoryFreeMb) {
                return Level.WARN;
            }
        }
        return Level.INFO;
    }

    private Level getDiskLevel(ContainerStatisticsInfo in) {
        if (null != in.getUsedDisk() && null != in.getMaxDisk()) {
            // Uses the same rule as memory, with the disk thresholds.
            long freeDisc = in.getMaxDisk() - in.getUsedDisk();
            if (freeDisc < errorDiskFreeMb) {
                return Level.ERROR;
            } else if (freeDisc < warnDiskFreeMb) {
                return Level.WARN;
            }
        }
        return Level.INFO;
    }

    /**
     * INFO maps to an empty string, so a resource in good state leaves a blank column.
     */
    private String getResourceStatus(Level level) {
        return Level.ERROR == level ? "ERROR" : Level.WARN == level ? "WARN" : "";
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setWarnCpuLevelPct(int warnCpuLevelPct) {
        this.warnCpuLevelPct = warnCpuLevelPct;
    }

    public void setErrorCpuLevelPct(int errorCpuLevelPct) {
        this.errorCpuLevelPct = errorCpuLevelPct;
    }

    public void setWarnMemoryFreeMb(long warnMemoryFreeMb) {
        // Converts megabytes to bytes, so 2048 becomes 2147483648, matching how the defaults are
        // stored. The long literals keep the product in long arithmetic.
        this.warnMemoryFreeMb = warnMemoryFreeMb * 1024l * 1024l;
    }

    public void setErrorMemoryFreeMb(long errorMemoryFreeMb) {
        this.errorMemoryFreeMb = errorMemoryFreeMb * 1024l * 1024l;
    }

    public void setWarnDiskFreeMb(long warnDiskFreeMb) {
        this.warnDiskFreeMb = warnDiskFreeMb * 1024l * 1024l;
    }

    public void setErrorDiskFreeMb(long errorDiskFreeMb) {
        this.errorDiskFreeMb = errorDiskFreeMb * 1024l * 1024l;
    }

}
