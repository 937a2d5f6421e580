/*
 * Models a JSON object whose keys are all free-form. Jackson's any-setter puts each incoming field
 * into a map as a MetadataApplication, and the any-getter writes the map's entries back as
 * top-level fields, so the object round-trips without any fixed properties.
 */
package org.talend.ipaas.model.metadata.artifact;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.artifact.Metadata")
@JsonPropertyOrder({

})
public class Metadata {

    // Ignored so the map is not also written out as a nested field named additionalProperties.
    @JsonIgnore
    private Map<String, MetadataApplication> additionalProperties = new HashMap<>();

    @JsonAnyGetter
    @ApiModelProperty(value = "additionalProperties")
    public Map<String, MetadataApplication> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, MetadataApplication value) {
        additionalProperties.put(name, value);
    }

}
