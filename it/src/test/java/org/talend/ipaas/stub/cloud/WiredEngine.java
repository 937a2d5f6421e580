/*
 * Builds the engine's pairing side by hand with setters, around an in-memory ConfigurationAdmin
 * whose Configuration mocks read and write one shared pids map, so a test can seed the etc/ pids
 * and later inspect what pairing stored. The constructor seeds the pids and wires the keypair
 * manager, pairing client and managers into the agent. It gives the agent and the same pairing
 * client to the heartbeat sender and initializes the scheduler last. stop() destroys scheduler,
 * sender and agent in that order.
 */
package org.talend.ipaas.stub.cloud;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.karaf.bundle.core.BundleService;
import org.apache.karaf.features.FeaturesService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.talend.ipaas.engine.impl.ExecutionInfoStoreImpl;
import org.talend.ipaas.rt.amqsource.EventSource;
import org.talend.ipaas.rt.common.impl.EngineGsonSerializer;
import org.talend.ipaas.rt.flow.container.ContainerStatisticsActivation;
import org.talend.ipaas.rt.flow.container.karaf.EngineBootChecker;
import org.talend.ipaas.rt.flow.container.karaf.KarafFeatureManager;
import org.talend.ipaas.rt.heartbeat.HeartbeatSenderScheduler;
import org.talend.ipaas.rt.heartbeat.RemoteHeartbeatSender;
import org.talend.ipaas.rt.keypair.manager.impl.KeypairManagerImpl;
import org.talend.ipaas.rt.observability.monitoring.ObservabilityServiceMonitorImpl;
import org.talend.ipaas.rt.pairing.agent.impl.ConfigurationManager;
import org.talend.ipaas.rt.pairing.agent.impl.FlowContainerManagerImpl;
import org.talend.ipaas.rt.pairing.agent.impl.PairingAgent;
import org.talend.ipaas.rt.pairing.client.PairingServiceClient;

/**
 * The engine's pairing part wired as OSGI-INF/blueprint/pairing.xml wires it, with Karaf's services
 * stood in for: ConfigurationAdmin keeps the pids in a map, the features service and the parts that
 * PairingAgent drives (event source, statistics) are mocks. Heartbeats every second.
 */
final class WiredEngine {

    /**
     * Pid to properties, the single store behind every Configuration mock handed out, so an update
     * through one is seen by later getConfiguration calls and by pid().
     */
    final Map<String, Hashtable<String, Object>> pids = new ConcurrentHashMap<>();

    final FeaturesService featuresService = mock(FeaturesService.class);

    /**
     * Mock, so a test can stub or verify what the agent asks of the event source and statistics.
     */
    final EventSource eventSource = mock(EventSource.class);

    final ContainerStatisticsActivation statistics = mock(ContainerStatisticsActivation.class);

    final ExecutionInfoStoreImpl executionInfoStore = new ExecutionInfoStoreImpl();

    final PairingAgent agent = new PairingAgent();

    final RemoteHeartbeatSender heartbeatSender = new RemoteHeartbeatSender();

    final HeartbeatSenderScheduler scheduler = new HeartbeatSenderScheduler();

