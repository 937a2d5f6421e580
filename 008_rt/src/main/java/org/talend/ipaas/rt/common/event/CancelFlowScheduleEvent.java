package org.talend.ipaas.rt.common.event;

/**
 * Asks for the schedule of a flow, named by its key, to be cancelled.
 */
public interface CancelFlowScheduleEvent extends Event {

    /**
     * Besides the common event fields, this key is all the event carries.
     */
    String getScheduleKey();

    void setScheduleKey(String scheduleKey);
}
