/*
 * Adds a single string value to what BaseField defines; it is serialized as "value" and omitted by
 * NON_NULL while unset.
 */
package org.talend.ipaas.model.metadata.artifact;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.artifact.Parameter")
@JsonPropertyOrder({ "value" })
public class Parameter extends BaseField {

    @JsonProperty("value")
    private String value;


    /**
     * 
     * (Required)
     */
    @JsonProperty("value")
    @ApiModelProperty(value = "value", required = true)
    public String getValue() {
        // The value is stored and returned as raw text, and nothing here parses or validates it,
        // so any typing is left to the caller.
        return value;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("value")
    public void setValue(String value) {
        this.value = value;
    }

}
