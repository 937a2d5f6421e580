/*
 * Checked exception for a container limit being exceeded, with an optional message.
 */
package org.talend.ipaas.rt.cms.common.exception;

public class ContainerExceedLimitException extends ContainerManagementException {

    private static final long serialVersionUID = 1L;
    public ContainerExceedLimitException() {
        // The cast picks the String super constructor, because a bare null would be ambiguous with
        // the Throwable one.
        super((String)null);
    }
    
    public ContainerExceedLimitException(String message) {
        super(message);
    }

}
