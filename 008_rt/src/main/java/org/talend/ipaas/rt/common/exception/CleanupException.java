/*
 * Checked exception that can only be built from both a message and a cause.
 */
package org.talend.ipaas.rt.common.exception;

public class CleanupException extends Exception {
    public CleanupException(String message, Throwable cause) {
        super(message, cause);
    }
}
