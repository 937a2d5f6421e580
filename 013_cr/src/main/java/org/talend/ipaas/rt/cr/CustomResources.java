package org.talend.ipaas.rt.cr;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.net.URL;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.talend.ipaas.rt.cr.exception.CustomResourcesException;

/**
 * Custom Resources REST API signature
 *
 */
@Path("/")
@Api(value = "/custom-resources", description = "Custom Resources")
public interface CustomResources {

    /**
     * Get content by Resource Id
     *
     * @param accountId  ID of account
     * @param resourceId ID of Custom Resources
     * @return Custom Resources content
     * @throws CustomResourcesException If any error occurs how to get the Custom Resources
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/accounts/{accountId}/resources/{resourceId}")
    @ApiOperation(value = "Get content of resource", response = URL.class)
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Resources do not exist"),
            @ApiResponse(code = 500, message = "Internal server error")})
    URL getCustomResourceContent(@ApiParam(value = "ID of account", required = true) @PathParam("accountId") String accountId,
                                 @ApiParam(value = "ID of resource", required = true) @PathParam("resourceId") String resourceId)
            throws CustomResourcesException;
}
