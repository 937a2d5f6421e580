/*
 * Heartbeat event with no state of its own; everything comes from AbstractContainerEvent.
 */
package org.talend.ipaas.rt.common.event.impl;

import org.talend.ipaas.rt.common.event.HeartbeatEvent;

class DefaultHeartbeatEvent extends AbstractContainerEvent implements HeartbeatEvent {
}
