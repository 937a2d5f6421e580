/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.io.PrintStream;
import java.net.URI;
import java.util.Collection;
import java.util.function.Consumer;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.talend.ipaas.rt.common.TipaasJsonSerializer;
import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.impl.EngineGsonSerializer;

/**
 * Consumes the messages of some queues and prints each one, then the event that the engine's
 * serializer reads back from it, which it also hands to a listener.
 */
final class QueueWatcher implements AutoCloseable {

    private final TipaasJsonSerializer serializer = new EngineGsonSerializer();

    private final PrintStream out;

    private final Consumer<Event> listener;

    private final Connection connection;

    QueueWatcher(URI brokerUri, String user, String password, Collection<String> queues, PrintStream out,
            Consumer<Event> listener) throws JMSException {
        this.out = out;
        this.listener = listener;
        connection = new ActiveMQConnectionFactory(user, password, brokerUri.toString()).createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        for (String queue : queues) {
            session.createConsumer(session.createQueue(queue)).setMessageListener(message -> print(queue, message));
        }
        connection.start();
    }

    private void print(String queue, Message message) {
        try {
            String json = ((TextMessage) message).getText();
            out.println("[" + queue + "] received: " + json);
            Event event = serializer.eventFromJSON(json);
            out.println("[" + queue + "] read back as " + event.getClass().getInterfaces()[0].getSimpleName() + ": "
                    + serializer.toJSON(event));
            listener.accept(event);
        } catch (Exception e) {
            out.println("[" + queue + "] unreadable message: " + e);
        }
    }

    @Override
    public void close() throws JMSException {
        connection.close();
    }
}
