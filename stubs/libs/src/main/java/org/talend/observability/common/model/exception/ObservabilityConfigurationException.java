/*
 * Stand-in for the vendor's observability library (org.talend.observability.common), which is not
 * served: only the members the engine calls.
 */
package org.talend.observability.common.model.exception;

public class ObservabilityConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ObservabilityConfigurationException(String message) {
        super(message);
    }

    public ObservabilityConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
