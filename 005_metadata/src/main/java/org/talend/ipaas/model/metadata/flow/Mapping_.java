/*
 * Models a mapping as a free-form JSON object with no fixed properties of its own. The data
 * chooses the keys, and each value is read as a deprecated MappingInput.
 */
package org.talend.ipaas.model.metadata.flow;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

@JsonPropertyOrder({

})
@ApiModel(value = "org.talend.ipaas.model.metadata.flow.Mapping_")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Mapping_ {

    // The any-setter fills this map on read, and the any-getter emits its entries as top-level
    // keys. So {"out": {"input": "a"}} round-trips as one entry keyed "out". HashMap keeps no key
    // order.
    @JsonIgnore
    private Map<String, org.talend.ipaas.model.metadata.flow.deprecated.MappingInput> additionalProperties = new HashMap<String, org.talend.ipaas.model.metadata.flow.deprecated.MappingInput>();

    @JsonAnyGetter
    @ApiModelProperty(value = "additionalProperties")
    public Map<String, org.talend.ipaas.model.metadata.flow.deprecated.MappingInput> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // A repeated key replaces the earlier entry, so the last value read wins.
    @JsonAnySetter
    public void setAdditionalProperty(String name, org.talend.ipaas.model.metadata.flow.deprecated.MappingInput value) {
        this.additionalProperties.put(name, value);
    }

}
