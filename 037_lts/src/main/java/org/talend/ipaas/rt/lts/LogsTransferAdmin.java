/*
 * Declares the admin REST contract, mounted at the root path, for per-account transfer settings
 * and for requesting upload URLs. Every operation takes the account ID as its first path segment.
 * GET, PUT and DELETE on that segment read, store and remove a CrossAccountAccessBean, while two
 * POST routes with longer paths return a URL as plain text. The Swagger annotations only document
 * the API and list 400 and 500 as failures. Each method declares the checked
 * LogsTransferException, which the exception mapper pairs with status codes.
 */
package org.talend.ipaas.rt.lts;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.net.URL;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.talend.ipaas.rt.lts.exception.LogsTransferException;
import org.talend.ipaas.rt.lts.model.CrossAccountAccessBean;

/**
 * Logs transfer service interface. Provides operations for transfer configuration
 * management.
 * 
*/
@Path("/")
@Api(value = "/logs-transfer-service", description = "Logs transfer admin operations")
public interface LogsTransferAdmin {

    /**
     * Returns the settings serialized as JSON. PUT and DELETE share this path template, so the
     * HTTP method alone picks the operation.
     */
    @GET
    @Path("/{accountId}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get cross account configuration parameters", position = 1, response = CrossAccountAccessBean.class)
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Wrong input accountId or parameters"),
            @ApiResponse(code = 500, message = "Internal server error") })
    CrossAccountAccessBean getCrossAccountConfiguration(
            @ApiParam(value = "accountId", required = true) @PathParam("accountId") String accountId)
                                                                                                    throws LogsTransferException;

    /**
     * The unannotated parameter receives the JSON request body, while the account comes from the
     * path; nothing is returned in the response body.
     */
    @PUT
    @Path("/{accountId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Set cross account configuration parameters", position = 2)
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Wrong input accountId or parameters"),
            @ApiResponse(code = 500, message = "Internal server error") })
    void setCrossAccountConfiguration(
            @ApiParam(value = "accountId", required = true) @PathParam("accountId") String accountId,
            CrossAccountAccessBean config) throws LogsTransferException;

    /**
     * Has no request or response body; only the account path segment identifies what is removed.
     */
    @DELETE
    @Path("/{accountId}")
    @ApiOperation(value = "Remove cross account configuration parameters", position = 3)
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Wrong input accountId or parameters"),
            @ApiResponse(code = 500, message = "Internal server error") })
    void removeCrossAccountConfiguration(
            @ApiParam(value = "accountId", required = true) @PathParam("accountId") String accountId)
                                                                                                     throws LogsTransferException;

    /**
     * Receives settings in the JSON body together with a contentType query parameter, which is
     * null when omitted. Under standard template rules {logPath} matches a single segment, so a
     * path containing a slash never reaches this method. A POST to /a1/run.log lands here with
     * logPath run.log, while /a1/plan/p7 has three segments and goes to the plan route.
     */
    @POST
    @Path("/{accountId}/{logPath}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    @ApiOperation(value = "Request logs upload access", response = URL.class)
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Illegal argument"),
            @ApiResponse(code = 500, message = "Internal server error") })
    URL requestTestLogUploadAccess(@ApiParam(value = "accountId",
        required = true) @PathParam("accountId") String accountId,
            @ApiParam(value = "logPath", required = true) @PathParam("logPath") String logPath,
            @ApiParam("contentType") @QueryParam("contentType") String contentType, 
            CrossAccountAccessBean config) throws LogsTransferException;

    /**
     * Reads planName and contentType from a URL-encoded form body instead of JSON. A missing form
     * field yields null, because the required flag on planName is documentation only and JAX-RS
     * does not enforce it.
     */
    @POST
    @Path("/{accountId}/plan/{planId}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.TEXT_PLAIN)
    @ApiOperation(value = "Request logs upload access", response = URL.class)
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Illegal argument"),
            @ApiResponse(code = 500, message = "Internal server error") })
    URL requestPlanLogUploadAccess(@ApiParam(value = "accountId",
        required = true) @PathParam("accountId") String accountId,
                @ApiParam("planId") @PathParam("planId") String planId,
            @ApiParam(value = "planName", required = true) @FormParam("planName") String planName,
            @ApiParam("contentType") @FormParam("contentType") String contentType) throws LogsTransferException;
}
