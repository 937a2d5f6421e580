/*
 * Wires the ESB runner's objects by hand for integration tests: engine settings in a ConfigHolder,
 * JMX and Jolokia clients feeding a metrics collector, two Log4j socket collectors, the OSGi
 * runner, and the microservice handlers. All of them are reached through one DsRunnerDispatcher.
 * The constructor builds and initializes them in dependency order, setting every collaborator of
 * an object before that object's init runs. close destroys them from the dispatcher down to the
 * clients. Every log event the collectors process is also kept in loggedEvents, which the tests
 * query by task and message text.
 */
package org.talend.ipaas.rt.dsrunner;

import static org.mockito.Mockito.mock;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.core.LogEvent;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.talend.ipaas.rt.dsrunner.impl.DsRunnerDispatcher;
import org.talend.ipaas.rt.dsrunner.impl.microservice.ConfigurationHandler;
import org.talend.ipaas.rt.dsrunner.impl.microservice.DeploymentHandler;
import org.talend.ipaas.rt.dsrunner.impl.microservice.ExecutionHandler;
import org.talend.ipaas.rt.dsrunner.impl.microservice.FileHandler;
import org.talend.ipaas.rt.dsrunner.impl.microservice.LogHandler;
import org.talend.ipaas.rt.dsrunner.impl.microservice.MetricsHandler;
import org.talend.ipaas.rt.dsrunner.impl.microservice.MicroserviceLogCollectionConfigurator;
import org.talend.ipaas.rt.dsrunner.impl.microservice.MicroserviceRunner;
import org.talend.ipaas.rt.dsrunner.impl.microservice.ResolutionHandler;
import org.talend.ipaas.rt.dsrunner.impl.microservice.StateHandler;
import org.talend.ipaas.rt.dsrunner.impl.osgi.OsgiRunner;
import org.talend.ipaas.rt.dsrunner.internal.ConfigHolder;
import org.talend.ipaas.rt.dsrunner.log.collector.Log4JSocketCollector;
import org.talend.ipaas.rt.dsrunner.log.collector.LogsCollectorImpl;
import org.talend.ipaas.rt.dsrunner.log.collector.handlers.MsJsonLogEventHandler;
import org.talend.ipaas.rt.dsrunner.log.collector.handlers.OsgiJsonLogEventHandler;
import org.talend.ipaas.rt.dsrunner.log.collector.handlers.PauseEventHandler;
import org.talend.ipaas.rt.dsrunner.log.collector.processors.EventLoggingProcessor;
import org.talend.ipaas.rt.dsrunner.mc.MetricsCollectorImpl;
import org.talend.ipaas.rt.microservice.client.MicroserviceClientImpl;
import org.talend.ipaas.rt.talendruntime.client.TalendRuntimeClientImpl;

/**
 * The ESB runner's objects joined as engine/src/main/resources/OSGI-INF/blueprint/esb.xml joins them,
 * with the settings of etc/org.talend.ipaas.rt.dsrunner.cfg on free ports of this machine. A second
 * engine on the same folder and ports is this engine after a restart.
 */
final class EsbEngine implements AutoCloseable {

    /** The log events that the engine logged again, with their context. */
    final List<LogEvent> loggedEvents = new CopyOnWriteArrayList<>();

    /**
     * Shared by the OSGi runner and by the file, configuration, log and execution handlers, so the
     * settings made at the top of the constructor reach all of them; it is filled before any of
     * those objects is created.
     */
    final ConfigHolder config = new ConfigHolder();
    /**
     * JMX client of the runtime container, used both by the OSGi runner and by the metrics
     * collector.
     */
    final TalendRuntimeClientImpl runtimeClient = new TalendRuntimeClientImpl();
    final MicroserviceClientImpl microserviceClient = new MicroserviceClientImpl();
    /**
     * Takes metrics from both clients and is registered as the listener of the OSGi runner and of
     * the microservice metrics handler, so both kinds of task report into it.
     */
    final MetricsCollectorImpl metricsCollector = new MetricsCollectorImpl();
    final LogsCollectorImpl logsCollector = new LogsCollectorImpl();
    /**
     * Kept as fields, unlike the other handlers, because close has to destroy them.
     */
    final ExecutionHandler executionHandler;
    final OsgiRunner osgiRunner;
    /**
     * The single entry point through which the tests start, query and stop executions.
     */
    final DsRunnerDispatcher runner = new DsRunnerDispatcher();

