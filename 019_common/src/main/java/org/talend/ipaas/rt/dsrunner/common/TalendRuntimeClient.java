/*
 * Operations against a runtime instance: installing and removing KAR archives, features and
 * feature repositories, managing configuration properties grouped by pid, and reading CXF and
 * Camel metrics for deployed microservices. Nearly every method declares Exception, so callers
 * must handle runtime failures generically. The query methods isKarInstalled, isFeatureInstalled,
 * isRepositoryExists and checkIfFeatureDeployed let a caller check state before installing or
 * removing.
 */
package org.talend.ipaas.rt.dsrunner.common;

import java.util.List;
import java.util.Map;

import org.talend.ipaas.rt.dsrunner.common.metric.DataServiceMetrics;
import org.talend.ipaas.rt.dsrunner.common.metric.RouteMetrics;

public interface TalendRuntimeClient {

    String getInstanceName();

    void installKar(String karPath) throws Exception;

    void uninstallKar(String karPath) throws Exception;

    boolean isKarInstalled(String karName) throws Exception;

    void installFeature(String featureName, String karPath, String version) throws Exception;

    void uninstallFeature(String featureName) throws Exception;

    /**
     * Version-specific counterpart of the name-only uninstallFeature above.
     */
    void uninstallFeature(String featureName, String version) throws Exception;

    boolean isFeatureInstalled(String featureName, String version) throws Exception;

    void removeRepository(String karPath) throws Exception;

    boolean isRepositoryExists(String karPath) throws Exception;

    void setConfigProperty(String pid, String key, String value) throws Exception;

    /**
     * Sets several keys of one pid in a single call, unlike setConfigProperty.
     */
    void setConfigProperties(String pid, Map<String, String> properties) throws Exception;

    void deleteConfigProperty(String pid, String key) throws Exception;

    Map<String, String> getConfigProperties(String pid) throws Exception;

    List<String> listPropertyIds() throws Exception;

    void createConfigProperties(String pid) throws Exception;

    void deleteConfigProperties(String pid) throws Exception;

    /**
     * Takes initial properties along with the pid, unlike createConfigProperties, which takes only
     * the pid.
     */
    void createConfig(String pid, Map<String, String> properties) throws Exception;

    boolean checkIfFeatureDeployed(String serviceId) throws Exception;

    /**
     * Retrieve the CXFMetrics for the specified microservice
     */
    DataServiceMetrics getCXFMetrics(String serviceName);

    /**
     * retrieve the CamelMetrics for the specified microservice
     */
    RouteMetrics getCamelMetrics(final String msPort) throws Exception;

}
