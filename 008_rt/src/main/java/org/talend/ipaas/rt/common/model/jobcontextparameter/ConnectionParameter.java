/*
 * Mutable holder for a named connection parameter value, with a flag marking it as encrypted; the
 * class itself never encrypts or decrypts, so the flag only records how the value is to be
 * treated.
 */
package org.talend.ipaas.rt.common.model.jobcontextparameter;

public class ConnectionParameter {
	private String name;

	private String value;

	private boolean encrypted;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	public boolean isEncrypted() {
		return this.encrypted;
	}

	public String toString() {
		return "ConnectionParameter(name=" + this.getName() + ", value=" + this.getValue() + ", encrypted=" + this.isEncrypted() + ")";
	}
}
