/*
 * Holds a queue name, the callback for its events and a consumer count, all fixed at construction
 * and read back through getters.
 */
package org.talend.ipaas.rt.amqsource.impl;

import org.talend.ipaas.rt.amqsource.EventCallback;

public class BindInfo {
    private String  queueName;
    private EventCallback callback;
    private int numberOfConsumers;

    /**
     * Leaves queueName and callback null and numberOfConsumers zero, and with no setters they stay
     * that way.
     */
    public BindInfo() {
        super();
    }
    
    public BindInfo(String queueName, EventCallback callback, int numberOfConsumers) {
        this.queueName = queueName;
        this.callback = callback;
        this.numberOfConsumers = numberOfConsumers;
    }


    public String getQueueName() {
        return queueName;
    }

    public EventCallback getCallback() {
        return callback;
    }

    public int getNumberOfConsumers() {
        return numberOfConsumers;
    }
}
