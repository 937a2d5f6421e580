package org.talend.ipaas.rt.talendruntime.client;

import com.codahale.metrics.JmxReporter;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.camel.api.management.mbean.ManagedCamelContextMBean;
import org.apache.karaf.config.core.ConfigMBean;
import org.apache.karaf.features.management.FeaturesServiceMBean;
import org.apache.karaf.kar.KarsMBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.talend.ipaas.rt.dsrunner.common.TalendRuntimeClient;
import org.talend.ipaas.rt.dsrunner.common.metric.DataServiceMetrics;
import org.talend.ipaas.rt.dsrunner.common.metric.RouteMetrics;

/**
 * This is a mutualized TalendRuntimeClient for TalendRuntime which is using JMX
 * management system.
 *
 */
public class TalendRuntimeClientImpl implements TalendRuntimeClient {

    /** The TalendRuntimeClientImpl logger. */
    private static final Logger LOG = LoggerFactory.getLogger(TalendRuntimeClientImpl.class);

    private static final String TALEND_RUNTIME_CLIENT = "TalendRuntime client: ";

    private static final String FEATURE_PROPERTY_INSTALLED = "Installed";

    /** the JMX API connector. */
    private JMXConnector jmxc;

    /** Proxy to communicate with mbean on the runtime server */
    private MBeanServerConnection mbsc;

    /**
     * JMX service URL exposing JMX API.
     */
    private String serviceUrl;

    /** Username used to authenticate with JMX */
    private String username;

    /** Password used to authenticate with JMX */
    private String password;

    /** the instance name, extracted from the service URL. */
    private String instanceName;

    /**
     * @return String the service URL.
     */
    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * @param serviceUrl the service URL to set.
     */
    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the instanceName
     */
    public String getInstanceName() {
        return instanceName;
    }