    /** Ports: [microservices, microservice logs, runtime logs]. */
    EsbEngine(Path home, int[] ports, String runtimeJmxUrl) throws Exception {
        // Both execution folders sit under home, so a second engine built on the same home finds
        // what the first one left there, which the restart tests rely on.
        config.setMsExecutionDir(home.resolve("microservices").toString());
        config.setMsRunningInstanceLimit(1);
        // Microservice ports start at ports[0]; the microservice tests expect the first
        // microservice on exactly that port.
        config.setMsHttpPortRangeStart(ports[0]);
        // Recovery is on for microservices here and for OSGi tasks below; the restart tests expect
        // the previous engine's executions on the same home to be present again.
        config.setMsRecoveryExecute(true);
        config.setMsRunAsUserAllowed("");
        config.setMsLogCollectionEnabled(true);
        config.setMsLogCollectionHost("127.0.0.1");
        // Must equal the port the microservice log collector listens on, which is also ports[1].
        config.setMsLogCollectionPort(ports[1]);
        config.setMsLogCollectionReconnectionDelay(1000);
        config.setOsgiExecutionDir(home.resolve("kars").toString());
        config.setOsgiRecoveryExecute(true);

        // Either a real container's JMX URL or one the microservice tests point at nothing.
        runtimeClient.setServiceUrl(runtimeJmxUrl);
        runtimeClient.setUsername("tesb");
        runtimeClient.setPassword("tesb");
        runtimeClient.setBundlesCheckPeriod(1);
        runtimeClient.setMetricCXFObjectName("org.apache.cxf:type=Metrics.Server,Attribute=Totals,*");
        runtimeClient.setMetricCXFObjectNamePattern("{metricPath}");
        runtimeClient.setMetricCamelObjectName("org.apache.camel:type=context,*");
        runtimeClient.setMetricCamelObjectNamePattern(".*{metricPath}.*");
        runtimeClient.init();
        // The {ms.port} placeholder in the Jolokia URL is left for the port of each microservice.
        microserviceClient.setJolokiaUrl("http://127.0.0.1:{ms.port}/jolokia");
        microserviceClient.setJolokiaUsername("");
        microserviceClient.setJolokiaPassword("");
        microserviceClient.setMetricCXFObjectName("org.apache.cxf:type=Metrics.Server,Attribute=Totals,*");
        microserviceClient.setMetricCamelObjectName("org.apache.camel:type=context,*");
        metricsCollector.setTalendRuntimeClient(runtimeClient);
        metricsCollector.setMicroserviceClient(microserviceClient);

        // Both collectors share this one processor, so runtime and microservice log events alike
        // are recorded before the usual processing; toImmutable keeps a snapshot because the event
        // object handed in may be reused for later events.
        EventLoggingProcessor processor = new EventLoggingProcessor() {
            @Override
            public void processLogEvent(LogEvent logEvent) throws Exception {
                loggedEvents.add(logEvent.toImmutable());
                super.processLogEvent(logEvent);
            }
        };
        // The pause handler gets a mocked ConfigurationAdmin and is fed the OSGi runner's events
        // through the EventAdmin below.
        PauseEventHandler pauseEventHandler = new PauseEventHandler();
        pauseEventHandler.setConfigurationAdmin(mock(ConfigurationAdmin.class));
        OsgiJsonLogEventHandler osgiLogHandler = new OsgiJsonLogEventHandler();
        osgiLogHandler.setPauseEventHandler(pauseEventHandler);
        // Runtime log lines arrive on ports[2], the port EsbKarTest gives the runtime container
        // for its log output.
        logsCollector.setOsgiLogsCollector(collector(ports[2], osgiLogHandler, processor));
        logsCollector.setMsLogsCollector(collector(ports[1], new MsJsonLogEventHandler(), processor));

        osgiRunner = new OsgiRunner(config);
        osgiRunner.setEsbRuntimeClient(runtimeClient);
        osgiRunner.setRuntimeListener(metricsCollector);
        osgiRunner.setLogsCollector(logsCollector);
        // Both posting and sending hand the event straight to the pause handler on the calling
        // thread, so no OSGi event admin is needed.
        osgiRunner.setEventAdmin(new EventAdmin() {
            @Override
            public void postEvent(Event event) {
                pauseEventHandler.handleEvent(event);
            }

            @Override
            public void sendEvent(Event event) {
                pauseEventHandler.handleEvent(event);
            }
        });
        // Initialized only after its client, listener, log collector and event admin are set.
        osgiRunner.init();

        // One FileHandler is shared by the resolution, deployment, configuration, log and
        // execution handlers, so they all work on the same folders from config.
        FileHandler fileHandler = new FileHandler();
        fileHandler.setConfig(config);
        StateHandler stateHandler = new StateHandler();
        stateHandler.setMicroserviceClient(microserviceClient);
        ResolutionHandler resolutionHandler = new ResolutionHandler();
        resolutionHandler.setFileHandler(fileHandler);
        DeploymentHandler deploymentHandler = new DeploymentHandler();
        deploymentHandler.setFileHandler(fileHandler);
        deploymentHandler.setStateHandler(stateHandler);
        ConfigurationHandler configurationHandler = new ConfigurationHandler();
        configurationHandler.setConfig(config);
        configurationHandler.setFileHandler(fileHandler);
        LogHandler logHandler = new LogHandler();
        logHandler.setConfig(config);
        logHandler.setFileHandler(fileHandler);
        logHandler.setMicroserviceLogCollectionConfigurator(new MicroserviceLogCollectionConfigurator());
        MetricsHandler metricsHandler = new MetricsHandler();
        metricsHandler.setMsListener(metricsCollector);
        executionHandler = new ExecutionHandler(config);
        executionHandler.setStateHandler(stateHandler);
        executionHandler.setConfigurationHandler(configurationHandler);
        executionHandler.setFileHandler(fileHandler);
        executionHandler.setLogHandler(logHandler);
        executionHandler.setMetricsHandler(metricsHandler);
        // Initialized after all five of its collaborators are set; it is the one handler with an
        // init here.
        executionHandler.init();
        // The microservice runner only gathers the handlers; no init is called on it.
        MicroserviceRunner microserviceRunner = new MicroserviceRunner();
        microserviceRunner.setStateHandler(stateHandler);
        microserviceRunner.setResolutionHandler(resolutionHandler);
        microserviceRunner.setDeploymentHandler(deploymentHandler);
        microserviceRunner.setConfigurationHandler(configurationHandler);
        microserviceRunner.setLogHandler(logHandler);
        microserviceRunner.setExecutionHandler(executionHandler);

        runner.setMicroserviceRunner(microserviceRunner);
        runner.setOsgiRunner(osgiRunner);
    }

