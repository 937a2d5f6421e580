/*
 * Abstract base for job context parameters that Jackson deserializes by picking a subclass from
 * the existing category property. Because the property is visible, the category name is also
 * written into the category field. That field keeps simple, advanced and synonym apart, since all
 * three map to JobParameter.
 */
package org.talend.ipaas.rt.common.model.jobcontextparameter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * JobContextParameter
 * Context Parameter of a Job is typed with one of category :
 * - simple
 * - advanced
 * - connection
 * - file
 * - directory
 * - synonym
 * <p>
 * Each category is managed in a corresponding parameter type as sub-class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, visible = true, property = "category", include = JsonTypeInfo.As.EXISTING_PROPERTY)
@JsonSubTypes({
		// Several names share one class, so the subclass alone cannot tell a file parameter from a
		// directory parameter; the category field carries that difference.
		@JsonSubTypes.Type(value = JobParameter.class, name = JobContextParameter.SIMPLE),
		@JsonSubTypes.Type(value = JobParameter.class, name = JobContextParameter.ADVANCED),
		@JsonSubTypes.Type(value = JobConnectionConfiguration.class, name = JobContextParameter.CONNECTION),
		@JsonSubTypes.Type(value = JobResourceConfiguration.class, name = JobContextParameter.FILE),
		@JsonSubTypes.Type(value = JobResourceConfiguration.class, name = JobContextParameter.DIRECTORY),
		@JsonSubTypes.Type(value = JobParameter.class, name = JobContextParameter.SYNONYM)
})
public abstract class JobContextParameter {
	public static final String SIMPLE = "simple";
	public static final String ADVANCED = "advanced";
	public static final String CONNECTION = "connection";
	public static final String SYNONYM = "synonym";
	public static final String FILE = "file";
	public static final String DIRECTORY = "directory";
	private String category;

	public JobContextParameter() {
	}

	// Subclasses decide what key and value mean; JobResourceConfiguration, for one, stores the key
	// as its parameter name and the value as its id.
	public abstract void initialize(String key, String value);

	public String getCategory() {
		return this.category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
