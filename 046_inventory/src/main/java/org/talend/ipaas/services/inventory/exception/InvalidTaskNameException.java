package org.talend.ipaas.services.inventory.exception;

/**
 * The name of the task is refused; read from the JSON body of a 409 response.
 */
public class InvalidTaskNameException extends InventoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Extends the InventoryException of this package, so catching that also catches this.
     */
    public InvalidTaskNameException(String message) {
        super(message);
    }
}
