/*
 * Holds a free-form JSON object that has no fixed properties, where every key maps to a nested
 * object read as MetadataApplication.
 */
package org.talend.ipaas.model.metadata.action;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

@ApiModel(value = "org.talend.ipaas.model.metadata.action.Metadata")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
})
public class Metadata {

    // Each key here becomes a top-level key on output, and JsonIgnore keeps the map from appearing
    // as a nested property.
    @JsonIgnore
    private Map<String, MetadataApplication> additionalProperties = new HashMap<String, MetadataApplication>();

    @JsonAnyGetter
    @ApiModelProperty(value = "additionalProperties")
    public Map<String, MetadataApplication> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, MetadataApplication value) {
        // A repeated key replaces the earlier entry.
        this.additionalProperties.put(name, value);
    }

}
