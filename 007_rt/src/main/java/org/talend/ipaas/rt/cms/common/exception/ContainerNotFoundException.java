/*
 * Checked ContainerManagementException that only carries a message, for a container that cannot be
 * found.
 */
package org.talend.ipaas.rt.cms.common.exception;

public class ContainerNotFoundException extends ContainerManagementException {

    private static final long serialVersionUID = 1L;

    public ContainerNotFoundException(String message) {
        super(message);
    }
}
