/*
 * Reads and writes engine settings held as OSGi Configuration Admin configurations, each addressed
 * by a PID. Getters read one string property from a PID. isEngineConfigured checks that the DTS,
 * ActiveMQ and Nexus endpoints all have non-empty values. Writes go through updateKarafConfig,
 * which drops null values and unchanged entries and calls update only when something differs, so
 * repeating a write with the same values fires no update.
 */
package org.talend.ipaas.rt.pairing.agent.impl;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.engine.model.KarafConfig;
import org.talend.ipaas.rt.flow.container.log.representation.RemoteEngineContext;

public class ConfigurationManager {

    static final String PAIRING_AGENT_CONFIGURATION = "org.talend.ipaas.rt.pairing.agent";

    static final String PREAUTHORIZED_KEY_CONFIGURATION = "preauthorized.key";

    static final String PAIRING_SERVICE_CONFIGURATION = "org.talend.ipaas.rt.pairing.client";

    static final String OMC_BUNDLES_CONFIG_FILE_NAME = "org.talend.ipaas.rt.observability";

    static final String PREAUTHORIZED_KEY = "remote.engine.pre.authorized.key";

    static final String ENGINE_NAME = "remote.engine.name";

    static final String ENGINE_DESC = "remote.engine.description";

    static final String ENGINE_ID = "remote.engine.id";

    static final String DTS_URL = "dts.service.url";

