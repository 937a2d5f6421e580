package org.talend.ipaas.model.metadata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Supported environment versions.
 */
public enum EnvironmentVersion {

    @Deprecated VERSION_1_2("1.2"),

    VERSION_1_3("1.3");

    /**
     * This captures three single digits from the last "_X.Y.Z." inside the final parenthesised
     * group, with ")" as the last character. For example, "Studio (build_6.4.1.2017)" gives the
     * groups 6, 4 and 1. A two-digit part such as "_10.1.1." does not match.
     */
    private static final String STUDIO_VERSION_REGEXP = "^.*\\(.*_(\\d)\\.(\\d)\\.(\\d)\\..*\\)$";
    private static final Pattern STUDIO_VERSION_PATTERN = Pattern.compile(STUDIO_VERSION_REGEXP);
    private final String title;

    // ::init
    private EnvironmentVersion(String title) {
        this.title = title;
    }
    // :: Simple Getters

    public String getTitle() {
        return this.title;
    }

    public static EnvironmentVersion getDefaultVersion() {
        return VERSION_1_3;
    }

    // :: Mapping Methods
    /**
     * Maps the action product name to supported EnvironmentVersion.
     *
     * @param actionStudioProductName - product name from action.
     *
     * @return the matching environment version.
     * @throws IllegalArgumentException if the product name is not specified, carries no version
     * or includes unknown studio versions.
     */
    public static EnvironmentVersion getActionEnvironmentVersion(String actionStudioProductName) {
        if ((null == actionStudioProductName) || actionStudioProductName.trim().isEmpty()) {
            throw new IllegalArgumentException("illegal action studio product name - " + actionStudioProductName);
        }
        Matcher matcher = STUDIO_VERSION_PATTERN.matcher(actionStudioProductName);
        // The major digit alone decides the result: 6 maps to 1.3 and 5 maps to 1.2. Any other
        // digit throws an exception that names the version it found.
        if (matcher.find()) {
            final String studioMajorVersion = matcher.group(1);
            if ("6".equals(studioMajorVersion)) {
                return VERSION_1_3;
            }
            if ("5".equals(studioMajorVersion)) {
                return VERSION_1_2;
            }
            throw new IllegalArgumentException("unknown action studio version - " + matcher.group(1) + "." + matcher.group(2) + "." + matcher.group(3));
        }
        // This is reached when no parenthesised version is present at all, which is a different
        // case from a matched but unknown version.
        throw new IllegalArgumentException("illegal action studio product name - " + actionStudioProductName);
    }

    /**
     * Only VERSION_1_3 counts as supported. VERSION_1_2 can still be returned by the mapping
     * above, so callers have to check this separately.
     */
    public boolean isSupported() {
        return EnvironmentVersion.VERSION_1_3 == this;
    }
}
