/*
 * Holds Karaf configuration as a two-level map from a PID to its key/value properties, plus
 * constant PIDs and property keys used to fill it. Every accessor goes through getConfig, which
 * creates the map lazily, so reads and writes work on a fresh instance without setup. addProperty
 * and addProperties create a PID's property map on first write and then merge into it, with later
 * values replacing earlier ones for the same key.
 */
package org.talend.ipaas.rt.cms.model;

import java.util.HashMap;
import java.util.Map;

public class KarafConfig {
    
    /**
     * PID constants are keys of the outer map; the PARAM constants below are keys inside one PID's
     * properties.
     */
    public static final String PID_DEPLOY_AGENT = "org.talend.ipaas.rt.deployment.agent";
    public static final String PID_AMQ_SOURCE = "org.talend.ipaas.rt.eventsource.amq";
    public static final String PID_DISPATCH_CLIENT = "org.talend.ipaas.rt.dispatcher.client";
    public static final String PID_DTS_CLIENT = "org.talend.ipaas.rt.dts.client";
    public static final String PID_MVN_REPO = "org.ops4j.pax.url.mvn";
    public static final String PID_EL_SENDER_JMS = "org.talend.eventlogging.sender.jms";
    public static final String PID_EL_AGENT = "org.talend.eventlogging.agent";
    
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
    
    private Map<String, Map<String, String>> config;


    public Map<String, Map<String, String>> getConfig() {
        if (this.config == null) {
            this.config = new HashMap<>();
        }
        return config;
    }

    /**
     * A null passed here is replaced by an empty map on the next getConfig call.
     */
    protected void setConfig(Map<String, Map<String, String>> config) {
        this.config = config;
    }
    
    public Map<String, String> getProperties(String pid) {
        return getConfig().get(pid);
    }
    
    public String getProperty(String pid, String key) {
        Map<String, String> props = getProperties(pid);
        // Returns null both when the PID is absent and when the key is missing, so callers cannot
        // tell the two cases apart.
        return props == null ? null : props.get(key);
    }
    
    public void addProperty(String pid, String key, String value) {
        Map<String, String> props = getConfig().get(pid);
        if (props == null) {
            props = new HashMap<>();
            getConfig().put(pid, props);
        }
        props.put(key, value);
    }
    
    public void addProperties(String pid, Map<String, String> properties) {        
        Map<String, String> props = getConfig().get(pid);
        if (props == null) {
            props = new HashMap<>();
            getConfig().put(pid, props);
        }
        // putAll overwrites existing keys, e.g. existing {a=1} merged with {a=2, b=3} gives {a=2,
        // b=3}.
        props.putAll(properties);
    }

    @Override
    public String toString() {
        // Reads the field directly, so it prints null rather than {} before the map is first
        // created.
        return "KarafConfig: " + config;
    }

}
