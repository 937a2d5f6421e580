/*
 * Holds the level nested under each Metadata key: a JSON object whose every field maps to a list
 * of strings. The any-setter gathers these fields into a map, and the any-getter writes them back
 * as top-level fields.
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
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.artifact.MetadataApplication")
@JsonPropertyOrder({

})
public class MetadataApplication {

    @JsonIgnore
    private Map<String, List<String>> additionalProperties = new HashMap<>();

    @JsonAnyGetter
    @ApiModelProperty(value = "additionalProperties")
    public Map<String, List<String>> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, List<String> value) {
        // A key seen twice replaces the earlier list rather than merging into it.
        additionalProperties.put(name, value);
    }

}
