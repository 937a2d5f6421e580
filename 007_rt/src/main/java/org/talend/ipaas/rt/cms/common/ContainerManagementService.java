/*
 * Declares the JAX-RS contract for an account's engines and engine clusters: listing, reading,
 * creating, unpairing and deleting engines, reading engine statistics, managing clusters and their
 * membership, and reporting per-account engine counts, creation capacity and token status.
 * Accounts, engines and clusters are addressed by id in the path, and the create and update calls
 * take an Engine or EngineCluster as a JSON body. Several templates are shared by methods that
 * differ only in HTTP verb, so the verb picks the operation. Every method except
 * getRemoteEngineCount and getElasticEngineCount declares ContainerManagementException, which
 * ContainerManagementExceptionMapper pairs with status 500.
 */
package org.talend.ipaas.rt.cms.common;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.talend.ipaas.rt.cms.common.exception.ContainerManagementException;
import org.talend.ipaas.rt.cms.model.Engine;
import org.talend.ipaas.rt.cms.model.EngineCluster;
import org.talend.ipaas.rt.cms.model.RuntimeEngineType;
import org.talend.ipaas.rt.cms.model.TokensStatus;
import org.talend.ipaas.rt.common.model.ContainerStatisticsInfo;

@Path("/")
@Api(value = "/container-management-service", description = "Container Management Service")
public interface ContainerManagementService {

    /**
     * onlyPaired is a boxed Boolean query parameter, so a request that omits it passes null rather
     * than false, and the implementation decides what null means. A template variable matches a
     * single path segment, so this route does not catch the longer /elastic or /remote/count
     * paths.
     */
    @GET
    @Path("/engines/{accountId}")
    @ApiOperation(value = "Get remote engines list", response = Engine.class, responseContainer = "Collection")
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Produces(MediaType.APPLICATION_JSON) 
    public Collection<Engine> getEngines(
            @ApiParam(value = "ID of account", required = true)
            @PathParam("accountId") String accountId,
            @ApiParam(value = "Only paired engines")
            @QueryParam("onlyPaired") Boolean onlyPaired) throws ContainerManagementException;

    /**
     * Handles onlyPaired the same way as getEngines, including null when the query parameter is
     * absent; the extra literal segment makes this a separate route, not a variant of getEngines.
     */
    @GET
    @Path("/engines/{accountId}/elastic")
    @ApiOperation(value = "Get elastic engines list", response = Engine.class, responseContainer = "Collection")
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Produces(MediaType.APPLICATION_JSON) 
    public Collection<Engine> getElasticEngines(
            @ApiParam(value = "ID of account", required = true)
            @PathParam("accountId") String accountId,
            @ApiParam(value = "Only paired engines")
            @QueryParam("onlyPaired") Boolean onlyPaired) throws ContainerManagementException;
    
    /**
     * The singular /engine/ prefix addresses one engine by its id alone, with no account segment;
     * DELETE on the same template is deleteEngine, and 404 is documented for an unknown id.
     */
    @GET
    @Path("/engine/{engineId}")
    @ApiOperation(value = "Get information about container", response = Engine.class)
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 404, message = "Engine does not exist"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Produces(MediaType.APPLICATION_JSON)
    public Engine getEngineInfo(
            @ApiParam(value = "ID of engine", required = true)
            @PathParam("engineId") String engineId) throws ContainerManagementException;

