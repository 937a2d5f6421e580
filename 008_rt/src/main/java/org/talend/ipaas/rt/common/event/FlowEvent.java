/*
 * Event tied to a flow, identified by a flow id and a flow version string.
 */
package org.talend.ipaas.rt.common.event;

public interface FlowEvent extends Event {

    /**
     * Flow id
     */
    String getFlowID();

    void setFlowID(String flowID);

    /**
     * Flow revision
     */
    String getFlowVersion();

    void setFlowVersion(String flowVersion);
}
