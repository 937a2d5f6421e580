/*
 * Reads Java-serialized log4j 1.x LoggingEvent objects from a job server socket and passes each
 * one to the base class's processLogEvent. The other overrides take the execution id, level, text,
 * logger name and properties directly from the event. Deserialisation goes through an
 * ObjectInputStream subclass that resolves only an allow-list of class names.
 */
package org.talend.ipaas.rt.jobserver.client;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple Log4j socket server to receive serialized Log4j LoggingEvent(s) from Job Servers.
 *
 */
public class Log4jSocketServer extends AbstractLogSocketServer<LoggingEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(Log4jSocketServer.class);

    public Log4jSocketServer() {
        super(false);
    }

    @Override
    protected String getMessageExecutionId(LoggingEvent event) {
        // MDC_APP is a key constant inherited from the base class; the execution id travels as an
        // event property.
        return event.getProperty(MDC_APP);
    }

    @Override
    protected Level getMessageLevel(LoggingEvent event) {
        return event.getLevel();
    }

    @Override
    protected String getMessageText(LoggingEvent event) {
        // Each line of the throwable's string representation is appended on its own line after the
        // message.
        String msg = String.valueOf(event.getMessage());
        if (event.getThrowableStrRep() != null) {
            StringBuilder strBld = new StringBuilder(msg);
            for (String str : event.getThrowableStrRep()) {
                strBld.append('\n').append(str);
            }
            msg = strBld.toString();
        }
        return msg;
    }

    @Override
    protected String getMessageLogger(LoggingEvent event) {
        return event.getLoggerName();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getMessageProperties(LoggingEvent event) {
        // Every property except the execution id is kept, under its original key.
        return ((Map<String, Object>) event.getProperties()).entrySet().stream()
                .filter(entry -> ! MDC_APP.equals(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Override
    protected void processWithLogStream(String streamId, InputStream is) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new LoggingEventObjectInputStream(new BufferedInputStream(is))) {
            // The loop has no exit of its own. It ends only when readObject throws, for instance
            // with EOFException once the peer closes the stream, and that exception propagates to
            // the caller.
            while (true) {
                Object obj = ois.readObject();
                if (obj instanceof LoggingEvent) {
                    processLogEvent(streamId, (LoggingEvent) obj);
                } else {
                    LOG.warn("Received event of unknown type {}", obj.getClass());
                }
            }
        }
    }

    private static class LoggingEventObjectInputStream extends ObjectInputStream {

        LoggingEventObjectInputStream(InputStream is) throws IOException {
            super(is);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Every class named in the stream, including the types of the event's fields, passes
            // through here before loading. A rejected name ends the whole stream with
            // InvalidClassException.
            if (! isAllowedByDefault(desc.getName())) {
                throw new InvalidClassException("Unauthorized deserialization attempt", desc.getName());
            }
            return super.resolveClass(desc);
        }

        private static boolean isAllowedByDefault(String name) {
            // Allowed are java.lang classes, object arrays of them, any org.apache.log4j class and
            // Hashtable. java.util.HashMap, for example, is refused.
            return name.startsWith("java.lang.") || name.startsWith("[Ljava.lang.")
                    || name.startsWith("org.apache.log4j.") || "java.util.Hashtable".equals(name);
        }
    }

}
