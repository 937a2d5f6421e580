/*
 * Checks the health of microservices over HTTP and reads their metrics through Jolokia. Health
 * checks send a GET to a local /health URL, parse the JSON body and report true only when "status"
 * is "UP". Any failure becomes a MicroserviceClientException, or its recoverable subtype when the
 * connection is refused. Metrics calls first search for an MBean matching a configured ObjectName
 * pattern, then read its attributes one by one into a DataServiceMetrics or RouteMetrics. Per-port
 * Jolokia clients and the shared health HTTP client are built lazily and kept for reuse. The
 * standalone variants build a new client with caller-supplied credentials on every call.
 */
package org.talend.ipaas.rt.microservice.client;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.jolokia.client.BasicAuthenticator;
import org.jolokia.client.J4pClient;
import org.jolokia.client.J4pClientBuilder;
import org.jolokia.client.J4pClientBuilderFactory;
import org.jolokia.client.exception.J4pConnectException;
import org.jolokia.client.exception.J4pRemoteException;
import org.jolokia.client.request.J4pReadRequest;
import org.jolokia.client.request.J4pReadResponse;
import org.jolokia.client.request.J4pSearchRequest;
import org.jolokia.client.request.J4pSearchResponse;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.talend.ipaas.rt.dsrunner.common.MicroserviceClient;
import org.talend.ipaas.rt.dsrunner.common.exception.MicroserviceClientException;
import org.talend.ipaas.rt.dsrunner.common.exception.RecoverableMicroserviceClientException;
import org.talend.ipaas.rt.dsrunner.common.metric.DataServiceMetrics;
import org.talend.ipaas.rt.dsrunner.common.metric.RouteMetrics;

/**
 * setJolokiaUrl and both ObjectName setters must be called before the metrics methods, since the
 * URL is resolved and the patterns are searched without null checks.
 */
public class MicroserviceClientImpl implements MicroserviceClient {

    /**
     * MDC key reset on the metrics fallback paths so that later log lines on this thread carry the
     * "metrics" category.
     */
    private static final String EVENT_CATEGORY = "eventCategory";

    private static final String TIC_LOG_LEVEL = "ticLogLevel";

    private static final Logger LOG = LoggerFactory.getLogger(MicroserviceClientImpl.class);

    private static final String HEALTH_ENDPOINT = "/health";

    private static final String JOLOKIA_ENDPOINT = "/jolokia";

    /**
     * Jolokia clients cached by microservice port; each entry keeps the URL and credentials that
     * were in force when it was first built.
     */
    private Map<Integer, J4pClient> clients = new ConcurrentHashMap<>();

    // client
    private String jolokiaUrl;
    
    /**
     * Regex matching the literal "{ms.port}"; the braces and dot sit in character classes so they
     * are not read as regex syntax.
     */
    private String jolokiaMsPortKey = "[{]ms[.]port[}]";

    /**
     * Template for the managed health URL; "{port}" is replaced literally by prepareGetURL.
     */
    private String healthCheckURL = "http://localhost:{port}" + HEALTH_ENDPOINT;

    /**
     * Template for standalone management URLs; "{/mgmt}" takes the optional path prefix and
     * "{endpoint}" takes "/health" or "/jolokia".
     */
    private String mgmtEndpointURL = "http://localhost:{port}{/mgmt}{endpoint}";

    private String jolokiaUsername;

    private String jolokiaPassword;

    // jolokia
    private ObjectName metricCXFObjectName;

    private ObjectName metricCamelObjectName;

    /**
     * Built on first use by getOrbuildHttpClient and then shared by every isHealthy call.
     */
    private HttpClient httpClient;

    public void init() {

    }

    public void close() {
    }

    /**
     * Parses the pattern once so that invalid syntax fails here with MalformedObjectNameException
     * rather than on the first metrics search.
     */
    public void setMetricCXFObjectName(String metricCXFObjectName) throws MalformedObjectNameException {
        this.metricCXFObjectName = new ObjectName(metricCXFObjectName);
    }

