package org.talend.ipaas.rt.common.event.impl;

import org.talend.ipaas.rt.common.event.CancelFlowScheduleEvent;

/**
 * Cancels the schedule of a flow, named by its key.
 */
class DefaultCancelFlowScheduleEvent extends AbstractEvent implements CancelFlowScheduleEvent {

    /**
     * The class is package-private, so other packages see it only through CancelFlowScheduleEvent.
     */
    private String scheduleKey;

    @Override
    public String getScheduleKey() {
        return scheduleKey;
    }

    @Override
    public void setScheduleKey(String scheduleKey) {
        this.scheduleKey = scheduleKey;
    }
}
