/*
 * Drives an OSGi runtime container over a JMX connection. It installs and uninstalls kar archives,
 * waits for a feature's bundles to become Active and records them, edits Configuration Admin
 * properties, and reads CXF and Camel metrics. Callers set the service URL and the credentials,
 * then call init(), which derives the instance name used in every MBean object name. The
 * connection opens lazily: each proxy lookup first calls connectJMXConnection(false), which reuses
 * a live connector or builds a new one. One read/write lock guards the connector and the listener
 * list, and almost every operation takes the write lock, so operations run one at a time.
 */
package org.talend.ipaas.rt.talendruntime.client;

import com.codahale.metrics.JmxReporter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.management.JMX;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.camel.api.management.mbean.ManagedCamelContextMBean;
import org.apache.karaf.bundle.core.BundlesMBean;
import org.apache.karaf.config.core.ConfigMBean;
import org.apache.karaf.features.management.FeaturesServiceMBean;
import org.apache.karaf.kar.KarsMBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;
import org.talend.ipaas.rt.dsrunner.common.exception.InstallationTalendRuntimeClientException;
import org.talend.ipaas.rt.dsrunner.common.exception.RecoverableTalendRuntimeClientException;
import org.talend.ipaas.rt.dsrunner.common.exception.TalendRuntimeClientException;
import org.talend.ipaas.rt.dsrunner.common.metric.DataServiceMetrics;
import org.talend.ipaas.rt.dsrunner.common.metric.RouteMetrics;
import org.talend.ipaas.rt.dsrunner.common.trun.BundleInfo;
import org.talend.ipaas.rt.dsrunner.common.trun.FeatureInfo;
import org.talend.ipaas.rt.dsrunner.common.trun.TalendRuntimeClient;
import org.talend.ipaas.rt.dsrunner.common.trun.TalendRuntimeNotificationListener;

/**
 * Holds at most one connector, in jmxc. MBean proxies are built from it on every call and never
 * cached, so a reconnect replaces the connector without leaving proxies stored in this object.
 */
public class TalendRuntimeClientImpl implements TalendRuntimeClient {

    private static final Logger LOG = LoggerFactory.getLogger(TalendRuntimeClientImpl.class);
    private static final String TALEND_RUNTIME_CLIENT = "TalendRuntime client: ";
    /**
     * Both flags are reset to false and then re-detected by evaluateTargetRuntimeOptions on each
     * new connection, but only while suppressAutoRefresh is true. installKar and uninstallKar use
     * the extra-argument MBean calls only when the matching flag and suppressAutoRefresh are both
     * true.
     */
    protected boolean noAutoRefreshInstallSupported;
    protected boolean noAutoRefreshUninstallSupported;
    /**
     * Reentrant, so a method already holding the write lock can call another that locks again. For
     * example, installKar locks, then getKarManagementProxy reaches connectJMXConnection, which
     * locks a second time. Only isRuntimeAvailable takes the read lock.
     */
    private final ReentrantReadWriteLock runtimeAccessLock = new ReentrantReadWriteLock();
    // Core JMX connection
    private JMXConnector jmxc;
    // Connection settings and credentials
    private String serviceUrl;
    private String username;
    private String password;
    private boolean suppressAutoRefresh = true;
    /**
     * Stored in milliseconds even though the setters take seconds. The defaults allow 120 s of
     * polling in 10 s steps.
     */
    private long bundlesCheckTimeout = TimeUnit.SECONDS.toMillis(120);
    private long bundlesCheckPeriod = TimeUnit.SECONDS.toMillis(10);
    private String instanceName;
    /**
     * The two ObjectNames are the query names handed to queryNames. The two pattern strings carry
     * a "{metricPath}" placeholder and become regular expressions once metricPath is substituted.
     */
    private ObjectName metricCXFObjectName;
    private ObjectName metricCamelObjectName;
    private String metricCXFObjectNamePattern;
    private String metricCamelObjectNamePattern;
    /**
     * Holds at most one listener per runtime class, which addListener enforces. Every listener in
     * the list is attached to each newly created connector.
     */
    private List<TalendRuntimeNotificationListener> additionalListeners = new ArrayList<>();

    /**
     * Gets the Talend Enterprise Runtime JMX Service URI as defined in the application configuration.
     * 
     * @return the service URI.
     */
    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * Sets the Talend Enterprise Runtime JMX Service URI.
     * 
     * @param serviceUrl the service URI.
     */
    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * Gets the Talend Enterprise Runtime JMX Username as defined in the application configuration.
     * 
     * @return the JMX username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the Talend Enterprise Runtime JMX Username.
     * 
     * @param username the JMX Username.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Gets the Talend Enterprise Runtime JMX Password as defined in the application configuration.
     * 
     * @return the JMX password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the Talend Enterprise Runtime JMX Password.
     * 
     * @param password the JMX password.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets flag to avoid immediate refresh on bundle changes
     * 
     * @return true (default) for avoiding refresh
     */
    public boolean getSuppressAutoRefresh() {
        return suppressAutoRefresh;
    }

    /**
     * Sets flag to avoid immediate refresh on bundle changes
     * 
     * @param suppressAutoRefresh true (default) for avoiding
     */
    public void setSuppressAutoRefresh(boolean suppressAutoRefresh) {
        this.suppressAutoRefresh = suppressAutoRefresh;
    }

    /**
     * Gets the timeout used when checking the installed bundles status that DSRunner requires to be Active.
     * If the required bundles are still not active after this point, installation fails.
     * 
     * @return the timeout in milliseconds.
     */
    public long getBundlesCheckTimeout() {
        return bundlesCheckTimeout;
    }

