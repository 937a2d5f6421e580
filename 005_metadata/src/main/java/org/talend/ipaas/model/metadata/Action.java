/*
 * Maps one JSON object onto a bean that Jackson fills and writes back through the annotated
 * accessors, while the Swagger annotations describe the same shape for generated API docs. On
 * reading, each key listed in the property order goes to its matching setter, and any other key
 * falls through to setAdditionalProperty, so unexpected keys are kept. On writing, the listed
 * properties come out in that fixed order with null ones skipped, followed by the collected extra
 * entries as sibling keys. Nested values are converted into Origin, JobType, Metadata, Contexts,
 * Parameter and Field objects through their own mappings.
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
import java.util.List;
import java.util.Map;

import org.talend.ipaas.model.metadata.action.Field;
import org.talend.ipaas.model.metadata.action.JobType;
import org.talend.ipaas.model.metadata.action.Metadata;
import org.talend.ipaas.model.metadata.action.Origin;
import org.talend.ipaas.model.metadata.action.Parameter;

/**
 * NON_NULL drops every property whose value is null on output, so an unset field is absent from
 * the JSON rather than written as null, and the order list fixes the sequence in which the
 * declared keys are written.
 */
@ApiModel(value = "org.talend.ipaas.model.metadata.Action")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "version",
    "description",
    "path",
    "marketplaceProduct",
    "origin",
    "jobType",
    "metadata",
    "application",
    "icon",
    "propagate",
    "config",
    "contexts",
    "input",
    "output",
    "title",
    "groupId"
})
public class Action extends BaseModel {

    @JsonProperty("version")
    private String version;
    @JsonProperty("description")
    private String description;
    @JsonProperty("path")
    private String path;
    @JsonProperty("marketplaceProduct")
    private String marketplaceProduct;
    @JsonProperty("origin")
    private Origin origin;
    @JsonProperty("jobType")
    private JobType jobType;
    @JsonProperty("metadata")
    private Metadata metadata;
    // Starts null rather than as an empty list, so an action that never received this key
    // serializes without it, and readers of getApplication must handle null.
    @JsonProperty("application")
    private List<String> application = null;
    @JsonProperty("icon")
    private String icon;
    // A boxed Boolean gives three states: true, false and null, where null means the key was
    // absent and it is omitted on output.
    @JsonProperty("propagate")
    private Boolean propagate;
    // Like the other list fields, this starts null; a JSON array here is read into one Parameter
    // per element, in array order.
    @JsonProperty("config")
    private List<Parameter> config = null;
    @JsonProperty("contexts")
    private Contexts contexts;
    // Input and output share the Field element type but are independent lists, and each is stored
    // by reference when set.
    @JsonProperty("input")
    private List<Field> input = null;
    @JsonProperty("output")
    private List<Field> output = null;
    @JsonProperty("title")
    private String title;
    @JsonProperty("groupId")
    private String groupId;
    // Catch-all for keys that match no declared property. JsonIgnore keeps the map itself from
    // being written as a nested additionalProperties object, so it is reached only through the
    // any-getter and any-setter below.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     *
     * @return
     * The version
     */
    @JsonProperty("version")
    @ApiModelProperty(value = "version", required = true)
    public String getVersion() {
        // Returned as stored, so it may be null even though the Swagger annotation marks it
        // required, because nothing in this class checks the required flags.
        return version;
    }

    /**
     *
     * @param version
     * The version
     */
    @JsonProperty("version")
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     *
     * @return
     * The description
     */
    @JsonProperty("description")
    @ApiModelProperty(value = "description", required = true)
    public String getDescription() {
        return description;
    }

    /**
     *
     * @param description
     * The description
     */
    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     *
     * @return
     * The path
     */
    @JsonProperty("path")
    @ApiModelProperty(value = "path", required = true)
    public String getPath() {
        return path;
    }

    /**
     *
     * @param path
     * The path
     */
    @JsonProperty("path")
    public void setPath(String path) {
        this.path = path;
    }

    /**
     *
     * @return
     * The marketplaceProduct
     */
    @JsonProperty("marketplaceProduct")
    @ApiModelProperty(value = "marketplaceProduct", required = true)
    public String getMarketplaceProduct() {
        return marketplaceProduct;
    }

    /**
     *
     * @param marketplaceProduct
     * The marketplaceProduct
     */
    @JsonProperty("marketplaceProduct")
    public void setMarketplaceProduct(String marketplaceProduct) {
        this.marketplaceProduct = marketplaceProduct;
    }

