/*
 * Declares the JAX-RS REST contract between an engine and the pairing backend, with Swagger
 * annotations for documentation. An engine pairs by posting a pre-authorized key and gets back an
 * EncryptedEngineConfig that includes an engineId. The other endpoints are keyed by an engineId
 * path segment: config fetch by version, the old and v2 heartbeats, and heartboot. Each of these
 * replies with a HeartbeatResponse that may tell the engine to refresh config or restart its AMQ
 * client. Every endpoint reports failure through PairingServiceException.
 */
package org.talend.ipaas.rt.pairing;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.Map;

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
import org.talend.ipaas.rt.engine.model.EncryptedEngineConfig;
import org.talend.ipaas.rt.engine.model.HeartbeatInfo;
import org.talend.ipaas.rt.engine.model.HeartbeatResponse;

/**
 * Service for handling iPaaS engine pairing and related heartbeat and bootstrap process.
 *
 */
@Path("/")
public interface PairingService {
    /**
     * FIELD_ENGINE_VERSION names the config-version query parameter of getEngineConfig, not the
     * engine software version, which arrives in the engineVersion form field.
     */
    String FIELD_ENGINE_VERSION = "version";
    String FIELD_ENGINE_PREAUTH_KEY = "preAuthorizedKey";
    String FIELD_ENGINE_RUN_ID = "engineRunId";

    /**
     * Form-encoded POST in which only preAuthorizedKey is marked required, so the other fields can
     * arrive null. The JAX-RS runtime converts environmentVersion from its form string, which
     * requires EnvironmentVersion to offer a String constructor, a static valueOf or fromString,
     * or a registered ParamConverter.
     */
    @POST
    @Path("/engine/pairing")
    @Operation(description = "Pair engine",
            responses = {@ApiResponse(description = "Illegal argument", responseCode = "400"),
                    @ApiResponse(description = "Engine does not exist", responseCode = "404"),
                    @ApiResponse(description = "Internal server error", responseCode = "500")})
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    EncryptedEngineConfig pairEngine(
            @Parameter(description = "pre-authorized key", required = true) @FormParam(FIELD_ENGINE_PREAUTH_KEY) String preAuthorizedKey,
            @Parameter(description = "engine public key") @FormParam("publicKey") String publicKey,
            @Parameter(description = "engine crypt version") @FormParam("cryptVersion") String cryptVersion,
            @Parameter(description = "engine environment version") @FormParam("environmentVersion") EnvironmentVersion environmentVersion,
            @Parameter(description = "engine name") @FormParam("engineName") String engineName,
            @Parameter(description = "engine description") @FormParam("engineDesc") String engineDesc,
            @Parameter(description = "engine version") @FormParam("engineVersion") String engineVersion) throws PairingServiceException;

    /**
     * All three inputs are documented as required, but the annotations do not enforce this: an
     * omitted version or cryptVersion reaches the implementation as null.
     */
    @GET
    @Path("/engine/{engineId}/config")
    @Operation(description = "Get configuration of Engine",
            responses = {@ApiResponse(description = "Illegal argument", responseCode = "400"),
                    @ApiResponse(description = "Engine does not exist", responseCode = "404"),
                    @ApiResponse(description = "Internal server error", responseCode = "500")})
    @Produces({MediaType.APPLICATION_JSON})
    EncryptedEngineConfig getEngineConfig(@Parameter(description = "ID of engine", required = true) @PathParam("engineId") String engineId,
                                          @Parameter(description = "Version of config", required = true) @QueryParam(FIELD_ENGINE_VERSION) Integer version,
                                          @Parameter(description = "engine crypt version", required = true) @QueryParam("cryptVersion") String cryptVersion) throws PairingServiceException;

    /**
     * Deprecated; the v2 endpoint carries the same active flag inside a JSON HeartbeatInfo along
     * with engine properties. Here the unannotated active parameter is the entity body, read from
     * a text/plain request.
     */
    @POST
    @Path("/engine/{engineId}/heartbeat")
    @Consumes(MediaType.TEXT_PLAIN)
    @Operation(description = "Process Engine heartbeat and return Engine status",
            responses = {@ApiResponse(description = "Engine does not exist", responseCode = "404"), @ApiResponse(description = "Internal server error", responseCode = "500")})
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated
    HeartbeatResponse sendHeartbeat(@Parameter(description = "ID of engine", required = true) @PathParam("engineId") String engineId,
            @Parameter(description = "active", required = true) boolean active) throws PairingServiceException;

    /**
     * Same response type as the deprecated call, but the JSON body adds engine properties to the
     * active flag, and the body is not marked required.
     */
    @POST
    @Path("/v2/engine/{engineId}/heartbeat")
    @Operation(description = "Process Engine heartbeat information and return Engine status",
            responses = {@ApiResponse(description = "Engine does not exist", responseCode = "404"), @ApiResponse(description = "Internal server error", responseCode = "500")})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    HeartbeatResponse sendHeartbeatInfo(@Parameter(description = "ID of engine", required = true) @PathParam("engineId") String engineId,
            @Parameter(description = "Heartbeat info") HeartbeatInfo heartbeatInfo) throws PairingServiceException;

    /**
     * Boot information arrives as a flat JSON object of string keys to string values rather than a
     * typed model, so new keys pass through without changing this contract. Documents two outcomes
     * the heartbeat calls lack: 403 when the operation is forbidden and 409 when the engine is in
     * an unexpected state.
     */
    @POST
    @Path("/engine/{engineId}/heartboot")
    @Operation(description = "Process Engine heartboot information and return Engine status",
            responses = {@ApiResponse(description = "Operation forbidden", responseCode = "403"),
                    @ApiResponse(description = "Engine does not exist", responseCode = "404"),
                    @ApiResponse(description = "Engine unexpected state", responseCode = "409"),
                    @ApiResponse(description = "Internal server error", responseCode = "500")})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    HeartbeatResponse sendHeartboot(@Parameter(description = "ID of engine", required = true) @PathParam("engineId") String engineId,
            @Parameter(description = "boot info") Map<String, String> bootInfo) throws PairingServiceException;
}
