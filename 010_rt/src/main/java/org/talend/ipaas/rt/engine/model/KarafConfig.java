/*
 * Holds configuration as a two-level map, with PIDs (the PID_* constants) as outer keys and, for
 * each PID, a map of string properties keyed by the PARAM_* constants. getConfig creates the outer
 * map lazily, and every accessor goes through it, so a fresh instance never exposes a null top
 * level. Reads return null when a PID or key is absent. The add methods create a PID's inner map
 * on first use and overwrite existing keys.
 */
package org.talend.ipaas.rt.engine.model;

import java.util.HashMap;
import java.util.Map;

public class KarafConfig {

    // PIDs
    //
    public static final String PID_DEPLOY_AGENT = "org.talend.ipaas.rt.deployment.agent";
    public static final String PID_AMQ_SOURCE = "org.talend.ipaas.rt.eventsource.amq";
    public static final String PID_DISPATCH_CLIENT = "org.talend.ipaas.rt.dispatcher.client";
    public static final String PID_DTS_CLIENT = "org.talend.ipaas.rt.dts.client";
    /**
     * Unlike the other PIDs here, this is the Pax URL mvn handler's PID; its repository list goes
     * under PARAM_MVN_REPOS.
     */
    public static final String PID_MVN_REPO = "org.ops4j.pax.url.mvn";

    public static final String PID_EL_SENDER_JMS = "org.talend.eventlogging.sender.jms";
    public static final String PID_EL_AGENT = "org.talend.eventlogging.agent";

    public static final String PID_CUSTOMER_LOGS = "org.talend.ipaas.rt.logs";

    public static final String PID_CLOUD_EVENT_CONFIG = "org.talend.observability.omc.processor.cloud.event";

    public static final String PID_OBSERVABILITY_CONFIG = "org.talend.ipaas.rt.observability";

    public static final String PID_TCP_APPENDER_CONFIG = "org.talend.observability.omc.appender.tcp";

    public static final String PID_VAULT_CONFIG = "org.talend.observability.omc.appender.vault";

    public static final String PID_METRICS_VAULT_CONFIG = "org.talend.ipaas.engine.metrics.vault";

    public static final String PID_METRICS_GATEWAY_CONFIG = "org.talend.ipaas.engine.metrics.gateway";

    public static final String PID_OBSERVABILITY_FEATURE_SERVICE_CONFIG = "org.talend.observability.feature.manager";

    // Params
    //
    public static final String PARAM_ACCOUNT_ID = "account.id";
    public static final String PARAM_CONTAINER_ID = "container.id";
    public static final String PARAM_INPUT_QNAME = "queue.input.name";
    public static final String PARAM_RESPONSE_QNAME = "queue.response.name";
    public static final String PARAM_AMQ_URL = "activemq.broker.url";
    public static final String PARAM_AMQ_USER = "activemq.broker.username";
    public static final String PARAM_AMQ_PASS = "activemq.broker.password";

    public static final String PARAM_EL_SENDER_JMS_URL = "sender.destination.jms.url";
    public static final String PARAM_EL_SENDER_JMS_USER = "sender.destination.jms.username";
    public static final String PARAM_EL_SENDER_JMS_PASS = "sender.destination.jms.password";
    public static final String PARAM_EL_AGENT_ID = "agent.id";

    public static final String PARAM_MVN_REPOS = "org.ops4j.pax.url.mvn.repositories";

    public static final String PARAM_ACCOUNT_ACCESS_KEY = "account.access.key";
    public static final String PARAM_ACCOUNT_SECRET_KEY = "account.secret.key";

    public static final String PARAM_TARGET_URL = "target.url";
    public static final String PARAM_BUCKET_NAME = "bucket.name";

    public static final String PARAM_ENGINE_ID = "engine.id";
    public static final String PARAM_ENGINE_TYPE = "engine.type";
    public static final String PARAM_REGION = "region";

    public static final String PARAM_OMC_TCP_APPENDER_ENABLED = "omc.appender.tcp.enabled";
    public static final String PARAM_OMC_ENABLED = "omc.enabled";
    public static final String PARAM_OMC_JOBS_ENABLED = "omc.jobs.enabled";
    
    /**
     * The three central vault keys have the same strings as the PARAM_METRICS_VAULT_* keys below,
     * so the two sets stay apart only when they are stored under different PIDs.
     */
    public static final String PARAM_CENTRAL_VAULT_URL = "vault.url";
    public static final String PARAM_CENTRAL_KRP_HOST = "krp.host";
    public static final String PARAM_CENTRAL_KRP_URI = "krp.uri";
    public static final String PARAM_CENTRAL_VAULT_ROLE_ID = "vault.roleId";
    public static final String PARAM_CENTRAL_VAULT_SECRET_ID = "vault.secretId";

    public static final String PARAM_METRICS_GATEWAY_HOST = "metrics.gateway.host";
    public static final String PARAM_METRICS_CBP_URI = "metrics.cbp.uri";
    public static final String PARAM_METRICS_VAULT_URL = "vault.url";
    public static final String PARAM_METRICS_VAULT_ROLE_ID = "vault.roleId";
    public static final String PARAM_METRICS_VAULT_SECRET_ID = "vault.secretId";

    /**
     * PID to (key to value); stays null until getConfig or setConfig assigns it.
     */
    private Map<String, Map<String, String>> config;

    public Map<String, Map<String, String>> getConfig() {
        if (config == null) {
            config = new HashMap<>();
        }
        return config;
    }

    /**
     * Protected, so only subclasses and same-package code can replace the whole map. The map is
     * stored as given, not copied, so the caller's later edits show through. Null is tolerated,
     * because getConfig recreates an empty map on the next access.
     */
    protected void setConfig(Map<String, Map<String, String>> config) {
        this.config = config;
    }

    /**
     * Returns the live inner map, so edits to it change this config; returns null if the PID was
     * never added.
     */
    public Map<String, String> getProperties(String pid) {
        return getConfig().get(pid);
    }

    public String getProperty(String pid, String key) {
        Map<String, String> props = getProperties(pid);
        // Returns null both when the PID is missing and when the key is missing or mapped to null;
        // a caller cannot tell these cases apart.
        return props == null ? null : props.get(key);
    }

    /**
     * Creates the PID's map on first use, and a repeated key replaces its earlier value. For
     * example, adding key k as "a" and then as "b" leaves one entry, k to "b".
     */
    public void addProperty(String pid, String key, String value) {
        Map<String, String> props = getConfig().get(pid);
        if (props == null) {
            props = new HashMap<>();
            getConfig().put(pid, props);
        }
        props.put(key, value);
    }

    /**
     * Creates the PID's map the same way as addProperty, then merges with putAll: incoming keys
     * overwrite matching ones and other existing keys are kept. A null properties map throws
     * NullPointerException from putAll, after an empty inner map may already have been stored for
     * the PID.
     */
    public void addProperties(String pid, Map<String, String> properties) {
        Map<String, String> props = getConfig().get(pid);
        if (props == null) {
            props = new HashMap<>();
            getConfig().put(pid, props);
        }
        props.putAll(properties);
    }

    @Override
    public String toString() {
        return "KarafConfig: " + getConfig().toString();
    }

}
