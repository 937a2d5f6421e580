/*
 * A mutable name and value pair; initialize sets both at once, the setters set one each, and
 * toString prints both, the value included.
 */
package org.talend.ipaas.rt.common.model.jobcontextparameter;

/** SIMPLE/ADVANCED/SYNONYM Parameter Type: a named value passed to the job. */
public class JobParameter extends JobContextParameter {

	private String name;

	private String value;

	public JobParameter() {
	}

	/**
	 * Name first, then value; there are no null checks, so either may stay null.
	 */
	public void initialize(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	public String toString() {
		return "JobParameter(name=" + this.getName() + ", value=" + this.getValue() + ")";
	}
}
