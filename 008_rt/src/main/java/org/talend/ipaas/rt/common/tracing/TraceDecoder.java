package org.talend.ipaas.rt.common.tracing;

/**
 * Reads the trace and span ids from a B3 single header value,
 * {@code {traceId}-{spanId}[-{samplingState}[-{parentSpanId}]]}. A value that carries only a
 * sampling decision ("0", "1" or "d") holds no ids.
 */
public final class TraceDecoder {

    private TraceDecoder() {
    }

    /**
     * @return the ids, or null when the value holds no trace and span id
     */
    public static TraceContainer extract(String b3) {
        if (null == b3) {
            return null;
        }
        // Trimmed so that surrounding whitespace does not end up in the ids. For example,
        // "a3ce-64fd-1" gives trace "a3ce" and span "64fd".
        String[] parts = b3.trim().split("-");
        // A lone sampling flag such as "1" splits into one part. split drops trailing empty
        // strings, so "a3ce-" also has one part; "-64fd" has an empty trace id.
        if (parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return null;
        }
        return new TraceContainer(parts[0], parts[1]);
    }

    /**
     * The trace id and span id of one B3 value.
     */
    public static final class TraceContainer {

        private final String traceId;

        private final String spanId;

        TraceContainer(String traceId, String spanId) {
            this.traceId = traceId;
            this.spanId = spanId;
        }

        public String getTraceId() {
            return traceId;
        }

        public String getSpanId() {
            return spanId;
        }
    }
}
