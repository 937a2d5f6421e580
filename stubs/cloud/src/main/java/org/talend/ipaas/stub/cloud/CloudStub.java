/*
 * The cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its part on
 * this machine, on 127.0.0.1 only. Each cloud service is a class of its own, started here.
 */
package org.talend.ipaas.stub.cloud;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.talend.ipaas.rt.engine.model.KarafConfig;
import org.talend.ipaas.rt.utils.GsonJAXRSProvider;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import org.talend.ipaas.rt.cms.ContainerManagementExceptionMapper;
import org.talend.ipaas.rt.dispatcher.client.DispatcherClientImpl;
import org.talend.ipaas.rt.dts.exception.DataTransferExceptionMapper;
import org.talend.ipaas.rt.lts.exception.LogsTransferExceptionMapper;

/**
 * Starts the cloud stand-in: the ActiveMQ broker and a watcher that prints what arrives on the
 * watched queues, and the REST services: user data, pairing (engines, heartbeats, states) and its
 * administration. It stops after {@code --stop-after SECONDS}, or else when its standard input ends
 * (Ctrl-D) or on Ctrl-C.
 */
public final class CloudStub implements AutoCloseable {

    private final Deque<AutoCloseable> services = new ArrayDeque<>();

    /** The project's dispatcher client on the broker: the cloud's way to command the engines. */
    DispatcherClientImpl dispatcher;

    public static void main(String[] args) throws Exception {
        Long stopAfterSeconds = null;
        if (args.length == 2 && "--stop-after".equals(args[0])) {
            stopAfterSeconds = Long.parseLong(args[1]);
        } else if (args.length != 0) {
            throw new IllegalArgumentException("usage: CloudStub [--stop-after SECONDS]");
        }
        CloudStub stub = new CloudStub();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::close));
        try {
            stub.start(new Settings());
            if (null != stopAfterSeconds) {
                Thread.sleep(stopAfterSeconds * 1000);
            } else {
                while (System.in.read() != -1) {
                    // runs until the input ends
                }
            }
        } finally {
            stub.close();
        }
    }

    void start(Settings settings) throws Exception {
        String user = settings.get("broker.user");
        String password = settings.get("broker.password");
        EmbeddedBroker broker = add(new EmbeddedBroker(settings.getInt("broker.port"), user, password));
        List<String> queues = settings.getList("watch.queues");
        RestServer rest = add(new RestServer(settings.getInt("http.port")));
        rest.publish("/latest", new UserDataService(settings.get("userdata.file")));
        ObjectStore objects = new ObjectStore(rest.getBaseUrl() + "/dts/objects");
        rest.publish("/dts", List.of(new DataTransferService(objects, settings.get("account.id")), objects),
                new JacksonJsonProvider(), new DataTransferExceptionMapper());
        CustomResourcesService customResources = new CustomResourcesService(objects);
        rest.publish("/cr", customResources, new CustomResourcesService.ErrorMapper());
        rest.publish("/lts", new LogsTransferService(objects), new JacksonJsonProvider(), new LogsTransferExceptionMapper());
        rest.publish("/inventory", new InventoryResource(objects, settings.getList("inventory.workspaces")),
                new JacksonJsonProvider(), new InventoryResource.ErrorWriter());
        rest.publish("/cms", new ContainerManagementResource(), new JacksonJsonProvider(), new ContainerManagementExceptionMapper());
        rest.publish("/omc", new OmcService(System.out));
        BrokerEventSource eventSource = add(new BrokerEventSource(broker.getConnectUri(), user, password));
        dispatcher = eventSource.dispatcher(settings.get("dispatcher.input.queue"), settings.get("dispatcher.response.queue"));
        S3Server s3 = add(new S3Server(settings.getInt("s3.port"), settings.get("s3.access.key"), settings.get("s3.secret.key"),
                settings.get("s3.bucket"), settings.get("s3.dir")));
        PairingCloudService pairing = new PairingCloudService(engineConfig(settings, rest.getBaseUrl()), System.out);
        rest.publish("/pairing", pairing, new GsonJAXRSProvider(), new PairingExceptionMapper());
        rest.publish("/admin", new EngineAdmin(pairing));
        DispatcherService dispatcherService = new DispatcherService(dispatcher,
                event -> eventSource.sendEvent(settings.get("dispatcher.input.queue"), event), pairing, customResources,
                settings.get("jobs.dir"), settings.get("account.id"), rest.getBaseUrl() + "/dispatcher", System.out);
        rest.publish("/dispatcher", dispatcherService);
        add(new QueueWatcher(broker.getConnectUri(), user, password, queues, System.out, dispatcherService::onEvent));
        settings.getList("pairing.engines").forEach(pairing::createEngine);
        System.out.println("Cloud stand-in: broker " + broker.getConnectUri() + " (user " + user + "), watching " + queues
                + "; services on " + rest.getBaseUrl() + "; S3 on http://127.0.0.1:" + s3.getPort()
                + " (bucket " + settings.get("s3.bucket") + ")");
    }

    /**
     * The configuration pids that a paired engine gets: the data transfer service, the broker, the
     * Maven repository and the S3 bucket of the cloud logs, all on this machine, the account and the
     * queues of the dispatcher (the engine id is added per engine).
     */
    static Map<String, Map<String, String>> engineConfig(Settings settings, String baseUrl) {
        return Map.of(KarafConfig.PID_DTS_CLIENT, Map.of("dts.service.url", baseUrl + "/dts"),
                KarafConfig.PID_DEPLOY_AGENT, Map.of(KarafConfig.PARAM_ACCOUNT_ID, settings.get("account.id"),
                        KarafConfig.PARAM_INPUT_QNAME, settings.get("dispatcher.input.queue")),
                KarafConfig.PID_DISPATCH_CLIENT, Map.of(KarafConfig.PARAM_RESPONSE_QNAME, settings.get("dispatcher.response.queue")),
                KarafConfig.PID_AMQ_SOURCE, Map.of(KarafConfig.PARAM_AMQ_URL, "tcp://127.0.0.1:" + settings.get("broker.port"),
                        KarafConfig.PARAM_AMQ_USER, settings.get("broker.user"),
                        KarafConfig.PARAM_AMQ_PASS, settings.get("broker.password")),
                KarafConfig.PID_MVN_REPO, Map.of(KarafConfig.PARAM_MVN_REPOS, baseUrl + "/maven@id=cloud"),
                KarafConfig.PID_CUSTOMER_LOGS, Map.of(KarafConfig.PARAM_ACCOUNT_ID, settings.get("account.id"),
                        KarafConfig.PARAM_TARGET_URL, "http://127.0.0.1:" + settings.get("s3.port"),
                        KarafConfig.PARAM_BUCKET_NAME, settings.get("s3.bucket"),
                        KarafConfig.PARAM_ACCOUNT_ACCESS_KEY, settings.get("s3.access.key"),
                        KarafConfig.PARAM_ACCOUNT_SECRET_KEY, settings.get("s3.secret.key")));
    }

    private <T extends AutoCloseable> T add(T service) {
        services.push(service);
        return service;
    }

    /**
     * Stops the services in the reverse order of their start; a second call does nothing.
     */
    @Override
    public synchronized void close() {
        while (!services.isEmpty()) {
            try {
                services.pop().close();
            } catch (Exception e) {
                System.err.println("Cloud stand-in: stop failed: " + e);
            }
        }
    }
}
