/*
 * Marker subtype of ContainerEvent that adds no members of its own.
 */
package org.talend.ipaas.rt.common.event;

public interface HeartbeatEvent extends ContainerEvent {
}
