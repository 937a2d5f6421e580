/*
 * Declares a JAX-RS resource contract that adds two operations to the inherited inventory service,
 * both on the path "/action-accelerate-publish/{identity}". A GET on that path returns the upload
 * URL for the given identity as plain text. A POST on the same path takes a multipart form plus
 * query parameters and returns a plain-text result. The shared path segment is the only link the
 * code makes between the two calls, and both can throw InventoryException.
 */
package org.talend.ipaas.services.inventory;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.ext.multipart.Multipart;
import org.talend.ipaas.model.metadata.Action;

/**
 * The class-level empty path means method paths resolve directly under the application root, while
 * the Api value only affects the generated Swagger documentation.
 */
@Api(value="/inventory", description = "Inventory operations (accelerate publish)")
@Path("")
public interface InventoryServiceAccelerate extends InventoryService {

    /**
     * The GET and POST share one URI template, so JAX-RS picks between them by HTTP method, and
     * the POST also requires a multipart form-data request.
     */
    @ApiOperation(
            value = "Publish action : get accelerate publish upload URL",
            response = String.class
    )
    @ApiResponses({@ApiResponse(code = 500, message = "Internal server error")})
    @GET
    @Path("/action-accelerate-publish/{identity}")
    @Produces(MediaType.TEXT_PLAIN)
    String getAcceleratePublishUploadUrl(@ApiParam(value = "accelerate publish identity") @PathParam("identity") String identity) throws InventoryException;
	
    /**
     * The metadata part is parsed as JSON into an Action, and the screenshot, icon and source
     * parts are raw streams. Because updateFlow is a primitive boolean with no default, it becomes
     * false when the query parameter is omitted, and an omitted workspace arrives as null.
     */
    @ApiOperation(
            value = "Publish action : finalize accelerated publish",
            response = String.class
    )
    @ApiResponses({@ApiResponse(code = 500, message = "Internal server error")})
    @POST
    @Path("/action-accelerate-publish/{identity}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    String acceleratePublishAction(@ApiParam(value = "accelerate publish identity") @PathParam("identity") String identity,
    		@ApiParam(value = "action metadata") @Multipart(value = "metadata", type = MediaType.APPLICATION_JSON)
            Action metadata,
            @ApiParam(value = "action screenshot", required = false) @Multipart(value = "screenshot", required = false, type = "image/*")
            InputStream screenshot,
            @ApiParam(value = "action icon", required = false) @Multipart(value = "image", required = false, type = "image/*")
            InputStream iconStream,
            @ApiParam(value = "action sources", required = false) @Multipart(value = "source", required = false, type = MediaType.APPLICATION_OCTET_STREAM)
            InputStream sourcesInputSteam,
            @ApiParam(value = "workspace id") @QueryParam(value = "workspace") String workspace,
            @ApiParam(value = "update flow", required = false) @QueryParam(value = "updateFlow") boolean updateFlow)
            throws InventoryException;
    
}