    /**
     * Consumes an Engine as a JSON body and answers with a plain-text string rather than a JSON
     * document; only 404 and 500 are documented for it.
     */
    @POST
    @Path("/engine/")
    @ApiOperation(value = "Create engine", position = 3)
    @ApiResponses(value = { 
        @ApiResponse(code = 404, message = "Engine does not exist"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public String createEngine(Engine engine) throws ContainerManagementException;
    
    /**
     * Unpairing is a PUT on the engine's pairing sub-resource with no request body, so the engine
     * id in the path is the only input.
     */
    @PUT
    @Path("/engine/{engineId}/pairing")
    @ApiOperation(value = "Unpair engine", position = 9)
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 404, message = "Engine does not exist"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    void unpairEngine (
            @ApiParam(value = "engine ID") 
            @PathParam("engineId") String engineId) throws ContainerManagementException; 
    
    /**
     * Shares the /engine/{engineId} template with getEngineInfo, and the DELETE verb alone selects
     * removal; unpairing instead uses PUT on the separate /pairing child path.
     */
    @DELETE
    @Path("/engine/{engineId}")
    @ApiOperation(value = "Delete engine", position = 10)
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 404, message = "Engine not found"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    public void deleteEngine(
            @ApiParam(value = "engine ID") 
            @PathParam("engineId") String engineId) throws ContainerManagementException;
    
    /**
     * Needs both the account id and the engine id in the path, unlike getEngineInfo, which takes
     * the engine id alone; the result is a ContainerStatisticsInfo document in JSON.
     */
    @GET
    @Path("/engines/{accountId}/engine/{engineId}/statistics")
    @ApiOperation(value = "Get container statistics", response = Engine.class)
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 404, message = "Engine does not exist"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Produces(MediaType.APPLICATION_JSON) 
    public ContainerStatisticsInfo getEngineStatistics(
            @ApiParam(value = "ID of account", required = true) 
            @PathParam("accountId") String accountId, 
            @ApiParam(value = "ID of engine", required = true)
            @PathParam("engineId") String engineId) throws ContainerManagementException;
    
    /**
     * With the usual JSON providers the result is written as a JSON object whose member names are
     * the map's String keys; what those keys hold is set by the implementation.
     */
    @GET
    @Path("/clusters/{accountId}")
    @ApiOperation(value = "Get list of clusters", position = 15, response = EngineCluster.class, responseContainer = "Map")
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Produces(MediaType.APPLICATION_JSON) 
    Map<String, EngineCluster> getEngineClusters(
            @ApiParam(value = "ID of account", required = true) 
            @PathParam("accountId") String accountId) throws ContainerManagementException;


    /**
     * resolveAvailability is a boxed Boolean query parameter; Swagger's required flag only
     * documents it, so JAX-RS still passes null when a client leaves it out. GET, PUT and DELETE
     * all share /cluster/{clusterId}.
     */
    @GET
    @Path("/cluster/{clusterId}")
    @ApiOperation(value = "Get information about cluster", position = 16, response = EngineCluster.class)
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 404, message = "Cluster does not exist"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Produces(MediaType.APPLICATION_JSON)
    EngineCluster getEngineCluster(
        @ApiParam(value = "ID of cluster", required = true) 
        @PathParam("clusterId") 
        final String clusterId,
        @ApiParam(value = "Only standalone engines",required = true) 
        @QueryParam("resolveAvailability") 
        final Boolean resolveAvailability) throws ContainerManagementException;
    
    /**
     * Posts to the literal /cluster path, which the /cluster/{clusterId} routes never match
     * because they need one more segment; the body is an EngineCluster in JSON, the reply is plain
     * text, and only 500 is documented.
     */
    @POST
    @Path("/cluster")
    @ApiOperation(value = "Create cluster", position = 17)
    @ApiResponses(value = { 
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public String createEngineCluster(EngineCluster cluster) throws ContainerManagementException;

    /**
     * The cluster id comes from the path, and the unannotated EngineCluster parameter is the JSON
     * entity body; JAX-RS allows only one such unannotated parameter per resource method.
     */
    @PUT
    @Path("/cluster/{clusterId}")
    @ApiOperation(value = "Update cluster", position = 18)
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 404, message = "Cluster does not exist"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateEngineCluster(
            @ApiParam(value = "Cluster ID")
            @PathParam("clusterId") String clusterId,
            EngineCluster cluster) throws ContainerManagementException;

    /**
     * DELETE on the same template that getEngineCluster reads and updateEngineCluster replaces;
     * only the verb tells the three apart.
     */
    @DELETE
    @Path("/cluster/{clusterId}")
    @ApiOperation(value = "Delete engine", position = 19)
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 404, message = "Cluster not found"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    void deleteEngineCluster (
            @ApiParam(value = "Cluster ID")
            @PathParam("clusterId") String clusterId) throws ContainerManagementException;
    
    /**
     * Membership is changed by a PUT on a path that names both the cluster and the engine, with no
     * request body; 404 is documented when either one is missing.
     */
    @PUT
    @Path("/cluster/{clusterId}/engine/{engineId}")
    @ApiOperation(value = "Add engine to cluster", position = 20)
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 404, message = "Cluster or engine does not exist"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    void addEngineToCluster (
            @ApiParam(value = "ID of cluster", required = true) 
            @PathParam("clusterId") String clusterId, 
            @ApiParam(value = "ID of engine", required = true)
            @PathParam("engineId") String engineId) throws ContainerManagementException;
    
    /**
     * Reverses addEngineToCluster on the identical template and is chosen by the DELETE verb; both
     * ids are required path segments.
     */
    @DELETE
    @Path("/cluster/{clusterId}/engine/{engineId}")
    @ApiOperation(value = "Delete engine from cluster", position = 21)
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 404, message = "Cluster or engine not found"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    public void deleteEngineFromCluster(
            @ApiParam(value = "engine ID") 
            @PathParam("clusterId") String clusterId, 
            @ApiParam(value = "ID of engine", required = true)
            @PathParam("engineId") String engineId) throws ContainerManagementException;
    
    /**
     * The plural /engines segment after the cluster id keeps this route apart from the
     * /cluster/{clusterId}/engine/{engineId} membership routes, which need one more segment.
     */
    @GET
    @Path("/cluster/{clusterId}/engines")
    @ApiOperation(value = "Get list of cluster engines", position = 23, response = Engine.class, responseContainer = "Collection")
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 404, message = "Engine Cluster does not exist"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<Engine> getEngineClusterEngines(
            @ApiParam(value = "ID of cluster", required = true) 
            @PathParam("clusterId") String clusterId) throws ContainerManagementException;

    /**
     * Count number of Remote Engines
     * 
     * @param accountId account id
     * @return number of remote engines of the account
     */
    @GET
    @Path("/engines/{accountId}/remote/count")
    @ApiOperation(value = "Get count of Remote Engines", response = Integer.class)
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Produces(MediaType.APPLICATION_JSON)
    Integer getRemoteEngineCount(
            @ApiParam(value = "ID of account", required = true) 
            @PathParam("accountId") 
            final String accountId); 
    
    /**
     * Count number of Elastic Engines
     * 
     * @param accountId account id
     * @return number of elastic engines of the account
     */
    @GET
    @Path("/engines/{accountId}/elastic/count")
    @ApiOperation(value = "Get count of Elastic Engines", response = Integer.class)
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Produces(MediaType.APPLICATION_JSON)
    Integer getElasticEngineCount(
            @ApiParam(value = "ID of account", required = true) 
            @PathParam("accountId") 
            final String accountId); 

    /**
     * Count number of Cloud Engines
     * 
     * @param accountId account id
     * @return number of cloud engines of the account
     * @throws ContainerManagementException
     */
    @GET
    @Path("/engines/{accountId}/cloud/count")
    @ApiOperation(value = "Get count of Cloud Engines", response = Integer.class)
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Produces(MediaType.APPLICATION_JSON)
    Integer getCloudEngineCount(
            @ApiParam(value = "ID of account", required = true) 
            @PathParam("accountId") 
            final String accountId) throws ContainerManagementException; 
    
    /**
     * A POST with no body whose int reply has no declared media type. runtimeEngineType arrives as
     * path text and JAX-RS converts it to RuntimeEngineType before the call, so text it cannot
     * convert fails without reaching the implementation. ContainerManagementInfra's
     * /availability/ingeneral route extends this path by one literal segment and, by its own
     * comment, leaves out engines that already exist.
     */
    @POST
    @Path("/engines/{accountId}/{runtimeEngineType}/availability")
    @ApiOperation(value = "get engine available to be created")
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    public int getEnginesAvailable(@ApiParam(value = "ID of account", required = true) 
        @PathParam("accountId")
        final String accountId,
        @ApiParam(value = "engine type", required = true) 
        @PathParam("runtimeEngineType") 
        final RuntimeEngineType runtimeEngineType) throws ContainerManagementException;
    
    /**
     * Reads an account's token status with GET and returns it as a TokensStatus JSON document; as
     * with the other per-account reads, only 400 and 500 are documented.
     */
    @GET
    @Path("/tokens/{accountId}")
    @ApiOperation(value = "Get tokens status of an account")
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Produces(MediaType.APPLICATION_JSON)
    TokensStatus getTokensStatus (
        @ApiParam(value = "ID of account", required = true) 
        @PathParam("accountId") 
        final String accountId) throws ContainerManagementException;
}
