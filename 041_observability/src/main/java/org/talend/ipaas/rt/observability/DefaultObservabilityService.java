/*
 * Builds the metrics client settings for the remote engine and for jobs, and lists the job context
 * keys that are switched on, all from OSGi Configuration Admin. Both build methods share one path:
 * the main settings, read through the config DAO, go to a predicate that decides whether metrics
 * are on. When they are, host, push frequency and allow list come from the OMC pid and the port
 * from the web container configuration, found by a service.pid filter. Both collaborators are
 * injected by setters and must be set before any public method runs.
 */
package org.talend.ipaas.rt.observability;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.observability.ObservabilityService;
import org.talend.ipaas.engine.observability.property.MetricsClientConfiguration;
import org.talend.ipaas.engine.observability.property.MetricsClientConfigurationDefinition;
import org.talend.observability.common.configuration.dao.ObservabilityConfigDao;
import org.talend.observability.common.model.exception.ObservabilityConfigurationException;
import org.talend.observability.common.model.property.BooleanProperty;
import org.talend.observability.common.model.property.CollectionProperty;
import org.talend.observability.common.model.property.NumericProperty;
import org.talend.observability.common.model.property.StringProperty;

public class DefaultObservabilityService implements ObservabilityService {

    private static final Logger log = LoggerFactory.getLogger(DefaultObservabilityService.class);

    public static final String OBSERVABILITY_OMC_CONFIGURATION_PID = "org.talend.ipaas.rt.observability.omc";

    public static final String OBSERVABILITY_JOBS_CONFIGURATION_PID = "org.talend.ipaas.rt.observability.jobContextConfig";

    /**
     * The port is read from this pid, the web container's configuration, not from the OMC pid.
     */
    public static final String OMC_REST_COLLECTOR_PORT_CONFIGURATION_PID = "org.ops4j.pax.web";

    /**
     * Formatted with a pid, for example "(service.pid=org.ops4j.pax.web)", and passed to
     * listConfigurations as an LDAP filter.
     */
    static final String SERVICE_PID_FILTER = "(service.pid=%s)";

    /**
     * Matched case-insensitively but removed by length, so "Karaf/jobName" set to "true" yields
     * "jobName" with its original case kept.
     */
    static final String JOB_CONTEXT_KEY_PREFIX = "karaf/";

    private ConfigurationAdmin configurationAdmin;

    private ObservabilityConfigDao observabilityConfigDao;

    @Override
    public MetricsClientConfigurationDefinition buildRemoteEngineMetricsClientConfiguration() {
        // Requires both the global OMC flag and the remote engine flag in the main settings.
        return buildMetricsClientConfiguration(this::isEnabledForRemoteEngine);
    }

    @Override
    public MetricsClientConfigurationDefinition buildJobMetricsClientConfiguration() {
        // Requires both the global OMC flag and the jobs flag in the main settings.
        return buildMetricsClientConfiguration(this::isEnabledForJobs);
    }

    @Override
    public Set<String> getJobContextInfoKeys() {
        // Configuration Admin returns null properties for a configuration that was never updated:
        // no keys then.
        Dictionary<String, Object> properties = getAllPropertiesFromBundleConfiguration(OBSERVABILITY_JOBS_CONFIGURATION_PID);

        Set<String> jobContextConfigKeys = new HashSet<>();
        Enumeration<String> rawKeys = null == properties ? Collections.emptyEnumeration() : properties.keys();
        while (rawKeys.hasMoreElements()) {
            String rawKey = rawKeys.nextElement();
            // The value is cast to String, so it must be stored as text; Boolean.parseBoolean
            // accepts only "true" in any case, so "yes", "1" or null leave the key out.
            if (rawKey.toLowerCase().startsWith(JOB_CONTEXT_KEY_PREFIX) && Boolean.parseBoolean((String) properties.get(rawKey))) {
                jobContextConfigKeys.add(computeJobContextInfoKey(rawKey));
            }
        }

        return jobContextConfigKeys;
    }

    private boolean isEnabledForJobs(Dictionary<String, Object> mainProperties) {
        return isOmcEnabled(mainProperties) && isOmcJobsEnabled(mainProperties);
    }

    private boolean isOmcEnabled(Dictionary<String, Object> mainProperties) {
        return BooleanProperty.OMC_ENABLED.getValueOrDefault(mainProperties);
    }

