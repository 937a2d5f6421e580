package org.talend.ipaas.rt.cr.exception;

/**
 * Thrown when wrong arguments passed to the service
 *
 */
public class CustomResourcesWrongArgumentException extends CustomResourcesException {

	private static final long serialVersionUID = -7091405926725686952L;

	/**
	 * Constructor
	 * 
	 * @param message Detail message to display in the error logs.
	 */
	public CustomResourcesWrongArgumentException(String message) {
		// Only a message constructor exists, so no cause can be attached.
		super(message);
	}

}
