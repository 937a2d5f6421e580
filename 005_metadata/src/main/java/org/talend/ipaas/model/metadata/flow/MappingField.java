package org.talend.ipaas.model.metadata.flow;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import org.talend.ipaas.model.metadata.action.Field;

/**
 * Inherits every property of the action Field and adds only the dynamic hint; serialized JSON
 * lists "dynamic" first, then the inherited properties.
 */
@ApiModel(value = "org.talend.ipaas.model.metadata.flow.MappingField")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "dynamic"
})
public class MappingField
    extends Field
{

    // A boxed Boolean, so three states exist: true, false, and unset; unset is omitted from output
    // rather than written as false.
    @JsonProperty("dynamic")
    private Boolean dynamic;

    /**
     * Hint on whether or not the field is dynamic
     * 
     * @return
     *     The dynamic
     */
    @JsonProperty("dynamic")
    @ApiModelProperty(required = true, value = "dynamic")
    public Boolean getDynamic() {
        return dynamic;
    }

    /**
     * Hint on whether or not the field is dynamic
     * 
     * @param dynamic
     *     The dynamic
     */
    @JsonProperty("dynamic")
    public void setDynamic(Boolean dynamic) {
        this.dynamic = dynamic;
    }

}
