/*
 * Carries one job log event for Gson serialization: a message, event type, job phase, timestamp
 * and EventContext. Lombok supplies the builder, both constructors and toString.
 */
package org.talend.ipaas.rt.flow.container.log.representation;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JobLogRepresentation implements LogRepresentation {

    private String message;

    @SerializedName("event_type")
    private LogEventType eventType;

    @SerializedName("job_phase")
    private JobPhase jobPhase;

    private long timestamp;

    private EventContext context;

    /**
     * The job phase that an event reports; Gson writes the constant name under job_phase.
     */
    public enum JobPhase {
        EXECUTION_EVENT_RECEIVED,
        DISPATCHING_FLOW,
        STARTING_FLOW_EXECUTION,
        STOPPING_FLOW_EXECUTION,
        EXECUTION_TERMINATED,
        DEPLOY_FAILED,
        EXECUTION_FAILED,
        EXECUTION_SUCCESS
    }
}