    /**
     * Sets the timeout used when checking the installed bundles status that DSRunner requires to be Active.
     * If the required bundles are still not active after this point, installation fails.
     * 
     * @param bundlesCheckTimeout the timeout in seconds.
     */
    public void setBundlesCheckTimeout(long bundlesCheckTimeout) {
        // The argument is seconds but the stored value is milliseconds, so
        // setBundlesCheckTimeout(30) makes getBundlesCheckTimeout() return 30000.
        this.bundlesCheckTimeout = TimeUnit.SECONDS.toMillis(bundlesCheckTimeout);
    }

    /**
     * Gets the time between bundle checks + installed bundles status that DSRunner requires to be Active.
     * If the required bundles are still not active after this point, installation fails.
     * 
     * @return the period in milliseconds.
     */
    public long getBundlesCheckPeriod() {
        return bundlesCheckPeriod;
    }

    /**
     * Sets the time between bundle checks + installed bundles status that DSRunner requires to be Active.
     * If the required bundles are still not active after this point, installation fails.
     * 
     * @param bundlesCheckPeriod the period in seconds.
     */
    public void setBundlesCheckPeriod(long bundlesCheckPeriod) {
        // Same seconds-to-milliseconds conversion as the timeout. A value of 0 makes the polling
        // loop re-query bundles without pausing.
        this.bundlesCheckPeriod = TimeUnit.SECONDS.toMillis(bundlesCheckPeriod);
    }

    /**
     * Gets the Karaf container instance name
     * 
     * @return the instance name, extracted from the {@code serviceUrl}.
     */
    public String getInstanceName() {
        return instanceName;
    }

    /**
     * Parsed when configured, so a malformed name fails here with MalformedObjectNameException
     * rather than at the first metrics call.
     */
    public void setMetricCXFObjectName(String metricCXFObjectName) throws MalformedObjectNameException {
        this.metricCXFObjectName = new ObjectName(metricCXFObjectName);
    }

    public void setMetricCamelObjectName(String metricCamelObjectName) throws MalformedObjectNameException {
        this.metricCamelObjectName = new ObjectName(metricCamelObjectName);
    }

    public void setMetricCXFObjectNamePattern(String metricCXFObjectNamePattern) {
        this.metricCXFObjectNamePattern = metricCXFObjectNamePattern;
    }

    public void setMetricCamelObjectNamePattern(String metricCamelObjectNamePattern) {
        this.metricCamelObjectNamePattern = metricCamelObjectNamePattern;
    }

    /**
     * Must run after setServiceUrl and before any proxy lookup, because instanceName is appended
     * to every Karaf object name. A URL without "/karaf-" throws IllegalArgumentException, and a
     * null URL throws NullPointerException.
     */
    public void init() {
        this.instanceName = extractInstanceName(serviceUrl);
    }

