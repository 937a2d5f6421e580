/*
 * Calls to a running microservice on a given port that fetch CXF or Camel metrics and check its
 * health. Each call has a standalone variant that also takes a management prefix or endpoint path
 * plus a username and password, and every method can throw MicroserviceClientException.
 */
package org.talend.ipaas.rt.dsrunner.common;

import org.talend.ipaas.rt.dsrunner.common.exception.MicroserviceClientException;
import org.talend.ipaas.rt.dsrunner.common.metric.DataServiceMetrics;
import org.talend.ipaas.rt.dsrunner.common.metric.RouteMetrics;

public interface MicroserviceClient {
    DataServiceMetrics getCXFMetrics(String metricPath, Integer httpPort) throws MicroserviceClientException;

    DataServiceMetrics getCXFMetricsForStandaloneMS(String metricPath, Integer httpPort, String mgmtPrefix, String username, String password)
            throws MicroserviceClientException;

    /**
     * The Camel calls take only a port, unlike the CXF calls, which also take a metric path.
     */
    RouteMetrics getCamelMetrics(Integer httpPort) throws MicroserviceClientException;

    RouteMetrics getCamelMetricsForStandaloneMS(Integer httpPort, String mgmtPrefix, String username, String password)
            throws MicroserviceClientException;

    boolean isHealthy(String taskExecutionId, Integer httpPort) throws MicroserviceClientException;

    /**
     * Takes an explicit endpoint path, where isHealthy takes none.
     */
    boolean isStandaloneMSHealthy(String taskExecutionId, Integer httpPort, String endpointPath, String username, String password)
            throws MicroserviceClientException;

}
