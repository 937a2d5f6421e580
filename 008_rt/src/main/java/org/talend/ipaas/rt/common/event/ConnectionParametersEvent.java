/*
 * Flow event that carries a request id and a container id. It also holds connections keyed by
 * string and custom resources mapped to URLs, each as a getter and setter pair.
 */
package org.talend.ipaas.rt.common.event;

import java.net.URL;
import java.util.Map;

import org.talend.ipaas.model.metadata.Connection;

public interface ConnectionParametersEvent extends FlowEvent {

    String getRequestId();

    void setRequestId(String requestId);

    String getContainerId();

    void setContainerId(String containerId);

    Map<String, Connection> getConnections();

    void setConnections(Map<String, Connection> connections);

    /**
     * From ids to urls
     */
    Map<String, URL> getCustomResources();

    void setCustomResources(Map<String, URL> customResources);
}