    /**
     * @param etc the pids of the engine's etc/ folder
     */
    WiredEngine(String pairingServiceUrl, Map<String, Map<String, String>> etc) throws Exception {
        // Each etc map is copied into its own Hashtable, so later updates never write into the
        // caller's maps; a null value in etc makes this throw, as Hashtable refuses nulls.
        etc.forEach((pid, properties) -> pids.put(pid, new Hashtable<>(properties)));
        // Put after the etc pids, so it replaces that pid wholesale: an etc entry for
        // org.talend.ipaas.rt.pairing.client loses every property but pairing.service.url.
        pids.put("org.talend.ipaas.rt.pairing.client", new Hashtable<>(Map.of("pairing.service.url", pairingServiceUrl)));
        ConfigurationAdmin configurationAdmin = configurationAdmin();
        BundleContext bundleContext = mock(BundleContext.class);
        Bundle bundle = mock(Bundle.class);
        // Without these stubs Mockito would answer null for the bundle's version and for the list
        // of bundles; here they are 1.0.0 and an empty array.
        when(bundle.getVersion()).thenReturn(new Version("1.0.0"));
        when(bundleContext.getBundle()).thenReturn(bundle);
        when(bundleContext.getBundles()).thenReturn(new Bundle[0]);
        BundleService bundleService = mock(BundleService.class);

        executionInfoStore.init();
        KeypairManagerImpl keypairManager = new KeypairManagerImpl();
        keypairManager.setConfigurationAdmin(configurationAdmin);
        keypairManager.init();
        PairingServiceClient pairingServiceClient = new PairingServiceClient(pairingServiceUrl, bundleContext);
        ConfigurationManager configurationManager = new ConfigurationManager();
        configurationManager.setConfigurationAdmin(configurationAdmin);
        KarafFeatureManager featureManager = new KarafFeatureManager();
        featureManager.setFeaturesService(featuresService);
        featureManager.setBundleService(bundleService);
        featureManager.setBundleContext(bundleContext);
        EngineBootChecker engineBootChecker = new EngineBootChecker();
        engineBootChecker.setBundleService(bundleService);
        engineBootChecker.setBundleContext(bundleContext);
        FlowContainerManagerImpl flowContainerManager = new FlowContainerManagerImpl();
        flowContainerManager.setBundleContext(bundleContext);
        flowContainerManager.setFeaturesService(featuresService);
        flowContainerManager.setFeatureManager(featureManager);
        flowContainerManager.setEngineFeature("remote-engine-agent");
        flowContainerManager.setAmqFeature("activemq-client");

        agent.setFlowContainerManager(flowContainerManager);
        agent.setPairingService(pairingServiceClient);
        agent.setConfigurationManager(configurationManager);
        agent.setKeypairManager(keypairManager);
        agent.setSerializer(new EngineGsonSerializer());
        // Read from the seeded pids: with no agent pid, or one without remote.engine.id, pid()
        // gives an empty Hashtable and the id is the empty string.
        agent.setRemoteEngineId((String) pid("org.talend.ipaas.rt.pairing.agent").getOrDefault("remote.engine.id", ""));
        agent.setPairingIntervalDelay(1);
        agent.setEngineBootChecker(engineBootChecker);
        agent.setObservabilityServiceMonitor(new ObservabilityServiceMonitorImpl());
        agent.setEventSource(eventSource);
        agent.setContainerStatisticsActivation(statistics);

        heartbeatSender.setPairingService(pairingServiceClient);
        heartbeatSender.setEngineStateProcessor(agent);
        heartbeatSender.setHeartbeatInterval(1);
        heartbeatSender.setFlowContainerManager(flowContainerManager);
        heartbeatSender.setEngineInstanceInfo(executionInfoStore);
        heartbeatSender.setConfigurationAdmin(configurationAdmin);
        scheduler.setHeartbeatProcessor(heartbeatSender);
        // Last, once the heartbeat sender it drives has all its collaborators set.
        scheduler.init();
    }

    /** The pid's properties, empty when it has none. */
    Map<String, Object> pid(String pid) {
        // A stored pid comes back as the live Hashtable, so changes to it reach the
        // configurations; an absent one gets a fresh empty Hashtable that is not stored, so writes
        // to it are lost.
        return pids.getOrDefault(pid, new Hashtable<>());
    }

    /** As the blueprint container does when the engine stops. */
    void stop() throws Exception {
        // Scheduler first, so it stops driving the sender before the sender and then the agent are
        // destroyed.
        scheduler.destroy();
        heartbeatSender.destroy();
        agent.destroy();
    }

    private ConfigurationAdmin configurationAdmin() throws Exception {
        ConfigurationAdmin admin = mock(ConfigurationAdmin.class);
        // Both overloads answer alike, with a new Configuration mock per call bound to the pid;
        // the location argument of the second is ignored.
        when(admin.getConfiguration(anyString())).thenAnswer(call -> configuration(call.getArgument(0)));
        when(admin.getConfiguration(anyString(), any())).thenAnswer(call -> configuration(call.getArgument(0)));
        return admin;
    }

    private Configuration configuration(String pid) throws Exception {
        Configuration configuration = mock(Configuration.class);
        // A copy per call, so callers that change the returned properties leave the map alone
        // until they call update; null for an unknown pid, as ConfigurationAdmin reports a
        // configuration that has never been updated.
        when(configuration.getProperties()).thenAnswer(c -> pids.containsKey(pid) ? new Hashtable<>(pids.get(pid)) : null);
        doAnswer(c -> {
            Dictionary<String, Object> properties = c.getArgument(0);
            Hashtable<String, Object> stored = new Hashtable<>();
            // The stored entries are exactly the new dictionary's: with {a, b} stored for a pid,
            // update({a}) leaves only a, as nothing is merged.
            Collections.list(properties.keys()).forEach(k -> stored.put(k, properties.get(k)));
            return pids.put(pid, stored);
        }).when(configuration).update(any(Dictionary.class));
        return configuration;
    }
}
