/*
 * Wires the real feature manager, metrics client manager, config DAO and service monitor to mocked
 * Karaf and ConfigurationAdmin services, then flips omc.enabled and checks the installed features,
 * the monitor's readiness and the calls to the metrics owner. Each update of the mocked
 * Configuration replaces the pid and then calls both managers synchronously, so a write made
 * during init reaches them before init returns. start() must run once per test, after any seeding
 * of the pid or of startedFeatures.
 */
package org.talend.ipaas.rt.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;
import java.util.Dictionary;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.karaf.features.Feature;
import org.apache.karaf.features.FeatureState;
import org.apache.karaf.features.FeaturesService;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.talend.ipaas.engine.observability.re.MetricsClientOwner;
import org.talend.ipaas.rt.observability.configurations.dao.ObservabilityConfigDaoImpl;
import org.talend.ipaas.rt.observability.feature.ObservabilityFeatureManager;
import org.talend.ipaas.rt.observability.monitoring.ObservabilityServiceMonitorImpl;
import org.talend.ipaas.rt.observability.re.DefaultMetricsClientManager;

/**
 * The observability beans as pairing.xml wires them; ConfigurationAdmin hands each change of the
 * observability pid to both managed beans.
 */
public class OmcToggleTest {

    /**
     * Names of the features that the mocked FeaturesService reports as Started; a test may seed it
     * before start() to model a feature that is already installed.
     */
    private final Set<String> startedFeatures = new HashSet<>();

    /**
     * The pid's current properties, with string values as a .cfg file gives them; changes made
     * before start() set the state that init sees.
     */
    private final Hashtable<String, Object> pid = new Hashtable<>(Map.of("omc.enabled", "false"));

    private final ObservabilityServiceMonitorImpl monitor = new ObservabilityServiceMonitorImpl();

    private final ObservabilityFeatureManager featureManager = new ObservabilityFeatureManager();

    private final DefaultMetricsClientManager metricsClientManager = new DefaultMetricsClientManager();

    private final MetricsClientOwner owner = mock(MetricsClientOwner.class);

    private final FeaturesService featuresService = mock(FeaturesService.class);

    private final Configuration configuration = mock(Configuration.class);

    private void start() throws Exception {
        // Each read gets a copy, so changing the returned dictionary leaves the pid as it was.
        when(configuration.getProperties()).thenAnswer(c -> new Hashtable<>(pid));
        doAnswer(c -> {
            Dictionary<String, Object> update = c.getArgument(0);
            // The update replaces the whole pid rather than merging into it, so any key missing
            // from the dictionary is dropped.
            pid.clear();
            Collections.list(update.keys()).forEach(k -> pid.put(k, update.get(k)));
            // Both managers receive the same Map copy, the feature manager first.
            Map<String, Object> properties = pid.keySet().stream().collect(Collectors.toMap(Function.identity(), pid::get));
            featureManager.updateOmcFeatures(properties);
            metricsClientManager.updated(properties);
            return null;
        }).when(configuration).update(any(Dictionary.class));
        ConfigurationAdmin admin = mock(ConfigurationAdmin.class);
        when(admin.getConfiguration(anyString())).thenReturn(configuration);

        // Any name resolves to a mock feature whose id is that name.
        when(featuresService.getFeature(anyString())).thenAnswer(c -> {
            Feature feature = mock(Feature.class);
            when(feature.getId()).thenReturn(c.getArgument(0));
            return feature;
        });
        when(featuresService.getState(anyString()))
                .thenAnswer(c -> startedFeatures.contains(c.getArgument(0)) ? FeatureState.Started : FeatureState.Uninstalled);
        // Install and uninstall only add or remove the name, so getState reports Started after an
        // install and Uninstalled otherwise.
        doAnswer(c -> startedFeatures.add(c.getArgument(0))).when(featuresService).installFeature(anyString(), any(EnumSet.class));
        doAnswer(c -> startedFeatures.remove(c.getArgument(0))).when(featuresService).uninstallFeature(anyString(), any(EnumSet.class));

        // The one DAO and the one monitor are shared by both managers.
        ObservabilityConfigDaoImpl dao = new ObservabilityConfigDaoImpl();
        dao.setConfigurationAdmin(admin);
        featureManager.setFeaturesService(featuresService);
        featureManager.setObservabilityConfigDao(dao);
        featureManager.setObservabilityServiceMonitor(monitor);
        metricsClientManager.setObservabilityConfigDao(dao);
        metricsClientManager.setObservabilityServiceMonitor(monitor);
        // Both inits run only after every collaborator is set, and the owner is registered only
        // after both inits.
        featureManager.init();
        metricsClientManager.init();
        metricsClientManager.registerMetricsClientOwner(owner);
    }

    /** As an edit of etc/org.talend.ipaas.rt.observability.cfg does. */
    private void setOmcEnabled(boolean enabled) throws Exception {
        // The edit starts from a copy of the current pid, because update replaces every property.
        Hashtable<String, Object> edited = new Hashtable<>(pid);
        edited.put("omc.enabled", String.valueOf(enabled));
        configuration.update(edited);
    }

    @Test
    public void omcEnabledInstallsTheOmcFeaturesAndStartsTheMetricsOwner() throws Exception {
        start();
        assertTrue(startedFeatures.isEmpty());

        setOmcEnabled(true);
        assertEquals(Set.of("omc-apm"), startedFeatures);
        assertTrue(monitor.isReady());

        setOmcEnabled(false);
        assertTrue(startedFeatures.isEmpty());
        // The owner is started when OMC is enabled and shut down when it is disabled, in that
        // order.
        InOrder order = inOrder(owner);
        order.verify(owner).startMetricsClient();
        order.verify(owner).shutdownMetricsClient();
    }

    /** ConfigurationAdmin may hand the write that init makes back before init returns. */
    @Test
    public void featuresReconciledAtStartLeaveTheMonitorReady() throws Exception {
        // The pid already says enabled before start, so init itself has to bring omc-apm up.
        pid.put("omc.enabled", "true");
        start();
        assertEquals(Set.of("omc-apm"), startedFeatures);
        assertTrue(monitor.isReady());
    }

    @Test
    public void metricsClientStartedAtStartLeavesTheMonitorReady() throws Exception {
        pid.put("omc.enabled", "true");
        // Here the feature already reports Started before init runs, and the monitor must still
        // end up ready.
        startedFeatures.add("omc-apm");
        start();
        assertTrue(monitor.isReady());
    }
}
