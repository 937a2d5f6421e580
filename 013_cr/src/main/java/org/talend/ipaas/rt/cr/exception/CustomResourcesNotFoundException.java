package org.talend.ipaas.rt.cr.exception;

/**
 * Thrown when a Custom Resources does not exist.
 */
public class CustomResourcesNotFoundException extends CustomResourcesException {

    private static final long serialVersionUID = -986436213351214340L;

    /**
     * Constructor
     */
    public CustomResourcesNotFoundException() {
        // Default message used when the caller has no detail about the missing resource.
        super("Custom resource not found.");
    }

    /**
     * Constructor
     *
     * @param message Detail message to display in the error logs.
     */
    public CustomResourcesNotFoundException(String message) {
        super(message);
    }
}
