package org.talend.ipaas.services.inventory;

/**
 * Failure of an inventory operation; the service sends it as the JSON body of a 500 response.
 */
public class InventoryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message is the only state; no cause is kept.
     */
    public InventoryException(String message) {
        super(message);
    }
}
