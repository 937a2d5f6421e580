/*
 * Wires JobContextMetricInfoImpl onto a real DefaultObservabilityService and
 * ObservabilityConfigDaoImpl, both backed by one deep-stubbed ConfigurationAdmin, and checks the
 * JVM arguments built for a deploy event. The admin turns the feature on, supplies a host, returns
 * null properties for the job context config and lists one pax web configuration. Its HTTP port
 * must appear as the port argument.
 */
package org.talend.ipaas.rt.deployment.agent.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.impl.EngineEventFactory;
import org.talend.ipaas.rt.observability.DefaultObservabilityService;
import org.talend.ipaas.rt.observability.configurations.dao.ObservabilityConfigDaoImpl;

/**
 * The JVM arguments of a job with OMC on for the jobs (JobContextMetricInfoImpl on the observability
 * service, as jobs.xml and pairing.xml wire them), on an engine that has no job context settings.
 */
public class JobMetricsArgumentsTest {

    @Test
    public void aJobGetsTheOmcArgumentsWithoutJobContextSettings() throws Exception {
        // RETURNS_DEEP_STUBS lets each getConfiguration(pid).getProperties() chain be stubbed in
        // one statement per pid.
        ConfigurationAdmin admin = mock(ConfigurationAdmin.class, RETURNS_DEEP_STUBS);
        when(admin.getConfiguration("org.talend.ipaas.rt.observability").getProperties())
                .thenReturn(new Hashtable<>(Map.of("omc.enabled", "true")));
        when(admin.getConfiguration("org.talend.ipaas.rt.observability.omc").getProperties())
                .thenReturn(new Hashtable<>(Map.of("omc.host", "127.0.0.1")));
        // Null properties model the missing job context settings; arguments must be produced all
        // the same.
        when(admin.getConfiguration("org.talend.ipaas.rt.observability.jobContextConfig").getProperties()).thenReturn(null);
        Configuration paxWeb = mock(Configuration.class);
        when(paxWeb.getProperties()).thenReturn(new Hashtable<>(Map.of("org.osgi.service.http.port", "18080")));
        // The filter finds the pax web configuration, and its port 18080 is expected in the omc
        // port argument.
        when(admin.listConfigurations("(service.pid=org.ops4j.pax.web)")).thenReturn(new Configuration[] { paxWeb });
        ObservabilityConfigDaoImpl dao = new ObservabilityConfigDaoImpl();
        dao.setConfigurationAdmin(admin);
        DefaultObservabilityService observability = new DefaultObservabilityService();
        observability.setConfigurationAdmin(admin);
        observability.setObservabilityConfigDao(dao);
        JobContextMetricInfoImpl jobContextMetricInfo = new JobContextMetricInfoImpl();
        jobContextMetricInfo.setObservabilityService(observability);
        DeployEvent deploy = new EngineEventFactory().createEvent(DeployEvent.class);
        // Only the flow id is set on the event; it is expected as the task_id metrics context
        // argument.
        deploy.setFlowID("task-1");

        List<String> arguments = jobContextMetricInfo.collectJobContextMetricInfo(deploy);
        // The whole list serves as the failure message, so a missing argument shows what was built
        // instead.
        assertTrue(arguments.contains("-Daudit.observability.metrics.context.task_id=task-1"), arguments.toString());
        assertTrue(arguments.containsAll(List.of("-Daudit.observability.omc.host=127.0.0.1", "-Daudit.observability.omc.port=18080",
                "-Daudit.enabled=true")), arguments.toString());
    }
}
