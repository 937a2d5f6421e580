/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.talend.crypto.common.crypt.CryptVersions;
import org.talend.crypto.common.exception.WrongArgumentException;
import org.talend.ipaas.model.metadata.Connection;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.artifact.ServiceType;
import org.talend.ipaas.model.metadata.connection.Params;
import org.talend.ipaas.model.metadata.connection.Value;
import org.talend.ipaas.model.metadata.execution.Destination;
import org.talend.ipaas.rt.common.event.ConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.event.EventFactory;
import org.talend.ipaas.rt.common.event.FlowExecutionEvent;
import org.talend.ipaas.rt.common.event.RequestConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.StateQueryEvent;
import org.talend.ipaas.rt.common.event.UndeployEvent;
import org.talend.ipaas.rt.common.event.impl.EngineEventFactory;
import org.talend.ipaas.rt.cr.exception.CustomResourcesException;
import org.talend.ipaas.rt.dispatcher.client.DispatcherClientImpl;
import org.talend.ipaas.stub.cloud.PairingCloudService.Engine;

/**
 * The cloud's dispatcher, driven by hand in plain text: it sends a DeployEvent of a job archive (or
 * of an ESB artifact) or an UndeployEvent to the engines' input queue through the project's
 * DispatcherClientImpl, serves the job archives of the folder {@code jobs.dir} with their metadata,
 * and answers an engine's request for connection parameters with the connections set here, secret
 * values encrypted for that engine, and with a download URL of each custom resource it names (those of
 * the account on /cr). A request naming a connection or a resource it does not know gets no answer.
 */
@Path("/")
@Produces(MediaType.TEXT_PLAIN)
public class DispatcherService {

    private final EventFactory events = new EngineEventFactory();

    private final Map<String, DeployEvent> deployed = new ConcurrentHashMap<>();

    private final Map<String, Map<String, Value>> connections = new ConcurrentHashMap<>();

    private final DispatcherClientImpl dispatcher;

    private final PairingCloudService pairing;

    private final CustomResourcesService customResources;

    private final java.nio.file.Path jobsDir;

    private final String accountId;

    private final String jobsUrl;

    private final PrintStream out;

    private final Consumer<Event> toEngine;

    DispatcherService(DispatcherClientImpl dispatcher, Consumer<Event> toEngine, PairingCloudService pairing,
            CustomResourcesService customResources, String jobsDir, String accountId, String baseUrl, PrintStream out) {
        this.dispatcher = dispatcher;
        this.toEngine = toEngine;
        this.pairing = pairing;
        this.customResources = customResources;
        this.jobsDir = Paths.get(jobsDir);
        this.accountId = accountId;
        this.jobsUrl = baseUrl + "/jobs/";
        this.out = out;
    }

