/*
 * Fixes the generic log event handler's metadata type to LogsCollectionMetadata for the handlers
 * here.
 */
package org.talend.ipaas.rt.dsrunner.log.collector.handlers;

import org.talend.ipaas.rt.dsrunner.common.LogsCollectionMetadata;

public interface LogEventHandler
    extends org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.handlers.LogEventHandler<LogsCollectionMetadata> {
}
