package org.talend.ipaas.rt.dts;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.talend.ipaas.rt.dts.exception.DataTransferException;

/**
 * Both service interfaces bind to the same root path, so only the HTTP method and media types tell
 * their operations apart; a second GET on "/" here would clash.
 */
@Path("/")
@Api(value = "/data-transfer-service", description = "Data transfer operations")
public interface DataTransferDownloadService {

    /**
     * <p>
     * Request simple download access for the object with the given key.
     * </p>
     * 
     * @param objectKey key of the object to download
     * @return generated presigned URI for downloading object
     * @throws DataTransferException
     */
    @GET
    @ApiOperation("Request simple download access")
    @ApiResponses(value = { @ApiResponse(code = 400, message = "Illegal argument"),
            @ApiResponse(code = 500, message = "Internal server error") })
    @Produces({ MediaType.TEXT_PLAIN })
    URI requestDownloadAccess(
            @ApiParam(value = "Key of an object for downloading", required = true) @QueryParam("objectKey") String objectKey)
                    throws DataTransferException;
}
