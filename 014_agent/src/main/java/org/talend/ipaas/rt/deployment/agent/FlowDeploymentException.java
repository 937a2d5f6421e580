/*
 * Checked exception for failures during flow deployment; each of the four constructors passes an
 * optional message and an optional cause straight to Exception.
 */
package org.talend.ipaas.rt.deployment.agent;

/**
 * Exception which wrap any error at flow deployment.
 *
 */
public class FlowDeploymentException extends Exception {

	private static final long serialVersionUID = 1L;

	public FlowDeploymentException() {
		super();
	}

	public FlowDeploymentException(String message) {
		super(message);
	}

	public FlowDeploymentException(Throwable cause) {
		super(cause);
	}

	public FlowDeploymentException(String message, Throwable cause) {
		super(message, cause);
	}

}
