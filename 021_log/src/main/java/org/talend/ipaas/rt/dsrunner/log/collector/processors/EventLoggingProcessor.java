/*
 * Exposes the inherited event logging processor unchanged in this package.
 */
package org.talend.ipaas.rt.dsrunner.log.collector.processors;

public class EventLoggingProcessor
    extends org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.processors.EventLoggingProcessor {
}
