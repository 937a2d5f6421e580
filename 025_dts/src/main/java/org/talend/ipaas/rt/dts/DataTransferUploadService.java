/*
 * Declares a JAX-RS POST endpoint that reads form-encoded fields describing data about to be
 * transferred and returns an UploadAccessTicket serialized as JSON. Every field is marked required
 * in the Swagger metadata, but JAX-RS itself does not enforce that. For the primitive long
 * dataSize, an absent field becomes 0 rather than null, so implementations must treat 0 with care.
 * Failures surface as DataTransferException, which the API documentation pairs with 400 and 500
 * responses.
 */
package org.talend.ipaas.rt.dts;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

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
 * This interface shares the root path and API group with the download interface, and JAX-RS tells
 * the two apart only by HTTP method (POST here, GET there). Changing either the path or the method
 * can make the two operations collide.
 */
@Path("/")
@Api(value = "/data-transfer-service", description = "Data transfer operations")
public interface DataTransferUploadService {

    /**
     * <p>
     * Request upload access for the data described by the passed parameters.
     * </p>
     * 
     * @return upload access ticket details
     * @throws DataTransferException
     */
    @POST
    @ApiOperation(value = "Request upload access", response = UploadAccessTicket.class)
    @ApiResponses(value = { @ApiResponse(code = 400, message = "Illegal argument"),
            @ApiResponse(code = 500, message = "Internal server error") })
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
    UploadAccessTicket requestUploadAccess(
            @ApiParam(value = "accountId", required = true) @FormParam("accountId") String accountId,
            @ApiParam(value = "containerId", required = true) @FormParam("containerId") String containerId,
            @ApiParam(value = "flowExecutionId", required = true) @FormParam("flowExecutionId") String flowExecutionId,
            @ApiParam(value = "dataType", required = true) @FormParam("dataType") DataType dataType,
            @ApiParam(value = "contentType", required = true) @FormParam("contentType") String contentType,
            @ApiParam(value = "dataSize", required = true) @FormParam("dataSize") long dataSize,
            @ApiParam(value = "checkSum", required = true) @FormParam("checkSum") String checkSum)
                    throws DataTransferException;

}
