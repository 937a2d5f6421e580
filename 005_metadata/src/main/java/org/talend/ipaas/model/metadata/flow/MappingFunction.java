/*
 * Holds a named function used in a field mapping together with its argument list. Each
 * MappingInput argument may itself hold a function, so calls can nest to any depth. A null name or
 * null arguments list is left out of the written JSON.
 */
package org.talend.ipaas.model.metadata.flow;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "org.talend.ipaas.model.metadata.flow.MappingFunction")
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

    // Stores the caller's list itself rather than a copy, so later changes to that list show
    // through getArguments.
    @JsonProperty("arguments")
    public void setArguments(List<MappingInput> arguments) {
        this.arguments = arguments;
    }

}
