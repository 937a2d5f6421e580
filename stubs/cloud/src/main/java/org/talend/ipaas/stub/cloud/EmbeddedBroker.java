/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine. The broker itself is the real ActiveMQ 5.18 broker.
 */
package org.talend.ipaas.stub.cloud;

import java.net.URI;
import java.util.List;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;

/**
 * The ActiveMQ broker that carries the events between the cloud and the engines, listening on
 * 127.0.0.1 and accepting one user. Messages live in memory only.
 */
final class EmbeddedBroker implements AutoCloseable {

    private final BrokerService broker = new BrokerService();

    private final URI connectUri;

    EmbeddedBroker(int port, String user, String password) throws Exception {
        broker.setBrokerName("cloud-stub");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.setPlugins(new BrokerPlugin[] {
                new SimpleAuthenticationPlugin(List.of(new AuthenticationUser(user, password, "engines"))) });
        connectUri = broker.addConnector("tcp://127.0.0.1:" + port).getConnectUri();
        broker.start();
        broker.waitUntilStarted();
    }

    URI getConnectUri() {
        return connectUri;
    }

    @Override
    public void close() throws Exception {
        broker.stop();
        broker.waitUntilStopped();
    }
}
