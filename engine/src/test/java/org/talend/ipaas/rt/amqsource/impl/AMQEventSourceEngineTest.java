/*
 * Each test starts a non-persistent ActiveMQ broker in this JVM, connects the engine to it through
 * a pooled connection factory, and binds a listener that records every received event together
 * with the trace and span ids found in the MDC; the tests then send messages and wait on those
 * queues. Teardown removes the listener and its connection, then stops the pool, then the broker.
 */
package org.talend.ipaas.rt.amqsource.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.MessageDispatch;
import org.apache.activemq.jms.pool.PooledConnectionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.event.impl.EngineEventFactory;
import org.talend.ipaas.rt.common.impl.EngineGsonSerializer;

/**
 * The event source on a broker in this JVM, whose messages on the queue "late" reach the engine
 * already expired, as when the engine's clock is ahead of the cloud's.
 */
public class AMQEventSourceEngineTest {

    /**
     * Filled on the delivering thread and read with poll and a timeout, so a missing event fails
     * the test after ten seconds instead of blocking it.
     */
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

    private final BlockingQueue<String> traces = new LinkedBlockingQueue<>();

    private BrokerService broker;

    private ActiveMQConnectionFactory connectionFactory;

    private AMQEventSourceEngine engine;

    @BeforeEach
    public void start() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("events");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        // The filter runs in the broker before each dispatch and moves the expiration of messages
        // on "late" one minute into the past; other destinations pass unchanged.
        broker.setPlugins(new BrokerPlugin[] { next -> new BrokerFilter(next) {
            @Override
            public void preProcessDispatch(MessageDispatch dispatch) {
                // A dispatch can carry no message, and the null check lets such a dispatch through
                // untouched.
                if (null != dispatch.getMessage() && "late".equals(dispatch.getDestination().getPhysicalName())) {
                    dispatch.getMessage().setExpiration(System.currentTimeMillis() - 60_000);
                }
                super.preProcessDispatch(dispatch);
            }
        } });
        broker.start();
        connectionFactory = new ActiveMQConnectionFactory("vm://events?create=false");
        // Turned off so the client does not discard the already-expired "late" messages itself;
        // otherwise the expiry test would receive nothing.
        connectionFactory.setConsumerExpiryCheckEnabled(false);
        PooledConnectionFactory pool = new PooledConnectionFactory();
        pool.setConnectionFactory(connectionFactory);
        engine = new AMQEventSourceEngine();
        engine.setConnectionFactory(pool);
        engine.setEventSerializer(new EngineGsonSerializer());
    }

    @AfterEach
    public void stop() throws Exception {
        engine.removeListenerAndConnection();
        engine.stopPool();
        broker.stop();
    }

    @Test
    public void nonTextMessageGoesToDeadLetterQueue() throws Exception {
        listen("events");
        try (Connection connection = connectionFactory.createConnection()) {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            BytesMessage message = session.createBytesMessage();
            message.writeBytes(new byte[] { 1, 2, 3 });
            session.createProducer(session.createQueue("events")).send(message);

            // A bytes message is not text, so it should land on "events.dlq"; receive waits up to
            // ten seconds for it, and afterwards no event may have reached the listener.
            assertNotNull(session.createConsumer(session.createQueue("events.dlq")).receive(10_000));
        }
        assertTrue(events.isEmpty());
    }

    @Test
    public void expiredEventIsMarkedWhenTheCheckIsEnabled() throws Exception {
        // With the check enabled the expired message is still delivered, but with its expired flag
        // set to TRUE.
        engine.setEngineEventExpiryCheckEnabled(true);
        listen("late");
        engine.sendEvent("late", deployEvent());

        Event event = events.poll(10, TimeUnit.SECONDS);
        assertInstanceOf(DeployEvent.class, event);
        assertEquals(Boolean.TRUE, event.getExpired());
    }

    @Test
    public void b3HeaderSetsTheTraceOfTheEvent() throws Exception {
        listen("events");
        try (Connection connection = connectionFactory.createConnection()) {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            TextMessage message = session.createTextMessage(new EngineGsonSerializer().toJSON(deployEvent()));
            // The b3 single-header form is trace id, span id and sampling flag joined by dashes;
            // the listener should find the first two in the MDC.
            message.setStringProperty("b3", "80f198ee56343ba864fe8b2a57d3eff7-e457b5a2e4d86bd1-1");
            MessageProducer producer = session.createProducer(session.createQueue("events"));
            producer.send(message);
        }

        assertEquals("80f198ee56343ba864fe8b2a57d3eff7 e457b5a2e4d86bd1", traces.poll(10, TimeUnit.SECONDS));
    }

    private void listen(String queue) {
        engine.bind(event -> {
            // The MDC is per thread, so the ids are read inside the callback, on the thread that
            // delivers the event.
            traces.add(MDC.get("traceId") + " " + MDC.get("spanId"));
            events.add(event);
        }, Map.of("queueName", queue, "numberOfConsumers", "1"));
    }

    private static DeployEvent deployEvent() {
        DeployEvent event = new EngineEventFactory().createEvent(DeployEvent.class);
        event.setAccountId("account-1");
        event.setFlowExecutionId("exec-1");
        return event;
    }
}
