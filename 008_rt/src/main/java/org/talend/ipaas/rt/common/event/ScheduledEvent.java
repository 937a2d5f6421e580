package org.talend.ipaas.rt.common.event;

import org.talend.ipaas.model.metadata.execution.FlowSchedule;
import org.talend.ipaas.rt.common.event.data.RedeployCause;

public interface ScheduledEvent extends Event {

    /**
     * Instead of running immediately, execute according to schedule
     * Null - execute immediately
     */
    FlowSchedule getFlowSchedule();

    void setFlowSchedule(FlowSchedule flowSchedule);

    /**
     * in seconds. null - set by engine
     */
    Integer getRedeployDelay();

    void setRedeployDelay(Integer redeployDelay);

    /**
     * message or exception.getMessage
     */
    String getRedeployReason();

    void setRedeployReason(String redeployReason);

    RedeployCause getRedeployCause();

    void setRedeployCause(RedeployCause redeployCause);

    /**
     * Boxed and nullable; compare it with the max attempt values in DeployEvent.
     */
    Integer getCountOfAttempts();

    void setCountOfAttempts(Integer countOfAttempts);

    Integer getCountOfFastRedeployAttempts();

    void setCountOfFastRedeployAttempts(Integer countOfFastRedeployAttempts);

    /**
     * Whether the execution is scheduled
     */
    Boolean getScheduled();

    void setScheduled(Boolean scheduled);
}