    public void setMetricCamelObjectName(String metricCamelObjectName) throws MalformedObjectNameException {
        this.metricCamelObjectName = new ObjectName(metricCamelObjectName);
    }

    /**
     * Reuses the cached client for this port, so only the first call for a port pays the cost of
     * building it.
     */
    @Override
    public DataServiceMetrics getCXFMetrics(String metricPath, Integer httpPort) throws MicroserviceClientException {
        J4pClient j4pClient = retrieveJolokiaClient(httpPort);
        return fetchDataServiceMetrics(metricPath, j4pClient);
    }

    @Override
    public RouteMetrics getCamelMetrics(Integer httpPort) throws MicroserviceClientException {
        J4pClient j4pClient = retrieveJolokiaClient(httpPort);
        return fetchRouteMetrics(j4pClient);
    }

    /**
     * Uses the shared credentialed client; processException converts every failure into a thrown
     * MicroserviceClientException.
     */
    @Override
    public boolean isHealthy(String taskExecutionId, Integer httpPort) throws MicroserviceClientException {
        HttpGet httpGet = prepareGetURL(httpPort);

        try {
            HttpResponse response = getOrbuildHttpClient().execute(httpGet);
            return processResponse(response);
        } catch (Exception e) {
            processException(taskExecutionId, httpGet.getURI().toString(), e);
        }
        return false;
    }

    /**
     * BasicResponseHandler throws HttpResponseException for status codes of 300 and above, so only
     * successful bodies are parsed. A body without "status" defaults to "KO" and yields false. A
     * body that is not a JSON object fails the cast, and the caller reports that as a generic
     * failure.
     */
    private boolean processResponse(HttpResponse response) throws IOException, ParseException {
        String responseString = new BasicResponseHandler().handleResponse(response);
        JSONParser jsonParser = new JSONParser();
        JSONObject jsonObj = (JSONObject) jsonParser.parse(responseString);
        String status = (String) jsonObj.getOrDefault("status", "KO");
        return "UP".equals(status);
    }

    /**
     * Builds a fresh client from the given credentials and closes it in the finally block, so
     * nothing is kept between calls.
     */
    @Override
    public boolean isStandaloneMSHealthy(String taskExecutionId, Integer httpPort, String endpointPath,
                                         String username, String password) throws MicroserviceClientException {
        HttpGet httpGet = prepareHttpGet(httpPort, endpointPath, HEALTH_ENDPOINT);
        HttpClient standaloneClient = getHttpClientforStandaloneMS(username, password);

        try {
            HttpResponse response = standaloneClient.execute(httpGet);
            return processResponse(response);
        } catch (Exception e) {
            processException(taskExecutionId, httpGet.getURI().toString(), e);
        } finally {
            HttpClientUtils.closeQuietly(standaloneClient);
        }
        return false;
    }

    /**
     * Logs at debug level and then always throws. Only a refused connection
     * (HttpHostConnectException) maps to the recoverable subtype. A missing response or an HTTP
     * error status maps to the plain exception, and the status code is included for HTTP errors.
     * Anything else, such as a JSON ParseException, gets the generic message.
     */
    private void processException(String taskExecutionId, String uri, Exception e)
            throws MicroserviceClientException {
        LOG.debug("MS execution {} Health check failed on {}", taskExecutionId, uri, e);
        if (e instanceof HttpHostConnectException) {
            throw new RecoverableMicroserviceClientException("MS Health check : server unavailable on {}", uri, e);
        } else if (e instanceof NoHttpResponseException) {
            throw new MicroserviceClientException("MS Health check : server request fails on {}", uri, e);
        } else if (e instanceof HttpResponseException) {
            HttpResponseException responseException = (HttpResponseException) e;
            throw new MicroserviceClientException("MS Health check : server request fails on {} with status code {}", uri,
                    responseException.getStatusCode(), e);
        } else {
            throw new MicroserviceClientException("MS Health check : exception occurred", e);
        }
    }

