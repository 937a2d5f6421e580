package org.talend.ipaas.rt.dsrunner.common;

import org.talend.ipaas.rt.dsrunner.common.metric.DataServiceMetrics;
import org.talend.ipaas.rt.dsrunner.common.metric.RouteMetrics;

/**
 * Metrics are fetched per microservice by its port as a string, not by the runtime's service name
 * alone.
 */
public interface MicroserviceClient {
    /**
     * Retrieve the CXFMetrics for the specified microservice
     */
    DataServiceMetrics getCXFMetrics(final String msPort, final String serviceName) throws Exception;

    /**
     * retrieve the CamelMetrics for the specified microservice
     */
    RouteMetrics getCamelMetrics(final String msPort) throws Exception;
}
