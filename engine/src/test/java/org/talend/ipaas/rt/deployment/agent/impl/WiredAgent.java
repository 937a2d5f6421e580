/*
 * Builds a job agent inside the test JVM and lets tests act as the cloud. An ActiveMQ broker,
 * reached over the vm transport, carries two queues. The AMQ event source feeds engine-input to an
 * InputProcessor, which hands deployments to the FlowDeployer; the deployer runs jobs through the
 * task controller and job server client factories. The agent's DispatcherEngineClient replies on
 * the dispatcher queue, and a JMS listener on a separate connection decodes those replies into a
 * blocking queue that await and drain read. close undoes the setup in roughly reverse order.
 */
package org.talend.ipaas.rt.deployment.agent.impl;

import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.jms.pool.PooledConnectionFactory;
import org.apache.karaf.system.SystemService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.cm.ConfigurationAdmin;
import org.talend.ipaas.engine.impl.ExecutionInfoStoreImpl;
import org.talend.ipaas.engine.observability.ObservabilityService;
import org.talend.ipaas.model.metadata.execution.Destination;
import org.talend.ipaas.rt.amqsource.impl.AMQEventSourceEngine;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.event.impl.EngineEventFactory;
import org.talend.ipaas.rt.common.impl.EngineGsonSerializer;
import org.talend.ipaas.rt.deployment.agent.impl.controller.TaskControllerFactoryImpl;
import org.talend.ipaas.rt.dispatcher.client.DispatcherEngineClient;
import org.talend.ipaas.rt.flow.container.ContainerStatusUpdateTrigger;
import org.talend.ipaas.rt.flow.container.JobExecutionLifecycle;
import org.talend.ipaas.rt.jobserver.client.AbstractLogSocketServer;
import org.talend.ipaas.rt.jobserver.client.JobExecutionLogContextHolder;
import org.talend.ipaas.rt.jobserver.client.JobServerClientFactoryImpl;
import org.talend.ipaas.rt.jobserver.client.Log4j2SocketServer;
import org.talend.ipaas.rt.jobserver.client.Log4jSocketServer;
import org.talend.ipaas.rt.jobserver.client.StdOutErrTailExtractor;
import org.talend.ipaas.rt.keypair.manager.KeypairManager;

/**
 * The job agent wired as OSGI-INF/blueprint/jobs.xml wires it, on a broker in this JVM, with the job
 * server stand-in running the sample job (stubs/sample-job) served from a folder. The cloud's side:
 * {@link #send} puts an event on the input queue, {@link #await} takes the events of the response
 * queue. Karaf's SystemService and the key pair manager (it "decrypts" ENC(x) to x) are mocks; at
 * most 2 job tasks at once. The rejected rows go through {@link #dataUploader}, whose data transfer
 * client a test sets.
 */
public final class WiredAgent implements AutoCloseable {

    /**
     * The one account given to the deployer, data uploader and input processor; the tests expect
     * events of other accounts to be ignored.
     */
    public static final String ACCOUNT = "acc-1";

    /**
     * Mocked, so shutdown and halt calls only get recorded; tests verify halt on it.
     */
    public final SystemService systemService = mock(SystemService.class);

    public final ExecutionInfoStoreImpl executionInfoStore = new ExecutionInfoStoreImpl();

    public final FlowDeployerImpl flowDeployer = new FlowDeployerImpl();

    public final DataUploaderImpl dataUploader = new DataUploaderImpl();

    /**
     * Filled by the JMS listener thread, read by await and drain, and refilled by await with the
     * events it skipped.
     */
    private final BlockingQueue<Event> responses = new LinkedBlockingQueue<>();

    /**
     * Shared by both log socket servers, the log context holder and the data uploader.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final BrokerService broker = new BrokerService();

    private final AMQEventSourceEngine eventSource = new AMQEventSourceEngine();

    private final JobExecutionLogContextHolder logContextHolder = new JobExecutionLogContextHolder();

    private final Connection cloud;

    /**
     * File URI of the job zip copied into karafBase/jobs, used as the artifact URL of every deploy
     * event.
     */
    private final String jobUrl;

