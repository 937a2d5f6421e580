/*
 * Declares the runtime-facing REST contract, separate from the admin one. Its single POST
 * identifies an upload by account, container and flow execution in the path and returns a URL as
 * plain text.
 */
package org.talend.ipaas.rt.lts;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.net.URL;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.talend.ipaas.rt.lts.exception.LogsTransferException;

/**
 * Logs transfer service interface. Provides operations for log file upload.
 * 
 */
@Path("/")
@Api(value = "/logs-transfer-service-runtime", description = "Logs transfer operations")
public interface LogsTransferUpload {
    /**
     * The three IDs are path segments, while planId and md5 come from a URL-encoded form body. An
     * absent form field arrives as null, since the required flag on md5 is only Swagger
     * documentation and JAX-RS does not enforce it.
     */
    @POST
    @Path("/{accountId}/{containerId}/{flowExecutionId}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.TEXT_PLAIN)
    @ApiOperation(value = "Request logs upload access", response = URL.class)
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Illegal argument"),
            @ApiResponse(code = 500, message = "Internal server error") })
    URL requestLogUploadAccess(@ApiParam(value = "accountId",
        required = true) @PathParam("accountId") String accountId,
            @ApiParam(value = "containerId", required = true) @PathParam("containerId") 
            String containerId, 
            @ApiParam(value = "flowExecutionId", required = true) @PathParam("flowExecutionId") 
            String flowExecutionId, 
            @ApiParam("planId") @FormParam("planId") String planId, 
            @ApiParam(value = "md5", required = true) @FormParam("md5") String md5)
        throws LogsTransferException;
}
