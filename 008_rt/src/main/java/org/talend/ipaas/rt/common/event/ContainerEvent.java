/*
 * Adds a container id, with a getter and setter, to Event.
 */
package org.talend.ipaas.rt.common.event;

public interface ContainerEvent extends Event {

    String getContainerId();

    void setContainerId(String containerId);
}
