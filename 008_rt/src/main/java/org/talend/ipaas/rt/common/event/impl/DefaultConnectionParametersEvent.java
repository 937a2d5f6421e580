/*
 * Holds one answer as two id strings plus the two maps, each stored by its setter and returned
 * unchanged by its getter with no checks, so every field reads null until it is set. It extends
 * AbstractFlowEvent rather than AbstractEvent, so it also carries the fields that base class
 * holds.
 */
package org.talend.ipaas.rt.common.event.impl;

import java.net.URL;
import java.util.Map;

import org.talend.ipaas.model.metadata.Connection;
import org.talend.ipaas.rt.common.event.ConnectionParametersEvent;

/**
 * Answer to a RequestConnectionParametersEvent: the connections and custom resource URLs asked for,
 * by id. The maps are kept by reference and may be null.
 */
class DefaultConnectionParametersEvent extends AbstractFlowEvent implements ConnectionParametersEvent {

    private String requestId;

    private String containerId;

    private Map<String, Connection> connections;

    /**
     * Keyed by id like connections; the URL values are only held here, never opened or checked.
     */
    private Map<String, URL> customResources;

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String getContainerId() {
        return containerId;
    }

    @Override
    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    @Override
    public Map<String, Connection> getConnections() {
        return connections;
    }

    @Override
    public void setConnections(Map<String, Connection> connections) {
        this.connections = connections;
    }

    @Override
    public Map<String, URL> getCustomResources() {
        return customResources;
    }

    @Override
    public void setCustomResources(Map<String, URL> customResources) {
        this.customResources = customResources;
    }
}
