package org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.handlers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.parser.JsonLogEventParser;
import org.apache.logging.log4j.core.parser.ParseException;
import org.apache.logging.log4j.util.SortedArrayStringMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.LogsMetadataProvider;
import org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.processors.Processor;

/**
 * Reads the events that a log4j2 socket appender with a JSON layout sends (one JSON object each,
 * on one line or several) and hands each one, as text, to the subclass.
 */
public abstract class AbstractJsonLogEventHandler<T> implements LogEventHandler<T> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractJsonLogEventHandler.class);

    private final JsonLogEventParser parser = new JsonLogEventParser();

    /** One buffer per connection, kept until its stream ends. */
    private final Map<InputStream, InputStream> buffers = new ConcurrentHashMap<>();

    @Override
    public void handle(InputStream inputStream, Processor processor, LogsMetadataProvider<T> metadataProvider)
            throws Exception {
        String event;
        try {
            event = readJsonObject(buffers.computeIfAbsent(inputStream, BufferedInputStream::new));
        } catch (IOException e) {
            // On any IOException, including the EOF at stream end, the buffer is dropped so
            // finished connections do not pile up. The stream is not closed here.
            buffers.remove(inputStream);
            throw e;
        }
        handleLogEvent(event, processor, metadataProvider);
    }

    /**
     * The next top-level JSON object of the stream; EOFException once the stream ends.
     */
    private static String readJsonObject(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        int b;
        while ((b = in.read()) != -1) {
            // Bytes between objects, such as newlines or separators, are skipped until the next
            // '{'.
            if (depth == 0 && b != '{') {
                continue;
            }
            text.write(b);
            // Braces inside strings do not count. An escaped quote, as in "a\"}", does not end the
            // string.
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (b == '\\') {
                    escaped = true;
                } else if (b == '"') {
                    inString = false;
                }
            } else if (b == '"') {
                inString = true;
            } else if (b == '{') {
                depth++;
            } else if (b == '}' && --depth == 0) {
                // Bytes are decoded only once the object is complete, so a multibyte character
                // split across reads stays intact.
                return text.toString(StandardCharsets.UTF_8);
            }
        }
        // An object cut off by the end of the stream is dropped.
        throw new EOFException();
    }

    protected abstract void handleLogEvent(String textLogEvent, Processor processor,
            LogsMetadataProvider<T> logsMetadataProvider) throws Exception;

    /**
     * The task properties to add to the event's context.
     */
    protected abstract Map<String, String> getExtraLogEventProperties(String logEventString, T logsMetadata);

    /**
     * The event that the JSON text describes, or null when the text is no log event.
     */
    protected LogEvent convert(String textLogEvent) {
        try {
            return parser.parseFrom(textLogEvent);
        } catch (ParseException e) {
            LOG.debug("Not a log event: {}", textLogEvent, e);
            return null;
        }
    }

    /**
     * A copy of the event whose context also holds the given properties (they win over the
     * event's own values).
     */
    protected LogEvent updateMdcForLogEvent(LogEvent logEvent, Map<String, String> properties) {
        // The event's own context is copied, so the event passed in keeps its values.
        SortedArrayStringMap contextData = new SortedArrayStringMap(logEvent.getContextData());
        if (properties != null) {
            // putValue replaces existing keys, so the given properties win.
            properties.forEach(contextData::putValue);
        }
        return new Log4jLogEvent.Builder(logEvent).setContextData(contextData).build();
    }
}
