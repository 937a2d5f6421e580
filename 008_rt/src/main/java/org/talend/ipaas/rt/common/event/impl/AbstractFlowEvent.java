/*
 * Base event that adds a flow identifier and a flow version to AbstractEvent and implements the
 * FlowEvent accessors for them. Both values are plain strings with no checks. They stay null until
 * their setters run, and subclasses inherit them unchanged.
 */
package org.talend.ipaas.rt.common.event.impl;

import org.talend.ipaas.rt.common.event.FlowEvent;

public abstract class AbstractFlowEvent extends AbstractEvent implements FlowEvent {
    //--------------------------------------------------------------------------------------------
    // PRIVATE MEMBERS
    //--------------------------------------------------------------------------------------------

    private String flowID;

    /**
     * Kept as text, so no ordering or format is enforced here.
     */
    private String flowVersion;

    //--------------------------------------------------------------------------------------------
    // PUBLIC BEHAVIOURS
    //--------------------------------------------------------------------------------------------

    @Override
    public String getFlowID() {
        return flowID;
    }

    @Override
    public void setFlowID(String flowID) {
        this.flowID = flowID;
    }

    @Override
    public String getFlowVersion() {
        return flowVersion;
    }

    @Override
    public void setFlowVersion(String flowVersion) {
        this.flowVersion = flowVersion;
    }
}
