/*
 * Heartbeat payload for the v2 endpoint: an active flag and free-form engine properties. Lombok
 * generates the builder, accessors and toString, and the all-args constructor is package-private,
 * so other packages build instances through the builder.
 */
package org.talend.ipaas.rt.engine.model;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Setter
@ToString
public class HeartbeatInfo {

    private boolean active;

    private Map<String, String> engineProperties;

}
