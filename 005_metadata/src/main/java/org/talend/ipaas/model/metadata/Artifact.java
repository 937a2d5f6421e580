/*
 * Describes one exported component artifact as a JSON document for Jackson, with Swagger
 * annotations publishing the same shape as an API model. Each declared property is a plain field
 * behind a getter and setter that Jackson binds by its @JsonProperty name, and nothing here
 * validates, copies or defaults a value. Any JSON key that matches no declared property is
 * collected by setAdditionalProperty into additionalProperties and written back at the top level
 * by getAdditionalProperties, so reading and then writing an artifact keeps keys this class does
 * not model.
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

import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.Field;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.artifact.Metadata;
import org.talend.ipaas.model.metadata.artifact.Origin;
import org.talend.ipaas.model.metadata.artifact.Parameter;
import org.talend.ipaas.model.metadata.artifact.ServiceType;

/**
 * NON_NULL drops every field left null from the serialized output instead of writing it as null,
 * and that includes the lists that start as null below. The property order fixes the sequence of
 * the listed keys; keys not listed, such as ones inherited from BaseModel or held in
 * additionalProperties, come after them.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.Artifact")
@JsonPropertyOrder({ "version", "studioVersion", "description", "path", "marketplaceProduct", "origin", "jobType", "metadata", "application",
        "icon", "propagate", "config", "contexts", "input", "output", "title", "groupId", "serviceType", "artifactType" })
public class Artifact extends BaseModel {

    /**
     * version of the component
     */
    @JsonProperty("version")
    private String version;

    /**
     * version of the Studio used during export
     */
    @JsonProperty("studioVersion")
    private String studioVersion;

    /**
     * description of the component
     */
    @JsonProperty("description")
    private String description;

    /**
     * path
     */
    @JsonProperty("path")
    private String path;

    /**
     * Name of the Marketplace Product where the component comes
     */
    @JsonProperty("marketplaceProduct")
    private String marketplaceProduct;

    // Origin, JobType, Metadata and the other artifact subpackage types are only held and exposed
    // here, so their JSON shape is defined by those types, not by this class.
    @JsonProperty("origin")
    private Origin origin;

    @JsonProperty("jobType")
    private JobType jobType;

    @JsonProperty("metadata")
    private Metadata metadata;

    /**
     * Application where the component is compatible with
     */
    @JsonProperty("application")
    private List<String> application = null;

    /**
     * Icon of the component
     */
    @JsonProperty("icon")
    private String icon;

    /**
     * Propagate parameters to its sub-containers
     */
    @JsonProperty("propagate")
    private Boolean propagate;

    // Like the other lists, config starts null, so an artifact built in code writes no config key
    // until a list is set.
    @JsonProperty("config")
    private List<Parameter> config = null;

    // Contexts has no import, so it resolves to the type of that name in this same package.
    @JsonProperty("contexts")
    private Contexts contexts;

    // Input and output are separate lists of Field, and nothing in this class links them or
    // requires them to be non-empty.
    @JsonProperty("input")
    private List<Field> input = null;

    @JsonProperty("output")
    private List<Field> output = null;

    /**
     * title of the component
     */
    @JsonProperty("title")
    private String title;

    /**
     * GroupId if type=spring
     */
    @JsonProperty("groupId")
    private String groupId;

    @JsonProperty("serviceType")
    private ServiceType serviceType;

    @JsonProperty("artifactType")
    private ArtifactType artifactType;
    // @JsonIgnore keeps this map from being written as a nested "additionalProperties" object; it
    // is filled and written only through the any-setter and any-getter at the end of the class.
    // Because it is created eagerly, it is never null and setAdditionalProperty can put into it
    // without a check.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();


    /**
     * version of the component
     * (Required)
     */
    @JsonProperty("version")
    @ApiModelProperty(value = "version", required = true)
    public String getVersion() {
        // The (Required) mark here and on the other getters comes only from required = true in the
        // Swagger annotation. The setters accept null, and a null value is simply omitted on
        // output because of NON_NULL.
        return version;
    }

    /**
     * version of the component
     * (Required)
     */
    @JsonProperty("version")
    public void setVersion(String version) {
        // Each setter stores its argument with no checks, so the latest call wins, and that
        // includes a null that clears a value set earlier.
        this.version = version;
    }

    /**
     * version of the Studio used during export
     * (Required)
     */
    @JsonProperty("studioVersion")
    @ApiModelProperty(value = "studioVersion", required = true)
    public String getStudioVersion() {
        return studioVersion;
    }

    /**
     * version of the Studio used during export
     * (Required)
     */
    @JsonProperty("studioVersion")
    public void setStudioVersion(String studioVersion) {
        this.studioVersion = studioVersion;
    }

    /**
     * description of the component
     * (Required)
     */
    @JsonProperty("description")
    @ApiModelProperty(value = "description", required = true)
    public String getDescription() {
        return description;
    }

    /**
     * description of the component
     * (Required)
     */
    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * path
     * (Required)
     */
    @JsonProperty("path")
    @ApiModelProperty(value = "path", required = true)
    public String getPath() {
        return path;
    }

    /**
     * path
     * (Required)
     */
    @JsonProperty("path")
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Name of the Marketplace Product where the component comes
     * (Required)
     */
    @JsonProperty("marketplaceProduct")
    @ApiModelProperty(value = "marketplaceProduct", required = true)
    public String getMarketplaceProduct() {
        return marketplaceProduct;
    }

    /**
     * Name of the Marketplace Product where the component comes
     * (Required)
     */
    @JsonProperty("marketplaceProduct")
    public void setMarketplaceProduct(String marketplaceProduct) {
        this.marketplaceProduct = marketplaceProduct;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("origin")
    @ApiModelProperty(value = "origin", required = true)
    public Origin getOrigin() {
        return origin;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("origin")
    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("jobType")
    @ApiModelProperty(value = "jobType", required = true)
    public JobType getJobType() {
        return jobType;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("jobType")
    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("metadata")
    @ApiModelProperty(value = "metadata", required = true)
    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("metadata")
    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Application where the component is compatible with
     * (Required)
     */
    @JsonProperty("application")
    @ApiModelProperty(value = "application", required = true)
    public List<String> getApplication() {
        return application;
    }

    /**
     * Application where the component is compatible with
     * (Required)
     */
    @JsonProperty("application")
    public void setApplication(List<String> application) {
        // The caller's list is kept by reference, not copied, so later changes to it show through
        // getApplication and in the next serialization; the config, input and output setters
        // behave the same way.
        this.application = application;
    }

    /**
     * Icon of the component
     * (Required)
     */
    @JsonProperty("icon")
    @ApiModelProperty(value = "icon", required = true)
    public String getIcon() {
        return icon;
    }

    /**
     * Icon of the component
     * (Required)
     */
    @JsonProperty("icon")
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Propagate parameters to its sub-containers
     * (Required)
     */
    @JsonProperty("propagate")
    @ApiModelProperty(value = "propagate", required = true)
    public Boolean getPropagate() {
        // The boxed Boolean has three states: true, false, and null, where null means the key was
        // absent and keeps it out of the output.
        return propagate;
    }

    /**
     * Propagate parameters to its sub-containers
     * (Required)
     */
    @JsonProperty("propagate")
    public void setPropagate(Boolean propagate) {
        this.propagate = propagate;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("config")
    @ApiModelProperty(value = "config", required = true)
    public List<Parameter> getConfig() {
        return config;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("config")
    public void setConfig(List<Parameter> config) {
        this.config = config;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("contexts")
    @ApiModelProperty(value = "contexts", required = true)
    public Contexts getContexts() {
        return contexts;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("contexts")
    public void setContexts(Contexts contexts) {
        this.contexts = contexts;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("input")
    @ApiModelProperty(value = "input", required = true)
    public List<Field> getInput() {
        return input;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("input")
    public void setInput(List<Field> input) {
        this.input = input;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("output")
    @ApiModelProperty(value = "output", required = true)
    public List<Field> getOutput() {
        return output;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("output")
    public void setOutput(List<Field> output) {
        this.output = output;
    }

    /**
     * title of the component
     * (Required)
     */
    @JsonProperty("title")
    @ApiModelProperty(value = "title", required = true)
    public String getTitle() {
        return title;
    }

    /**
     * title of the component
     * (Required)
     */
    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * GroupId if type=spring
     * (Required)
     */
    @JsonProperty("groupId")
    @ApiModelProperty(value = "groupId", required = true)
    public String getGroupId() {
        // groupId is stored whatever the artifact is, because this class does not tie it to
        // artifactType or serviceType.
        return groupId;
    }

    /**
     * GroupId if type=spring
     * (Required)
     */
    @JsonProperty("groupId")
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("serviceType")
    @ApiModelProperty(value = "serviceType", required = true)
    public ServiceType getServiceType() {
        return serviceType;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("serviceType")
    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("artifactType")
    @ApiModelProperty(value = "artifactType", required = true)
    public ArtifactType getArtifactType() {
        return artifactType;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("artifactType")
    public void setArtifactType(ArtifactType artifactType) {
        this.artifactType = artifactType;
    }

    @JsonAnyGetter
    @ApiModelProperty(value = "additionalProperties")
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map rather than a copy, so entries that callers add or remove here are
        // serialized. During writing, Jackson emits each entry as a top-level key beside the
        // declared properties.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Jackson calls this once for each unmatched JSON key while reading. A repeated name
        // overwrites the earlier value, and because the map is a HashMap the extra keys come back
        // in no fixed order.
        this.additionalProperties.put(name, value);
    }

}
