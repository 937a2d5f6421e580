/*
 * Swagger-annotated heartbeat reply carrying an EngineState and a Boolean updateConfig flag, both
 * settable and readable as plain properties.
 */
package org.talend.ipaas.rt.cms.model;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel("org.talend.ipaas.rt.cms.model.HeartbeatResponse")
public class HeartbeatResponse {

    private EngineState engineState;
    /**
     * Null when never set; unboxing it to a primitive boolean would then throw
     * NullPointerException.
     */
    private Boolean updateConfig;

    @ApiModelProperty(value = "engineState", required = true)
    public EngineState getEngineState() {
        return engineState;
    }

    public void setEngineState(EngineState engineState) {
        this.engineState = engineState;
    }

    @ApiModelProperty(value = "updateConfig", required = true)
    public Boolean getUpdateConfig() {
        return updateConfig;
    }

    public void setUpdateConfig(Boolean updateConfig) {
        this.updateConfig = updateConfig;
    }
}
