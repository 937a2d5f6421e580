package org.talend.ipaas.model.metadata.flow;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * The field mapping definition between this step and the previous step
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.flow.Mapping")
@JsonPropertyOrder({
    "to",
    "from"
})
public class Mapping {

    // Field declaration order does not decide JSON output; the class-level property order writes
    // "to" before "from".
    @JsonProperty("to")
    private MappingField to;
    // Null fields are left out of serialized JSON entirely, so an unset source produces no "from"
    // key at all rather than a null.
    @JsonProperty("from")
    private MappingInput from;

    /**
     * The field mapping destination, extracted from the action metadata
     * 
     * @return
     *     The to
     */
    @JsonProperty("to")
    @ApiModelProperty(required = true, value = "to")
    public MappingField getTo() {
        return to;
    }

    /**
     * The field mapping destination, extracted from the action metadata
     * 
     * @param to
     *     The to
     */
    @JsonProperty("to")
    public void setTo(MappingField to) {
        this.to = to;
    }

    /**
     * The field mapping source
     * 
     * @return
     *     The from
     */
    @JsonProperty("from")
    @ApiModelProperty(required = true, value = "from")
    public MappingInput getFrom() {
        return from;
    }

    /**
     * The field mapping source
     * 
     * @param from
     *     The from
     */
    @JsonProperty("from")
    public void setFrom(MappingInput from) {
        this.from = from;
    }

}
