/*
 * Checks that the handler reads one JSON log event per call from a stream. Events serialized by
 * log4j's JsonLayout, one pretty-printed and one compact, are concatenated and read back in order
 * with message, level and the task id taken from the MDC field. A read past the end throws
 * EOFException.
 */
package org.talend.ipaas.rt.dsrunner.log.collector.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.JsonLayout;
import org.apache.logging.log4j.core.util.KeyValuePair;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;

class MsJsonLogEventHandlerTest {

    /** What a microservice's socket appender sends: its JSON layout, pretty or compact. */
    private static String event(String message, boolean compact) {
        // The additional field with the --mdc-- prefix must come back as the context entry
        // taskExecutionId, as asserted below; setEventEol ends each event with a line break.
        JsonLayout layout = JsonLayout.newBuilder().setConfiguration(new DefaultConfiguration()).setCompact(compact).setEventEol(true)
                .setAdditionalFields(new KeyValuePair[] { new KeyValuePair("--mdc--taskExecutionId", "te-1") }).build();
        return layout.toSerializable(Log4jLogEvent.newBuilder().setLoggerName("service").setLevel(Level.INFO)
                .setMessage(new SimpleMessage(message)).build());
    }

    @Test
    void eachEventOfTheStreamIsReadWithTheTaskOfItsMdcFields() throws Exception {
        // Braces and quotes inside the first message check that the reader does not end an event
        // at a brace within a JSON string.
        InputStream stream = new ByteArrayInputStream((event("closing } and \"quoted {\"", false) + event("second", true))
                .getBytes(StandardCharsets.UTF_8));
        List<LogEvent> events = new ArrayList<>();
        MsJsonLogEventHandler handler = new MsJsonLogEventHandler();

        // Each call consumes exactly one event, so two calls read both and a third meets the end
        // of the stream.
        handler.handle(stream, events::add, null);
        handler.handle(stream, events::add, null);

        assertEquals("closing } and \"quoted {\"", events.get(0).getMessage().getFormattedMessage());
        assertEquals("second", events.get(1).getMessage().getFormattedMessage());
        assertEquals("te-1", events.get(1).getContextData().getValue("taskExecutionId"));
        assertEquals(Level.INFO, events.get(1).getLevel());
        assertThrows(EOFException.class, () -> handler.handle(stream, events::add, null));
    }
}
