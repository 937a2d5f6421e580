/*
 * Stand-in for the job server's commons library (org.talend.remote.commons), which is not served:
 * only the members the engine calls.
 */
package org.talend.remote.commons;

public final class RemoteConstants {

    private RemoteConstants() {
    }

    /**
     * The name of the start parameter that tells a job its context values come encoded
     * (StudioContextUtils.encodeValue).
     */
    public static String getContextPassthroughProperty() {
        return "contextPassthrough";
    }
}
