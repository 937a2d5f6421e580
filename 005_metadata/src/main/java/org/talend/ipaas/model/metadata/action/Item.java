/*
 * JSON and API model object carrying one required "value" string on top of the fields it inherits
 * from BaseField. Because of the NON_NULL rule, a null value is left out of the serialized JSON.
 */
package org.talend.ipaas.model.metadata.action;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.action.Item")
@JsonPropertyOrder({
    "value"
})
public class Item
    extends BaseField
{

    @JsonProperty("value")
    private String value;

    /**
     * 
     * (Required)
     * 
     */
    @JsonProperty("value")
    @ApiModelProperty(value = "value", required = true)
    public String getValue() {
        return value;
    }

    /**
     * 
     * (Required)
     * 
     */
    @JsonProperty("value")
    public void setValue(String value) {
        this.value = value;
    }

}
