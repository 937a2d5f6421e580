/*
 * Checked exception declared by every PairingService endpoint; its three constructors mirror
 * Exception's for a message, a cause, or both.
 */
package org.talend.ipaas.rt.pairing;

public class PairingServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PairingServiceException(String message) {
        super(message);
    }

    public PairingServiceException(Throwable cause) {
        super(cause);
    }

    public PairingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

}
