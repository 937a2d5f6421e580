/*
 * Reply to the heartbeat and heartboot calls. It carries the engine's state and two optional
 * instructions: whether to refresh configuration and whether to restart the AMQ client.
 */
package org.talend.ipaas.rt.engine.model;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "HeartbeatResponse")
public class HeartbeatResponse {

    @Schema(description = "engineState", required = true)
    private EngineState engineState;

    /**
     * Boxed, so an unset flag is null rather than false; unboxing a null value throws
     * NullPointerException.
     */
    @Schema(description = "updateConfig")
    private Boolean updateConfig;

    @Schema(description = "restartAmqClient")
    private Boolean restartAmqClient;

    public EngineState getEngineState() {
        return engineState;
    }

    public Boolean getUpdateConfig() {
        return updateConfig;
    }

    public Boolean getRestartAmqClient() {
        return restartAmqClient;
    }

    public void setEngineState(EngineState engineState) {
        this.engineState = engineState;
    }

    public void setUpdateConfig(Boolean updateConfig) {
        this.updateConfig = updateConfig;
    }

    public void setRestartAmqClient(Boolean restartAmqClient) {
        this.restartAmqClient = restartAmqClient;
    }
}
