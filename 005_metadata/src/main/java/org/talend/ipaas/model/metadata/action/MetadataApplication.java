/*
 * Holds a JSON object whose keys each map to an array of strings, forming the inner level beneath
 * each Metadata entry.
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
import java.util.List;
import java.util.Map;

@ApiModel(value = "org.talend.ipaas.model.metadata.action.MetadataApplication")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
})
public class MetadataApplication {

    // With no fixed properties, all content lives in this map; for example {"a":["x","y"]} yields
    // key a with a two-element list.
    @JsonIgnore
    private Map<String, List<String>> additionalProperties = new HashMap<String, List<String>>();

    @JsonAnyGetter
    @ApiModelProperty(value = "additionalProperties")
    public Map<String, List<String>> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, List<String> value) {
        // Stores the list reference as given, and a repeated name keeps only the last list.
        this.additionalProperties.put(name, value);
    }

}