    /**
     *
     * @return
     * The origin
     */
    @JsonProperty("origin")
    @ApiModelProperty(value = "origin", required = true)
    public Origin getOrigin() {
        return origin;
    }

    /**
     *
     * @param origin
     * The origin
     */
    @JsonProperty("origin")
    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    /**
     *
     * @return
     * The jobType
     */
    @JsonProperty("jobType")
    @ApiModelProperty(value = "jobType", required = true)
    public JobType getJobType() {
        return jobType;
    }

    /**
     *
     * @param jobType
     * The jobType
     */
    @JsonProperty("jobType")
    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    /**
     *
     * @return
     * The metadata
     */
    @JsonProperty("metadata")
    @ApiModelProperty(value = "metadata", required = true)
    public Metadata getMetadata() {
        return metadata;
    }

    /**
     *
     * @param metadata
     * The metadata
     */
    @JsonProperty("metadata")
    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    /**
     *
     * @return
     * The application
     */
    @JsonProperty("application")
    @ApiModelProperty(value = "application", required = true)
    public List<String> getApplication() {
        // Returns the stored list itself, not a copy, so changes a caller makes to it alter this
        // action and its next serialization.
        return application;
    }

    /**
     *
     * @param application
     * The application
     */
    @JsonProperty("application")
    public void setApplication(List<String> application) {
        // Keeps the caller's reference, so later edits to the passed list show through here, and
        // passing null removes the key from output.
        this.application = application;
    }

    /**
     *
     * @return
     * The icon
     */
    @JsonProperty("icon")
    @ApiModelProperty(value = "icon", required = true)
    public String getIcon() {
        return icon;
    }

    /**
     *
     * @param icon
     * The icon
     */
    @JsonProperty("icon")
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     *
     * @return
     * The propagate
     */
    @JsonProperty("propagate")
    @ApiModelProperty(value = "propagate", required = true)
    public Boolean getPropagate() {
        // A null result means unset rather than false, and unboxing it straight into a boolean
        // throws NullPointerException.
        return propagate;
    }

    /**
     *
     * @param propagate
     * The propagate
     */
    @JsonProperty("propagate")
    public void setPropagate(Boolean propagate) {
        this.propagate = propagate;
    }

    /**
     *
     * @return
     * The config
     */
    @JsonProperty("config")
    @ApiModelProperty(value = "config", required = true)
    public List<Parameter> getConfig() {
        return config;
    }

    /**
     *
     * @param config
     * The config
     */
    @JsonProperty("config")
    public void setConfig(List<Parameter> config) {
        this.config = config;
    }

    /**
     *
     * @return
     * The contexts
     */
    @JsonProperty("contexts")
    @ApiModelProperty(value = "contexts", required = true)
    public Contexts getContexts() {
        return contexts;
    }

    /**
     *
     * @param contexts
     * The contexts
     */
    @JsonProperty("contexts")
    public void setContexts(Contexts contexts) {
        this.contexts = contexts;
    }

    /**
     *
     * @return
     * The input
     */
    @JsonProperty("input")
    @ApiModelProperty(value = "input", required = true)
    public List<Field> getInput() {
        return input;
    }

    /**
     *
     * @param input
     * The input
     */
    @JsonProperty("input")
    public void setInput(List<Field> input) {
        this.input = input;
    }

    /**
     *
     * @return
     * The output
     */
    @JsonProperty("output")
    @ApiModelProperty(value = "output", required = true)
    public List<Field> getOutput() {
        return output;
    }

    /**
     *
     * @param output
     * The output
     */
    @JsonProperty("output")
    public void setOutput(List<Field> output) {
        this.output = output;
    }

    /**
     *
     * @return
     * The title
     */
    @JsonProperty("title")
    @ApiModelProperty(value = "title", required = true)
    public String getTitle() {
        return title;
    }

    /**
     *
     * @param title
     * The title
     */
    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     *
     * @return
     * The groupId
     */
    @JsonProperty("groupId")
    @ApiModelProperty(value = "groupId", required = true)
    public String getGroupId() {
        return groupId;
    }

    /**
     *
     * @param groupId
     * The groupId
     */
    @JsonProperty("groupId")
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @JsonAnyGetter
    @ApiModelProperty(value = "additionalProperties")
    public Map<String, Object> getAdditionalProperties() {
        // Jackson writes each entry of this map as a top-level key after the declared properties,
        // and because the live map is returned, callers can add or remove extra keys directly.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Called by Jackson for each key that matches no declared property, and putting the same
        // name twice keeps only the last value. Values arrive as Jackson's generic types, such as
        // maps, lists, strings and numbers.
        this.additionalProperties.put(name, value);
    }

}
