/*
 * Gives one source value for a mapping: a constant, a field from the previous step, or a nested
 * MappingFunction. MappingFunction uses this type for its arguments, so the two types form a
 * recursive tree. Only non-null members are written, in the order constant, field, function.
 */
package org.talend.ipaas.model.metadata.flow;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(value = "org.talend.ipaas.model.metadata.flow.MappingInput")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "constant",
    "field",
    "function"
})
public class MappingInput {

    // Nothing here limits an input to one of these three members, so each non-null one is read and
    // written on its own. The required=true flag only marks them in the Swagger model, and Jackson
    // does not check it.
    @JsonProperty("constant")
    private Constant constant;
    @JsonProperty("field")
    private MappingField field;
    @JsonProperty("function")
    private MappingFunction function;

    @JsonProperty("constant")
    @ApiModelProperty(required = true, value = "constant")
    public Constant getConstant() {
        return constant;
    }

    @JsonProperty("constant")
    public void setConstant(Constant constant) {
        this.constant = constant;
    }

    @JsonProperty("field")
    @ApiModelProperty(required = true, value = "field")
    public MappingField getField() {
        return field;
    }

    @JsonProperty("field")
    public void setField(MappingField field) {
        this.field = field;
    }

    @JsonProperty("function")
    @ApiModelProperty(required = true, value = "function")
    public MappingFunction getFunction() {
        return function;
    }

    @JsonProperty("function")
    public void setFunction(MappingFunction function) {
        this.function = function;
    }

}
