/*
 * Older form of a mapping source, used as the values of Mapping_ and as the arguments of the
 * deprecated MappingFunction. It names the source with the string input instead of a MappingField
 * but shares the Constant type with the current flow model. Its function member nests another
 * deprecated call.
 */
package org.talend.ipaas.model.metadata.flow.deprecated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import org.talend.ipaas.model.metadata.flow.Constant;

@ApiModel(value = "org.talend.ipaas.model.metadata.flow.deprecated.MappingInput")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "constant",
    "input",
    "function"
})
public class MappingInput {

    // The three members are independent, and nothing restricts an input to just one of them. The
    // required=true flag affects only the Swagger description, not how Jackson reads the JSON.
    @JsonProperty("constant")
    private Constant constant;
    // A plain string reference to the source, stored and returned as given without any parsing in
    // this class.
    @JsonProperty("input")
    private String input;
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

    /**
     * The field mapping source
     * 
     * @return
     *     The input
     */
    @JsonProperty("input")
    @ApiModelProperty(required = true, value = "input")
    public String getInput() {
        return input;
    }

    /**
     * The field mapping source
     * 
     * @param input
     *     The input
     */
    @JsonProperty("input")
    public void setInput(String input) {
        this.input = input;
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
