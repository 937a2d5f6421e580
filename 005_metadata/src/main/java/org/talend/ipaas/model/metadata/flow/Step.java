/*
 * Describes one step of a flow: its connections, field mappings, configuration items and the
 * action it runs, on top of what BaseModel carries. Mappings come in two shapes: the keyed
 * Mapping_ object, whose sources are the deprecated inputs, and the mappingFields list of to/from
 * Mapping pairs. Nothing here converts between the two shapes or keeps them consistent. Any JSON
 * key that matches no declared property is kept in additionalProperties and written back, so
 * unknown keys survive a read-write round trip.
 */
package org.talend.ipaas.model.metadata.flow;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.ipaas.model.metadata.Action;
import org.talend.ipaas.model.metadata.BaseModel;
import org.talend.ipaas.model.metadata.action.Item;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.flow.Step")
@JsonPropertyOrder({
    "connections",
    "mapping",
    "mappingFields",
    "config",
    "action"
})
public class Step
    extends BaseModel
{

    @JsonProperty("connections")
    private Connections connections;
    // Older keyed form of the step's mapping. Its entries hold deprecated MappingInput values
    // whose input is a plain string.
    @JsonProperty("mapping")
    private Mapping_ mapping;
    // List form of the mapping, with one Mapping per target field. It stays null until set and is
    // omitted from the JSON while null.
    @JsonProperty("mappingFields")
    private List<Mapping> mappingFields = null;
    @JsonProperty("config")
    private List<Item> config = null;
    @JsonProperty("action")
    private Action action;
    // Catch-all for JSON keys without a matching property. Values arrive as whatever Jackson
    // builds for untyped content, such as maps, lists, strings, numbers or booleans.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * The input and output connections for this step
     * 
     * @return
     *     The connections
     */
    @JsonProperty("connections")
    @ApiModelProperty(required = true, value = "connections")
    public Connections getConnections() {
        return connections;
    }

    /**
     * The input and output connections for this step
     * 
     * @param connections
     *     The connections
     */
    @JsonProperty("connections")
    public void setConnections(Connections connections) {
        this.connections = connections;
    }

    /**
     * The field mapping definition between this step and the previous step
     * (Required)
     * 
     * @return
     *     The mapping
     */
    @JsonProperty("mapping")
    @ApiModelProperty(required = true, value = "mapping")
    public Mapping_ getMapping() {
        return mapping;
    }

    /**
     * The field mapping definition between this step and the previous step
     * (Required)
     * 
     * @param mapping
     *     The mapping
     */
    @JsonProperty("mapping")
    public void setMapping(Mapping_ mapping) {
        this.mapping = mapping;
    }

    @JsonProperty("mappingFields")
    @ApiModelProperty(required = true, value = "mappingFields")
    public List<Mapping> getMappingFields() {
        return mappingFields;
    }

    // Stores the given list directly, so the caller and this step share the same list.
    @JsonProperty("mappingFields")
    public void setMappingFields(List<Mapping> mappingFields) {
        this.mappingFields = mappingFields;
    }

    /**
     * configuration properties
     * 
     * @return
     *     The config
     */
    @JsonProperty("config")
    @ApiModelProperty(required = true, value = "config")
    public List<Item> getConfig() {
        return config;
    }

    /**
     * configuration properties
     * 
     * @param config
     *     The config
     */
    @JsonProperty("config")
    public void setConfig(List<Item> config) {
        this.config = config;
    }

    @JsonProperty("action")
    @ApiModelProperty(required = true, value = "action")
    public Action getAction() {
        return action;
    }

    @JsonProperty("action")
    public void setAction(Action action) {
        this.action = action;
    }

    // Returns the live map, so entries that callers add are also written out as top-level keys of
    // the step.
    @JsonAnyGetter
    @ApiModelProperty(value = "additionalProperties")
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
