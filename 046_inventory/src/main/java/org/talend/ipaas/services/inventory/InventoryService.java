/*
 * Declares a JAX-RS contract for an inventory service, with Swagger annotations that document each
 * operation: a health check, a workspace lookup, a latest-version query for an action, and a
 * multipart upload that publishes an action. The interface holds no logic; an implementing class
 * supplies the behavior behind each path. Every operation declares InventoryException.
 */
package org.talend.ipaas.services.inventory;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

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
 * The empty class-level path makes each method path relative to wherever the server mounts this
 * resource.
 */
@Api(value = "/inventory", description = "Inventory operations")
@Path("")
public interface InventoryService {

    /**
     * Fixed status names shared by anything that references this interface; the shown code never
     * reads them.
     */
    String STATUS_ACCOUNT_MANAGER = "ACCOUNT_MANAGER";

    String STATUS_ARTIFACT_MANAGER = "ARTIFACT_MANAGER";

    String STATUS_WORKSPACE_SERVICE = "WORKSPACE_SERVICE";

    /**
     * Returns a JSON object mapping names to true or false; the 500 response is recorded only in
     * the Swagger metadata.
     */
    @ApiOperation(value = "Check Inventory availability/health", position = 0, response = Map.class)
    @ApiResponses(@ApiResponse(code = 500, message = "Internal server error"))
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    Map<String, Boolean> getStatus() throws InventoryException;

    /**
     * Both query parameters are optional in JAX-RS, so an implementation receives null for any
     * that the request omits.
     */
    @ApiOperation(value = "Get Available Workspaces, return Collection of workspaces", response = Collection.class, responseContainer = "Collection")
    @ApiResponses(@ApiResponse(code = 500, message = "Internal server error"))
    @GET
    @Path("/available-workspaces")
    @Produces(MediaType.APPLICATION_JSON)
    Collection<Workspace> getAvailableWorkspacesInfo(@ApiParam(value = "action id") @QueryParam("id") String id,
                                                         @ApiParam(value = "action group id") @QueryParam("groupId") String groupId) throws InventoryException;

    /**
     * The action id comes from the URL path and the group id from the query string; the version is
     * sent back as plain text.
     */
    @ApiOperation(value = "Get last action version by given id", response = String.class)
    @ApiResponses(@ApiResponse(code = 500, message = "Internal server error"))
    @GET
    @Path("/action/{id}")
    @Produces(MediaType.TEXT_PLAIN)
    String getLatestActionVersion(@ApiParam(value = "action id") @PathParam("id") String id,
                                  @ApiParam(value = "action group id") @QueryParam("groupId") String groupId) throws InventoryException;

    /**
     * Parts are bound by form field name, so the icon arrives in the part named image and the
     * sources in the part named source. Optional parts that are absent are injected as null. A
     * missing updateFlow becomes false because the parameter is a primitive.
     */
    @ApiOperation(value = "Publish action", response = String.class)
    @ApiResponses(@ApiResponse(code = 500, message = "Internal server error"))
    @POST
    @Path("/action")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    String publishAction(@ApiParam(value = "action metadata") @Multipart(value = "metadata", type = MediaType.APPLICATION_JSON) Action metadata,
                         @ApiParam(value = "action artifact", required = true) @Multipart(value = "file", type = MediaType.APPLICATION_OCTET_STREAM) InputStream artifact,
                         @ApiParam(value = "action screenshot", required = false) @Multipart(value = "screenshot", required = false, type = "image/*") InputStream screenshot,
                         @ApiParam(value = "action icon", required = false) @Multipart(value = "image", required = false, type = "image/*") InputStream icon,
                         @ApiParam(value = "action sources", required = false) @Multipart(value = "source", required = false, type = MediaType.APPLICATION_OCTET_STREAM) InputStream sources,
                         @ApiParam(value = "workspace id") @QueryParam("workspace") String workspace,
                         @ApiParam(value = "update flow", required = false) @QueryParam("updateFlow") boolean updateFlow) throws InventoryException;

}
