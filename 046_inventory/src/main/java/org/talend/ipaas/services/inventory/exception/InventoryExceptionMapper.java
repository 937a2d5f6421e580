/*
 * Turns HTTP error responses from a CXF JAX-RS client into typed exceptions by reading them from
 * the response body; only status 500 and 409 produce one.
 */
package org.talend.ipaas.services.inventory.exception;

import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.ResponseExceptionMapper;

public class InventoryExceptionMapper implements ResponseExceptionMapper<InventoryException> {

   @Override
   public InventoryException fromResponse(Response response) {
      if (response.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
         return response.readEntity(InventoryException.class);
      }
      if (response.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
         // A 409 Conflict body is read as the narrower task-name exception type.
         return response.readEntity(InvalidTaskNameException.class);
      }
      // Any other status yields null.
      return null;
   }
}
