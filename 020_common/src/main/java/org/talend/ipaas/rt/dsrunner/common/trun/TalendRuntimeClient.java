/*
 * Declares the operations run against one Talend runtime instance: listing, installing and
 * uninstalling kar archives, checking a feature, creating, setting and deleting configuration
 * properties, reading CXF service and Camel route metrics, and registering JMX notification
 * listeners. Most failures surface as TalendRuntimeClientException, while the configuration
 * setters and deleters declare plain Exception, so their callers must handle the broader type.
 */
package org.talend.ipaas.rt.dsrunner.common.trun;

import java.util.List;
import java.util.Map;

import org.talend.ipaas.rt.dsrunner.common.exception.TalendRuntimeClientException;
import org.talend.ipaas.rt.dsrunner.common.metric.DataServiceMetrics;
import org.talend.ipaas.rt.dsrunner.common.metric.RouteMetrics;

/**
 * Interface to a talend runtime instance.
 */
public interface TalendRuntimeClient {

    /**
     * Shared string constants with a bundle prefix, so implementations and callers agree on the
     * exact text.
     */
    public static final String BUNDLE_NAME = "Name";
    public static final String BUNDLE_ID = "ID";
    public static final String BUNDLE_STATE = "State";
    public static final String BUNDLE_SYMBOLIC_NAME = "Symbolic Name";
    public static final String BUNDLE_VERSION = "Version";
    public static final String BUNDLE_FAILURE = "Failure";
    public static final String BUNDLE_ACTIVE = "Active";
    public static final String BUNDLE_UPDATELOCATION = "Update Location";

    public List<String> getInstalledKars() throws TalendRuntimeClientException;
    
    public void installKar(String kar) throws TalendRuntimeClientException;

    public void uninstallKar(String kar) throws TalendRuntimeClientException;

    public void checkFeatureInstalled(FeatureInfo feature) throws TalendRuntimeClientException;

    public void setConfigProperties(String configName, Map<String, String> properties) throws Exception;

    public void deleteConfigProperties(String configName) throws Exception;

    /**
     * Unlike deleteConfigProperties(configName), which takes only the configuration name, this
     * method and the list overload below name the properties to remove.
     */
    public void deleteConfigProperty(String configName, String propertyName) throws Exception;
    
    public void deleteConfigProperties(String configName, List<String> fields) throws Exception;
    
    public void createConfig(String taskExecutionId, String configName, Map<String, String> properties) throws TalendRuntimeClientException;

    public DataServiceMetrics getCXFMetrics(String serviceName) throws TalendRuntimeClientException;

    public RouteMetrics getCamelMetrics(String routeName) throws TalendRuntimeClientException;

    /**
     * With reconnect set, the connection is closed and reopened with only this listener enabled
     * meanwhile; otherwise the listener is added to the current connection, if any.
     */
    public void addListener(TalendRuntimeNotificationListener listener, boolean reconnect)
            throws TalendRuntimeClientException;

    /**
     * Declares no checked exception, so it can be called without handling one.
     */
    boolean isRuntimeAvailable();
}
