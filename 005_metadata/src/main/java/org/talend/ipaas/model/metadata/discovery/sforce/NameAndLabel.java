/*
 * Jackson bean for one module entry, made of a name and a display label. They are written in that
 * order, and NON_NULL leaves null fields out.
 */
package org.talend.ipaas.model.metadata.discovery.sforce;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * One module of a GetModuleNamesResponse: its name and display label.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.discovery.sforce.NameAndLabel")
@JsonPropertyOrder({ "name", "label" })
public class NameAndLabel {

    @JsonProperty("name")
    private String name;

    @JsonProperty("label")
    private String label;

    // Both properties are marked required only in the Swagger model. A key missing from the JSON
    // leaves its field null, and that field is then dropped when the bean is written back.
    @JsonProperty("name")
    @ApiModelProperty(value = "name", required = true)
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("label")
    @ApiModelProperty(value = "label", required = true)
    public String getLabel() {
        return label;
    }

    @JsonProperty("label")
    public void setLabel(String label) {
        this.label = label;
    }
}
