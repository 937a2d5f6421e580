package org.talend.ipaas.rt.common.model.jobcontextparameter;

/** CONNECTION Parameter Type: the parameter name and the id of the connection it refers to. */
public class JobConnectionConfiguration extends JobContextParameter {

	/**
	 * The id of the connection the parameter refers to, not an id of this parameter.
	 */
	private String id;

	private String parameterName;

	/**
	 * Builds an empty object, to be filled by initialize or by the setters.
	 */
	public JobConnectionConfiguration() {
	}

	/**
	 * Same argument order as JobResourceConfiguration: the key is the parameter name, the value the
	 * connection id.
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

	public String getId() {
		return this.id;
	}

	public String getParameterName() {
		return this.parameterName;
	}

	public String toString() {
		return "JobConnectionConfiguration(id=" + this.getId() + ", parameterName=" + this.getParameterName() + ")";
	}
}
