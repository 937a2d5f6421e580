/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;

/**
 * The cloud's REST services, each published under its own path on one port of 127.0.0.1.
 */
final class RestServer implements AutoCloseable {

    private final int port;

    private final List<Server> servers = new ArrayList<>();

    RestServer(int port) {
        this.port = port;
    }

    String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /**
     * Publishes the resource under the path, with the given JAX-RS providers (exception mappers,
     * JSON providers).
     */
    void publish(String path, Object resource, Object... providers) {
        publish(path, List.of(resource), providers);
    }

    /**
     * Publishes several resources under one path (each with its own {@code @Path} below it).
     */
    void publish(String path, List<Object> resources, Object... providers) {
        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setAddress(getBaseUrl() + path);
        factory.setServiceBeans(resources);
        factory.setProviders(List.of(providers));
        servers.add(factory.create());
    }

    @Override
    public void close() {
        servers.forEach(Server::destroy);
        // the Jetty server under the endpoints outlives them
        JettyHTTPServerEngineFactory.destroyForPort(port);
    }
}
