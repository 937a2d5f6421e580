package org.talend.ipaas.rt.dsrunner.common;

import org.talend.ipaas.rt.dsrunner.common.exception.MicroserviceClientException;
import org.talend.ipaas.rt.dsrunner.common.metric.DataServiceMetrics;
import org.talend.ipaas.rt.dsrunner.common.metric.RouteMetrics;

/**
 * Reads metrics and health from a running microservice; the standalone variants add basic
 * credentials and a relative path taken from DeploymentMetadata.
 */
public interface MicroserviceClient {
    DataServiceMetrics getCXFMetrics(String host, Integer port) throws MicroserviceClientException;

    DataServiceMetrics getCXFMetricsForStandaloneMS(String host, Integer port, String username, String password, String relativePath)
            throws MicroserviceClientException;

    /**
     * The Camel calls take only a port, unlike the CXF calls, which also take a host.
     */
    RouteMetrics getCamelMetrics(Integer port) throws MicroserviceClientException;

    RouteMetrics getCamelMetricsForStandaloneMS(Integer port, String username, String password, String relativePath)
            throws MicroserviceClientException;

    boolean isHealthy(String host, Integer port) throws MicroserviceClientException;

    boolean isStandaloneMSHealthy(String host, Integer port, String username, String password, String relativePath)
            throws MicroserviceClientException;

}
