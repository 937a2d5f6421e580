/*
 * Receives GELF events from a job server socket as zero-terminated JSON objects, parses each one
 * into a map and passes it to the base class's processLogEvent. The other overrides read the
 * execution id, level, text, logger name and extra properties out of that map by GELF field name.
 * One ObjectMapper and one type reference, both instance fields, are reused for every call.
 */
package org.talend.ipaas.rt.jobserver.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple Log4j2 socket server to receive GelfLayout (GELF)events from Job Servers.
 *
 */
public class Log4j2SocketServer extends AbstractLogSocketServer<Map<String, Object>> {

    private static final Logger LOG = LoggerFactory.getLogger(Log4j2SocketServer.class);

    private static final String MDC_APP_KEY = "_application";

    private static final String SHORT_MESSAGE = "short_message";

    private static final String FULL_MESSAGE = "full_message";

    private static final String LOGGER = "_logger";

    private static final String LEVEL = "level";

    /**
     * Keyed by GELF numeric level. Severities not listed here, such as 2 or 5, fall back to INFO
     * in getMessageLevel.
     */
    private static final Map<Integer, Level> LOG_LEVELS_MAP = new HashMap<>();

    static {
        LOG_LEVELS_MAP.put(1, Level.FATAL);
        LOG_LEVELS_MAP.put(3, Level.ERROR);
        LOG_LEVELS_MAP.put(4, Level.WARN);
        LOG_LEVELS_MAP.put(7, Level.DEBUG);
        LOG_LEVELS_MAP.put(6, Level.INFO);
    }

    private final ObjectMapper mapper = new ObjectMapper();

    private final TypeReference<Map<String, Object>> mapTypeRef = new TypeReference<Map<String, Object>>() {
    };

    public Log4j2SocketServer() {
        super(true);
    }

    @Override
    protected String getMessageExecutionId(Map<String, Object> event) {
        // A missing _application key yields the string "null", not null.
        return String.valueOf(event.get(MDC_APP_KEY));
    }

    @Override
    protected Level getMessageLevel(Map<String, Object> event) {
        // Level.toLevel(int, default) returns a log4j level only when that level's own integer
        // equals the severity. No log4j level value lies in the small GELF range, so severity 4,
        // for example, resolves to the map's WARN default.
        Integer severity = (Integer) event.get(LEVEL);
        return severity == null ? Level.INFO
                : Level.toLevel(severity, LOG_LEVELS_MAP.getOrDefault(severity, Level.INFO));
    }

    @Override
    protected String getMessageText(Map<String, Object> event) {
        String msg = String.valueOf(event.get(SHORT_MESSAGE));
        // When full_message is present it is appended on its own line after the short message. A
        // missing short_message shows as "null".
        return null == event.get(FULL_MESSAGE) ? msg : msg + '\n' + event.get(FULL_MESSAGE);
    }

    @Override
    protected String getMessageLogger(Map<String, Object> event) {
        return String.valueOf(event.get(LOGGER));
    }

    @Override
    protected Map<String, Object> getMessageProperties(Map<String, Object> event) {
        // Keeps only the underscore-prefixed GELF additional fields, minus the execution id, and
        // strips the leading underscore, so "_logger" becomes the property "logger". The collector
        // calls HashMap.put directly, so null values are kept.
        return event.entrySet().stream()
                .filter(entry ->
                        entry.getKey().startsWith("_") && !MDC_APP_KEY.equals(entry.getKey()))
                .collect(HashMap::new, (m, e) -> m.put(e.getKey().substring(1), e.getValue()), Map::putAll);
    }

    @Override
    protected void processWithLogStream(String streamId, InputStream is) throws IOException {
        try (BufferedInputStream bis = new BufferedInputStream(is)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
            int c;
            // Each zero byte ends one event, and the frame handed to Jackson includes that
            // terminating byte. Bytes after the last zero are never parsed when the stream ends.
            while ((c = bis.read()) != -1) {
                outputStream.write(c);
                if (c == 0) {
                    try {
                        Map<String, Object> event = mapper.readValue(outputStream.toByteArray(), mapTypeRef);
                        processLogEvent(streamId, event);
                    } catch (IOException e) {
                        // A malformed frame is only logged, so one bad event does not end the
                        // stream.
                        LOG.warn("failed to parse log4j2 event", e);
                    }
                    // The reset runs after both success and failure, so the next event starts in
                    // an empty buffer.
                    outputStream.reset();
                }
            }
        }
    }

}
