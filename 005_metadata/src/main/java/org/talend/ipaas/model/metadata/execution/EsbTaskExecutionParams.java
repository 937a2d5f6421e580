/*
 * Carries the parameters for running an ESB task: a deployment strategy, a cluster flow execution
 * id and a microservice port, written in that order. Any extra JSON fields are kept as strings.
 * NON_NULL leaves null fields out when writing. The required flags only mark these fields in the
 * API model, and the setters still accept null.
 */
package org.talend.ipaas.model.metadata.execution;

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

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.execution.EsbTaskExecutionParams")
@JsonPropertyOrder({
    "deploymentStrategy",
    "clusterFlowExecutionId",
    "microServicePort"
})
public class EsbTaskExecutionParams {

    // The field annotations name the JSON keys, and the getter and setter annotations use the same
    // names, so Jackson binds each pair as one property.
    @JsonProperty("deploymentStrategy")
    private DeployStrategyType deploymentStrategy;
    @JsonProperty("clusterFlowExecutionId")
    private String clusterFlowExecutionId;
    @JsonProperty("microServicePort")
    private String microServicePort;

    // Catches JSON fields other than the three named ones. It is ignored so it is not written as
    // its own nested field.
    @JsonIgnore
    private Map<String, String> additionalProperties = new HashMap<String, String>();

    /**
     * 
     * @return
     *     The deploymentStrategy
     */
    @JsonProperty("deploymentStrategy")
    @ApiModelProperty(value = "deploymentStrategy", required = true)
    public DeployStrategyType getDeploymentStrategy() {
        return deploymentStrategy;
    }

    /**
     * 
     * @param deploymentStrategy
     *     The deploymentStrategy
     */
    @JsonProperty("deploymentStrategy")
    public void setDeploymentStrategy(DeployStrategyType deploymentStrategy) {
        this.deploymentStrategy = deploymentStrategy;
    }

    /**
     * 
     * @return
     *     The clusterFlowExecutionId
     */
    @JsonProperty("clusterFlowExecutionId")
    @ApiModelProperty(value = "clusterFlowExecutionId", required = true)
    public String getClusterFlowExecutionId() {
        return clusterFlowExecutionId;
    }

    /**
     * 
     * @param clusterFlowExecutionId
     *     The clusterFlowExecutionId
     */
    @JsonProperty("clusterFlowExecutionId")
    public void setClusterFlowExecutionId(String clusterFlowExecutionId) {
        this.clusterFlowExecutionId = clusterFlowExecutionId;
    }

    /**
     * 
     * @return
     *     The microServicePort
     */
    @JsonProperty("microServicePort")
    @ApiModelProperty(value = "microServicePort", required = true)
    public String getMicroServicePort() {
        return microServicePort;
    }

    /**
     * 
     * @param microServicePort
     *     The microServicePort
     */
    @JsonProperty("microServicePort")
    public void setMicroServicePort(String microServicePort) {
        this.microServicePort = microServicePort;
    }

    // The entries are written back as top-level fields next to the named ones, and the map itself
    // is returned, not a copy.
    @JsonAnyGetter
    @ApiModelProperty(value = "additionalProperties")
    public Map<String, String> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Receives each unrecognised field when reading. If the same name appears twice, the last
    // value is kept.
    @JsonAnySetter
    public void setAdditionalProperty(String name, String value) {
        this.additionalProperties.put(name, value);
    }

}
