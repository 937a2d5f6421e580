package org.talend.ipaas.rt.cr.exception;

/**
 * Thrown when a Custom Resource already exist.
 *
 */
public class CustomResourcesAlreadyExistsException extends CustomResourcesException {

    private static final long serialVersionUID = 5401730467542995430L;

    /**
     * Constructor
     */
    public CustomResourcesAlreadyExistsException() {
        // Default message used when the caller has no detail about the duplicate resource.
        super("Custom resource already exists");
    }

    /**
     * Constructor
     *
     * @param message Detail message to display in the error logs.
     */
    public CustomResourcesAlreadyExistsException(String message) {
        super(message);
    }
}
