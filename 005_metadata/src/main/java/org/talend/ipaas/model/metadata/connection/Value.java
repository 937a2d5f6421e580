/*
 * Jackson bean for one connection parameter value, made of a string and an optional encrypted
 * flag. They are written in the order value then encrypted, and NON_NULL leaves null fields out.
 */
package org.talend.ipaas.model.metadata.connection;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * The value of one connection parameter; when encrypted is true the value is a ciphertext for the
 * engine's key.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.connection.Value")
@JsonPropertyOrder({ "value", "encrypted" })
public class Value {

    @JsonProperty("value")
    private String value;

    // Boxed Boolean, so a flag absent from the JSON stays null and is omitted on output instead of
    // being written as false.
    @JsonProperty("encrypted")
    private Boolean encrypted;

    @JsonProperty("value")
    @ApiModelProperty(value = "value", required = true)
    public String getValue() {
        return value;
    }

    @JsonProperty("value")
    public void setValue(String value) {
        this.value = value;
    }

    // May return null. Unboxing the result straight into a boolean would then throw
    // NullPointerException.
    @JsonProperty("encrypted")
    @ApiModelProperty(value = "encrypted")
    public Boolean getEncrypted() {
        return encrypted;
    }

    @JsonProperty("encrypted")
    public void setEncrypted(Boolean encrypted) {
        this.encrypted = encrypted;
    }
}
