/*
 * Flow event with a request id, a destination container, a crypt version and two id collections,
 * one of connections and one of custom resources. ConnectionParametersEvent has matching request
 * id, container, connection and resource fields.
 */
package org.talend.ipaas.rt.common.event;

import java.util.Collection;

public interface RequestConnectionParametersEvent extends FlowEvent {

    String getRequestId();

    void setRequestId(String requestId);

    /**
     * Destination container id
     */
    String getContainerId();

    void setContainerId(String containerId);

    String getCryptVersion();

    void setCryptVersion(String cryptVersion);

    Collection<String> getConnectionIds();

    void setConnectionIds(Collection<String> connectionIds);

    Collection<String> getCustomResourceIds();

    void setCustomResourceIds(Collection<String> customResourceIds);
}
