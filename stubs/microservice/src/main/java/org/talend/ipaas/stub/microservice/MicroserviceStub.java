/*
 * Stand-in for a microservice (a data service built as a runnable jar) that the engine's ESB runner
 * unpacks, configures and starts from its script. It reads its settings the way such a service
 * does (--spring.config.location files, later ones winning; --logging.config for log4j2), and
 * serves on 127.0.0.1:server.port:
 *   /health                 {"status":"UP"} or DOWN when the free disk space is below
 *                           management.health.diskspace.threshold
 *   /services/<service.name> the data service itself: answers the context's "greeting" and counts
 *                           its requests in a timer published over JMX as
 *                           org.apache.cxf:bus.id=<metric_path>,type=Metrics.Server,...,Attribute=Totals
 *   /jolokia                Jolokia's JVM agent (search and read of those MBeans)
 * It stops when the process that started it ends.
 */
package org.talend.ipaas.stub.microservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jolokia.jvmagent.JolokiaServer;
import org.jolokia.jvmagent.JolokiaServerConfig;

public final class MicroserviceStub {

    private MicroserviceStub() {
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        for (String arg : args) {
            if (arg.startsWith("--logging.config=")) {
                System.setProperty("log4j2.configurationFile", value(arg));
            } else if (arg.matches("--spring\\.config\\.(additional-)?location=.*")) {
                for (String location : value(arg).split(",")) {
                    File file = new File(location.replaceFirst("^(optional:)?(file:)?", ""));
                    // A folder location or a YAML file is skipped or misread here, since only
                    // properties-format files are loaded; Spring Boot searches a folder for its
                    // application files and reads YAML too.
                    if (file.isFile()) {
                        try (InputStream in = new FileInputStream(file)) {
                            settings.load(in);
                        }
                    }
                }
            }
        }
        Logger log = LogManager.getLogger(MicroserviceStub.class);
        int port = Integer.parseInt(settings.getProperty("server.port", "8080").trim());
        String service = settings.getProperty("service.name", "service");
        long diskThreshold = Long.parseLong(settings.getProperty("management.health.diskspace.threshold", "10485760").trim());

        HttpServer server = HttpServer.create(new InetSocketAddress(settings.getProperty("server.address", "127.0.0.1"), port), 0);
        server.createContext("/health", exchange -> {
            long free = new File(".").getUsableSpace();
            String status = free >= diskThreshold ? "UP" : "DOWN";
            log.info("Health {}", status);
            reply(exchange, "application/json", "{\"status\":\"" + status + "\",\"diskSpace\":{\"free\":" + free
                    + ",\"threshold\":" + diskThreshold + "}}");
        });

        MetricRegistry registry = new MetricRegistry();
        Timer requests = registry.timer(service);
        ObjectName metricName = new ObjectName("org.apache.cxf:bus.id=" + settings.getProperty("metric_path", service)
                + ",type=Metrics.Server,service=" + service + ",port=" + service + "Port,Attribute=Totals");
        JmxReporter.forRegistry(registry).createsObjectNamesWith((type, domain, name) -> metricName).build().start();
        server.createContext("/services/" + service, exchange -> {
            try (Timer.Context time = requests.time()) {
                log.info("Request {} {}", exchange.getRequestMethod(), exchange.getRequestURI());
                reply(exchange, "text/plain", settings.getProperty("greeting", "Hello") + " from " + service + "\n");
            }
        });

        new JolokiaServer(server, new JolokiaServerConfig(Map.of("agentContext", "/jolokia", "host", "127.0.0.1")), false).start();
        server.start();
        log.info("Microservice {} started on port {}", service, port);

        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> {
            log.info("The process that started this service ended: stopping");
            System.exit(0);
        }));
    }

    private static String value(String arg) {
        return arg.substring(arg.indexOf('=') + 1);
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
