/*
 * Stand-in for the job server's commons library (org.talend.remote.jobserver.commons.utils), which
 * is not served: only the members the engine calls.
 */
package org.talend.remote.jobserver.commons.utils;

import java.util.ArrayList;
import java.util.List;

public final class ProcessHelperUtils {

    private ProcessHelperUtils() {
    }

    public static long getPid(Process process) {
        return process.pid();
    }

    /**
     * Kills the process and its descendants as the user that runs them (TERM, or KILL when
     * forcibly).
     */
    public static void killProcessTree(String runAsUser, long pid, boolean forcibly, boolean sudoMode) {
        List<String> pids = new ArrayList<>();
        ProcessHandle.of(pid).ifPresent(p -> p.descendants().forEach(d -> pids.add(String.valueOf(d.pid()))));
        pids.add(String.valueOf(pid));
        String kill = "kill -" + (forcibly ? "KILL " : "TERM ") + String.join(" ", pids);
        List<String> command = new ArrayList<>();
        if (runAsUser == null) {
            command.addAll(List.of("sh", "-c", kill));
        } else if (sudoMode) {
            command.addAll(List.of("sudo", "-n", "-u", runAsUser, "sh", "-c", kill));
        } else {
            command.addAll(List.of("su", runAsUser, "-c", kill));
        }
        try {
            new ProcessBuilder(command).inheritIO().start().waitFor();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to kill " + String.join(",", pids), e);
        }
    }
}
