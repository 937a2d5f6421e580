/*
 * Carries the reply to a module-name lookup: a request identifier plus a list of NameAndLabel
 * entries, written by Jackson in that order and described to Swagger as a model. Both are plain
 * mutable properties with matching getter and setter names.
 */
package org.talend.ipaas.model.metadata.discovery.sforce;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.discovery.sforce.GetModuleNamesResponse")
@JsonPropertyOrder({
                           "requestId",
                           "modules"
                   })
public class GetModuleNamesResponse {

    @JsonProperty("requestId")
    private String requestId;
    // Starts null, so a response whose modules were never set omits the key entirely, whereas an
    // empty list is written as [].
    @JsonProperty("modules")
    private List<NameAndLabel> modules = null;

    @JsonProperty("requestId")
    @ApiModelProperty(value = "requestId", required = true)
    public String getRequestId() {
        return requestId;
    }

    @JsonProperty("requestId")
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @JsonProperty("modules")
    @ApiModelProperty(value = "modules", required = true)
    public List<NameAndLabel> getModules() {
        return modules;
    }

    // Stores the caller's list reference directly, and its entries are neither copied nor checked.
    @JsonProperty("modules")
    public void setModules(List<NameAndLabel> modules) {
        this.modules = modules;
    }
}
