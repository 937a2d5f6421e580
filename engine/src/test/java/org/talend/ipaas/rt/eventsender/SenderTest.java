/*
 * Runs Sender.main against an embedded ActiveMQ broker configured only through system properties.
 * A graceful shutdown argument must put a ContainerShutdownEvent with the account, container and
 * MANUAL hint on the dispatcher queue; a missing property must fail before any connection is made.
 * Each test gets a fresh non-persistent broker, and every property is cleared afterwards so no
 * setting leaks into the next test.
 */
package org.talend.ipaas.rt.eventsender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talend.ipaas.rt.common.event.ContainerShutdownEvent;
import org.talend.ipaas.rt.common.event.data.ShutdownHint;
import org.talend.ipaas.rt.common.impl.EngineGsonSerializer;

public class SenderTest {

    /**
     * Every property the tests set, so that stopBroker can clear all of them.
     */
    private static final String[] PROPERTIES = { Sender.PROP_BROKER_URL, Sender.PROP_BROKER_USER, Sender.PROP_BROKER_PWD,
            Sender.PROP_ACCOUNT_ID, Sender.PROP_CONTAINER_ID, Sender.PROP_DISPATCHER_QUEUE };

    private BrokerService broker;

    private TransportConnector connector;

    @BeforeEach
    public void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Without a shutdown hook, only the test decides when the broker stops.
        broker.setUseShutdownHook(false);
        // Port 0 lets the system pick a free port; the real URI is read back from the connector
        // after start and handed to the sender.
        connector = broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        System.setProperty(Sender.PROP_BROKER_URL, connector.getConnectUri().toString());
        System.setProperty(Sender.PROP_BROKER_USER, "user");
        System.setProperty(Sender.PROP_BROKER_PWD, "pass");
        System.setProperty(Sender.PROP_ACCOUNT_ID, "acc-1");
        System.setProperty(Sender.PROP_CONTAINER_ID, "engine-1");
        System.setProperty(Sender.PROP_DISPATCHER_QUEUE, "dispatcher");
    }

    @AfterEach
    public void stopBroker() throws Exception {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        broker.stop();
    }

    @Test
    public void deliversAGracefulShutdownEventToTheDispatcherQueue() throws Exception {
        // The argument carries surrounding spaces and lower case, and must still map to the MANUAL
        // hint.
        Sender.main(new String[] { " graceful_shutdown " });

        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(connector.getConnectUri());
        Connection connection = factory.createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createQueue("dispatcher"));
            // Waits up to ten seconds for the sender's event to arrive.
            TextMessage message = (TextMessage) consumer.receive(10_000);

            ContainerShutdownEvent event = assertInstanceOf(ContainerShutdownEvent.class,
                    new EngineGsonSerializer().eventFromJSON(message.getText()));
            assertEquals("acc-1", event.getAccountId());
            assertEquals("engine-1", event.getContainerId());
            assertEquals(ShutdownHint.MANUAL, event.getHint());
        } finally {
            connection.close();
        }
    }

    @Test
    public void failsBeforeConnectingWhenAPropertyIsMissing() {
        // Only the queue name is removed, so the failure message must name that property.
        System.clearProperty(Sender.PROP_DISPATCHER_QUEUE);

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Sender.main(new String[] { "UNEXPECTED_SHUTDOWN" }));

        assertTrue(e.getMessage().contains(Sender.PROP_DISPATCHER_QUEUE), e.getMessage());
        // No connection reached the broker, which shows the properties are checked before
        // connecting.
        assertTrue(connector.getConnections().isEmpty());
    }
}
