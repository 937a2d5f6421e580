package org.talend.ipaas.rt.common.event;

/**
 * Asks the dispatcher to make sure that containers are available to run flows.
 */
public interface EnsureContainerAvailableEvent extends Event {
}
