/*
 * Swagger-annotated bean describing an engine: identity, description, owning account, a
 * pre-authorized key, pairing status, type, environment version and availability. Each property is
 * a plain field with a getter and setter, and the @ApiModelProperty annotations sit on the
 * getters, so the Swagger model is built from them. No method validates or links fields, so the
 * required=true marks describe the API contract, nothing here enforces them, and any field can be
 * null.
 */
package org.talend.ipaas.rt.cms.model;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import org.talend.ipaas.model.metadata.EnvironmentVersion;

/**
 * An engine (remote or elastic) that belongs to an account.
 */
@ApiModel("org.talend.ipaas.rt.cms.model.Engine")
public class Engine {

    private String id;
    private String name;
    private String engineDesc;
    private String accountId;
    /**
     * Stored and returned as given; nothing here generates or checks the key.
     */
    private String preAuthorizedKey;
    /**
     * Holds the PAIRED/NOT_PAIRED pairing status, which is a different enum from the EngineState
     * carried in heartbeat responses.
     */
    private EngineStatus status;
    private EngineType type;
    private EnvironmentVersion environmentVersion;
    /**
     * Availability.RETIRED and EngineState.RETIRED are separate constants, and nothing here
     * converts one into the other.
     */
    private Availability availability;

    @ApiModelProperty(value = "id", required = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @ApiModelProperty(value = "name", required = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @ApiModelProperty(value = "engineDesc", required = true)
    public String getEngineDesc() {
        return engineDesc;
    }

    public void setEngineDesc(String engineDesc) {
        this.engineDesc = engineDesc;
    }

    @ApiModelProperty(value = "accountId", required = true)
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    @ApiModelProperty(value = "preAuthorizedKey", required = true)
    public String getPreAuthorizedKey() {
        return preAuthorizedKey;
    }

    public void setPreAuthorizedKey(String preAuthorizedKey) {
        this.preAuthorizedKey = preAuthorizedKey;
    }

    @ApiModelProperty(value = "status", required = true)
    public EngineStatus getStatus() {
        return status;
    }

    public void setStatus(EngineStatus status) {
        this.status = status;
    }

    @ApiModelProperty(value = "type", required = true)
    public EngineType getType() {
        return type;
    }

    public void setType(EngineType type) {
        this.type = type;
    }

    @ApiModelProperty(value = "environmentVersion", required = true)
    public EnvironmentVersion getEnvironmentVersion() {
        return environmentVersion;
    }

    public void setEnvironmentVersion(EnvironmentVersion environmentVersion) {
        this.environmentVersion = environmentVersion;
    }

    @ApiModelProperty(value = "availability", required = true)
    public Availability getAvailability() {
        return availability;
    }

    public void setAvailability(Availability availability) {
        this.availability = availability;
    }
}
