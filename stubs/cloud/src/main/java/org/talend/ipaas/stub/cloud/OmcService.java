/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The observability metrics endpoint: records each push of gauges (a JSON document: source,
 * account, context, gauges with name, value and tags), prints their names and values, and lists the
 * pushes received.
 */
@Path("/")
public class OmcService {

    private final ObjectMapper json = new ObjectMapper();

    private final List<JsonNode> pushes = new CopyOnWriteArrayList<>();

    private final PrintStream out;

    OmcService(PrintStream out) {
        this.out = out;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void push(String body) throws IOException {
        JsonNode push = json.readTree(body);
        pushes.add(push);
        StringBuilder gauges = new StringBuilder();
        push.path("gauges").forEach(g -> gauges.append(' ').append(g.path("name").asText()).append('=').append(g.path("value")));
        out.println("Cloud stand-in: [omc] " + push.path("source").asText() + gauges);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String pushes() throws IOException {
        return json.writeValueAsString(pushes);
    }
}
