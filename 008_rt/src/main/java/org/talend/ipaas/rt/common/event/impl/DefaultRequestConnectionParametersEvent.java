/*
 * Flow event asking for connection parameters. On top of the inherited flow ID and version, it
 * carries a request identifier, a container identifier, a crypt version string and two collections
 * of IDs. Every member is a plain field whose setter stores the value and whose getter returns it
 * unchanged, with no validation.
 */
package org.talend.ipaas.rt.common.event.impl;

import java.util.Collection;

import org.talend.ipaas.rt.common.event.RequestConnectionParametersEvent;

class DefaultRequestConnectionParametersEvent extends AbstractFlowEvent implements RequestConnectionParametersEvent {
	
    //--------------------------------------------------------------------------------------------
    // PRIVATE MEMBERS
    //--------------------------------------------------------------------------------------------

    private String requestId;

    /**
     * Held as text beside the inherited flow ID; no relation between them is enforced here.
     */
    private String containerId;

    /**
     * Opaque text here; nothing in this class reads or interprets it.
     */
    private String cryptVersion;

    /**
     * Both ID collections are stored by reference, so the caller's collection is shared rather
     * than copied. Null and empty are both accepted.
     */
    private Collection<String> connectionIds;

    private Collection<String> customResourceIds;

    //--------------------------------------------------------------------------------------------
    // PUBLIC BEHAVIOURS
    //--------------------------------------------------------------------------------------------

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
    public String getCryptVersion() {
        return cryptVersion;
    }

    @Override
    public void setCryptVersion(String cryptVersion) {
        this.cryptVersion = cryptVersion;
    }

    @Override
    public Collection<String> getConnectionIds() {
        return connectionIds;
    }

    @Override
    public void setConnectionIds(Collection<String> connectionIds) {
        this.connectionIds = connectionIds;
    }

    @Override
    public Collection<String> getCustomResourceIds() {
        return customResourceIds;
    }

    @Override
    public void setCustomResourceIds(Collection<String> customResourceIds) {
        this.customResourceIds = customResourceIds;
    }
}