    public WiredAgent(Path karafBase) throws Exception {
        // Both Karaf folders point at the test folder; close clears the two properties.
        System.setProperty("karaf.base", karafBase.toString());
        System.setProperty("karaf.data", karafBase.toString());
        Path jobs = Files.createDirectories(karafBase.resolve("jobs"));
        // The zip path comes from the sample.job.zip system property, which the test run has to
        // set; the properties file beside it names project, job and checksum.
        Files.copy(Paths.get(System.getProperty("sample.job.zip")), jobs.resolve("sample_job.zip"));
        Files.writeString(jobs.resolve("sample_job.properties"), "project_name=demo\njob_name=sample_job\nchecksum=0\n");
        jobUrl = jobs.resolve("sample_job.zip").toUri().toString();

        broker.setBrokerName("agent");
        // Kept in memory, with no JMX and no shutdown hook, so the broker stops only through
        // close.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.start();
        // create=false makes the vm transport connect to the broker named agent started just above
        // instead of creating one, so the broker has to be started first.
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("vm://agent?create=false");
        connectionFactory.setConsumerExpiryCheckEnabled(false);
        PooledConnectionFactory pool = new PooledConnectionFactory();
        pool.setConnectionFactory(connectionFactory);
        eventSource.setConnectionFactory(pool);
        eventSource.setEventSerializer(new EngineGsonSerializer());
        eventSource.setEngineEventExpiryCheckEnabled(true);
        DispatcherEngineClient dispatcher = new DispatcherEngineClient();
        // The agent's replies go to the dispatcher queue, which the cloud connection below listens
        // on.
        dispatcher.setResponseQueue("dispatcher");
        dispatcher.setEventSource(eventSource);
        dispatcher.setEventFactory(new EngineEventFactory());

        JobExecutionLifecycle lifecycle = mock(JobExecutionLifecycle.class);
        Log4jSocketServer log4jServer = new Log4jSocketServer();
        Log4j2SocketServer log4j2Server = new Log4j2SocketServer();
        // Both servers bind to the loopback address, use the shared executor and mask sensitive
        // values, which the connection test checks in the job log.
        for (AbstractLogSocketServer<?> server : List.of(log4jServer, log4j2Server)) {
            server.setHost("127.0.0.1");
            server.setExecutor(executor);
            server.setMaskSensitiveValues(true);
        }
        logContextHolder.setExecutor(executor);
        logContextHolder.setJobExecutionLifecycle(lifecycle);
        logContextHolder.setLog4jSocketServer(log4jServer);
        logContextHolder.setLog4j2SocketServer(log4j2Server);
        logContextHolder.setMaskSensitiveValues(true);
        logContextHolder.init();
        String serverPid = "org.talend.remote.jobserver.server";
        ConfigurationAdmin configurationAdmin = mock(ConfigurationAdmin.class, RETURNS_DEEP_STUBS);
        // The deep stubs answer the job server configuration lookup with file port 8001, command
        // port 8000 and secure contexts off.
        when(configurationAdmin.getConfiguration(serverPid, null).getProperties()).thenReturn(new Hashtable<>(Map.of(
                serverPid + ".TalendJobServer.FILE_SERVER_PORT", "8001",
                serverPid + ".TalendJobServer.COMMAND_SERVER_PORT", "8000",
                "org.talend.remote.jobserver.commons.config.JobServerConfiguration.SECURE_CONTEXTS", "false")));
        JobServerClientFactoryImpl jobServerClientFactory = new JobServerClientFactoryImpl();
        jobServerClientFactory.setMdcHolder(logContextHolder);
        jobServerClientFactory.setStdOutErrTailExtractor(new StdOutErrTailExtractor());
        jobServerClientFactory.setConfigurationAdmin(configurationAdmin);
        jobServerClientFactory.setDefaultJobLogLevel("INFO");
        jobServerClientFactory.setMaskSensitiveValues(true);
        jobServerClientFactory.setJobExecutionLifecycle(lifecycle);
        jobServerClientFactory.init();

        TaskControllerFactoryImpl taskControllerFactory = new TaskControllerFactoryImpl();
        taskControllerFactory.setListener(flowDeployer);
        taskControllerFactory.setConnectionProvider(flowDeployer);
        taskControllerFactory.setJobServerClientFactory(jobServerClientFactory);
        taskControllerFactory.setLockSameTaskJobsParallelDeployment(true);

        KeypairManager keypairManager = mock(KeypairManager.class);
        when(keypairManager.getCryptVersion()).thenReturn("V1");
        // The regex is anchored at both ends, so only a value wrapped whole in ENC(...) is
        // unwrapped and any other string comes back unchanged.
        when(keypairManager.decryptAtContainer(org.mockito.ArgumentMatchers.anyString()))
                .thenAnswer(call -> call.<String>getArgument(0).replaceAll("^ENC\\((.*)\\)$", "$1"));
        BundleContext bundleContext = mock(BundleContext.class);
        Bundle bundle = mock(Bundle.class);
        when(bundle.getVersion()).thenReturn(new Version("1.0.0"));
        when(bundleContext.getBundle()).thenReturn(bundle);
        JobContextMetricInfoImpl jobContextMetricInfo = new JobContextMetricInfoImpl();
        jobContextMetricInfo.setObservabilityService(mock(ObservabilityService.class));
        dataUploader.setDispatcher(dispatcher);
        dataUploader.setAccountId(ACCOUNT);
        dataUploader.setContainerId("engine-1");
        dataUploader.setExecutor(executor);
        executionInfoStore.init();
        flowDeployer.setBundleContext(bundleContext);
        flowDeployer.setDispatcher(dispatcher);
        flowDeployer.setCsuTrigger(mock(ContainerStatusUpdateTrigger.class));
        flowDeployer.setKeypairManager(keypairManager);
        flowDeployer.setScheduledExecutor(new ScheduledThreadPoolExecutor(2));
        flowDeployer.setEngineJavaVersionsInfo(new EngineJavaVersionsInfo());
        flowDeployer.setJobControllerFactory(taskControllerFactory);
        flowDeployer.setAccountId(ACCOUNT);
        flowDeployer.setContainerId("engine-1");
        flowDeployer.setJobContextMetricInfo(jobContextMetricInfo);
        flowDeployer.setDataUploader(dataUploader);
        // 2 seconds of waiting for connection parameters, the timeout the no-answer test relies
        // on, and 60 seconds per deployment.
        flowDeployer.setWaitForConnectionParamsTimeout(2);
        flowDeployer.setFlowDeploymentTimeout(60);
        flowDeployer.setMaxDeployedFlows(2);
        flowDeployer.setExecutionInfoStore(executionInfoStore);
        // The one store serves as both execution info store and engine instance info.
        flowDeployer.setEngineInstanceInfo(executionInfoStore);
        flowDeployer.setJobExecutionLifecycle(lifecycle);
        // init runs after every setter and before the listener starts, because input events reach
        // the deployer from then on.
        flowDeployer.init();

        InputProcessor inputProcessor = new InputProcessor();
        inputProcessor.setSystemService(systemService);
        inputProcessor.setFlowDeployer(flowDeployer);
        inputProcessor.setAccountId(ACCOUNT);
        // Two consumers read engine-input, so two input events can be processed at the same time.
        eventSource.prepareToBind(inputProcessor, Map.of("queueName", "engine-input", "numberOfConsumers", "2"));
        eventSource.startListener();

        cloud = connectionFactory.createConnection();
        Session session = cloud.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Each reply is decoded with a new serializer; a decoding failure is rethrown as
        // IllegalStateException.
        session.createConsumer(session.createQueue("dispatcher")).setMessageListener(message -> {
            try {
                responses.add(new EngineGsonSerializer().eventFromJSON(((TextMessage) message).getText()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Starting the connection begins delivery to the listener; no reply is received before
        // this.
        cloud.start();
    }

    /**
     * A deploy event of the sample job for a new execution of the task, with the given context.
     */
    public DeployEvent deployEvent(String task, Map<String, String> context) {
        DeployEvent event = new EngineEventFactory().createEvent(DeployEvent.class);
        event.setAccountId(ACCOUNT);
        event.setFlowID(task);
        event.setFlowVersion("0.1");
        // A random execution id on each call keeps executions on the shared agent apart; the
        // tests' filters rely on it.
        event.setFlowExecutionId(UUID.randomUUID().toString());
        event.setFlowDestination(Destination.REMOTE_ENGINE);
        event.setArtifactURL(jobUrl);
        // A single deploy attempt and a single fast redeploy attempt.
        event.setMaxDeployAttempts(1);
        event.setMaxFastRedeployAttempts(1);
        event.setContext(context);
        return event;
    }

    public void send(Event event) throws Exception {
        // A short-lived session for each send; closing it also closes the producer it created.
        try (Session session = cloud.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
            session.createProducer(session.createQueue("engine-input"))
                    .send(session.createTextMessage(new EngineGsonSerializer().toJSON(event)));
        }
    }

    /**
     * The first event of the response queue that matches, within 20 seconds; the others are kept.
     */
    public <T extends Event> T await(Class<T> type, Predicate<T> condition) throws InterruptedException {
        List<Event> seen = new ArrayList<>();
        try {
            // The deadline is 20 seconds from now. Each poll waits for the time left, at least 1
            // ms, so the loop ends without a match only once the deadline has passed.
            long end = System.currentTimeMillis() + 20_000;
            for (Event event; (event = responses.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;) {
                if (type.isInstance(event) && condition.test(type.cast(event))) {
                    return type.cast(event);
                }
                seen.add(event);
            }
            // fail always throws, so this return never completes; the message lists the events
            // that were skipped.
            return fail("no such " + type.getSimpleName() + " among " + seen);
        } finally {
            // Whether a match was found, none came or the wait was interrupted, skipped events go
            // back to the tail of the queue, so their order relative to newer replies can change.
            responses.addAll(seen);
        }
    }

    /**
     * The response events received so far, taken off the queue.
     */
    public List<Event> drain() {
        List<Event> events = new ArrayList<>();
        // Moves every queued reply into the list and leaves the queue empty.
        responses.drainTo(events);
        return events;
    }

    /**
     * Whether a process of the sample job runs.
     */
    public static boolean jobRuns() {
        // Searches all descendant processes of the test JVM for a live one whose command line
        // contains sample_job; a process without a visible command line counts as not running.
        return ProcessHandle.current().descendants()
                .anyMatch(p -> p.isAlive() && p.info().commandLine().orElse("").contains("sample_job"));
    }

    public static void waitFor(BooleanSupplier condition) {
        // Checks up to 200 times with 100 ms pauses, about 20 seconds, then once more, and fails
        // if the condition is still false. After an interrupt the flag is set again, so every
        // later sleep fails at once and the remaining checks run without pause.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!condition.getAsBoolean()) {
            fail("condition not met in 20 seconds");
        }
    }

    @Override
    public void close() throws Exception {
        // Input consumption stops first, so no event reaches the deployer while it is destroyed;
        // the broker stops only after its JMS users are closed.
        eventSource.removeListenerAndConnection();
        cloud.close();
        flowDeployer.destroy();
        logContextHolder.destroy();
        broker.stop();
        System.clearProperty("karaf.base");
        System.clearProperty("karaf.data");
    }
}
