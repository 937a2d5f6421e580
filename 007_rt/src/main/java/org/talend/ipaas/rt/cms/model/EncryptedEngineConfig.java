/*
 * Swagger-annotated data holder pairing an engine's id, name and integer version with its
 * parameters held as one encrypted string. It only stores and returns values: nothing here
 * encrypts, decrypts or validates them, and the required flags on the getters document the API
 * model without being enforced.
 */
package org.talend.ipaas.rt.cms.model;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel("org.talend.ipaas.rt.cms.model.EncryptedEngineConfig")
public class EncryptedEngineConfig {

    private String engineId;
    private String engineName;
    /**
     * Boxed Integer, so an unset version is null rather than zero.
     */
    private Integer version;
    private String encryptedParameters;

    @ApiModelProperty(value = "engineId", required = true)
    public String getEngineId() {
        return engineId;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }

    @ApiModelProperty(value = "engineName", required = true)
    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    @ApiModelProperty(value = "version", required = true)
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    @ApiModelProperty(value = "encryptedParameters", required = true)
    public String getEncryptedParameters() {
        return encryptedParameters;
    }

    public void setEncryptedParameters(String encryptedParameters) {
        this.encryptedParameters = encryptedParameters;
    }
}