    /**
     * A job archive {@code <job>.zip}, or its metadata {@code <job>.properties}: project, job name
     * and the archive's MD5.
     */
    @GET
    @Path("/jobs/{file}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public byte[] job(@PathParam("file") String file) throws IOException, NoSuchAlgorithmException {
        String job = file.replaceFirst("\\.(zip|properties)$", "");
        java.nio.file.Path archive = jobsDir.resolve(job + ".zip");
        if (job.equals(file) || job.contains("/") || !Files.isRegularFile(archive)) {
            throw new NotFoundException("no job archive " + file);
        }
        byte[] zip = Files.readAllBytes(archive);
        return file.endsWith(".zip") ? zip
                : ("project_name=cloud\njob_name=" + job + "\nchecksum="
                        + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(zip)) + "\n").getBytes();
    }

    /**
     * Deploys the job archive {@code job} of jobs.dir, or the artifact {@code artifact} of type
     * {@code artifactType} (ESB; a data service's with its {@code serviceType}), as a new execution of
     * the task {@code task} (default: the job's name without its dashes) in version {@code version};
     * the form fields are the context. Answers the execution id.
     */
    @POST
    @Path("/deploy")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public String deploy(@QueryParam("job") String job, @QueryParam("artifact") String artifact,
            @QueryParam("artifactType") ArtifactType artifactType, @QueryParam("jobType") JobType jobType,
            @QueryParam("serviceType") ServiceType serviceType, @QueryParam("task") String task,
            @QueryParam("version") @DefaultValue("0.1") String version, @QueryParam("timeout") Integer timeout,
            @QueryParam("parallel") boolean parallel, MultivaluedMap<String, String> form) {
        DeployEvent event = events.createEvent(DeployEvent.class);
        String executionId = UUID.randomUUID().toString();
        String name = null != job ? job : String.valueOf(artifact).replaceFirst(".*/([^/]+)/[^/]+/[^/]+$", "$1");
        Map<String, String> context = new HashMap<>();
        form.forEach((key, values) -> context.put(key, values.get(0)));
        event.setAccountId(accountId);
        // the cloud's task ids hold no dash (the engine's cloud log files are named <task>-<execution>-...)
        event.setFlowID(null != task ? task : name.replace("-", ""));
        event.setFlowVersion(version);
        event.setFlowName(name);
        event.setFlowExecutionId(executionId);
        event.setFlowDestination(Destination.REMOTE_ENGINE);
        event.setWorkspaceName("Personal");
        event.setTriggerTimestamp(new Date());
        event.setArtifactURL(null != job ? jobsUrl + job + ".zip" : artifact);
        event.setArtifactType(artifactType);
        event.setJobType(jobType);
        event.setServiceType(serviceType);
        event.setTimeout(timeout);
        event.setParallelExecutionForbidden(!parallel);
        event.setMaxDeployAttempts(3);
        event.setMaxFastRedeployAttempts(3);
        event.setContext(context);
        deployed.put(executionId, event);
        dispatcher.deployFlow(event);
        out.println("Cloud stand-in: deploy " + event.getFlowID() + " " + version + " execution " + executionId + " context "
                + context.keySet());
        return executionId + "\n";
    }

    @POST
    @Path("/undeploy/{execution}")
    public String undeploy(@PathParam("execution") String executionId) {
        dispatcher.undeployFlow(eventOf(UndeployEvent.class, executionId));
        out.println("Cloud stand-in: undeploy execution " + executionId);
        return executionId + "\n";
    }

    /**
     * Asks the engine for the state of a deployed ESB execution (a StateQueryEvent on its input
     * queue); the engine answers with a FlowActivityEvent on the response queue.
     */
    @POST
    @Path("/state/{execution}")
    public String state(@PathParam("execution") String executionId) {
        toEngine.accept(eventOf(StateQueryEvent.class, executionId));
        out.println("Cloud stand-in: state query of execution " + executionId);
        return executionId + "\n";
    }

    /**
     * An event of the type about the deployed execution.
     */
    private <T extends FlowExecutionEvent> T eventOf(Class<T> type, String executionId) {
        DeployEvent deploy = deployed.get(executionId);
        if (null == deploy) {
            throw new NotFoundException("no deployed execution " + executionId);
        }
        T event = events.createEvent(type);
        event.setAccountId(accountId);
        event.setFlowID(deploy.getFlowID());
        event.setFlowVersion(deploy.getFlowVersion());
        event.setFlowExecutionId(executionId);
        event.setFlowDestination(deploy.getFlowDestination());
        event.setJobType(deploy.getJobType());
        event.setArtifactType(deploy.getArtifactType());
        return event;
    }

    /**
     * Sets the parameters of the connection {@code id} (form fields); those named by {@code secret}
     * are sent encrypted.
     */
    @PUT
    @Path("/connections/{id}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public String setConnection(@PathParam("id") String id, @QueryParam("secret") List<String> secrets,
            MultivaluedMap<String, String> form) {
        Map<String, Value> params = new HashMap<>();
        form.forEach((name, values) -> {
            Value value = new Value();
            value.setValue(values.get(0));
            value.setEncrypted(secrets.contains(name));
            params.put(name, value);
        });
        connections.put(id, params);
        return "connection " + id + " " + params.keySet() + " secret " + secrets + "\n";
    }

    /**
     * Called with each event read on the watched queues: answers the requests for connection
     * parameters.
     */
    void onEvent(Event event) {
        if (!(event instanceof RequestConnectionParametersEvent request)) {
            return;
        }
        Engine engine = pairing.getEngine(request.getContainerId());
        Map<String, URL> resources = new HashMap<>();
        for (String id : null == request.getCustomResourceIds() ? List.<String>of() : request.getCustomResourceIds()) {
            try {
                resources.put(id, customResources.getCustomResourceContent(request.getAccountId(), id));
            } catch (CustomResourcesException e) {
                out.println("Cloud stand-in: no answer to the request " + request.getRequestId() + " (" + e.getMessage() + ")");
                return;
            }
        }
        Map<String, Connection> answer = new HashMap<>();
        for (String id : null == request.getConnectionIds() ? List.<String>of() : request.getConnectionIds()) {
            Map<String, Value> params = connections.get(id);
            if (null == params || null == engine) {
                out.println("Cloud stand-in: no answer to the request " + request.getRequestId() + " (connection " + id
                        + (null == engine ? ", engine " + request.getContainerId() : "") + " unknown)");
                return;
            }
            Params sent = new Params();
            params.forEach((name, value) -> sent.setAdditionalProperty(name, encrypted(value, engine, request.getCryptVersion())));
            Connection connection = new Connection();
            connection.setParams(sent);
            answer.put(id, connection);
        }
        ConnectionParametersEvent parameters = events.createEvent(ConnectionParametersEvent.class);
        parameters.setAccountId(request.getAccountId());
        parameters.setContainerId(request.getContainerId());
        parameters.setRequestId(request.getRequestId());
        parameters.setFlowID(request.getFlowID());
        parameters.setFlowVersion(request.getFlowVersion());
        parameters.setConnections(answer);
        parameters.setCustomResources(resources);
        dispatcher.forwardConnectionParameters(parameters);
        out.println("Cloud stand-in: connection parameters " + answer.keySet() + " and custom resources " + resources.keySet()
                + " sent for " + request.getRequestId());
    }

    private static Value encrypted(Value value, Engine engine, String cryptVersion) {
        if (!Boolean.TRUE.equals(value.getEncrypted())) {
            return value;
        }
        Value sent = new Value();
        sent.setEncrypted(true);
        try {
            sent.setValue(CryptVersions.valueOf(String.valueOf(cryptVersion)).getCrypt().encryptForContainer(engine.publicKey,
                    value.getValue()));
        } catch (WrongArgumentException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return sent;
    }
}
