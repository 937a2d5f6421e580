/*
 * Reads CXF server metrics and Camel context metrics from a Jolokia agent on localhost at a given
 * HTTP port, and packs them into DataServiceMetrics or RouteMetrics objects. Each public getter
 * first finds an MBean object name through a Jolokia search. It then sends one read request per
 * attribute through the shared requestMetricData path and converts each JSON value to a long or a
 * double. One Jolokia client per port is cached in a concurrent map and reused across calls. A
 * connection failure during the name search, or a remote error during an attribute read, yields
 * zero values instead of an exception and is logged at debug level.
 */
package org.talend.ipaas.rt.microservice.client;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.jolokia.client.J4pClient;
import org.jolokia.client.exception.J4pConnectException;
import org.jolokia.client.exception.J4pRemoteException;
import org.jolokia.client.request.J4pReadRequest;
import org.jolokia.client.request.J4pReadResponse;
import org.jolokia.client.request.J4pSearchRequest;
import org.jolokia.client.request.J4pSearchResponse;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.talend.ipaas.rt.dsrunner.common.MicroserviceClient;
import org.talend.ipaas.rt.dsrunner.common.metric.DataServiceMetrics;
import org.talend.ipaas.rt.dsrunner.common.metric.RouteMetrics;

public class MicroserviceClientImpl implements MicroserviceClient {

    private static final Logger LOG = LoggerFactory.getLogger(MicroserviceClientImpl.class);
    /**
     * Clients are keyed by the port string exactly as passed in, so "8080" and " 8080" get
     * separate entries. Entries are never removed, and close does nothing with them.
     */
    private Map<String, J4pClient> clients = new ConcurrentHashMap<>();

    public void init() {
        // no op
    }

    @Override
    public void close() {
        // no op
    }

    @Override
    public DataServiceMetrics getCXFMetrics(String metricPath, String httpPort) throws Exception {
        J4pClient j4pClient = retrieveJolokiaClient(httpPort);
        DataServiceMetrics dsMetrics = new DataServiceMetrics();
        String objectName = null;
        // Only a connection failure during the name search becomes an all-zero result. A
        // J4pConnectException thrown later by an attribute read propagates to the caller.
        try {
            objectName = requestCXFObjectName(metricPath, j4pClient);
        } catch (J4pConnectException e) {
            // The two MDC keys are removed so the debug entry is written without them. They are
            // then set to fixed values, whatever they held before the call.
            MDC.remove("eventCategory");
            MDC.remove("ticLogLevel");

            LOG.debug("Exception from getCXFMetrics", e);

            MDC.put("eventCategory", "metrics");
            MDC.put("ticLogLevel", "33");
            
            dsMetrics.setCount(0);
            dsMetrics.setOneMinuteRate(0.0);
            dsMetrics.setFiveMinuteRate(0.0);
            dsMetrics.setFifteenMinuteRate(0.0);
            return dsMetrics;
        }
        
        // Four separate reads are sent in sequence, even when objectName is the empty string
        // because nothing matched. A remote error on one attribute zeroes only that field.
        String attributeName = "Count";
        long count = requestLongMetricData(objectName, attributeName, j4pClient);
        dsMetrics.setCount(count);

        attributeName = "OneMinuteRate";
        double oneMinuteRate = requestDoubleMetricData(objectName, attributeName, j4pClient);
        dsMetrics.setOneMinuteRate(oneMinuteRate);

        attributeName = "FiveMinuteRate";
        double fiveMinuteRate = requestDoubleMetricData(objectName, attributeName, j4pClient);
        dsMetrics.setFiveMinuteRate(fiveMinuteRate);

        attributeName = "FifteenMinuteRate";
        double fifteenMinuteRate = requestDoubleMetricData(objectName, attributeName, j4pClient);
        dsMetrics.setFifteenMinuteRate(fifteenMinuteRate);

        return dsMetrics;
    }

    @Override
    public RouteMetrics getCamelMetrics(String httpPort) throws Exception {
        J4pClient j4pClient = retrieveJolokiaClient(httpPort);
        RouteMetrics routeMetrics = new RouteMetrics();

        String objectName = null;
        try {
            objectName = requestCamelObjectName(j4pClient);
        } catch (J4pConnectException e) {
            // Same MDC handling as in getCXFMetrics: the keys are cleared for the debug entry and
            // then set to fixed values.
            MDC.remove("eventCategory");
            MDC.remove("ticLogLevel");

            LOG.debug("Exception from getCamelMetrics", e);

            MDC.put("eventCategory", "metrics");
            MDC.put("ticLogLevel", "33");

            routeMetrics.setRouteExchangesCompleted(0);
            routeMetrics.setRouteExchangesFailed(0);
            routeMetrics.setRouteExchangesTotal(0);
            routeMetrics.setRouteLastProcessingTime(0);
            routeMetrics.setRouteMeanProcessingTime(0);
            return routeMetrics;
        }

        // Five reads follow. LastProcessingTime and MeanProcessingTime are read as longs, so any
        // fractional part the agent reports is cut off.
        String attributeName = "ExchangesCompleted";
        long routeExchangesCompleted = requestLongMetricData(objectName, attributeName, j4pClient);
        routeMetrics.setRouteExchangesCompleted(routeExchangesCompleted);

        attributeName = "ExchangesFailed";
        long routeExchangesFailed = requestLongMetricData(objectName, attributeName, j4pClient);
        routeMetrics.setRouteExchangesFailed(routeExchangesFailed);

        attributeName = "ExchangesTotal";
        long routeExchangesTotal = requestLongMetricData(objectName, attributeName, j4pClient);
        routeMetrics.setRouteExchangesTotal(routeExchangesTotal);

        attributeName = "LastProcessingTime";
        long routeLastProcessingTime = requestLongMetricData(objectName, attributeName, j4pClient);
        routeMetrics.setRouteLastProcessingTime(routeLastProcessingTime);

        attributeName = "MeanProcessingTime";
        long routeMeanProcessingTime = requestLongMetricData(objectName, attributeName, j4pClient);
        routeMetrics.setRouteMeanProcessingTime(routeMeanProcessingTime);

        return routeMetrics;
    }

