/*
 * Stand-in for the job server's commons library (org.talend.remote.commons.exception), which is not
 * served: a job server command that failed.
 */
package org.talend.remote.commons.exception;

public class ClientServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClientServerException(String message) {
        super(message);
    }

    public ClientServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
