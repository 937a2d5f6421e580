package org.talend.ipaas.rt.common.event;

/**
 * Creates event instances from their interface type.
 */
public interface EventFactory {

    <T extends Event> T createEvent(Class<T> eventClass) throws IllegalArgumentException;
}
