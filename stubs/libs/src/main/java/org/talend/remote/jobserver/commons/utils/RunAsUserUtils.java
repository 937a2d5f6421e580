/*
 * Stand-in for the job server's commons library (org.talend.remote.jobserver.commons.utils), which
 * is not served: only the members the engine calls. Starts a command as another OS user through
 * sudo (sudo mode) or su, and checks that user against the allowed ones.
 */
package org.talend.remote.jobserver.commons.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class RunAsUserUtils {

    private RunAsUserUtils() {
    }

    /**
     * "sudo -n -u USER" in sudo mode, else "su USER -c": the words that run a command as USER.
     */
    public static String buildRunAsPrefixCommand(String runAsUser, boolean sudoMode) {
        return sudoMode ? "sudo -n -u " + runAsUser : "su " + runAsUser + " -c";
    }

    /**
     * The command run by a shell in the working directory (su and sudo do not keep it), behind
     * the prefix.
     */
    public static String[] insertRunAsPrefixCommand(String prefixCommand, String[] commands, String workingDirectory) {
        String script = "cd " + quote(workingDirectory) + " && exec "
                + Arrays.stream(commands).map(RunAsUserUtils::quote).collect(Collectors.joining(" "));
        List<String> result = new ArrayList<>(Arrays.asList(prefixCommand.trim().split("\\s+")));
        if (!prefixCommand.trim().endsWith("-c")) {
            result.addAll(Arrays.asList("sh", "-c"));
        }
        result.add(script);
        return result.toArray(new String[0]);
    }

    /**
     * Passes when no user is asked; else the user must match the pattern (when set), be in the
     * allowed list (when set) and exist on this machine.
     */
    public static void verifyOsUser(String runAsUser, String userRegex, List<String> allowedUsers) throws Exception {
        if (runAsUser == null) {
            return;
        }
        if (userRegex != null && !userRegex.isEmpty() && !runAsUser.matches(userRegex)) {
            throw new IllegalArgumentException("User '" + runAsUser + "' does not match " + userRegex);
        }
        if (allowedUsers != null && !allowedUsers.contains(runAsUser)) {
            throw new IllegalArgumentException("User '" + runAsUser + "' is not allowed");
        }
        Process id = new ProcessBuilder("id", "-u", runAsUser).redirectErrorStream(true).start();
        if (id.waitFor() != 0) {
            throw new IllegalArgumentException("User '" + runAsUser + "' does not exist");
        }
    }

    static String quote(String word) {
        return "'" + word.replace("'", "'\\''") + "'";
    }
}
