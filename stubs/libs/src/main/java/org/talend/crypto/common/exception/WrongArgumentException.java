/*
 * Stand-in for the vendor's crypto library (org.talend.crypto.common.exception), which is not
 * served: only the members the engine calls.
 */
package org.talend.crypto.common.exception;

/**
 * Data that cannot be decrypted: unknown crypt version, malformed or tampered data, wrong key.
 */
public class WrongArgumentException extends Exception {

    private static final long serialVersionUID = 1L;

    public WrongArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
