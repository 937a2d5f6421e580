/*
 * Carries one remote engine state log event: message, event type, timestamp, the engine's
 * availability, pairing status and lifecycle state, plus a RemoteEngineContext. Gson writes the
 * three re_ fields under their SerializedName keys.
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
public class StateLogRepresentation implements LogRepresentation {

    private String message;

    @SerializedName("event_type")
    private LogEventType eventType;

    private long timestamp;

    @SerializedName("re_availability")
    private Availability reAvailability;

    @SerializedName("re_status")
    private Status reStatus;

    @SerializedName("re_state")
    private State reState;

    /**
     * Unlike JobLogRepresentation, the context here is a RemoteEngineContext, which carries its
     * own event_type key in the nested object.
     */
    private RemoteEngineContext context;

    public enum Availability {
        AVAILABLE,
        NOT_AVAILABLE
    }

    public enum Status {
        PAIRED,
        NOT_PAIRED
    }

    public enum State {
        ACTIVE,
        IDLE,
        RETIRED
    }
}
