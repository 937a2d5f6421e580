package org.talend.ipaas.rt.cr.exception;

/**
 * Generic exception that can be thrown by Custom Resources related code.
 *
 */
public class CustomResourcesException extends Exception {
	private static final long serialVersionUID = -1665101032317095936L;

	/**
	 * Constructor
	 *
	 * @param message Detail message to display in the error logs.
	 */
	public CustomResourcesException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 *
	 * @param t Nested exception that could not be handled properly and triggered the propagation of an
	 *          CustomResourcesException
	 */
	public CustomResourcesException(Throwable t) {
		// The detail message becomes the cause's toString, as with Exception(Throwable).
		super(t);
	}

	/**
	 * Keeps both a readable message and the underlying cause for logging.
	 */
	public CustomResourcesException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
