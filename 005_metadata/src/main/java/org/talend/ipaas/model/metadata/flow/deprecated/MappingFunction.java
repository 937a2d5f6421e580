/*
 * Older form of a mapping function call: a name plus arguments given as deprecated MappingInput
 * values, which reference their sources by a plain string rather than a field object. An argument
 * may hold another function of this type, so calls nest recursively. Null members are omitted when
 * written.
 */
package org.talend.ipaas.model.metadata.flow.deprecated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "org.talend.ipaas.model.metadata.flow.deprecated.MappingFunction")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "name",
    "arguments"
})
public class MappingFunction {

    @JsonProperty("name")
    private String name;
    @JsonProperty("arguments")
    private List<MappingInput> arguments = null;

    @JsonProperty("name")
    @ApiModelProperty(required = true, value = "name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("arguments")
    @ApiModelProperty(required = true, value = "arguments")
    public List<MappingInput> getArguments() {
        return arguments;
    }

    // Keeps the caller's list reference, not a copy.
    @JsonProperty("arguments")
    public void setArguments(List<MappingInput> arguments) {
        this.arguments = arguments;
    }

}
