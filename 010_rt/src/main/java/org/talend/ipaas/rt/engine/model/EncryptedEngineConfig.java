/*
 * Holds an engine's configuration in encrypted form, as PairingService returns it from pairing and
 * config fetch. It has the engine's identity, a config version and one opaque encrypted parameter
 * string, with plain getters and setters.
 */
package org.talend.ipaas.rt.engine.model;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "EncryptedEngineConfig")
public class EncryptedEngineConfig {

    @Schema(description = "engineId", required = true)
    private String engineId;

    @Schema(description = "engineName", required = true)
    private String engineName;

    /**
     * Boxed Integer, so an unset version is null rather than zero.
     */
    @Schema(description = "version", required = true)
    private Integer version;

    /**
     * Kept as a single string; no decryption happens in this class.
     */
    @Schema(description = "encryptedParameters", required = true)
    private String encryptedParameters;

    public String getEngineId() {
        return engineId;
    }

    public String getEngineName() {
        return engineName;
    }

    public Integer getVersion() {
        return version;
    }

    public String getEncryptedParameters() {
        return encryptedParameters;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public void setEncryptedParameters(String encryptedParameters) {
        this.encryptedParameters = encryptedParameters;
    }
    
}
