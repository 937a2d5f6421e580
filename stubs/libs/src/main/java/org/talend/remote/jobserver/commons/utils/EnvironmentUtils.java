/*
 * Stand-in for the job server's commons library (org.talend.remote.jobserver.commons.utils), which
 * is not served: only the members the engine calls.
 */
package org.talend.remote.jobserver.commons.utils;

import java.util.Locale;

public final class EnvironmentUtils {

    private EnvironmentUtils() {
    }

    public static boolean isWindowsSystem() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