    /**
     * Registers a connection listener and replaces any earlier listener of the same class, matched
     * by class name rather than equals. With reconnect, every other listener is disabled while a
     * fresh connection is forced, so only the new one is enabled during the reconnection; all
     * listeners, including the new one, are re-enabled in the finally block even if connecting
     * fails. Without reconnect, the listener is attached to the current connector, or only to the
     * next one created if none exists.
     */
    @Override
    public void addListener(TalendRuntimeNotificationListener listener, boolean reconnect) throws TalendRuntimeClientException {
        lockWrite("addListener");
        Collection<NotificationListener> toRemove = additionalListeners.stream()
                .filter(current -> current.getClass().getName().equals(listener.getClass().getName()))
                .collect(Collectors.toList());
        additionalListeners.removeAll(toRemove);
        additionalListeners.add(listener);
        // Replaced listeners are detached from the live connector. A failure to detach is only
        // trace-logged, so replacement still succeeds.
        if (jmxc != null) {
            toRemove.forEach(remove -> {
                try {
                    jmxc.removeConnectionNotificationListener(remove);
                } catch (Exception e) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Failed removing NotificationListener {}", remove.getClass().getName());
                    }
                }
            });
        }
        try {
            if (reconnect) {
                try {
                    additionalListeners.forEach(current -> current.setListenerEnabled(false));
                    listener.setListenerEnabled(true);
                    connectJMXConnection(reconnect);
                } finally {
                    additionalListeners.forEach(current -> current.setListenerEnabled(true));
                }
            } else if (jmxc != null) {
                jmxc.addConnectionNotificationListener(listener, null, null);
            }
        } finally {
            unlockWrite("addListener");
        }
    }

    /**
     * Single point where connectors are created, so a subclass can supply its own connector
     * without changing the connection logic.
     */
    protected JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map<String, ?> environment) throws IOException {
        return JMXConnectorFactory.newJMXConnector(serviceURL, environment);
    }

    /**
     * Connects to the Talend Enterprise Runtime JMX Connection as defined in the application configuration.
     * @throws TalendRuntimeClientException if it was impossible to establish a connection.
     */
    protected void connectJMXConnection(boolean forceReconnect) throws TalendRuntimeClientException {
        lockWrite("connectJMXConnection");
        // Checked under the write lock, so no other operation can close or replace jmxc between
        // this check and its use below.
        boolean connected = isJMXConnectionAvailable();
        try {
            if (connected && !forceReconnect) {
                LOG.trace("connectJMXConnection - already connected");
            } else {
                // Releases the previous connector, even a still-working one on a forced reconnect,
                // and sets jmxc to null before the new one is assigned.
                close();
                LOG.trace("connectJMXConnection - creating new connection");
                Map<String, String[]> env = new HashMap<String, String[]>();
                // The standard JMX remote connector reads credentials from this environment key as
                // a String array of username and password.
                String[] credentials = new String[] { getUsername(), getPassword() };
                env.put(JMXConnector.CREDENTIALS, credentials);
                JMXServiceURL jmxServiceUrl = new JMXServiceURL(serviceUrl);
                jmxc = newJMXConnector(jmxServiceUrl, env);
                // Listeners are registered before connect() so they receive the notification for
                // opening this very connection.
                for (TalendRuntimeNotificationListener additionalListener : additionalListeners) {
                    jmxc.addConnectionNotificationListener(additionalListener, null, null);
                }
                jmxc.connect();
                LOG.debug("The TalendRuntimeClient is initialized");
                // Feature detection runs only when suppression is wanted. Otherwise the flags keep
                // their earlier values, which is harmless because both kar methods also test
                // suppressAutoRefresh.
                if (suppressAutoRefresh) {
                    evaluateTargetRuntimeOptions();
                }
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL or an unreachable host, leaves jmxc null, so
            // isRuntimeAvailable then reports false. Rejected credentials arrive as
            // SecurityException and get an extra warning. Every failure is rethrown as recoverable
            // so callers may retry.
            close();
            if (e instanceof SecurityException) {
                LOG.warn("Connection to {} with Talend Runtime JMX credentials was rejected: {}", serviceUrl, e.getMessage());
            }
            throw new RecoverableTalendRuntimeClientException("Error opening connection to {}", serviceUrl, e);
        } finally {
            unlockWrite("connectJMXConnection");
        }
    }

    /**
     * A connector counts as usable only if getConnectionId() answers. A dropped or closed
     * connection throws there, which is reported as false. This method takes no lock; its caller
     * holds the write lock.
     */
    protected boolean isJMXConnectionAvailable() {
        if (jmxc != null) {
            try {
                return jmxc.getConnectionId() != null;
            } catch (Exception t) {
                LOG.trace("connectJMXConnection - old connection: disconnected or terminated");
                return false;
            }
        }
        return false;
    }

    /**
     * Swallows close errors and always clears jmxc, so the next connectJMXConnection builds a new
     * connector instead of reusing a broken one.
     */
    public void close() {
        if (jmxc != null) {
            try {
                jmxc.close();
            } catch (Exception e) {
                LOG.warn("Exception caught closing JMX connection. ", e);
            }
            jmxc = null;
        }
    }

    /**
     * Looks for operations on this instance's kar MBean by name and parameter types:
     * install(String, boolean, boolean) and uninstall(String, boolean). boolean.class.toString()
     * yields "boolean", the primitive type name reported in MBean signatures. On any error both
     * flags stay false, so the kar methods use their plain one-argument calls.
     */
    protected void evaluateTargetRuntimeOptions() {
        noAutoRefreshInstallSupported = false;
        noAutoRefreshUninstallSupported = false;
        try {
            ObjectName objectName = new ObjectName("org.apache.karaf:type=kar,name=" + instanceName);
            MBeanInfo mBeanInfo = jmxc.getMBeanServerConnection().getMBeanInfo(objectName);
            for (MBeanOperationInfo operation : mBeanInfo.getOperations()) {

                if (operation.getSignature().length == 3) {
                    if ("install".equals(operation.getName()) && String.class.getName().equals(operation.getSignature()[0].getType())
                            && boolean.class.toString().equals(operation.getSignature()[1].getType())
                            && boolean.class.toString().equals(operation.getSignature()[2].getType())) {
                        noAutoRefreshInstallSupported = true;
                    }
                } else if (operation.getSignature().length == 2) {
                    if ("uninstall".equals(operation.getName()) && String.class.getName().equals(operation.getSignature()[0].getType())
                            && boolean.class.toString().equals(operation.getSignature()[1].getType())) {
                        noAutoRefreshUninstallSupported = true;
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("Error evaluating interface from the connection to {} - fall down to non suppressing auto refresh", serviceUrl, e);
        }
    }

    /**
     * Only checks that a connector object exists and makes no remote call. A connection that
     * dropped silently still reports true until some connect attempt fails and close() clears it.
     */
    @Override
    public boolean isRuntimeAvailable() {
        lockRead("isRuntimeAvailable");
        try {
            boolean runtimeAvailable = jmxc != null;
            LOG.debug("isRuntimeAvailable: {}", runtimeAvailable);
            return runtimeAvailable;
        } finally {
            unlockRead("isRuntimeAvailable");
        }
    }

    /**
     * Takes no lock itself. The proxy lookup still locks while it connects, and uninstallKar
     * relies on this when it calls here while holding the write lock.
     */
    @Override
    public List<String> getInstalledKars() throws TalendRuntimeClientException {
        try {
            return getKarManagementProxy().getKars();
        } catch (TalendRuntimeClientException e) {
            throw e;
        } catch (Exception e) {
            throw new TalendRuntimeClientException("Error querying installed kars", e);
        }
    }

    /**
     * Turns a local path into a file URL before sending it, so "/tmp/a.kar" becomes
     * "file:/tmp/a.kar". The three-argument install passes false as the second flag and
     * suppressAutoRefresh as the third, and is used only when the runtime exposes that signature.
     */
    @Override
    public void installKar(String karUrl) throws TalendRuntimeClientException {
        LOG.debug("{} installing kar {}", TALEND_RUNTIME_CLIENT, karUrl);
        lockWrite("installKar");
        try {
            KarsMBean mbeanProxy = getKarManagementProxy();
            String installUrl = new File(karUrl).toURI().toURL().toExternalForm();
            if (noAutoRefreshInstallSupported && suppressAutoRefresh) {
                mbeanProxy.install(installUrl, false, suppressAutoRefresh);
            } else {
                mbeanProxy.install(installUrl);
            }
        } catch (TalendRuntimeClientException e) {
            throw e;
        } catch (Exception e) {
            throw new TalendRuntimeClientException("Error installing kar {}", karUrl, e);
        } finally {
            unlockWrite("installKar");
        }
    }

    @Override
    public void uninstallKar(String karName) throws TalendRuntimeClientException {
        LOG.debug("{} uninstalling kar {}", TALEND_RUNTIME_CLIENT, karName);
        lockWrite("uninstallKar");
        try {
            KarsMBean mbeanProxy = getKarManagementProxy();
            // Uses the two-argument uninstall only when the runtime offers it and suppression is
            // on; otherwise it uses the plain call.
            if (noAutoRefreshUninstallSupported && suppressAutoRefresh) {
                mbeanProxy.uninstall(karName, suppressAutoRefresh);
            } else {
                mbeanProxy.uninstall(karName);
            }
        } catch (TalendRuntimeClientException e) {
            throw e;
        } catch (Exception e) {
            // A communication failure inside the MBean proxy reaches the caller as
            // UndeclaredThrowableException wrapping RemoteException, so it is reported as
            // recoverable and may be retried.
            if (e instanceof UndeclaredThrowableException && e.getCause() instanceof RemoteException) {
                LOG.warn("recoverable error catched while deploying kar {}, caused by : {}", e.getCause().getClass(), e.getCause().getMessage());
                throw new RecoverableTalendRuntimeClientException("Recoverable error while uninstalling kar {}", karName, e);
            }
            // If the MBean call failed but the kar no longer appears in the installed list, the
            // uninstall counts as done and returns normally. The lookup itself can throw, and then
            // that exception propagates instead.
            if (e instanceof MBeanException && karIsNotInstalled(karName)) {
                return;
            }
            LOG.error("non recoverable error catched while deploying kar");
            throw new TalendRuntimeClientException("Error uninstalling kar {}", karName, e);
        } finally {
            unlockWrite("uninstallKar");
        }
    }

    /**
     * Exact, case-sensitive name match across the installed kar names. Returns true when no entry
     * equals karName, including when the list is empty.
     */
    private boolean karIsNotInstalled(String karName) throws TalendRuntimeClientException {
        for (String installedKar : getInstalledKars()) {
            if (karName.equals(installedKar)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fails fast with NullPointerException when the name or version is missing. The feature's
     * "Installed" value must be exactly Boolean.TRUE. After waiting for the bundles, each Active
     * bundle becomes a BundleInfo, and every other bundle is collected as "name/version/state",
     * for example "b/1.0.0/Resolved". featureInfo is updated only if no bundle failed, so a thrown
     * exception leaves it unchanged.
     */
    @Override
    public void checkFeatureInstalled(FeatureInfo featureInfo) throws TalendRuntimeClientException {
        String featureName = featureInfo.getName();
        String featureVersion = featureInfo.getVersion();
        // If feature name and/or version is missing, installation FAILS.
        if (featureName == null) {
            throw new NullPointerException();
        }
        if (featureVersion == null) {
            throw new NullPointerException();
        }

        CompositeData feature = getFeature(featureName, featureVersion);
        // If the feature doesn't exist, installation FAILS.
        if (feature == null) {
            throw new InstallationTalendRuntimeClientException("Feature {}/{} doesn't exist", featureName, featureVersion);
        }
        // If the feature is not installed, installation FAILS.
        if (!feature.containsKey("Installed")) {
            throw new InstallationTalendRuntimeClientException("Feature {}/{} has unknown installation state", featureName,
                    featureVersion);
        }
        if (!Boolean.TRUE.equals(feature.get("Installed"))) {
            throw new InstallationTalendRuntimeClientException("Feature {}/{} is not installed", featureName, featureVersion);
        }

        List<CompositeData> bundles = queryBundlesUntilActiveState(feature, featureName, featureVersion);

        List<BundleInfo> bundleInfos = new ArrayList<>();
        List<BundleInfo> oldInfos = featureInfo.getBundleInfos();
        List<String> errorBundles = new ArrayList<>();
        // Starts from the caller's flag and is OR-ed with each bundle's result, so once true it
        // stays true. It is false only if it was false already and every bundle matched an old
        // entry with the same id.
        boolean modified = featureInfo.isModified();
        // Check bundles.
        for (CompositeData bundle : bundles) {
            String state = (String) bundle.get("State");
            if ("Active".equals(state)) {
                modified |= addBundleInfo(bundle, bundleInfos, oldInfos);
            } else {
                errorBundles.add(MessageFormatter.arrayFormat("{}/{}/{}",
                        new String[] { (String) bundle.get("Name"), (String) bundle.get("Version"), state })
                        .getMessage());
            }
        }

        // If any bundle is not active, installation FAILS.
        if (!errorBundles.isEmpty()) {
            throw new InstallationTalendRuntimeClientException("Feature {}/{} has error on bundles: {}", featureName, featureVersion,
                    String.join(", ", errorBundles));
        }
        featureInfo.setBundleInfos(bundleInfos);
        featureInfo.setModified(modified);
    }

    /**
     * Polls while some bundle is still moving toward Active and less time than the timeout has
     * passed. With the defaults (120000 ms timeout, 10000 ms period) there are about twelve
     * re-queries. The last bundle list is returned even if bundles are still inactive, and
     * checkFeatureInstalled then reports them. Elapsed time is measured from after the first
     * query.
     */
    protected List<CompositeData> queryBundlesUntilActiveState(CompositeData feature, String featureName, String featureVersion)
            throws TalendRuntimeClientException {
        List<CompositeData> bundles = new ArrayList<>();
        try {
            bundles = getBundles(feature);
            long bundlesCheckStartTime = System.currentTimeMillis();
            long bundlesCheckElapsedTime = 0;
            while (willAllBundlesTransitionToActiveState(bundles) && bundlesCheckElapsedTime < getBundlesCheckTimeout()) {
                Thread.sleep(getBundlesCheckPeriod());

                bundles = getBundles(feature);
                bundlesCheckElapsedTime = System.currentTimeMillis() - bundlesCheckStartTime;
            }
        } catch (InterruptedException e) {
            // After an interrupt the bundle check fails with an error. The interrupt flag is set
            // again so code further up can still see it.
            LOG.info("The Thread querying the status of Feature {}/{} bundles in Talend Runtime was interrupted",
                    new Object[] { featureName, featureVersion, e });
            Thread.currentThread().interrupt();
            throw new TalendRuntimeClientException("Feature {}/{} bundles check was interrupted", featureName, featureVersion, e);
        } catch (InstallationTalendRuntimeClientException e) {
            // Count mismatches from getBundles are re-thrown with the feature name and version in
            // the message, so callers see which feature failed.
            throw new InstallationTalendRuntimeClientException("Feature {}/{} has error: {}", featureName, featureVersion,
                    e.getMessage());
        }
        return bundles;
    }

    /**
     * Decides on the first bundle in list order that is not Active: Failure means stop waiting
     * (false), any other state means keep waiting (true). For example [Active, Failure, Installed]
     * gives false, while [Installed, Failure] gives true. An all-Active or empty list gives false.
     */
    private boolean willAllBundlesTransitionToActiveState(List<CompositeData> bundles) {
        for (CompositeData bundle : bundles) {
            String state = (String) bundle.get("State");
            if ("Failure".equals(state)) {
                return false;
            }
            if (!"Active".equals(state))
                return true;
        }
        // ALL ACTIVE
        return false;
    }

    /**
     * A null map is a no-op and takes no lock. The proxy is fetched before the availability check,
     * because that fetch opens the connection the check reads jmxc from. Runtimes whose config
     * MBean has no "append" operation get update with the same map.
     */
    @Override
    public void setConfigProperties(String propertyId, Map<String, String> properties) throws Exception {
        if (properties == null) {
            // do nothing
            return;
        }
        lockWrite("setConfigProperties");
        try {
            ConfigMBean configManagementProxy = getConfigManagementProxy();
            if (this.retrieveNewMBeanOperationsAvailability()) {
                configManagementProxy.append(propertyId, properties);
            } else {
                configManagementProxy.update(propertyId, properties);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            unlockWrite("setConfigProperties");
        }
    }

    /**
     * Newer runtimes delete the listed keys directly. Older runtimes read the full map, drop the
     * keys in memory, delete the whole configuration and recreate it from what remains. For
     * example, {a=1, b=2, c=3} minus [b] is recreated as {a=1, c=3}. Keys that are absent are
     * ignored, and an empty key list still deletes and recreates the configuration. Reading before
     * deleting matters, since afterwards the properties would be gone.
     */
    @Override
    public void deleteConfigProperties(String propertyId, List<String> propertyKeys) throws Exception {
        if (propertyKeys == null) {
            // do nothing
            return;
        }
        lockWrite("deleteConfigProperties");
        try {
            ConfigMBean configManagementProxy = getConfigManagementProxy();
            if (this.retrieveNewMBeanOperationsAvailability()) {
                configManagementProxy.delete(propertyId, propertyKeys);
            } else {
                Map<String, String> properties = configManagementProxy.listProperties(propertyId);
                for (String key : propertyKeys) {
                    properties.remove(key);
                }
                configManagementProxy.delete(propertyId);
                configManagementProxy.update(propertyId, properties);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            unlockWrite("deleteConfigProperties");
        }
    }

    /**
     * Both arguments are checked before locking, so null input fails without touching the runtime.
     * The precise rethrow of Throwable passes exceptions to the caller unchanged.
     */
    @Override
    public void deleteConfigProperty(String propertyId, String propertyName) throws Exception {
        if (propertyId == null) {
            throw new NullPointerException();
        }
        if (propertyName == null) {
            throw new NullPointerException();
        }
        lockWrite("deleteConfigProperty");
        try {
            ConfigMBean configManagementProxy = getConfigManagementProxy();
            configManagementProxy.deleteProperty(propertyId, propertyName);
        } catch (Throwable t) {
            throw t;
        } finally {
            unlockWrite("deleteConfigProperty");
        }
    }

    /**
     * Removes the whole configuration identified by propertyId, not single keys.
     */
    @Override
    public void deleteConfigProperties(String propertyId) throws Exception {
        if (propertyId == null) {
            throw new NullPointerException();
        }
        lockWrite("deleteConfigProperties");
        try {
            ConfigMBean configManagementProxy = getConfigManagementProxy();
            configManagementProxy.delete(propertyId);
        } catch (Throwable t) {
            throw t;
        } finally {
            unlockWrite("deleteConfigProperties");
        }
    }

    /**
     * A null context becomes an empty map, so the configuration is still created or updated, only
     * without properties. Errors other than client exceptions are reported with the configuration
     * id and the task execution id.
     */
    @Override
    public void createConfig(String taskExecutionId, String propertyId, Map<String, String> context) throws TalendRuntimeClientException {
        Map<String, String> notNullContext = context != null ? context : Collections.emptyMap();
        lockWrite("createConfig");
        try {
            ConfigMBean configManagementProxy = getConfigManagementProxy();
            configManagementProxy.update(propertyId, notNullContext);
        } catch (TalendRuntimeClientException e) {
            throw e;
        } catch (Exception e) {
            throw new TalendRuntimeClientException("Error creating kar config file {} for {}", propertyId, taskExecutionId);
        } finally {
            unlockWrite("createConfig");
        }
    }

    /**
     * When no timer MBean matches the path, the result is all zeros rather than an error.
     * Otherwise the count and the 1, 5 and 15 minute rates are copied from the timer.
     */
    @Override
    public DataServiceMetrics getCXFMetrics(String metricPath) throws TalendRuntimeClientException {
        DataServiceMetrics dsMetrics = new DataServiceMetrics();
        lockWrite("getCXFMetrics");
        try {
            JmxReporter.JmxTimerMBean mBeanProxy = getCXFMetricsProxy(metricPath);
            // create DSMetrics
            if (mBeanProxy == null) {
                dsMetrics.setCount(0L);
                dsMetrics.setOneMinuteRate(0.0);
                dsMetrics.setFiveMinuteRate(0.0);
                dsMetrics.setFifteenMinuteRate(0.0);
            } else {
                dsMetrics.setCount(mBeanProxy.getCount());
                dsMetrics.setOneMinuteRate(mBeanProxy.getOneMinuteRate());
                dsMetrics.setFiveMinuteRate(mBeanProxy.getFiveMinuteRate());
                dsMetrics.setFifteenMinuteRate(mBeanProxy.getFifteenMinuteRate());
            }
        } finally {
            unlockWrite("getCXFMetrics");
        }
        return dsMetrics;
    }

    /**
     * Copies completed, failed and total exchange counts and the last and mean processing times
     * from the Camel context MBean found for the path. Non-client failures are wrapped with the
     * path in the message.
     */
    @Override
    public RouteMetrics getCamelMetrics(String metricPath) throws TalendRuntimeClientException {
        RouteMetrics routeMetrics = new RouteMetrics();
        lockWrite("getCamelMetrics");
        try {
            ManagedCamelContextMBean mBeanProxy = getCamelMetricsProxy(metricPath);

            routeMetrics.setRouteExchangesCompleted(mBeanProxy.getExchangesCompleted());
            routeMetrics.setRouteExchangesFailed(mBeanProxy.getExchangesFailed());
            routeMetrics.setRouteExchangesTotal(mBeanProxy.getExchangesTotal());
            routeMetrics.setRouteLastProcessingTime(mBeanProxy.getLastProcessingTime());
            routeMetrics.setRouteMeanProcessingTime(mBeanProxy.getMeanProcessingTime());
        } catch (TalendRuntimeClientException e) {
            throw e;
        } catch (Exception e) {
            throw new TalendRuntimeClientException("Failed retrieving metrics for {}", metricPath, e);
        } finally {
            unlockWrite("getCamelMetrics");
        }
        return routeMetrics;
    }

    /**
     * Takes whatever follows the last "/karaf-", so a service URL ending in "/karaf-abc" yields
     * "abc".
     */
    protected String extractInstanceName(String serviceUrl) {
        String searchString = "/karaf-";
        int indexOf = serviceUrl.lastIndexOf(searchString);
        String instanceName = null;
        if (indexOf != -1) {
            instanceName = serviceUrl.substring(indexOf + searchString.length());
        } else {
            throw new IllegalArgumentException("Cant' extract the instance name from the service url: " + serviceUrl);
        }

        return instanceName;
    }

    /**
     * Appends instanceName to the prefix, for example "org.apache.karaf:type=kar,name=" plus
     * "abc". JMX.newMBeanProxy does not contact the server, so a missing MBean is reported only
     * when a proxy method is first called.
     */
    private <T> T getManagementProxy(String objectName, Class<T> interfaceClass) throws TalendRuntimeClientException {
        try {
            connectJMXConnection(false);
            ObjectName mbeanName = new ObjectName(objectName + instanceName);
            return JMX.newMBeanProxy(jmxc.getMBeanServerConnection(), mbeanName, interfaceClass, true);
        } catch (TalendRuntimeClientException e) {
            throw e;
        } catch (Exception e) {
            throw new TalendRuntimeClientException("Error retrieving {} on {}", interfaceClass.getName(), serviceUrl, e);
        }
    }

    protected FeaturesServiceMBean getFeatureManagementProxy() throws TalendRuntimeClientException {
        return getManagementProxy("org.apache.karaf:type=feature,name=", FeaturesServiceMBean.class);
    }

    protected BundlesMBean getBundleManagementProxy() throws TalendRuntimeClientException {
        return getManagementProxy("org.apache.karaf:type=bundle,name=", BundlesMBean.class);
    }

    private ConfigMBean getConfigManagementProxy() throws TalendRuntimeClientException {
        return getManagementProxy("org.apache.karaf:type=config,name=", ConfigMBean.class);
    }

    protected KarsMBean getKarManagementProxy() throws TalendRuntimeClientException {
        return getManagementProxy("org.apache.karaf:type=kar,name=", KarsMBean.class);
    }

    /**
     * Returns null when no MBean matches, which getCXFMetrics turns into zero metrics.
     */
    private JmxReporter.JmxTimerMBean getCXFMetricsProxy(String metricPath) throws TalendRuntimeClientException {
        try {
            connectJMXConnection(false);
            ObjectName mbeanName = getCXFObjectName(metricPath);
            if (mbeanName == null) {
                return null;
            }
            return JMX.newMBeanProxy(jmxc.getMBeanServerConnection(), mbeanName, JmxReporter.JmxTimerMBean.class, true);
        } catch (TalendRuntimeClientException e) {
            throw e;
        } catch (Exception e) {
            throw new TalendRuntimeClientException("Error retrieving metrics for {}", metricPath, e);
        }
    }

    private ManagedCamelContextMBean getCamelMetricsProxy(String metricPath) throws TalendRuntimeClientException {
        try {
            connectJMXConnection(false);
            ObjectName mbeanName = getCamelObjectName(metricPath);
            return JMX.newMBeanProxy(jmxc.getMBeanServerConnection(), mbeanName, ManagedCamelContextMBean.class, true);
        } catch (TalendRuntimeClientException e) {
            throw e;
        } catch (Exception e) {
            throw new TalendRuntimeClientException("Error retrieving metrics for {}", metricPath, e);
        }
    }

    /**
     * Substitutes metricPath into the configured pattern, then keeps names whose bus.id matches it
     * as a regex; characters in metricPath take their regex meaning. For example, a pattern
     * ".*{metricPath}.*" with "orders" becomes ".*orders.*". Names carrying an Operation key are
     * skipped. If several remain, the first in the Set's iteration order wins.
     */
    protected ObjectName getCXFObjectName(final String metricPath) throws IOException {
        Set<ObjectName> allObjectNames = jmxc.getMBeanServerConnection().queryNames(metricCXFObjectName, null);
        // substitute the metric path into the configured bus id pattern
        String metricPathPattern = metricCXFObjectNamePattern.replace("{metricPath}", metricPath);
        return allObjectNames.stream().filter(objectName -> {
            String busId = objectName.getKeyProperty("bus.id");
            return busId != null && busId.matches(metricPathPattern);
        }).filter(objectName -> objectName.getKeyProperty("Operation") == null).findFirst().orElse(null);
    }

    /**
     * Same lookup as the CXF one, matched against the "context" key, without the Operation filter,
     * and returning null when nothing matches.
     */
    protected ObjectName getCamelObjectName(final String metricPath) throws IOException {
        Set<ObjectName> allObjectNames = jmxc.getMBeanServerConnection().queryNames(metricCamelObjectName, null);
        String metricPathPattern = metricCamelObjectNamePattern.replace("{metricPath}", metricPath);

        return allObjectNames.stream().filter(objectName -> {
            String context = objectName.getKeyProperty("context");
            return context != null && context.matches(metricPathPattern);
        }).findFirst().orElse(null);
    }
    
    /**
     * Reports whether the config MBean has an operation named "append". Any error, including a
     * missing connection, gives false, so callers use the older update and delete path.
     */
    private boolean retrieveNewMBeanOperationsAvailability() {
        try {
            ObjectName objectName = new ObjectName("org.apache.karaf:type=config,name=" + instanceName);

            return Arrays.stream(jmxc.getMBeanServerConnection().getMBeanInfo(objectName).getOperations())
                    .anyMatch(mBeanOperation -> "append".equals(mBeanOperation.getName()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check whether a feature with the supplied name+version is present and retrieves it.
     * 
     * @param featureName the name of the feature to retrieve.
     * @param featureVersion the version of the feature to retrieve.
     * @return the feature data, or null if no such feature is present.
     * @throws TalendRuntimeClientException if the runtime container wasn't available over the core JMX connection.
     */
    protected CompositeData getFeature(String featureName, String featureVersion) throws TalendRuntimeClientException {
        lockWrite("getFeature");
        try {
            FeaturesServiceMBean featuresManager = getFeatureManagementProxy();
            // The feature table is keyed by the normalized version, so "1.2.0-SNAPSHOT" is looked
            // up as "1.2.0.SNAPSHOT".
            featureVersion = processVersion(featureVersion);
            // key of the feature row in the returned tabular data
            Object[] featureKey = new Object[] { featureName, featureVersion };
            TabularData feature = featuresManager.infoFeature(featureName, featureVersion);
            if (feature == null) {
                return null;
            }
            // Returns null when the table has no row for this name and version pair, which
            // checkFeatureInstalled reports as a missing feature.
            return feature.get(featureKey);
        } catch (Exception e) {
            throw new TalendRuntimeClientException("Failed retrieving features from ESB Runtime", e);
        } finally {
            unlockWrite("getFeature");
        }
    }

    /**
     * Formats a bundle as "name/version" for the count-mismatch message, where entries are joined
     * with no separator.
     */
    private String toString(CompositeData compositeData) {
        return MessageFormatter.format("{}/{}", compositeData.get("Name"), compositeData.get("Version")).getMessage();
    }

    /**
     * Retrieves the {@link CompositeData} objects that represent the bundles under a given feature.
     * 
     * @param feature the feature to retrieve bundles from.
     * @return a list of bundle data objects.
     */
    @SuppressWarnings("unchecked")
    protected List<CompositeData> getBundles(CompositeData feature) throws TalendRuntimeClientException {
        lockWrite("getBundles");
        try {
            BundlesMBean bundlesManager = getBundleManagementProxy();
            List<CompositeData> bundles = new ArrayList<>();
            // Retrieve bundles for the supplied feature.
            if (feature.containsKey("Bundles")) {
                // Step #1 - loading the list of (complete) urls of expected bundles.
                String[] bundleLocations = (String[]) feature.get("Bundles");
                if (bundleLocations != null) {
                    List<String> bundleLocationsList = Arrays.asList(bundleLocations);

                    // Step #2 - retrieves the Composite Data objects for specific bundles.
                    bundles = ((Collection<CompositeData>) bundlesManager.getBundles().values()).stream()
                            // Remove bundles with unmatching locations.
                            .filter(item -> item.containsKey("Update Location"))
                            .filter(item -> bundleLocationsList.contains(item.get("Update Location")))
                            .collect(Collectors.toList());

                    // If the number of retrieved actual bundle composite data is different from the expected one, installation
                    // FAILS
                    if (bundleLocationsList.size() != bundles.size()) {
                        throw new InstallationTalendRuntimeClientException("Expected {} bundles, found {}: {}",
                                bundleLocationsList.size(), bundles.size(),
                                bundles.stream().map(this::toString).collect(Collectors.joining()));
                    }
                }
            }
            return bundles;
        } catch (InstallationTalendRuntimeClientException e) {
            throw e;
        } catch (Exception e) {
            throw new TalendRuntimeClientException("Failed retrieving bundles from ESB Runtime", e);
        } finally {
            unlockWrite("getBundles");
        }
    }

    /**
     * Rewrites only versions ending in "-SNAPSHOT". String.replace changes every occurrence, and
     * null is returned unchanged.
     */
    private String processVersion(String version) {
        if (version != null && version.endsWith("-SNAPSHOT")) {
            version = version.replace("-SNAPSHOT", ".SNAPSHOT");
        }
        return version;
    }

    /**
     * Always returns holding the read lock and never throws, so callers take it just before their
     * try block and release it with unlockRead in finally.
     */
    private void lockRead(String logHint) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(logHint + " - request lock");
        }
        try {
            // If the thread is interrupted while waiting, the lock is still taken without
            // interruption and the interrupt flag is set again.
            runtimeAccessLock.readLock().lockInterruptibly();
        } catch (InterruptedException e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(logHint + " - interrupted");
            }
            Thread.currentThread().interrupt();
            runtimeAccessLock.readLock().lock();
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace(logHint + " - acquired lock");
        }
    }

    /**
     * Like lockRead, always returns holding the write lock. The interrupt flag stays set for later
     * blocking calls, such as the sleep in queryBundlesUntilActiveState.
     */
    private void lockWrite(String logHint) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(logHint + " - request lock");
        }
        try {
            // Same as lockRead: after an interrupt the lock is still taken and the interrupt flag
            // is set again.
            runtimeAccessLock.writeLock().lockInterruptibly();
        } catch (InterruptedException e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(logHint + " - interrupted");
            }
            Thread.currentThread().interrupt();
            runtimeAccessLock.writeLock().lock();
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace(logHint + " - acquired lock");
        }
    }

    private void unlockRead(String logHint) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(logHint + " - unlocking");
        }
        runtimeAccessLock.readLock().unlock();
    }

    /**
     * Must be called by the thread that took the lock; otherwise ReentrantReadWriteLock throws
     * IllegalMonitorStateException.
     */
    private void unlockWrite(String logHint) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(logHint + " - unlocking");
        }
        runtimeAccessLock.writeLock().unlock();
    }

    /**
     * add the provided bundle to a bundle info list (expected bundles)
     * 
     * @param bundle CompositeData of the bundle to be added
     * @param target List of BundleInfo objects, to be added to
     * @param oldBundles List of old BundleInfo objects
     * @return boolean value indicating whether the list was modified
     */
    private boolean addBundleInfo(CompositeData bundle, List<BundleInfo> target, List<BundleInfo> oldBundles)
            throws TalendRuntimeClientException {
        Long id = (Long) bundle.get("ID");
        String symName = (String) bundle.get("Symbolic Name");
        String version = (String) bundle.get("Version");

        // The version must contain a dot after its first character, because two version tokens are
        // read below. ".1" is rejected, and "1.0" passes.
        if (id == null || symName == null || version == null || version.indexOf('.') < 1) {
            throw new InstallationTalendRuntimeClientException("Corrupted bundle info received from JMX. ");
        }
        BundleInfo result = new BundleInfo();
        result.setBundleId(id.toString());
        result.setSymbolicName(symName);
        result.setBundleVersion(version);

        // Builds the task class name from the symbolic name and the first two version parts.
        // "org.example.Job" at "0.1.2" gives "org.example.job_0_1.Job", and a name without dots,
        // such as "Job" at "2.3.4", gives "job_2_3.Job".
        int lastPoint = symName.lastIndexOf('.') + 1;
        String prefix = symName.substring(0, lastPoint);
        String suffix = symName.substring(lastPoint);
        StringTokenizer verTokens = new StringTokenizer(version, ".", false);
        // always use first 2 version component only
        String taskClassName = prefix + suffix.toLowerCase(Locale.US) + "_" + verTokens.nextToken() + "_" + verTokens.nextToken() + "."
                + suffix;
        result.setTaskClassName(taskClassName);
        // assume there is a modification
        boolean modified = true;
        // Only the first old entry with the same symbolic name and version is considered. The same
        // id keeps its processed flag and clears modified. A different id is recorded as the old
        // id and stays modified, and no match at all also stays modified.
        if (oldBundles != null && !oldBundles.isEmpty()) {
            // if old bundle list is available, search for matching bundle symname and version
            for (BundleInfo old : oldBundles) {
                if (result.getSymbolicName().equals(old.getSymbolicName()) && result.getBundleVersion().equals(old.getBundleVersion())) {
                    // if found, check ids
                    if (result.getBundleId().equals(old.getBundleId())) {
                        // if ids also do match, then there is no need to apply this bundle again
                        result.setProcessed(old.isProcessed());
                        modified = false;
                    } else {
                        // store old id
                        result.setOldId(old.getBundleId());
                    }
                    break;
                }
            }
        }
        target.add(result);
        return modified;

    }
}
