/*
 * Gathers a text report of the host's file stores, disks, memory, processor and machine through
 * the OSHI library, followed by the JVM's system properties. Each probe sits in its own try, so a
 * failure is only logged and leaves its value null, which String.format prints as "null"; a
 * failure creating SystemInfo leaves every hardware value null.
 */
package org.talend.ipaas.flow.helper.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.VirtualMemory;
import oshi.software.os.FileSystem;
import oshi.software.os.OperatingSystem;

public final class SystemInfoUtils {

    private static final Logger LOGGER = LogManager.getLogger(SystemInfoUtils.class);

    private SystemInfoUtils() {
        // nothing to do
    }

    public static String getSystemInfo() {

        String osFileStores = null;
        String diskStores = null;
        GlobalMemory memory = null;
        VirtualMemory virtualMemory = null;
        CentralProcessor processor = null;
        ComputerSystem computerSystem = null;

        try {
            final SystemInfo systemInfo = new SystemInfo();

            final OperatingSystem operatingSystem = systemInfo.getOperatingSystem();
            final HardwareAbstractionLayer systemInfoHardware = systemInfo.getHardware();

            try {
                final FileSystem fileSystem = operatingSystem.getFileSystem();
                // Each store goes on its own tab-indented line: the prefix indents the first, the
                // separator breaks and indents the rest; an empty list gives a lone tab.
                osFileStores = fileSystem.getFileStores().stream().map(Object::toString)
                        .collect(Collectors.joining("\n\t", "\t", ""));
            } catch (Exception e) {
                LOGGER.error("Unable to get os FileStores info", e);
            }

            try {
                diskStores = systemInfoHardware.getDiskStores()
                        .stream().map(Object::toString)
                        .collect(Collectors.joining("\n\t", "\t", ""));
            } catch (Exception e) {
                LOGGER.error("Unable to get diskStores info", e);
            }

            try {
                memory = systemInfoHardware.getMemory();

                // Virtual memory is asked for only once memory was obtained, so a memory failure
                // also leaves virtualMemory null.
                try {
                    virtualMemory = memory.getVirtualMemory();
                } catch (Exception e) {
                    LOGGER.error("Unable to get virtualMemory info", e);
                }
            } catch (Exception e) {
                LOGGER.error("Unable to get memory info", e);
            }

            try {
                processor = systemInfoHardware.getProcessor();
            } catch (Exception e) {
                LOGGER.error("Unable to get processor info", e);
            }

            try {
                computerSystem = systemInfoHardware.getComputerSystem();
            } catch (Exception e) {
                LOGGER.error("Unable to get computerSystem info", e);
            }

        } catch (Exception e) {
            LOGGER.error("Unable to get full system info", e);
        }

        String info = null;
        try {
            final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
            final Map<String, String> systemProperties = runtimeBean.getSystemProperties();
            final Set<String> keys = systemProperties.keySet();
            // Produces one "[key] = value" line per JVM system property, in the key set's
            // iteration order; on failure info stays null.
            info = keys.stream()
                    .map(key -> {
                        String value = systemProperties.get(key);
                        return String.format("[%s] = %s", key, value);
                    })
                    .collect(Collectors.joining("\n"));
        } catch (Exception e) {
            LOGGER.error("Unable to get java properties", e);
        }

        // The memory, processor and computer-system objects are rendered through their own
        // toString here at format time, not when each was fetched, so that rendering can still
        // throw out of this method.
        return String.format("[osFileStores] = \n%s\n[diskStores] = \n%s\n[memory] = %s\n   [virtualMemory] = %s\n[processor] = %s\n[computerSystem] = %s\n\n%s\n",
                osFileStores, diskStores, memory, virtualMemory, processor, computerSystem, info);
    }

}
