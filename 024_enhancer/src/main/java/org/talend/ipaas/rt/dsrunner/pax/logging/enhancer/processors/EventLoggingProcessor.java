/*
 * Forwards each log4j event to the slf4j logger named ESB, first copying the event's context data
 * into the slf4j MDC so the forwarded message carries it, then picking the slf4j method that
 * matches the log4j level.
 */
package org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.processors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.slf4j.MDC;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class EventLoggingProcessor implements Processor {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory
            .getLogger(EventLoggingProcessor.class);

    private static final org.slf4j.Logger LOG_KARAF = org.slf4j.LoggerFactory
            .getLogger("ESB");

    private static final Marker MARKER_JOB_FATAL = MarkerFactory.getMarker("JOB_FATAL");

    private boolean jobLogFatalLevel;


    @Override
    public void processLogEvent(LogEvent logEvent) throws Exception {
        // Replaces the whole MDC of the current thread rather than merging, so entries from
        // earlier events do not leak into this one.
        MDC.setContextMap(logEvent.getContextData().toMap());

        writeToContainerLog(LOG_KARAF, logEvent.getLevel(), logEvent.getMessage().getFormattedMessage());
    }

    private void writeToContainerLog(org.slf4j.Logger logger,
                                     Level logLevel,
                                     String msg) {
        if(logLevel== Level.INFO){
            logger.info(msg);
        } else if(logLevel==Level.WARN){
            logger.warn(msg);
        } else if(logLevel==Level.ERROR){
            logger.error(msg);
        } else if(logLevel==Level.FATAL){
            // slf4j has no fatal level, so FATAL goes out as error; when the flag is set, the
            // JOB_FATAL marker lets downstream configuration tell it apart.
            if (jobLogFatalLevel) {
                logger.error(MARKER_JOB_FATAL, msg);
            } else {
                logger.error(msg);
            }
        } else if(logLevel==Level.DEBUG){
            logger.debug(msg);
        } else if(logLevel==Level.TRACE){
            logger.trace(msg);
        } else { //unknown level, just log as INFO
            // Reported through this class's own logger, not the container one.
            LOG.warn("Received an event with unknown level {}, logging as INFO", logLevel);
            logger.info(msg);
        }
    }

    public boolean isJobLogFatalLevel() {
        return jobLogFatalLevel;
    }

    public void setJobLogFatalLevel(boolean jobLogFatalLevel) {
        this.jobLogFatalLevel = jobLogFatalLevel;
    }
}
