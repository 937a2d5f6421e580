package org.talend.ipaas.services.inventory.client.impl;

import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.ResponseExceptionMapper;
import org.talend.ipaas.services.inventory.InventoryException;

/**
 * CXF client-side mapper that turns an error response into the InventoryException a proxy call
 * throws.
 */
public class InventoryExceptionMapper implements ResponseExceptionMapper<InventoryException> {

    @Override
    public InventoryException fromResponse(Response r) {
        // Only a 500 response carries an InventoryException body; other statuses map to no exception.
        if (r.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
            return r.readEntity(InventoryException.class);
        }
        // Returning null leaves handling of other statuses to CXF's default behavior.
        return null;
    }

}
