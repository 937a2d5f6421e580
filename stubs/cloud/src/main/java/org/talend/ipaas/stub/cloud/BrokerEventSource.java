/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.net.URI;
import java.time.Duration;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.rt.amqsource.EventCallback;
import org.talend.ipaas.rt.amqsource.EventSource;
import org.talend.ipaas.rt.common.TipaasJsonSerializer;
import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.event.FlowExecutionEvent;
import org.talend.ipaas.rt.common.event.impl.EngineEventFactory;
import org.talend.ipaas.rt.common.exception.TipaasRtException;
import org.talend.ipaas.rt.common.impl.EngineGsonSerializer;
import org.talend.ipaas.rt.dispatcher.client.DispatcherClientImpl;

/**
 * The cloud's sending side of the broker, under the engine's EventSource interface so that the
 * project's DispatcherClientImpl sends through it: each event goes, written by the engine's
 * serializer, as a text message to the queue (with the JobType property of flow events, which the
 * engine's listeners select on). It only sends; the stand-in reads queues with its QueueWatcher.
 */
final class BrokerEventSource implements EventSource, AutoCloseable {

    private final TipaasJsonSerializer serializer = new EngineGsonSerializer();

    private final Connection connection;

    BrokerEventSource(URI brokerUri, String user, String password) throws JMSException {
        connection = new ActiveMQConnectionFactory(user, password, brokerUri.toString()).createConnection();
        connection.start();
    }

    @Override
    public void sendEvent(String destinationName, Event event) throws TipaasRtException {
        sendEvent(destinationName, event, null);
    }

    @Override
    public void sendEvent(String destinationName, Event event, Long timeToLive) throws TipaasRtException {
        try (Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageProducer producer = session.createProducer(session.createQueue(destinationName))) {
            TextMessage message = session.createTextMessage(serializer.toJSON(event));
            if (event instanceof FlowExecutionEvent flowEvent && flowEvent.getJobType() != null) {
                message.setStringProperty(JobType.class.getSimpleName(), flowEvent.getJobType().toString());
            }
            if (timeToLive != null) {
                producer.setTimeToLive(timeToLive);
            }
            producer.send(message);
        } catch (JMSException e) {
            throw new TipaasRtException("cannot send " + event.getClass().getSimpleName() + " to " + destinationName, e);
        }
    }

    /**
     * The project's dispatcher client, sending through this event source.
     */
    DispatcherClientImpl dispatcher(String inputQueue, String responseQueue) {
        DispatcherClientImpl dispatcher = new DispatcherClientImpl();
        dispatcher.setEventSource(this);
        dispatcher.setEventFactory(new EngineEventFactory());
        dispatcher.setInputQueue(inputQueue);
        dispatcher.setResponseQueue(responseQueue);
        return dispatcher;
    }

    @Override
    public boolean testJmsPoolConnectivity() {
        throw new UnsupportedOperationException("the cloud stand-in only sends");
    }

    @Override
    public boolean startListener() {
        throw new UnsupportedOperationException("the cloud stand-in only sends");
    }

    @Override
    public void prepareToBind(EventCallback callback, Map<String, String> properties) {
        throw new UnsupportedOperationException("the cloud stand-in only sends");
    }

    @Override
    public void bind(EventCallback callback, Map<String, String> properties) {
        throw new UnsupportedOperationException("the cloud stand-in only sends");
    }

    @Override
    public void unbind(EventCallback callback, Map<String, String> properties) {
        throw new UnsupportedOperationException("the cloud stand-in only sends");
    }

    @Override
    public void unbindAll() {
        throw new UnsupportedOperationException("the cloud stand-in only sends");
    }

    @Override
    public void stopPool() {
        throw new UnsupportedOperationException("the cloud stand-in only sends");
    }

    @Override
    public void startPool() {
        throw new UnsupportedOperationException("the cloud stand-in only sends");
    }

    @Override
    public void removeListenerAndConnection() {
        throw new UnsupportedOperationException("the cloud stand-in only sends");
    }

    @Override
    public boolean gracefulShutdown(Duration timeout) {
        throw new UnsupportedOperationException("the cloud stand-in only sends");
    }

    @Override
    public void close() throws JMSException {
        connection.close();
    }
}
