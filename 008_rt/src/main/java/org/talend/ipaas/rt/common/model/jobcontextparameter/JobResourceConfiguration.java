/*
 * Context parameter for the file and directory categories, holding the resource's id, the name of
 * the parameter it fills and a resource name that is only set through its setter.
 */
package org.talend.ipaas.rt.common.model.jobcontextparameter;

/**  FILE/DIRECTORY Parameter Type */
public class JobResourceConfiguration extends JobContextParameter {
	private String id;
	private String parameterName;
	private String resourceName;

	public JobResourceConfiguration() {
	}

	/**
	 * The value argument becomes the id; resourceName and category are left as they were, so
	 * callers must set them separately.
	 */
	public void initialize(String parameterName, String id) {
		this.parameterName = parameterName;
		this.id = id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getId() {
		return this.id;
	}

	public String getParameterName() {
		return this.parameterName;
	}

	public String getResourceName() {
		return this.resourceName;
	}

	public String toString() {
		return "JobResourceConfiguration(id=" + this.getId() + ", parameterName=" + this.getParameterName() + ", resourceName=" + this.getResourceName() + ")";
	}
}