    private J4pClient retrieveJolokiaClient(String httpPort) {
        return clients.computeIfAbsent(httpPort, port -> new J4pClient("http://localhost:" + port + "/jolokia"));
    }

    private String requestCXFObjectName(String metricPath, J4pClient j4pClient) throws Exception {
        String ret = "";
        String pattern = "org.apache.cxf:type=Metrics.Server,Attribute=Totals,*";
        J4pSearchRequest sReq = new J4pSearchRequest(pattern);
        J4pSearchResponse sResp = j4pClient.execute(sReq);
        // iterate the object names to find the match to the metric path.
        for (String objectName : sResp.getMBeanNames()) {
            // The match ignores case and only needs the path somewhere in the name, and the first
            // name in the returned order wins. For example, metricPath "orders" matches a name
            // containing "ORDERS". A blank metricPath never matches, so "" is returned.
            if (StringUtils.isNotBlank(metricPath) && objectName.toUpperCase().contains(metricPath.toUpperCase())) {
                ret = objectName;
                break;
            }
        }
        return ret;
    }

    private String requestCamelObjectName(J4pClient j4pClient) throws Exception {
        String ret = "";
        // If several Camel contexts are registered, only the first name returned is used. If there
        // are none, "" is returned.
        String pattern = "org.apache.camel:type=context,*";
        J4pSearchRequest sReq = new J4pSearchRequest(pattern);
        J4pSearchResponse sResp = j4pClient.execute(sReq);
        // take the first object name found.
        Iterator<String> iterator = sResp.getMBeanNames().iterator();
        if (iterator.hasNext()) {
            ret = iterator.next();
        }

        return ret;
    }

    /**
     * A value that arrives as a JSON object maps to 0. Any other non-numeric value, including
     * null, fails with IllegalStateException. Number conversion truncates, so 12.9 becomes 12.
     */
    private long requestLongMetricData(String objectName, String attributeName, J4pClient j4pClient) throws Exception {
        Object raw = null;
        try {
            raw = requestMetricData(objectName, attributeName, j4pClient);
        } catch (J4pRemoteException e) {
            MDC.remove("eventCategory");
            MDC.remove("ticLogLevel");

            LOG.debug("Exception from requestMetricData", e);

            MDC.put("eventCategory", "metrics");
            MDC.put("ticLogLevel", "33");
            
            // Only J4pRemoteException is absorbed here. Connection errors and other exceptions
            // from the read propagate.
            return 0;
        }
        if (raw instanceof JSONObject) {
            return 0;
        } else if (raw instanceof Number) {
            return ((Number) raw).longValue();
        } else {
            throw new IllegalStateException("Invalid metrics response. ");
        }
    }

    /**
     * Same contract as requestLongMetricData, but fractions are kept; for example, an Integer 3
     * becomes 3.0.
     */
    private double requestDoubleMetricData(String objectName, String attributeName, J4pClient j4pClient) throws Exception {
        Object raw = null;
        try {
            raw = requestMetricData(objectName, attributeName, j4pClient);
        } catch (J4pRemoteException e) {
            MDC.remove("eventCategory");
            MDC.remove("ticLogLevel");

            LOG.debug("Exception from requestMetricData", e);

            MDC.put("eventCategory", "metrics");
            MDC.put("ticLogLevel", "33");
            
            // The int literal 0 widens to 0.0 because the method returns a double.
            return 0;
        }
        if (raw instanceof JSONObject) {
            return 0.0d;
        } else if (raw instanceof Number) {
            return ((Number) raw).doubleValue();
        } else {
            throw new IllegalStateException("Invalid metrics response. ");
        }
    }

    /**
     * Reads a single attribute and returns the parsed JSON value as is. The two callers accept
     * only a Number or a JSONObject.
     */
    private Object requestMetricData(String objectName, String attributeName, J4pClient j4pClient) throws Exception {
        J4pReadRequest req = new J4pReadRequest(objectName, attributeName);
        J4pReadResponse resp = j4pClient.execute(req);
        return resp.getValue();
    }

}
