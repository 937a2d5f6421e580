/*
 * Stand-in for the observability metrics client library (org.talend.observability.client), which is
 * not served: keeps the last value of each gauge and pushes them every push period, and once more at
 * shutdown, as one JSON document POSTed to http://<omc host>:<omc port>/omc:
 * {"source":..., "accountId":..., "context":{...}, "gauges":[{"name":..., "value":..., "tags":{...}}]}.
 * The JMX allow list is only sent along ("jmxAllowlist"); no MBean is read.
 */
package org.talend.observability.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObservabilityMetricsClient {

    private static final Logger LOG = LoggerFactory.getLogger(ObservabilityMetricsClient.class);

    private final Builder settings;

    private final Map<String, String> gauges = new ConcurrentHashMap<>();

    private final ScheduledExecutorService pusher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "omc-metrics-push");
        thread.setDaemon(true);
        return thread;
    });

    private ObservabilityMetricsClient(Builder settings) {
        this.settings = settings;
        long period = Math.max(1, settings.pushFrequencyInMs);
        pusher.scheduleWithFixedDelay(this::push, period, period, TimeUnit.MILLISECONDS);
    }

    public void gauge(String name, double value, Map<String, String> tags) {
        gauges.put(name + json(new TreeMap<>(tags)), "{\"name\":" + quote(name) + ",\"value\":" + value + ",\"tags\":"
                + json(tags) + "}");
    }

    public void shutdown() {
        pusher.shutdownNow();
        push();
    }

    private void push() {
        if (gauges.isEmpty()) {
            return;
        }
        String body = "{\"source\":" + quote(String.valueOf(settings.source)) + ",\"accountId\":"
                + quote(String.valueOf(settings.accountId)) + ",\"context\":" + json(settings.executionContext)
                + ",\"jmxAllowlist\":" + list(settings.jmxAllowlist) + ",\"gauges\":[" + String.join(",", gauges.values()) + "]}";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http", settings.omcHost, settings.omcPort, "/omc")
                    .openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status >= 300) {
                LOG.warn("metrics push to {}:{} answered {}", settings.omcHost, settings.omcPort, status);
            }
            connection.disconnect();
        } catch (IOException e) {
            LOG.warn("metrics push to {}:{} failed: {}", settings.omcHost, settings.omcPort, e.toString());
        }
    }

    private static String json(Map<String, String> map) {
        return null == map ? "{}" : map.entrySet().stream().map(e -> quote(e.getKey()) + ":" + quote(e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
    }

    private static String list(Collection<String> values) {
        return null == values ? "[]" : values.stream().map(ObservabilityMetricsClient::quote).collect(Collectors.joining(",", "[", "]"));
    }

    private static String quote(String value) {
        if (null == value) {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    public static class Builder {

        private URI source;

        private UUID accountId;

        private String omcHost;

        private int omcPort;

        private int pushFrequencyInMs;

        private Set<String> jmxAllowlist;

        private Map<String, String> executionContext;

        public Builder source(URI source) {
            this.source = source;
            return this;
        }

        public Builder accountId(UUID accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder omcHost(String omcHost) {
            this.omcHost = omcHost;
            return this;
        }

        public Builder omcPort(int omcPort) {
            this.omcPort = omcPort;
            return this;
        }

        public Builder pushFrequencyInMs(int pushFrequencyInMs) {
            this.pushFrequencyInMs = pushFrequencyInMs;
            return this;
        }

        public Builder jmxAllowlist(Set<String> jmxAllowlist) {
            this.jmxAllowlist = jmxAllowlist;
            return this;
        }

        public Builder executionContext(Map<String, String> executionContext) {
            this.executionContext = executionContext;
            return this;
        }

        public ObservabilityMetricsClient buildAndLaunch() {
            return new ObservabilityMetricsClient(this);
        }
    }
}