    /**
     * Configuration Admin creates an empty configuration for an unknown pid, so a missing file
     * gives null properties rather than an exception.
     */
    private Dictionary<String, Object> getAllPropertiesFromBundleConfiguration(String pid) {
        try {
            return configurationAdmin.getConfiguration(pid).getProperties();
        } catch (IOException | SecurityException e) {
            throw new ObservabilityConfigurationException("Unable to read cfg file with pid = " + pid, e);
        }
    }

    /**
     * Main settings come through the DAO, which reads its own pid and wraps the result, instead of
     * going to Configuration Admin directly.
     */
    private Dictionary<String, Object> getAllPropertiesFromMainBundleConfiguration() {
        return observabilityConfigDao.getConfig().toDictionary();
    }

    private boolean isOmcJobsEnabled(Dictionary<String, Object> mainProperties) {
        return BooleanProperty.OMC_JOBS_ENABLED.getValueOrDefault(mainProperties);
    }

    private boolean isEnabledForRemoteEngine(Dictionary<String, Object> properties) {
        return isOmcEnabled(properties) && isOmcReEnabled(properties);
    }

    private boolean isOmcReEnabled(Dictionary<String, Object> mainProperties) {
        return BooleanProperty.OMC_REMOTE_ENGINE_ENABLED.getValueOrDefault(mainProperties);
    }

    private String getOmcHost(Dictionary<String, Object> omcProperties) {
        return StringProperty.OMC_HOST.getValueOrDefault(omcProperties);
    }

    /**
     * The port is looked up on every call, and only when metrics are enabled, so a missing web
     * configuration fails only then.
     */
    private int getOmcPort() {
        return NumericProperty.OMC_PORT
                .getValueOrDefault(getAllPropertiesFromExternalConfiguration(OMC_REST_COLLECTOR_PORT_CONFIGURATION_PID));
    }

    /**
     * Unlike getConfiguration, this lists existing configurations and never creates one, so none
     * found is an error.
     */
    private Dictionary<String, Object> getAllPropertiesFromExternalConfiguration(String configurationPid) {
        try {
            Configuration[] matchingConfigurations =
                    configurationAdmin.listConfigurations(String.format(SERVICE_PID_FILTER, configurationPid));
            if (matchingConfigurations == null || matchingConfigurations.length == 0) {
                throw new ObservabilityConfigurationException("No configuration found for pid = " + configurationPid);
            }
            // With several matches, the first element in the order Configuration Admin returns is
            // used.
            if (matchingConfigurations.length > 1) {
                log.info("Multiple configurations ({}) found for pid = {}", matchingConfigurations.length, configurationPid);
            }
            return matchingConfigurations[0].getProperties();
        } catch (IOException | InvalidSyntaxException e) {
            throw new ObservabilityConfigurationException("Unable to read cfg file with pid = " + configurationPid, e);
        }
    }

    private int getPushFrequencyMs(Dictionary<String, Object> omcProperties) {
        return NumericProperty.PUSH_FREQUENCY_MS.getValueOrDefault(omcProperties);
    }

    private Set<String> getAllowList(Dictionary<String, Object> omcProperties) {
        return CollectionProperty.JVM_ALLOWLIST.getValueOrDefault(omcProperties);
    }

    private MetricsClientConfigurationDefinition buildMetricsClientConfiguration(
            Function<Dictionary<String, Object>, Boolean> condition) {
        // Both dictionaries are read before the condition is checked, so a read failure on the OMC
        // pid throws even when metrics are off.
        Dictionary<String, Object> mainProperties = getAllPropertiesFromMainBundleConfiguration();
        Dictionary<String, Object> omcProperties = getAllPropertiesFromBundleConfiguration(OBSERVABILITY_OMC_CONFIGURATION_PID);

        if (condition.apply(mainProperties)) {
            return new MetricsClientConfiguration(true, getOmcHost(omcProperties), getOmcPort(),
                    getPushFrequencyMs(omcProperties), getAllowList(omcProperties));
        }

        // The disabled result carries only the flag; host, port, frequency and allow list are
        // never read.
        return new MetricsClientConfiguration(false);
    }

    private String computeJobContextInfoKey(String rawKey) {
        return rawKey.substring(JOB_CONTEXT_KEY_PREFIX.length());
    }

    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    public void setObservabilityConfigDao(ObservabilityConfigDao observabilityConfigDao) {
        this.observabilityConfigDao = observabilityConfigDao;
    }
}
