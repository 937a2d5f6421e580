package org.talend.ipaas.rt.common.event.impl;

import org.talend.ipaas.rt.common.event.ContainerEvent;

/**
 * Base for events addressed to, or sent by, one container.
 */
public abstract class AbstractContainerEvent extends AbstractEvent implements ContainerEvent {

    /**
     * Gson writes this under the name containerId, so renaming the field changes the message.
     */
    private String containerId;

    @Override
    public String getContainerId() {
        return containerId;
    }

    @Override
    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }
}
