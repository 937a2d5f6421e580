/*
 * Decides whether a compatibility version supports a feature by comparing it with a fixed minimum
 * version, using Maven's ComparableVersion ordering. A null or empty version counts as supporting
 * nothing.
 */
package org.talend.ipaas.rt.common.utils;

import org.apache.cxf.common.util.StringUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;

public final class VersionUtils {

    private static final String FIRST_VERSION_WITH_METRICS = "7.3.1";
    private static final String FIRST_VERSION_WITH_COMPONENT_METRICS_RE = "2.12.0";
    private static final String FIRST_VERSION_WITH_ONLY_DIRECT_DEPLOY = "2.12.4";
    private static final String FIRST_VERSION_WITH_AMQ_RECONNECT_SUPPORT = "2.12.7";

    private VersionUtils() {
    }

    public static boolean isJobMetricNotSupported(String compatibilityVersion) {
        // Unlike the support checks, an unknown version here is not reported as lacking metrics.
        if(StringUtils.isEmpty(compatibilityVersion)){
            return false;
        }
        return !checkFeatureSupportByVersion(compatibilityVersion, FIRST_VERSION_WITH_METRICS);
    }

    public static boolean isComponentMetricREFeatureSupported(String compatibilityVersion) {
        return checkFeatureSupportByVersion(compatibilityVersion, FIRST_VERSION_WITH_COMPONENT_METRICS_RE);
    }

    public static boolean isOnlyDirectDeploymentSupported(String compatibilityVersion) {
        return checkFeatureSupportByVersion(compatibilityVersion, FIRST_VERSION_WITH_ONLY_DIRECT_DEPLOY);
    }

    public static boolean isForceAMQReconnectSupported(String compatibilityVersion) {
        return checkFeatureSupportByVersion(compatibilityVersion, FIRST_VERSION_WITH_AMQ_RECONNECT_SUPPORT);
    }

    private static boolean checkFeatureSupportByVersion(String compatibilityVersion, String minComparableVersion) {
        if (!StringUtils.isEmpty(compatibilityVersion)) {
            ComparableVersion comparableVersion = new ComparableVersion(minComparableVersion);
            ComparableVersion actualVersion = new ComparableVersion(compatibilityVersion);
            // Segments compare numerically, so "2.12.10" counts as newer than "2.12.7", and a
            // version equal to the minimum counts as supported.
            return actualVersion.compareTo(comparableVersion) >= 0;
        } else {
            return false;
        }
    }
}
