package org.talend.ipaas.model.metadata.flow;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * The input and output connections of a step.
 * No fixed properties are read by the engine; every JSON key is kept as a map entry and written back.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.flow.Connections")
public class Connections {

    /**
     * JsonIgnore keeps the map from being written as its own key; the any-getter writes its
     * entries flat at the top level.
     */
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    @JsonAnyGetter
    @ApiModelProperty(value = "additionalProperties")
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so a caller's changes alter what is serialized.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated key keeps only its last value.
        this.additionalProperties.put(name, value);
    }

}
