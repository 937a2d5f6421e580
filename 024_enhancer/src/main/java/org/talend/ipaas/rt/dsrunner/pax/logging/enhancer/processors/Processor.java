/*
 * Contract for a step that receives and handles one log4j event.
 */
package org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.processors;

import org.apache.logging.log4j.core.LogEvent;

public interface Processor {

    void processLogEvent(LogEvent logEvent) throws Exception;

}
