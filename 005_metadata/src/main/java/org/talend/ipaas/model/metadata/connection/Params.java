/*
 * Stores a connection's parameters as a JSON object of arbitrary names, each mapped to a Value.
 * Jackson fills the map through the any-setter when reading and flattens it back into plain fields
 * through the any-getter when writing.
 */
package org.talend.ipaas.model.metadata.connection;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the connection's parameters
 * <p>
 * Additional properties are supported
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.connection.Params")
@JsonPropertyOrder({
})
public class Params {

    /**
     * The values of the parameters, by name
     *
     */
    @JsonIgnore
    private Map<String, Value> additionalProperties = new HashMap<String, Value>();

    @JsonAnyGetter
    @ApiModelProperty(value = "additionalProperties")
    public Map<String, Value> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Value value) {
        // A later value under the same name overwrites an earlier one.
        additionalProperties.put(name, value);
    }

}
