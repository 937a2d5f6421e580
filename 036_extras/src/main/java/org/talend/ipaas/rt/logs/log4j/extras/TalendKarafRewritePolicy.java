/*
 * Rewrites log events of level WARN or more severe before they are written out, returning lower
 * levels untouched. A WARN from ActiveMQ's failover transport failure handler loses its exception,
 * with that exception's text moved into the message. Any other event marked JOB_FATAL is raised to
 * FATAL. Both rewrites copy the event through a builder and add the marker name to the context
 * data under "_marker".
 */
package org.talend.ipaas.rt.logs.log4j.extras;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.rewrite.RewritePolicy;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.impl.ContextDataFactory;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.util.StringMap;

/**
 * Registered as a rewrite policy element so Log4j configuration can name it.
 */
@Plugin(name = "TalendKarafRewritePolicy", category = "Core", elementType = "rewritePolicy", printObject = true)
public class TalendKarafRewritePolicy implements RewritePolicy {

    /**
     * Only a marker with exactly this name triggers promotion to FATAL.
     */
    public static final String MARKER_JOB_FATAL = "JOB_FATAL";

    /**
     * Performs the rewriting.
     *
     * @param source The LogEvent.
     * @return The modified LogEvent.
     */
    @Override
    public LogEvent rewrite(LogEvent source) {
        // WARN, ERROR, FATAL and OFF pass this check, while INFO, DEBUG and TRACE are returned
        // unchanged.
        if (!source.getLevel().isMoreSpecificThan(Level.WARN)) {
            return source;
        }
        // The exact level WARN is required, so ERROR events from the same method keep their stack
        // trace.
        if (null != source.getSource()
                && "org.apache.activemq.transport.failover.FailoverTransport".equals(source.getSource().getClassName())
                && "handleTransportFailure".equals(source.getSource().getMethodName())
                && Level.WARN == source.getLevel()) {
            return skipStackTrace(source);
        }
        Marker m = source.getMarker();
        if (null == m) {
            return source;
        }
        String markName = m.getName();
        if (!MARKER_JOB_FATAL.equals(markName)) {
            return source;
        }

        // A fresh map is filled from the source, so the original event's context data is never
        // changed.
        StringMap contextData = ContextDataFactory.createContextData();
        contextData.putAll(source.getContextData());
        contextData.putValue("_marker", markName);

        return new Log4jLogEvent.Builder(source).setContextData(contextData).setLevel(Level.FATAL).build();
    }

    /**
     * Prevent a stack trace in the logs file, if the level is equal to {@link Level#WARN}.
     * The method return new {@link LogEvent}.
     */
    private LogEvent skipStackTrace(LogEvent source) {
        StringMap contextData = ContextDataFactory.createContextData();
        contextData.putAll(source.getContextData());
        if (source.getMarker() != null) {
            contextData.putValue("_marker", source.getMarker().getName());
        }

        // skip stack trace
        Message newMessage = source.getMessage();
        // A message of another type keeps its text, but the exception is still dropped below.
        if (newMessage instanceof SimpleMessage && null != source.getThrown()) {
            // For example, "Transport failed" with an exception whose message is "Connection
            // refused" becomes "Transport failed (Connection refused)".
            newMessage = new SimpleMessage(new StringBuilder(newMessage.getFormattedMessage()).append(" (")
                    .append(source.getThrown().getMessage()).append(')').toString());
        }
        return new Log4jLogEvent.Builder(source).setContextData(contextData).setMessage(newMessage).setThrown(null).build();
    }

    /**
     * Create the policy.
     *
     * @return A RewritePolicy.
     */
    @PluginFactory
    public static TalendKarafRewritePolicy createPolicy() {
        // Takes no attributes, so each configured use gets a new stateless instance.
        return new TalendKarafRewritePolicy();
    }

}
