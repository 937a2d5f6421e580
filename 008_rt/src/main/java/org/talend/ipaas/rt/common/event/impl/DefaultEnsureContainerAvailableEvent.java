package org.talend.ipaas.rt.common.event.impl;

import org.talend.ipaas.rt.common.event.EnsureContainerAvailableEvent;

/**
 * Asks for containers to be available; it carries only the fields common to every event.
 */
class DefaultEnsureContainerAvailableEvent extends AbstractEvent implements EnsureContainerAvailableEvent {
}
