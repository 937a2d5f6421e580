/*
 * Declares the JAX-RS contract for infrastructure-side engine calls: recording an engine's
 * reported state, flagging whether an account's engines need a configuration update, removing or
 * unpairing every engine of an account, and reading availability figures. Targets are named only
 * by accountId and engineId path segments; the two state-changing POSTs read their remaining input
 * from a JSON body, an EngineState object or a bare JSON boolean. Each method declares
 * ContainerManagementException, and the Swagger annotations document 400 and 500 for every call,
 * plus 404 wherever a named engine or account must exist. RuntimeEngineType arrives as path text
 * and is converted by JAX-RS before the method is entered.
 */
package org.talend.ipaas.rt.cms;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.talend.ipaas.rt.cms.common.exception.ContainerManagementException;
import org.talend.ipaas.rt.cms.model.Availability;
import org.talend.ipaas.rt.cms.model.EngineState;
import org.talend.ipaas.rt.cms.model.RuntimeEngineType;

@Path("/")
@Api(value = "/container-management-service", description = "Container Management Infra Service")
public interface ContainerManagementInfra {
    
    /**
     * Update state for a given engine
     * 
     * @param engineId engine id
     * @param state the state of the engine
     * @throws ContainerManagementException
     */
    @POST
    @Path("/engine/{engineId}/state")
    @ApiOperation(value = "Update state for a given Engine")
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 404, message = "Engine does not exist"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateEngineState(
        @ApiParam(value = "engine ID") 
        @PathParam("engineId") String engineId, 
        @ApiParam(value = "the state of the Engine")
        EngineState state) throws ContainerManagementException;
    
    /**
     * Set the flag if Engines for account requires configuration update
     * 
     * @param accountId account id
     * @param reconfigure should account be reconfigured
     * @throws ContainerManagementException
     */
    @POST
    @Path("/engine/{accountId}/configupdate")
    @ApiOperation(value = "Set the flag if Engines configuration update required for account")
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 404, message = "Account does not exist"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public void setConfigurationUpdate (
        @ApiParam(value = "ID of account", required = true) 
        @PathParam("accountId") String accountId,
        @ApiParam(value = "Sets if all Engines for account should be reconfigured", required = true) 
        boolean reconfigure) throws ContainerManagementException;
    
    /**
     * Account-wide DELETE with no body, where the account id is the only input; the documented 404
     * speaks of a missing engine rather than a missing account.
     * ContainerManagementExceptionMapper's table pairs the declared ContainerManagementException
     * class with status 500.
     */
    @DELETE
    @Path("/account/{accountId}")
    @ApiOperation(value = "Delete engines and clusters")
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 404, message = "Engine does not exist"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    public void deleteEnginesAndClusters(
            @ApiParam(value = "ID of account", required = true)
            @PathParam("accountId") String accountId) throws ContainerManagementException;
    
    /**
     * DELETE on /engines/{accountId}, the same template ContainerManagementService uses for its
     * GET engine list; if both interfaces are served under one root, only the HTTP verb separates
     * listing an account's engines from unpairing them all. The call takes no request body.
     */
    @DELETE
    @Path("/engines/{accountId}")
    @ApiOperation(value = "Unpair engines")
    @ApiResponses(value = { 
    @ApiResponse(code = 400, message = "Illegal argument"),
    @ApiResponse(code = 404, message = "Engine does not exist"),
    @ApiResponse(code = 500, message = "Internal server error") 
    })
    public void unpairEngines(
            @ApiParam(value = "ID of account", required = true)
            @PathParam("accountId") String accountId) throws ContainerManagementException;
    
    /**
     * Get status if engine is available or not
     * 
     * @param accountId account id
     * @param engineId engine id
     * @return availability of the engine
     * @throws ContainerManagementException
     */
    @GET
    @Path("/engines/{accountId}/engine/{engineId}/availability")
    @ApiOperation(value = "Get status of Engine (is it available or not)", response = Availability.class, position=8)
    @ApiResponses(value = { 
        @ApiResponse(code = 400, message = "Illegal argument"),
        @ApiResponse(code = 404, message = "Engine does not exist"),
        @ApiResponse(code = 500, message = "Internal server error") 
    })
    @Produces(MediaType.APPLICATION_JSON)
    Availability getEngineAvailability(
        @ApiParam(value = "ID of account", required = true) 
        @PathParam("accountId") 
        String accountId,
        @ApiParam(value = "ID of engine", required = true) 
        @PathParam("engineId") 
        String engineId) throws ContainerManagementException;

     /**
     *  Get the total number of engines of the given type that can be created for the account,
     *  regardless of the engines already existing
      *
      * @param accountId account id
      * @param runtimeEngineType engine type
     */
     @POST
     @Path("/engines/{accountId}/{runtimeEngineType}/availability/ingeneral")
     @ApiOperation(value = "get total engines number of specified type can be created regardless to already existed")
     @ApiResponses(value = { 
         @ApiResponse(code = 400, message = "Illegal argument"),
         @ApiResponse(code = 500, message = "Internal server error") 
     })
     public int getEnginesAvailableInGeneral(@ApiParam(value = "ID of account", required = true) 
         @PathParam("accountId") 
         final String accountId,
         @ApiParam(value = "engine type", required = true) 
         @PathParam("runtimeEngineType") 
         final RuntimeEngineType runtimeEngineType) throws ContainerManagementException; 
     
}
