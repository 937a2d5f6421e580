/*
 * Jackson bean for a connection that holds one params object under the JSON key params. With
 * NON_NULL, a null params is left out of the output.
 */
package org.talend.ipaas.model.metadata;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import org.talend.ipaas.model.metadata.connection.Params;

/**
 * A connection as sent to the engine in a ConnectionParametersEvent: its parameter values by name.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.Connection")
public class Connection {

    @JsonProperty("params")
    private Params params;

    /**
     * Required only in the Swagger model. Nothing here rejects a missing params, which stays null
     * after deserialization.
     */
    @JsonProperty("params")
    @ApiModelProperty(value = "params", required = true)
    public Params getParams() {
        return params;
    }

    @JsonProperty("params")
    public void setParams(Params params) {
        this.params = params;
    }
}
