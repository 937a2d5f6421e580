package org.talend.ipaas.rt.deployment.agent.exception;

/**
 * The class <b>FlowDeploymentException</b> represents an exception which occurs during the deployment progress.
 */
public class FlowDeploymentException extends Exception {

    /**
     * Fixed serial version so serialized instances stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new flow deployment exception.
     */
    public FlowDeploymentException() {
    }

    /**
     * Instantiates a new flow deployment exception.
     *
     * @param message the message
     */
    public FlowDeploymentException(final String message) {
        super(message);
    }

    /**
     * Instantiates a new flow deployment exception.
     *
     * @param cause the cause
     */
    public FlowDeploymentException(final Throwable cause) {
        // The message is derived from the cause by Exception, so it is null only when the cause is
        // null.
        super(cause);
    }

    /**
     * Instantiates a new flow deployment exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public FlowDeploymentException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
