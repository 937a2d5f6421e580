/*
 * Declares the JAX-RS contract for asking the data transfer service for upload access. A single
 * form-encoded POST at the service root sends the account, container, flow execution, data type,
 * content type, size and checksum of the data to upload, and receives an UploadAccessTicket as
 * JSON. The same interface serves both as the server resource contract and as the type of the
 * client proxy.
 */
package org.talend.ipaas.rt.dts;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.talend.ipaas.rt.common.model.DataType;
import org.talend.ipaas.rt.dts.exception.DataTransferException;
import org.talend.ipaas.rt.dts.model.UploadAccessTicket;

/**
 * The Data transfer service client interface.
 *
 */
@Path("/")
public interface DataTransferUploadService {

    /**
     * All seven form fields are marked required; the documented failures are 400 for an illegal
     * argument and 500 for a server error, which may surface as DataTransferException.
     */
    @POST
    @Operation(description = "Request upload access", responses = {
            @ApiResponse(description = "Illegal argument", responseCode = "400"),
            @ApiResponse(description = "Internal server error", responseCode = "500"),
    })
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    UploadAccessTicket requestUploadAccess(@Parameter(description = "accountId", required = true) @FormParam("accountId") String accountId,
            @Parameter(description = "containerId", required = true) @FormParam("containerId") String containerId,
            @Parameter(description = "flowExecutionId", required = true) @FormParam("flowExecutionId") String flowExecutionId,
            @Parameter(description = "dataType", required = true) @FormParam("dataType") DataType dataType,
            @Parameter(description = "contentType", required = true) @FormParam("contentType") String contentType,
            @Parameter(description = "dataSize", required = true) @FormParam("dataSize") long dataSize,
            @Parameter(description = "checkSum", required = true) @FormParam("checkSum") String checkSum)
            throws DataTransferException;

}
