package org.talend.jobbuilder.model;

/**
 * The p2 operating system and windowing system of a target platform.
 */
public enum EPlatform {

    WINDOWS("win32", "win32"),
    MACOSX("macosx", "cocoa"),
    LINUX("linux", "gtk");

    private final String os;

    private final String ws;

    EPlatform(String os, String ws) {
        this.os = os;
        this.ws = ws;
    }

    /**
     * @param os a target os such as linux, win32 or macosx; blank for the platform this runs on
     */
    public static EPlatform getPlatformInfo(String os) {
        // Null or blank falls back to the running JVM's os.name. For example, "Mac OS X" becomes
        // "mac os x", which gives MACOSX.
        String name = (os == null || os.isBlank() ? System.getProperty("os.name") : os).toLowerCase();
        if (name.startsWith("mac") || name.startsWith("darwin")) {
            return MACOSX;
        }
        // Any name that is neither mac, darwin nor win maps to LINUX.
        return name.startsWith("win") ? WINDOWS : LINUX;
    }

    public String getOs() {
        return os;
    }

    public String getWs() {
        return ws;
    }
}
