/*
 * Adds one string value to the properties inherited from BaseField, read and written under the
 * JSON key value.
 */
package org.talend.ipaas.model.metadata.action;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * While value is null it is left out of the JSON, and the required flag on its getter is
 * documentation only and is not checked here.
 */
@ApiModel(value = "org.talend.ipaas.model.metadata.action.Parameter")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "value"
})
public class Parameter extends BaseField {

    @JsonProperty("value")
    private String value;

    /**
     *
     * @return
     * The value
     */
    @JsonProperty("value")
    @ApiModelProperty(value = "value", required = true)
    public String getValue() {
        return value;
    }

    /**
     *
     * @param value
     * The value
     */
    @JsonProperty("value")
    public void setValue(String value) {
        this.value = value;
    }

}