    protected HttpGet prepareHttpGet(Integer httpPort, String endpointPathPrefix, String endpointName) {
        String url = prepareMgmgEndpointURL(httpPort, endpointPathPrefix, endpointName);
        return new HttpGet(url);
    }

    private String prepareMgmgEndpointURL(Integer httpPort, String endpointPathPrefix, String endpointName) {
        if (null == endpointPathPrefix || endpointPathPrefix.equals("/")) {
            endpointPathPrefix = "";
        }
        return mgmtEndpointURL.replace("{port}", String.valueOf(httpPort))
                .replace("{/mgmt}", endpointPathPrefix).replace("{endpoint}", endpointName);
    }

    /**
     * The jolokia username and password are read only on the first call, so later credential
     * changes do not reach the cached client. The credentials apply to any host and realm.
     */
    protected HttpClient getOrbuildHttpClient() {
        if (null != httpClient)
            return httpClient;
        CredentialsProvider provider = new BasicCredentialsProvider();
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(jolokiaUsername, jolokiaPassword);
        provider.setCredentials(AuthScope.ANY, credentials);
        HttpClientBuilder builder = HttpClientBuilder.create();
        httpClient = builder.setDefaultCredentialsProvider(provider).build();
        return httpClient;
    }

    /**
     * The caller owns the returned client and must close it, as isStandaloneMSHealthy does.
     */
    protected HttpClient getHttpClientforStandaloneMS(String username, String password) {
        CredentialsProvider provider = new BasicCredentialsProvider();
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
        provider.setCredentials(AuthScope.ANY, credentials);
        HttpClientBuilder builder = HttpClientBuilder.create();
        return builder.setDefaultCredentialsProvider(provider).build();
    }

    protected HttpGet prepareGetURL(Integer httpPort) {
        return new HttpGet(healthCheckURL.replace("{port}", String.valueOf(httpPort)));
    }

    /**
     * ConcurrentHashMap rejects null keys, so a null port fails here with a NullPointerException.
     */
    private J4pClient retrieveJolokiaClient(Integer httpPort) {
        return clients.computeIfAbsent(httpPort, this::buildJolokiaClient);
    }

    /**
     * Basic auth is set only when both the username and password are non-blank; otherwise the
     * client sends requests without credentials.
     */
    private J4pClient buildJolokiaClient(Integer httpPort) {
        final J4pClientBuilder builder = J4pClientBuilderFactory.url(resolveJolokiaUrl(httpPort));
        if (StringUtils.isNotBlank(getJolokiaUsername()) && StringUtils.isNotBlank(getJolokiaPassword())) {
            LOG.debug("Setting basic-auth on server having port {}", httpPort);
            builder.user(getJolokiaUsername()).password(getJolokiaPassword())
                    .authenticator(new BasicAuthenticator(true));
        }
        return builder.build();
    }

