/*
 * Stand-in for the studio utilities (org.talend.utils.string), which are not served: only the
 * members the engine calls.
 */
package org.talend.utils.string;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class StudioContextUtils {

    private StudioContextUtils() {
    }

    /**
     * Encodes a context value so that it passes through to the job unchanged whatever characters it
     * holds (Base64 of its UTF-8 bytes); null stays null.
     */
    public static String encodeValue(String value) {
        return null == value ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
