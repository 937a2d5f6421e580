package org.talend.ipaas.rt.cr;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.net.URL;

import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.talend.ipaas.rt.cr.exception.CustomResourcesException;

/**
 * Custom Resources admin REST API signature
 *
 */
@Path("/")
@Api(value = "/custom-resources", description = "Custom Resources Admin")
public interface CustomResourcesAdmin {

	/**
	 * Create Custom Resources
	 *
	 * @param accountId    ID of account
	 * @param resourceId   ID of Custom Resources
	 * @throws CustomResourcesException If any error occurs how to create the Custom Resources
	 */
	@POST
	@Path("/accounts/{accountId}/resources/{resourceId}")
	@ApiOperation(value = "Create resource", response = URL.class)
	@ApiResponses(value = {
			@ApiResponse(code = 500, message = "Internal server error")})
	@Produces(MediaType.TEXT_PLAIN)
	URL addCustomResource(
			@ApiParam(value = "ID of account", required = true) @PathParam("accountId") String accountId,
			@ApiParam(value = "ID of resource", required = true) @PathParam("resourceId") String resourceId)
			throws CustomResourcesException;

	/**
	 * Update Custom Resources
	 *
	 * @param accountId  ID of account
	 * @param resourceId ID of Custom Resources
	 * @throws CustomResourcesException If any error occurs how to update the Custom Resources
	 */
	@PUT
	@Path("/accounts/{accountId}/resources/{resourceId}")
	@ApiOperation(value = "Update resource", response = URL.class)
	@ApiResponses(value = {
			@ApiResponse(code = 404, message = "Resource does not exist"),
			@ApiResponse(code = 500, message = "Internal server error")})
	@Produces(MediaType.TEXT_PLAIN)
	URL updateCustomResource(
			@ApiParam(value = "ID of account", required = true) @PathParam("accountId") String accountId,
			@ApiParam(value = "ID of resource", required = true) @PathParam("resourceId") String resourceId)
			throws CustomResourcesException;

	/**
	 * Delete the Custom Resources
	 *
	 * @param accountId    ID of account
	 * @param resourceId   ID of Custom Resources
	 * @throws CustomResourcesException If any error occurs how to delete the Custom Resources
	 */
	@DELETE
	@Path("/accounts/{accountId}/resources/{resourceId}")
	@ApiOperation(value = "Delete resource")
	@ApiResponses(value = {
			@ApiResponse(code = 404, message = "Resource not found"),
			@ApiResponse(code = 500, message = "Internal server error")})
	void deleteCustomResource(
			@ApiParam(value = "ID of account", required = true) @PathParam("accountId") String accountId,
			@ApiParam(value = "ID of resource", required = true) @PathParam("resourceId") String resourceId)
			throws CustomResourcesException;
}