    /**
     * {@inheritDoc}
     */
    public void init() {
        // Must run before any proxy getter, because instanceName is part of every Karaf
        // ObjectName. It throws IllegalArgumentException when the URL lacks the marker.
        instanceName = extractInstanceName(serviceUrl);
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
        if (jmxc != null) {
            try {
                jmxc.close();
            } catch (Exception e) {
                // A failing close is logged only, so close() never throws.
                LOG.warn("Exception when close the TalendRuntimeClient", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void installKar(String karUrl) throws Exception {

        if (karUrl == null) {
            throw new NullPointerException();
        }

        LOG.debug(TALEND_RUNTIME_CLIENT + "installing kar " + karUrl);
        KarsMBean mbeanProxy = getKarManagementProxy();

        // Convert the file path into a file URL
        String installUrl = new File(karUrl).toURI().toURL().toExternalForm();
        // Drop the connection on failure so it is re-opened
        try {
            mbeanProxy.install(installUrl);
            return;
        } catch (Throwable t) {
            // Any failure, remote or not, discards the cached connection before rethrowing, so the
            // next call reconnects.
            mbsc = null;
            throw t;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void uninstallKar(String karName) throws Exception {

        if (karName == null) {
            throw new NullPointerException();
        }

        LOG.debug(TALEND_RUNTIME_CLIENT + "uninstalling kar " + karName);
        KarsMBean mbeanProxy = getKarManagementProxy();

        // Drop the connection on failure so it is re-opened
        try {
            mbeanProxy.uninstall(karName);
            return;
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isKarInstalled(String karName) throws Exception {
        // Not supported: always reports false.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void installFeature(String repositoryUrl, String feature, String version) throws Exception {

        if (repositoryUrl == null) {
            throw new NullPointerException();
        }
        if (feature == null) {
            throw new NullPointerException();
        }
        if (version == null) {
            throw new NullPointerException();
        }

        LOG.debug(TALEND_RUNTIME_CLIENT + "installing feature '" + feature + "' from '" + repositoryUrl + "'");
        FeaturesServiceMBean mbeanProxy = getFeatureManagementProxy();

        // Drop the connection on failure so it is re-opened
        try {
            // The repository is registered before the install, so the feature can be resolved from
            // it in the same call.
            mbeanProxy.addRepository(repositoryUrl);
            mbeanProxy.installFeature(feature, version, true);
            return;
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void uninstallFeature(String feature) throws Exception {

        if (feature == null) {
            throw new NullPointerException();
        }
        LOG.debug(TALEND_RUNTIME_CLIENT + "uninstalling feature '" + feature + "'");
        FeaturesServiceMBean mbeanProxy = getFeatureManagementProxy();

        // Drop the connection on failure so it is re-opened
        try {
            mbeanProxy.uninstallFeature(feature, true);
            return;
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void uninstallFeature(String feature, String version) throws Exception {

        if (feature == null) {
            throw new NullPointerException();
        }

        if (version == null) {
            throw new NullPointerException();
        }

        LOG.debug(TALEND_RUNTIME_CLIENT + "uninstalling feature '" + feature + "' with version '" + version + "'");
        FeaturesServiceMBean mbeanProxy = getFeatureManagementProxy();

        // Drop the connection on failure so it is re-opened
        try {
            mbeanProxy.uninstallFeature(feature, version, true);
            return;
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isFeatureInstalled(final String featureName, final String featureVersion) throws Exception {
        if (featureName == null) {
            throw new NullPointerException();
        }
        if (featureVersion == null) {
            throw new NullPointerException();
        }

        Boolean inInstalled = (Boolean) getFeatureProperty(featureName, featureVersion, FEATURE_PROPERTY_INSTALLED);
        // A missing feature yields null, which is reported as false instead of failing on
        // unboxing.
        return Boolean.TRUE.equals(inInstalled);
    }

    /**
     * {@inheritDoc}
     */
    public void removeRepository(String repositoryUrl) throws Exception {
        if (repositoryUrl == null) {
            throw new NullPointerException();
        }

        LOG.debug(TALEND_RUNTIME_CLIENT + "removing repositoryUrl '" + repositoryUrl + "'");
        FeaturesServiceMBean mbeanProxy = getFeatureManagementProxy();

        // Drop the connection on failure so it is re-opened
        try {
            mbeanProxy.removeRepository(repositoryUrl);
            return;
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRepositoryExists(String repositoryUrl) throws Exception {
        if (repositoryUrl == null) {
            throw new NullPointerException();
        }
        // Drop the connection on failure so it is re-opened
        FeaturesServiceMBean mbeanProxy = getFeatureManagementProxy();
        try {
            TabularData repositories = mbeanProxy.getRepositories();
            // The repositories table is indexed by a one-element key holding the URL, so only an
            // exact URL string match counts.
            return repositories.containsKey(new Object[] { repositoryUrl });
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }

    }

    /**
     * {@inheritDoc}
     */
    public void setConfigProperty(String propertyId, String propertyName, String propertyValue) throws Exception {

        if (propertyId == null) {
            throw new NullPointerException();
        }
        if (propertyName == null) {
            throw new NullPointerException();
        }
        // Drop the connection on failure so it is re-opened
        ConfigMBean configManagementProxy = getConfigManagementProxy();
        try {
            configManagementProxy.setProperty(propertyId, propertyName, propertyValue);
            return;
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setConfigProperties(String propertyId, Map<String, String> properties) throws Exception {

        if (properties != null) {
            // A null map is a no-op. A null propertyId fails with NullPointerException inside
            // getConfigProperties.
            Map<String, String> existingProperties = getConfigProperties(propertyId);
            if (existingProperties == null) {
                // No existing configuration, so it is created and then filled one property at a
                // time.
                createConfig(propertyId, properties);
            } else {
                // Merge: incoming values overwrite keys that already exist, other existing keys
                // are kept, and the whole merged map is sent as one update.
                existingProperties.putAll(properties);
                // Drop the connection on failure so it is re-opened
                ConfigMBean configManagementProxy = getConfigManagementProxy();
                try {
                    configManagementProxy.update(propertyId, existingProperties);
                } catch (Throwable t) {
                    mbsc = null;
                    throw t;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void deleteConfigProperty(String propertyId, String propertyName) throws Exception {

        if (propertyId == null) {
            throw new NullPointerException();
        }
        if (propertyName == null) {
            throw new NullPointerException();
        }

        // Drop the connection on failure so it is re-opened
        ConfigMBean configManagementProxy = getConfigManagementProxy();
        try {
            configManagementProxy.deleteProperty(propertyId, propertyName);
            return;
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, String> getConfigProperties(String propertyId) throws Exception {

        if (propertyId == null) {
            throw new NullPointerException();
        }

        // Drop the connection on failure so it is re-opened
        ConfigMBean configManagementProxy = getConfigManagementProxy();
        try {
            return configManagementProxy.listProperties(propertyId);
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<String> listPropertyIds() throws Exception {

        // Drop the connection on failure so it is re-opened
        ConfigMBean configManagementProxy = getConfigManagementProxy();
        try {
            return configManagementProxy.getConfigs();
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void createConfigProperties(String propertyId) throws Exception {

        if (propertyId == null) {
            throw new NullPointerException();
        }
        // Drop the connection on failure so it is re-opened
        ConfigMBean configManagementProxy = getConfigManagementProxy();
        try {
            configManagementProxy.create(propertyId);
            return;
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void deleteConfigProperties(String propertyId) throws Exception {

        if (propertyId == null) {
            throw new NullPointerException();
        }

        // Drop the connection on failure so it is re-opened
        ConfigMBean configManagementProxy = getConfigManagementProxy();
        try {
            configManagementProxy.delete(propertyId);
            return;
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void createConfig(String propertyId, Map<String, String> context) throws Exception {
        createConfigProperties(propertyId);
        // Each entry is a separate remote call. If one fails, the configuration stays created with
        // only the earlier entries set. A null context throws after the configuration already
        // exists.
        for (String name : context.keySet()) {
            setConfigProperty(propertyId, name, context.get(name));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean checkIfFeatureDeployed(String featureName)
            throws MalformedObjectNameException, InstanceNotFoundException, IOException, Exception {
        FeaturesServiceMBean featuresManager = getFeatureManagementProxy();
        // First retrieve all the features
        TabularData features;
        try {
            features = featuresManager.getFeatures();
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }
        // TabularData.values() is typed Collection<?>, and each row of the features table is a
        // CompositeData.
        Collection<CompositeData> values = (Collection<CompositeData>) features.values();
        if (values != null) {
            // Rows exist per name and version, so true means at least one version of the feature
            // is installed.
            for (CompositeData data : values) {
                if (data.containsKey("Name")) {
                    String fName = (String) data.get("Name");
                    if (fName.equals(featureName)) {
                        if (data.containsKey(FEATURE_PROPERTY_INSTALLED)) {
                            Boolean inInstalled = (Boolean) data.get(FEATURE_PROPERTY_INSTALLED);
                            if (inInstalled) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public DataServiceMetrics getCXFMetrics(String metricPath) {
        DataServiceMetrics dsMetrics = new DataServiceMetrics();
        try {
            JmxReporter.JmxTimerMBean mBeanProxy = getCXFMetricsProxy(metricPath);
            dsMetrics.setCount(mBeanProxy.getCount());
            dsMetrics.setOneMinuteRate(mBeanProxy.getOneMinuteRate());
            dsMetrics.setFiveMinuteRate(mBeanProxy.getFiveMinuteRate());
            dsMetrics.setFifteenMinuteRate(mBeanProxy.getFifteenMinuteRate());
        } catch (Exception ex) {
            // Any failure yields all-zero metrics instead of an exception, so callers see the same
            // result for no traffic and for an unreachable runtime.
            dsMetrics.setCount(0L);
            dsMetrics.setOneMinuteRate(0.0);
            dsMetrics.setFiveMinuteRate(0.0);
            dsMetrics.setFifteenMinuteRate(0.0);
            // Clear the metrics MDC entries while logging, then restore them.
            MDC.remove("eventCategory");
            MDC.remove("ticLogLevel");
            LOG.debug("Exception when getCXFMetrics from TalendRuntimeClient", ex);
            // The entries are restored to these fixed values, not to whatever they held before the
            // call.
            MDC.put("eventCategory", "metrics");
            MDC.put("ticLogLevel", "33");
            // This runs after logging, so the next metrics call reconnects.
            mbsc = null;
        }
        return dsMetrics;
    }

    @Override
    public RouteMetrics getCamelMetrics(String metricPath) throws Exception {
        RouteMetrics routeMetrics = new RouteMetrics();
        // Obtaining the proxy stays outside the try block. A failed connect there already leaves
        // mbsc null.
        ManagedCamelContextMBean mBeanProxy = getCamelMetricsProxy(metricPath);
        try {
            routeMetrics.setRouteExchangesCompleted(mBeanProxy.getExchangesCompleted());
            routeMetrics.setRouteExchangesFailed(mBeanProxy.getExchangesFailed());
            routeMetrics.setRouteExchangesTotal(mBeanProxy.getExchangesTotal());
            routeMetrics.setRouteLastProcessingTime(mBeanProxy.getLastProcessingTime());
            routeMetrics.setRouteMeanProcessingTime(mBeanProxy.getMeanProcessingTime());
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }
        return routeMetrics;
    }

    /**
     * Extract the service instance name from the service URL
     *
     * @param serviceUrl the service URL
     * @return the instance name
     */
    protected String extractInstanceName(String serviceUrl) {
        String searchString = "/karaf-";
        int indexOf = serviceUrl.lastIndexOf(searchString);
        String instanceName = null;
        if (indexOf == -1) {
            // The marker is missing, so no instance name can be extracted.
            throw new IllegalArgumentException("Cant' extract the instance name from the service url: " + serviceUrl);
        } else {
            instanceName = serviceUrl.substring(indexOf + searchString.length());
        }
        return instanceName;
    }

    /**
     * Get the proxy on the features on MBeans Server on runtime side.
     *
     * @return the proxy
     * @throws MalformedObjectNameException
     * @throws InstanceNotFoundException
     * @throws IOException
     * @throws NullPointerException
     */
    private FeaturesServiceMBean getFeatureManagementProxy()
            throws MalformedObjectNameException, InstanceNotFoundException, IOException {

        checkJMXConnection();
        ObjectName mbeanName = null;
        mbeanName = new ObjectName("org.apache.karaf:type=feature,name=" + this.instanceName);
        // Building the proxy makes no remote call. Connection errors show up only when a proxy
        // method runs, which is why each caller wraps the method call, not this getter, in
        // try/catch. The last argument makes the proxy also implement NotificationEmitter.
        FeaturesServiceMBean proxy = JMX.newMBeanProxy(mbsc, mbeanName, FeaturesServiceMBean.class, true);

        return proxy;
    }

    /**
     * Get the proxy on the config MBeans on runtime side.
     *
     * @return the proxy
     * @throws MalformedObjectNameException
     * @throws InstanceNotFoundException
     * @throws IOException
     * @throws NullPointerException
     */
    private ConfigMBean getConfigManagementProxy() throws MalformedObjectNameException, InstanceNotFoundException,
        IOException {

        checkJMXConnection();
        ObjectName mbeanName;
        mbeanName = new ObjectName("org.apache.karaf:type=config,name=" + this.instanceName);
        ConfigMBean proxy = JMX.newMBeanProxy(mbsc, mbeanName, ConfigMBean.class, true);
        return proxy;
    }

    /**
     * Get the proxy on the kar service MBeans on runtime side.
     *
     * @return the proxy
     * @throws MalformedObjectNameException
     * @throws InstanceNotFoundException
     * @throws IOException
     * @throws NullPointerException
     */
    private KarsMBean getKarManagementProxy() throws MalformedObjectNameException, InstanceNotFoundException,
        IOException {

        checkJMXConnection();
        ObjectName mbeanName = null;
        mbeanName = new ObjectName("org.apache.karaf:type=kar,name=" + this.instanceName);
        KarsMBean proxy = JMX.newMBeanProxy(mbsc, mbeanName, KarsMBean.class, true);
        return proxy;
    }

    /**
     * get the CXF service metric MBeans on runtime side.
     * @param metricPath the service name in the metric url
     * @return the CXF metric proxy
     * @throws MalformedObjectNameException
     * @throws InstanceNotFoundException
     * @throws IOException
     * @throws NullPointerException
     */
    private JmxReporter.JmxTimerMBean getCXFMetricsProxy(String metricPath)
            throws MalformedObjectNameException, InstanceNotFoundException, IOException {

        checkJMXConnection();
        ObjectName mbeanName = getCXFObjectName(metricPath);
        JmxReporter.JmxTimerMBean proxy = JMX.newMBeanProxy(mbsc, mbeanName, JmxReporter.JmxTimerMBean.class, true);
        return proxy;
    }

    /**
     * get the camel context metric MBeans on runtime side
     *
     * @return the camel metric proxy
     * @throws MalformedObjectNameException
     * @throws InstanceNotFoundException
     * @throws IOException
     * @throws NullPointerException
     */
    private ManagedCamelContextMBean getCamelMetricsProxy(String metricPath)
            throws MalformedObjectNameException, InstanceNotFoundException, IOException {

        checkJMXConnection();
        ObjectName mbeanName = getCamelObjectName(metricPath);
        ManagedCamelContextMBean proxy = JMX.newMBeanProxy(mbsc, mbeanName, ManagedCamelContextMBean.class, true);
        return proxy;
    }

    private ObjectName getCXFObjectName(String metricPath) throws MalformedObjectNameException, IOException {
        ObjectName managerObjName = new ObjectName("org.apache.cxf:type=Metrics.Server,Attribute=Totals," + "*");
        Set<ObjectName> allObjectNames = mbsc.queryNames(managerObjName, null);
        ObjectName mbeanName = null;
        for (ObjectName obj : allObjectNames) {
            // Per-operation "Operation=all" rows are skipped. Matching is a case-insensitive
            // substring test, so the first match in the query set's iteration order wins, and null
            // is returned when nothing matches.
            if (!obj.getCanonicalName().contains("Operation=all")
                    && obj.getCanonicalName().toUpperCase().contains(metricPath.toUpperCase())) {
                // Rebuilt from the canonical name so the proxy refers to the exact key order the
                // server reports.
                mbeanName = new ObjectName(obj.getCanonicalName());
                break;
            }
        }
        return mbeanName;
    }

    private ObjectName getCamelObjectName(String metricPath) throws MalformedObjectNameException, IOException {
        ObjectName managerObjName = new ObjectName("org.apache.camel:type=context," + "*");
        Set<ObjectName> allObjectNames = mbsc.queryNames(managerObjName, null);
        ObjectName mbeanName = null;
        for (ObjectName obj : allObjectNames) {
            // Same case-insensitive substring match over Camel contexts; the first hit wins and
            // null is returned when nothing matches.
            if (obj.getCanonicalName().toUpperCase().contains(metricPath.toUpperCase())) {
                mbeanName = new ObjectName(obj.getCanonicalName());
                break;
            }
        }
        return mbeanName;
    }

    /**
     * check the mbsc proxy, if it is null, it will be created.
     *
     * @throws NullPointerException
     * @throws IOException
     */
    private void checkJMXConnection() throws IOException {
        // The connection is opened lazily. Every proxy getter passes through here, so setting mbsc
        // to null after a failed remote call makes the next call reconnect using the current
        // serviceUrl, username and password.
        if (mbsc == null) {
            Map<String, String[]> env = new HashMap<>();
            String[] credentials = new String[] { username, password };
            // Standard JMX password authentication expects the credentials under this key as a
            // String array of exactly {username, password}.
            env.put("jmx.remote.credentials", credentials);
            close();
            JMXServiceURL url = new JMXServiceURL(serviceUrl);
            jmxc = JMXConnectorFactory.connect(url, env);
            mbsc = jmxc.getMBeanServerConnection();
            LOG.info("The TalendRuntimeClient is initialized");
        }
    }

    @SuppressWarnings("unchecked")
    public Object getFeatureProperty(String featureName, String featureVersion, String property)
            throws MalformedObjectNameException, InstanceNotFoundException, IOException, Exception {

        FeaturesServiceMBean featuresManager = getFeatureManagementProxy();

        // Process the version before to request the feature
        featureVersion = processVersion(featureVersion);
        Object[] featureKey = { featureName, featureVersion };
        TabularData features;
        try {
            features = featuresManager.getFeatures();
        } catch (Throwable t) {
            mbsc = null;
            throw t;
        }
        // The features table is keyed by {name, version}. An absent pair gives null, and this
        // method then returns null.
        CompositeData compositeData = features.get(featureKey);

        Object object = null;
        if (compositeData != null) {
            object = compositeData.get(property);
        }
        return object;
    }

    /**
     * Process the given version to be properly handle by runtime.
     *
     * @param version the version to process
     * @return String the correct version value
     */
    private String processVersion(String version) {
        // Only the suffix is checked, but replace() rewrites every "-SNAPSHOT" in the string.
        if ((version != null) && (version.endsWith("-SNAPSHOT"))) {
            version = version.replace("-SNAPSHOT", ".SNAPSHOT");
        }
        return version;
    }

}
