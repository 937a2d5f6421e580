/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.talend.ipaas.rt.engine.model.EngineState;
import org.talend.ipaas.stub.cloud.PairingCloudService.Engine;

/**
 * What an administrator of the cloud does with the engines, in plain text: create one (its
 * pre-authorized key is in the answer), list them, read what an engine sent, set its state, change
 * its configuration.
 */
@Path("/engines")
@Produces(MediaType.TEXT_PLAIN)
public class EngineAdmin {

    private final PairingCloudService pairing;

    EngineAdmin(PairingCloudService pairing) {
        this.pairing = pairing;
    }

    @POST
    public String create(@QueryParam("name") String name) {
        Engine engine = pairing.createEngine(null == name ? "engine" : name);
        return "engine " + engine.id + " key " + engine.key + "\n";
    }

    @GET
    public String list() {
        return pairing.getEngines().stream().map(e -> e + "\n").collect(Collectors.joining());
    }

    @GET
    @Path("/{id}/heartbeats")
    public String heartbeats(@PathParam("id") String id) {
        synchronized (pairing) {
            return engine(id).beats.stream().map(b -> b + "\n").collect(Collectors.joining());
        }
    }

    /**
     * Sets ACTIVE, IDLE or RETIRED; with {@code ?updateConfig=true} the engine also fetches its
     * configuration again.
     */
    @POST
    @Path("/{id}/state/{state}")
    public String setState(@PathParam("id") String id, @PathParam("state") EngineState state,
            @QueryParam("updateConfig") boolean updateConfig) {
        Engine engine = engine(id);
        pairing.setState(engine, state, updateConfig);
        return engine + "\n";
    }

    /**
     * Sets a property of a configuration pid of the engine; the engine fetches its configuration at
     * its next heartbeat.
     */
    @POST
    @Path("/{id}/config/{pid}/{key}")
    public String setConfig(@PathParam("id") String id, @PathParam("pid") String pid, @PathParam("key") String key,
            String value) {
        Engine engine = engine(id);
        pairing.setConfigProperty(engine, pid, key, value.trim());
        return engine + "\n";
    }

    private Engine engine(String id) {
        Engine engine = pairing.getEngine(id);
        if (null == engine) {
            throw new NotFoundException("no engine " + id);
        }
        return engine;
    }
}
