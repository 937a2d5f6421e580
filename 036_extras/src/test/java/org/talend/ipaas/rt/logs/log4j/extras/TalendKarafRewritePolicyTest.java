/*
 * Logs events through the current log4j configuration and reads them back from its "List"
 * appender, which receives them after the rewrite policy has run. A warning with the JOB_FATAL
 * marker must come out as FATAL, with the marker name copied into the context data as "_marker"; a
 * failover-transport warning keeps its level but loses its exception, whose message is appended to
 * the text in parentheses.
 */
package org.talend.ipaas.rt.logs.log4j.extras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.test.appender.ListAppender;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class TalendKarafRewritePolicyTest {

    private ListAppender list;

    @BeforeEach
    public void clear() {
        // getContext(false) returns the context already set up, where the "List" appender is
        // defined; clearing it keeps one test's events from being read by the next.
        list = LoggerContext.getContext(false).getConfiguration().getAppender("List");
        list.clear();
    }

    @Test
    public void jobFatalMarkerRaisesWarnToFatal() {
        LogManager.getLogger("job").warn(MarkerManager.getMarker("JOB_FATAL"), "job failed");

        LogEvent event = list.getEvents().get(0);
        assertEquals(Level.FATAL, event.getLevel());
        assertEquals("JOB_FATAL", event.getContextData().getValue("_marker"));
        assertEquals("job failed", event.getMessage().getFormattedMessage());
    }

    @Test
    public void failoverTransportWarningLosesItsStackTrace() {
        LogEvent source = Log4jLogEvent.newBuilder().setLoggerName("org.apache.activemq.transport.failover.FailoverTransport")
                .setLevel(Level.WARN).setMessage(new SimpleMessage("Transport failed"))
                .setThrown(new java.io.IOException("connection refused"))
                .setSource(new StackTraceElement("org.apache.activemq.transport.failover.FailoverTransport",
                        "handleTransportFailure", "FailoverTransport.java", 1))
                .build();
        // Logged on the root logger config just as built, so its logger name, exception and source
        // reach the policy unchanged.
        LoggerContext.getContext(false).getConfiguration().getRootLogger().log(source);

        LogEvent event = list.getEvents().get(0);
        assertEquals(Level.WARN, event.getLevel());
        assertNull(event.getThrown());
        assertEquals("Transport failed (connection refused)", event.getMessage().getFormattedMessage());
    }
}
