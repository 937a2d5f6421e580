/*
 * Declares the REST contract that engines use to pair with the service, fetch their encrypted
 * configuration and report heartbeats. All three operations are JAX-RS resource methods that may
 * throw ContainerManagementException. The config and heartbeat operations identify the engine by
 * an engineId path segment.
 */
package org.talend.ipaas.rt.pairing;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.talend.ipaas.model.metadata.EnvironmentVersion;
import org.talend.ipaas.rt.cms.common.exception.ContainerManagementException;
import org.talend.ipaas.rt.cms.model.EncryptedEngineConfig;
import org.talend.ipaas.rt.cms.model.HeartbeatResponse;

/**
 * Endpoint paths are resolved against the root; the Swagger value only groups the operations in
 * generated docs and does not prefix their URLs.
 */
@Path("/")
@Api(value = "/pairing-service", description = "Pairing Service")
public interface PairingService {

  /**
   * Takes a form-encoded body in which only preAuthorizedKey is documented as required; omitted
   * optional fields arrive as null. environmentVersion must be convertible from its form string by
   * the JAX-RS runtime, or the request fails before this method runs.
   */
  @POST
  @Path("/engine/pairing")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Pair engine", response = EncryptedEngineConfig.class)
  @ApiResponses(value = { @ApiResponse(code = 400, message = "Illegal argument"),
      @ApiResponse(code = 404, message = "Engine does not exist"),
      @ApiResponse(code = 500, message = "Internal server error") })
  public EncryptedEngineConfig pairEngine(@FormParam("preAuthorizedKey") @ApiParam(value = "preAuthorizedKey", required = true) String preAuthorizedKey,
      @FormParam("publicKey") @ApiParam(value = "publicKey", required = false) String publicKey,
      @FormParam("environmentVersion") @ApiParam(value = "environmentVersion", required = false) EnvironmentVersion environmentVersion,
      @FormParam("engineName") @ApiParam(value = "engineName", required = false) String engineName,
      @FormParam("engineDesc") @ApiParam(value = "engineDesc", required = false) String engineDesc,
      @FormParam("engineVersion") @ApiParam(value = "engineVersion", required = false) String engineVersion) throws ContainerManagementException;

  /**
   * Example call: GET /engine/abc/config?version=3. Although version is documented as required, it
   * is an Integer, so a request without the query parameter passes null rather than being
   * rejected.
   */
  @GET
  @Path("/engine/{engineId}/config")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Get configuration of Engine", response = EncryptedEngineConfig.class)
  @ApiResponses(value = { @ApiResponse(code = 400, message = "Illegal argument"),
      @ApiResponse(code = 404, message = "Engine does not exist"),
      @ApiResponse(code = 500, message = "Internal server error") })
  public EncryptedEngineConfig getEngineConfig(@PathParam("engineId") @ApiParam(value = "ID of engine", required = true) String engineId,
      @QueryParam("version") @ApiParam(value = "Version of config", required = true) Integer version)
          throws ContainerManagementException;

  /**
   * The unannotated boolean is the request entity, read from a plain-text body such as true.
   * Unlike the other operations, no 400 response is documented here.
   */
  @POST
  @Path("/engine/{engineId}/heartbeat")
  @Consumes(MediaType.TEXT_PLAIN)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Store heartbeat information to a DB and get status of Engine", response = HeartbeatResponse.class)
  @ApiResponses(value = { @ApiResponse(code = 404, message = "Engine does not exist"),
      @ApiResponse(code = 500, message = "Internal server error") })
  public HeartbeatResponse sendHeartbeat(@PathParam("engineId") @ApiParam(value = "ID of engine", required = true) String engineId,
      @ApiParam(value = "active", required = true) boolean active)
          throws ContainerManagementException;

}