    static final String PAIRING_SERVICE_URL = "pairing.service.url";

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationManager.class);

    private ConfigurationAdmin configurationAdmin;

    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    public String getPreAuthorizedKey() throws IOException {
        return getKarafConfigProperty(PREAUTHORIZED_KEY_CONFIGURATION, PREAUTHORIZED_KEY);
    }

    /**
     * Name and description live under the same PID as the pre-authorized key.
     */
    public String getEngineName() throws IOException {
        return getKarafConfigProperty(PREAUTHORIZED_KEY_CONFIGURATION, ENGINE_NAME);
    }

    public String getEngineDesc() throws IOException {
        return getKarafConfigProperty(PREAUTHORIZED_KEY_CONFIGURATION, ENGINE_DESC);
    }

    public String getPairingServiceUrl() throws IOException {
        return getKarafConfigProperty(PAIRING_SERVICE_CONFIGURATION, PAIRING_SERVICE_URL);
    }

    /**
     * Checks run in the order DTS, ActiveMQ, Nexus and stop at the first missing endpoint, so only
     * that one is logged.
     */
    public boolean isEngineConfigured() throws IOException {
        if (!isDtsConfigured()) {
            LOG.warn("Date Transfer Service endpoint is not configured");
            return false;
        }

        if (!isActivemqConfigured()) {
            LOG.warn("ActiveMQ endpoint is not configured");
            return false;
        }

        if (!isNexusConfigured()) {
            LOG.warn("Nexus Repository endpoint is not configured");
            return false;
        }
        return true;
    }

    /**
     * Besides storing the engine id, this switches on job server status reporting in the
     * deployment agent configuration; a null id skips the first write but not the second.
     */
    public void applyEngineId(String engineId) throws IOException {
        updateKarafConfig(PAIRING_AGENT_CONFIGURATION, Collections.singletonMap(ENGINE_ID, engineId));
        updateKarafConfig("org.talend.ipaas.rt.deployment.agent", Collections.singletonMap("status.jobserver.info", "true"));
    }

    public void updatePairingServiceUrl(String pairingServiceUrl) throws IOException {
        updateKarafConfig(PAIRING_SERVICE_CONFIGURATION, Collections.singletonMap(PAIRING_SERVICE_URL, pairingServiceUrl));
    }

    public void updateEnginePreAuthorizedKey(String preAuthorizedKey) throws IOException {
        updateKarafConfig(PREAUTHORIZED_KEY_CONFIGURATION, Collections.singletonMap(PREAUTHORIZED_KEY, preAuthorizedKey));
    }

    /**
     * The observability PID is written first and then removed from the caller's map, which this
     * method changes, so the loop does not write it again. The other PIDs follow in the map's
     * iteration order.
     */
    public void updateConfiguration(KarafConfig karafConfig) throws IOException {
        if (karafConfig.getConfig().containsKey(OMC_BUNDLES_CONFIG_FILE_NAME)) {
            updateKarafConfig(OMC_BUNDLES_CONFIG_FILE_NAME, karafConfig.getConfig().get(OMC_BUNDLES_CONFIG_FILE_NAME));
            karafConfig.getConfig().remove(OMC_BUNDLES_CONFIG_FILE_NAME);
        }
        for (Map.Entry<String, Map<String, String>> entry : karafConfig.getConfig().entrySet()) {
            updateKarafConfig(entry.getKey(), entry.getValue());
        }
    }

    public int getConfigurationServletPort() throws IOException {
        // A missing port reaches parseInt as null and throws NumberFormatException.
        return Integer.parseInt(getKarafConfigProperty("org.ops4j.pax.web", "org.osgi.service.http.port"));
    }

    public RemoteEngineContext getContextData(String remoteEngineId) {
        return RemoteEngineContext.builder().remoteEngineId(remoteEngineId).build();
    }

    private boolean isDtsConfigured() throws IOException {
        return isKarafPropertyConfigured("org.talend.ipaas.rt.dts.client", DTS_URL);
    }

    private boolean isActivemqConfigured() throws IOException {
        // The broker URL, username and password must all be present and non-empty.
        return isKarafPropertyConfigured("org.talend.ipaas.rt.eventsource.amq", "activemq.broker.url",
                "activemq.broker.username", "activemq.broker.password");
    }

    private boolean isNexusConfigured() throws IOException {
        return isKarafPropertyConfigured("org.ops4j.pax.url.mvn", "org.ops4j.pax.url.mvn.repositories");
    }

    private void updateKarafConfig(String pid, Map<String, String> properties) throws IOException {
        // Null values are filtered first because Collectors.toMap throws on a null value; an input
        // with only null values returns without touching Configuration Admin.
        Map<String, String> propsToSet = properties.entrySet().stream().filter(e -> null != e.getValue())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        if (propsToSet.isEmpty()) {
            return;
        }

        // With a null location, a newly created configuration is not bound to this bundle.
        Configuration configuration = configurationAdmin.getConfiguration(pid, null);
        Dictionary<String, Object> originalProps = configuration.getProperties();
        Dictionary<String, Object> configProps = null == originalProps ? new Hashtable<>() : originalProps;
        if (!configProps.isEmpty()) {
            // Entries equal to the stored values are dropped. Example: with stored {a=1}, input
            // {a=1, b=2} leaves only b, which is written, while input {a=1} alone leaves nothing
            // and update is not called.
            propsToSet.entrySet().removeIf(e -> e.getValue().equals(configProps.get(e.getKey())));
        }

        if (!propsToSet.isEmpty()) {
            propsToSet.forEach(configProps::put);
            // update stores the whole dictionary, so stored keys that were not touched are kept
            // alongside the new ones.
            configuration.update(configProps);
        }
    }

    private String getKarafConfigProperty(String pid, String key) throws IOException {
        Dictionary<String, Object> properties = getProperties(pid);
        if (properties == null) {
            return null;
        }
        // Returns null when the PID has no properties or the key is absent; a non-String value
        // makes the cast throw ClassCastException.
        return String.class.cast(properties.get(key));
    }

    private boolean isKarafPropertyConfigured(String pid, String... keys) throws IOException {
        Dictionary<String, Object> properties = getProperties(pid);
        if (properties == null) {
            return false;
        }
        for (String key : keys) {
            String value = String.class.cast(properties.get(key));
            if (null == value || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private Dictionary<String, Object> getProperties(String pid) throws IOException {
        // getConfiguration creates the configuration if it does not exist yet, so a missing PID
        // shows up as null properties rather than a null configuration.
        return configurationAdmin.getConfiguration(pid, null).getProperties();
    }
}