    /**
     * Standalone variant: the URL comes from the management template with the "/jolokia" endpoint
     * rather than from jolokiaUrl, and the credentials come from the caller.
     */
    private J4pClient buildJolokiaClient(Integer httpPort, String mgmtPrefix, String username, String password) {
        final J4pClientBuilder builder = J4pClientBuilderFactory
                .url(prepareMgmgEndpointURL(httpPort, mgmtPrefix, JOLOKIA_ENDPOINT));
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            LOG.debug("Setting basic-auth on server having port {}", httpPort);
            builder.user(username).password(password).authenticator(new BasicAuthenticator(true));
        }
        return builder.build();
    }

    /**
     * A blank URL raises IllegalStateException. If removing every "{ms.port}" leaves the string
     * unchanged, the placeholder is missing and IllegalArgumentException is raised.
     */
    private void checkJolokiaUrl(String jolokiaUrl) throws Exception {

        if (StringUtils.isBlank(jolokiaUrl)) {
            throw new IllegalStateException("Jolokia client configuration 'ms.metric.collection.jolokia.url' hasn't been set.");
        }
        
        String checked = jolokiaUrl.replaceAll(jolokiaMsPortKey, "");
        if (jolokiaUrl.equalsIgnoreCase(checked)) {
            throw new IllegalArgumentException(
                "Jolokia client configuration 'ms.metric.collection.jolokia.url' should contain '{ms.port}' string."); 
        }
        
    }

    private String resolveJolokiaUrl(Integer httpPort) {
        return jolokiaUrl.replaceAll(jolokiaMsPortKey, String.valueOf(httpPort));
    }

    /**
     * Searches with the configured CXF pattern and skips names carrying an "Operation" key, so the
     * endpoint-level MBean is chosen over per-operation ones. It returns the first remaining
     * canonical name, or null when nothing matches.
     */
    protected String requestCXFObjectName(String metricPath, J4pClient j4pClient)
            throws Exception {
        J4pSearchRequest sReq = new J4pSearchRequest(metricCXFObjectName);
        J4pSearchResponse sResp = j4pClient.execute(sReq);
        return sResp.getObjectNames().stream().filter(objectName -> objectName.getKeyProperty("Operation") == null)
                .map(ObjectName::getCanonicalName).findFirst().orElse(null);
    }

    /**
     * Returns the first canonical name matching the Camel pattern, or null when the search finds
     * none.
     */
    protected String requestCamelObjectName(J4pClient j4pClient) throws Exception {
        J4pSearchRequest sReq = new J4pSearchRequest(metricCamelObjectName);
        J4pSearchResponse sResp = j4pClient.execute(sReq);
        return sResp.getObjectNames().stream().map(ObjectName::getCanonicalName).findFirst().orElse(null);
    }

    /**
     * Maps each possible read result to a long. A JSONObject value gives 0, a Number is narrowed
     * with longValue, and a J4pRemoteException from the agent gives 0. Any other value, including
     * null or a string, raises IllegalStateException.
     */
    private long requestLongMetricData(String objectName, String attributeName, J4pClient j4pClient)
            throws Exception {
        try {
            final Object raw = requestMetricData(objectName, attributeName, j4pClient);
            if (raw instanceof JSONObject) { // empty json object => shouldn't be ever the case
                                             // with exception managed
                return 0L;
            }
            if (raw instanceof Number) {
                return ((Number) raw).longValue();
            }
        } catch (J4pRemoteException e) {
            // The debug line is written with both MDC keys cleared. The keys are then set to
            // "metrics" and "33" and stay set on this thread after return.
            MDC.remove(EVENT_CATEGORY);
            MDC.remove(TIC_LOG_LEVEL);
            LOG.debug("Exception from requestMetricData", e);
            MDC.put(EVENT_CATEGORY, "metrics");
            MDC.put(TIC_LOG_LEVEL, "33");
            // No metrics have been yet produced (not top request done yet)
            // so we default initialize metrics with 0
            return 0L;
        }
        throw new IllegalStateException("Invalid metrics response. ");
    }

    /**
     * Same rules as requestLongMetricData but converts with doubleValue, so fractional rates are
     * kept.
     */
    private double requestDoubleMetricData(String objectName, String attributeName, J4pClient j4pClient)
            throws Exception {
        try {
            final Object raw = requestMetricData(objectName, attributeName, j4pClient);
            if (raw instanceof JSONObject) { // empty json object => shouldn't be ever the case
                                             // with exception managed
                return 0.0d;
            }
            if (raw instanceof Number) {
                return ((Number) raw).doubleValue();
            }
        } catch (J4pRemoteException e) {
            MDC.remove(EVENT_CATEGORY);
            MDC.remove(TIC_LOG_LEVEL);
            LOG.debug("Exception from requestMetricData", e);
            MDC.put(EVENT_CATEGORY, "metrics");
            MDC.put(TIC_LOG_LEVEL, "33");
            // No metrics have been yet produced (not top request done yet)
            // so we default initialize metrics with 0
            return 0.0d;
        }
        throw new IllegalStateException("Invalid metrics response. ");
    }

    /**
     * A single Jolokia read of one attribute; connection and remote errors propagate to the typed
     * callers above.
     */
    private Object requestMetricData(String objectName, String attributeName, J4pClient j4pClient) throws Exception {
        J4pReadRequest req = new J4pReadRequest(objectName, attributeName);
        J4pReadResponse resp = j4pClient.execute(req);
        return resp.getValue();
    }

    /**
     * Getter.
     *
     * @return the jolokiaUrl
     */
    public String getJolokiaUrl() {
        return jolokiaUrl;
    }

    /**
     * Setter.
     *
     * @param jolokiaUrl the jolokiaUrl to set
     */
    public void setJolokiaUrl(String jolokiaUrl) throws Exception {
        checkJolokiaUrl(jolokiaUrl);
        this.jolokiaUrl = jolokiaUrl;
    }

    /**
     * Getter.
     *
     * @return the jolokiaUsername
     */
    public String getJolokiaUsername() {
        return jolokiaUsername;
    }

    /**
     * Setter.
     *
     * @param jolokiaUsername the jolokiaUsername to set
     */
    public void setJolokiaUsername(String jolokiaUsername) {
        this.jolokiaUsername = jolokiaUsername;
    }

    /**
     * Getter.
     * 
     * @return the jolokiaPassword
     */
    public String getJolokiaPassword() {
        return jolokiaPassword;
    }

    /**
     * Setter.
     * 
     * @param jolokiaPassword the jolokiaPassword to set
     */
    public void setJolokiaPassword(String jolokiaPassword) {
        this.jolokiaPassword = jolokiaPassword;
    }

    /**
     * Retrieve CXF metrics for standalone MS
     */
    @Override
    public DataServiceMetrics getCXFMetricsForStandaloneMS(String metricPath, Integer httpPort, String mgmtPrefix,
                                                           String username, String password) throws MicroserviceClientException {
        J4pClient j4pClient = buildJolokiaClient(httpPort, mgmtPrefix, username, password);
        return fetchDataServiceMetrics(metricPath, j4pClient);
    }

    /**
     * Retrieve Camel metrics for Standalone MS
     */
    @Override
    public RouteMetrics getCamelMetricsForStandaloneMS(Integer httpPort, String mgmtPrefix, String username, String password)
            throws MicroserviceClientException {
        J4pClient j4pClient = buildJolokiaClient(httpPort, mgmtPrefix, username, password);
        return fetchRouteMetrics(j4pClient);
    }

    /**
     * When no MBean matches, all four values are set to zero instead of failing. Otherwise Count,
     * OneMinuteRate, FiveMinuteRate and FifteenMinuteRate are read in that order. Any exception,
     * including a failed search, is wrapped in MicroserviceClientException.
     */
    private DataServiceMetrics fetchDataServiceMetrics(String metricPath, J4pClient j4pClient)
            throws MicroserviceClientException {
        DataServiceMetrics dsMetrics = new DataServiceMetrics();
        String objectName = null;
        try {
            objectName = requestCXFObjectName(metricPath, j4pClient);
            if (objectName == null) {
                MDC.remove(EVENT_CATEGORY);
                MDC.remove(TIC_LOG_LEVEL);
                // Marks later log lines on this thread as metrics events, matching the MDC
                // handling in the read helpers.
                MDC.put(EVENT_CATEGORY, "metrics");
                MDC.put(TIC_LOG_LEVEL, "33");
                // No metrics have been yet produced (not top request done yet)
                // so we default initialize metrics with 0
                dsMetrics.setCount(0L);
                dsMetrics.setOneMinuteRate(0.0d);
                dsMetrics.setFiveMinuteRate(0.0d);
                dsMetrics.setFifteenMinuteRate(0.0d);
                return dsMetrics;
            }
            String attributeName;
            long count;
            double oneMinuteRate;
            double fiveMinuteRate;
            double fifteenMinuteRate;
            attributeName = "Count";
            count = requestLongMetricData(objectName, attributeName, j4pClient);
            dsMetrics.setCount(count);
            attributeName = "OneMinuteRate";
            oneMinuteRate = requestDoubleMetricData(objectName, attributeName, j4pClient);
            dsMetrics.setOneMinuteRate(oneMinuteRate);
            attributeName = "FiveMinuteRate";
            fiveMinuteRate = requestDoubleMetricData(objectName, attributeName, j4pClient);
            dsMetrics.setFiveMinuteRate(fiveMinuteRate);
            attributeName = "FifteenMinuteRate";
            fifteenMinuteRate = requestDoubleMetricData(objectName, attributeName, j4pClient);
            dsMetrics.setFifteenMinuteRate(fifteenMinuteRate);

            return dsMetrics;
        } catch (Exception e) {
            throw new MicroserviceClientException("MS jolokia/metrics check : exception occurred", e);
        }
    }

    /**
     * Reads five route attributes in sequence. The search result is used without a null check. If
     * the agent cannot be reached (J4pConnectException), every value is set to zero and returned
     * instead of throwing. That catch comes before the general one, so it takes precedence, and
     * every other exception is wrapped.
     */
    private RouteMetrics fetchRouteMetrics(J4pClient j4pClient) throws MicroserviceClientException {
        RouteMetrics routeMetrics = new RouteMetrics();
        String objectName = null;
        try {

            objectName = requestCamelObjectName(j4pClient);

            long routeExchangesCompleted;
            long routeExchangesFailed;
            long routeExchangesTotal;
            long routeLastProcessingTime;
            long routeMeanProcessingTime;
            String attributeName;
            attributeName = "ExchangesCompleted";
            routeExchangesCompleted = requestLongMetricData(objectName, attributeName, j4pClient);
            routeMetrics.setRouteExchangesCompleted(routeExchangesCompleted);
            attributeName = "ExchangesFailed";
            routeExchangesFailed = requestLongMetricData(objectName, attributeName, j4pClient);
            routeMetrics.setRouteExchangesFailed(routeExchangesFailed);
            attributeName = "ExchangesTotal";
            routeExchangesTotal = requestLongMetricData(objectName, attributeName, j4pClient);
            routeMetrics.setRouteExchangesTotal(routeExchangesTotal);
            attributeName = "LastProcessingTime";
            routeLastProcessingTime = requestLongMetricData(objectName, attributeName, j4pClient);
            routeMetrics.setRouteLastProcessingTime(routeLastProcessingTime);
            attributeName = "MeanProcessingTime";
            routeMeanProcessingTime = requestLongMetricData(objectName, attributeName, j4pClient);
            routeMetrics.setRouteMeanProcessingTime(routeMeanProcessingTime);

        } catch (J4pConnectException e) {
            // Follows the same MDC order as the read helpers: the debug log is written without the
            // keys, then they are set for later logging.
            MDC.remove(EVENT_CATEGORY);
            MDC.remove(TIC_LOG_LEVEL);
            LOG.debug("Exception from getCamelMetrics", e);
            MDC.put(EVENT_CATEGORY, "metrics");
            MDC.put(TIC_LOG_LEVEL, "33");
            // No metrics have been yet produced (not top request done yet)
            // so we default initialize metrics with 0
            routeMetrics.setRouteExchangesCompleted(0L);
            routeMetrics.setRouteExchangesFailed(0L);
            routeMetrics.setRouteExchangesTotal(0L);
            routeMetrics.setRouteLastProcessingTime(0L);
            routeMetrics.setRouteMeanProcessingTime(0L);
            return routeMetrics;
        } catch (Exception e) {
            throw new MicroserviceClientException("MS jolokia/metrics check : exception occurred", e);
        }
        // Reached only when all five reads succeed; the fallback path returns from inside its
        // catch block.
        return routeMetrics;
    }

}
