/*
 * Watches the OMC configuration and asks the metrics client manager to refresh the client when the
 * JVM allowlist or the push frequency changes. init seeds an OMCConfig baseline from
 * ConfigurationAdmin. Each updated call compares the incoming properties with that baseline,
 * triggers the refresh if needed, and then overwrites the baseline. ConfigurationAdmin and the
 * manager must be injected before init and updated run.
 */
package org.talend.ipaas.rt.observability.re;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.observability.re.MetricsClientManager;
import org.talend.ipaas.rt.observability.status.OMCConfig;

public class OMCConfigListener {

    private static final Logger log = LoggerFactory.getLogger(OMCConfigListener.class);

    private OMCConfig previousConfiguration = new OMCConfig();

    private MetricsClientManager metricsClientManager;

    private ConfigurationAdmin configurationAdmin;

    public void init() throws IOException {
        Configuration configuration = configurationAdmin.getConfiguration("org.talend.ipaas.rt.observability.omc");
        // Under the OSGi Configuration Admin API, getProperties is null for a configuration that
        // has never been given properties. In that case the baseline keeps its defaults.
        if (configuration != null && configuration.getProperties() != null){
            Dictionary<String, Object> dict = configuration.getProperties();
            // The Dictionary is copied into a Map so it can be handed to the same method updated
            // uses.
            Map<String, Object> properties = Collections.list(dict.keys())
                    .stream()
                    .collect(Collectors.toMap(Function.identity(), dict::get));
            previousConfiguration.updateConfigWithProperties(properties);
        } else {
            log.warn("org.talend.ipaas.rt.observability.omc" +
                    "configurations wasn't be retrieved");
        }
    }

    public void updated(Map<String, ?> properties) {
        // The comparison must run before the baseline is overwritten on the next line; otherwise
        // it would always compare the properties with themselves and never trigger.
        if (metricsClientShouldBeUpdated(properties)) {
            metricsClientManager.updateMetricsClient();
        }
        // The baseline is replaced on every call, even when nothing watched has changed.
        previousConfiguration.updateConfigWithProperties(properties);
    }

    private boolean metricsClientShouldBeUpdated(Map<String, ?> properties) {
        return  previousConfiguration.hasJvmAllowlistChanged(properties)
                || previousConfiguration.hasPushFrequencyChanged(properties);
    }

    public OMCConfig getPreviousConfiguration() {
        return previousConfiguration;
    }

    public MetricsClientManager getMetricsClientManager() {
        return metricsClientManager;
    }

    public ConfigurationAdmin getConfigurationAdmin() {
        return configurationAdmin;
    }

    public void setPreviousConfiguration(OMCConfig previousConfiguration) {
        this.previousConfiguration = previousConfiguration;
    }

    public void setMetricsClientManager(MetricsClientManager metricsClientManager) {
        this.metricsClientManager = metricsClientManager;
    }

    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }
}
