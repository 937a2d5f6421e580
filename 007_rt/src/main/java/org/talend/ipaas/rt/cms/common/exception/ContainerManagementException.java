/*
 * Checked base exception for container management failures, built from a message, a cause or both;
 * the other container exceptions here extend it.
 */
package org.talend.ipaas.rt.cms.common.exception;

public class ContainerManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public ContainerManagementException(String message) {
        super(message);
    }
    
    public ContainerManagementException(Throwable cause) {
        super(cause);
    }

    public ContainerManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
