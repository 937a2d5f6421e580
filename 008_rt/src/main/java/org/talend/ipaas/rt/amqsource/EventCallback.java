/*
 * Receives events through processEvent, which may fail with TipaasRtException;
 * acknowledgeBeforeProcessing answers true for any event unless an implementation overrides it.
 */
package org.talend.ipaas.rt.amqsource;

import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.exception.TipaasRtException;

public interface EventCallback {
    String QUEUE_NAME = "queueName";
    String NUMBER_OF_CONSUMERS = "numberOfConsumers";

    void processEvent(Event event) throws TipaasRtException;

    default boolean acknowledgeBeforeProcessing(Event event) {
        return true;
    }
}
