/*
 * Holds one flow execution request as a Jackson-mapped bean: whether this is a plan execution, the
 * flow, its schedule, a destination given both as an object and as an id, and the user, execution
 * plan and run-as identifiers. Jackson fills the fields through the annotated setters when reading
 * and reads them through the getters when writing. Any JSON property without a matching field is
 * kept in a string map and written back out as a top-level key, so string-valued unknown keys
 * survive a read and write. Swagger annotations describe the same properties for generated API
 * documentation.
 */
package org.talend.ipaas.model.metadata;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

import org.talend.ipaas.model.metadata.execution.Destination;
import org.talend.ipaas.model.metadata.execution.FlowSchedule;

/**
 * NON_NULL means any field left null, including a Boolean that was never set, is omitted from the
 * written JSON rather than written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.FlowExecution")
@JsonPropertyOrder({
    "planExecution",
    "flow",
    "schedule",
    "destination",
    "destinationId",
    "userId",
    "executionPlanId",
    "runAsUser"
})
public class FlowExecution
    extends BaseModel
{

    // A boxed Boolean rather than boolean, so an absent value stays null and is dropped on output
    // instead of defaulting to false.
    @JsonProperty("planExecution")
    private Boolean planExecution;
    @JsonProperty("flow")
    private Flow flow;
    @JsonProperty("schedule")
    private FlowSchedule schedule;
    @JsonProperty("destination")
    private Destination destination;
    // Nothing in this class links destinationId to destination; each is set and written on its
    // own, so a caller must keep them consistent if both are sent.
    @JsonProperty("destinationId")
    private String destinationId;
    @JsonProperty("userId")
    private String userId;
    @JsonProperty("executionPlanId")
    private String executionPlanId;
    @JsonProperty("runAsUser")
    private String runAsUser;
    // JsonIgnore stops the map itself from appearing as a property named additionalProperties; its
    // entries reach JSON only through the any-getter and any-setter below. It is created eagerly
    // so setAdditionalProperty never meets a null map.
    @JsonIgnore
    private Map<String, String> additionalProperties = new HashMap<String, String>();

    /**
     * 
     * @return
     *     The planExecution
     */
    @JsonProperty("planExecution")
    @ApiModelProperty(value = "planExecution", required = true)
    public Boolean getPlanExecution() {
        return planExecution;
    }

    /**
     * 
     * @param planExecution
     *     The planExecution
     */
    @JsonProperty("planExecution")
    public void setPlanExecution(Boolean planExecution) {
        this.planExecution = planExecution;
    }

    /**
     * 
     * @return
     *     The flow
     */
    @JsonProperty("flow")
    @ApiModelProperty(value = "flow", required = true)
    public Flow getFlow() {
        return flow;
    }

    /**
     * 
     * @param flow
     *     The flow
     */
    @JsonProperty("flow")
    public void setFlow(Flow flow) {
        this.flow = flow;
    }

    /**
     * 
     * @return
     *     The schedule
     */
    @JsonProperty("schedule")
    @ApiModelProperty(value = "schedule", required = true)
    public FlowSchedule getSchedule() {
        return schedule;
    }

    /**
     * 
     * @param schedule
     *     The schedule
     */
    @JsonProperty("schedule")
    public void setSchedule(FlowSchedule schedule) {
        this.schedule = schedule;
    }

    /**
     * 
     * @return
     *     The destination
     */
    @JsonProperty("destination")
    @ApiModelProperty(value = "destination", required = true)
    public Destination getDestination() {
        return destination;
    }

    /**
     * 
     * @param destination
     *     The destination
     */
    @JsonProperty("destination")
    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    /**
     * 
     * @return
     *     The destinationId
     */
    @JsonProperty("destinationId")
    @ApiModelProperty(value = "destinationId", required = true)
    public String getDestinationId() {
        return destinationId;
    }

    /**
     * 
     * @param destinationId
     *     The destinationId
     */
    @JsonProperty("destinationId")
    public void setDestinationId(String destinationId) {
        this.destinationId = destinationId;
    }

    /**
     * 
     * @return
     *     The userId
     */
    @JsonProperty("userId")
    @ApiModelProperty(value = "userId", required = true)
    public String getUserId() {
        return userId;
    }

    /**
     * 
     * @param userId
     *     The userId
     */
    @JsonProperty("userId")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 
     * @return
     *     The executionPlanId
     */
    @JsonProperty("executionPlanId")
    @ApiModelProperty(value = "executionPlanId", required = true)
    public String getExecutionPlanId() {
        return executionPlanId;
    }

    /**
     * 
     * @param executionPlanId
     *     The executionPlanId
     */
    @JsonProperty("executionPlanId")
    public void setExecutionPlanId(String executionPlanId) {
        this.executionPlanId = executionPlanId;
    }

    /**
     * 
     * @return
     *     The runAsUser
     */
    @JsonProperty("runAsUser")
    @ApiModelProperty(value = "runAsUser", required = true)
    public String getRunAsUser() {
        return runAsUser;
    }

    /**
     * 
     * @param runAsUser
     *     The runAsUser
     */
    @JsonProperty("runAsUser")
    public void setRunAsUser(String runAsUser) {
        this.runAsUser = runAsUser;
    }

    // Returns the field itself, not a copy, so a caller that changes the returned map changes what
    // this object serializes. Each entry is flattened to a top-level key, so an entry a=1 is
    // written as "a":"1" next to flow and the other properties.
    @JsonAnyGetter
    @ApiModelProperty(value = "additionalProperties")
    public Map<String, String> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this once for each incoming property that has no matching setter; a repeated
    // name replaces the earlier value, as HashMap.put keeps only the last.
    @JsonAnySetter
    public void setAdditionalProperty(String name, String value) {
        this.additionalProperties.put(name, value);
    }

}