    private static Log4JSocketCollector collector(int port, org.talend.ipaas.rt.dsrunner.log.collector.handlers.LogEventHandler handler,
            EventLoggingProcessor processor) throws Exception {
        Log4JSocketCollector collector = new Log4JSocketCollector();
        collector.setHost("127.0.0.1");
        collector.setPort(port);
        collector.setPoolSize(4);
        collector.setLogEventHandler(handler);
        collector.setProcessor(processor);
        collector.init();
        return collector;
    }

    /** The log events of a task that the engine logged again, whose message has that text. */
    List<LogEvent> loggedEvents(String taskExecutionId, String text) {
        // Comparing from the given id means events with no taskExecutionId in their context are
        // simply left out instead of failing.
        return loggedEvents.stream().filter(e -> taskExecutionId.equals(e.getContextData().getValue("taskExecutionId"))
                && e.getMessage().getFormattedMessage().contains(text)).toList();
    }

    /** Stops as the engine stops (blueprint's destroy methods). */
    @Override
    public void close() throws Exception {
        // Stops the dispatcher first and the clients last, roughly the reverse of construction, so
        // nothing still running calls a client that is already closed.
        runner.destroy();
        executionHandler.destroy();
        osgiRunner.destroy();
        logsCollector.destroy();
        metricsCollector.destroy();
        microserviceClient.close();
        runtimeClient.close();
    }

    /**
     * Every socket stays open until all ports are chosen, so the count ports are distinct; all are
     * closed before returning so the engine and container can bind them.
     */
    static int[] freePorts(int count) throws Exception {
        int[] ports = new int[count];
        ServerSocket[] sockets = new ServerSocket[count];
        for (int i = 0; i < count; i++) {
            sockets[i] = new ServerSocket(0);
            ports[i] = sockets[i].getLocalPort();
        }
        for (ServerSocket socket : sockets) {
            socket.close();
        }
        return ports;
    }
}
