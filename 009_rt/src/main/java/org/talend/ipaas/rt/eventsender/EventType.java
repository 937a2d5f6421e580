/*
 * Event kinds that Sender.run accepts; its argument is upper-cased first.
 */
package org.talend.ipaas.rt.eventsender;

public enum EventType {
    GRACEFUL_SHUTDOWN, UNEXPECTED_SHUTDOWN
}
