/*
 * Command-line tool that builds a container shutdown event and sends it as persistent JSON text to
 * a JMS queue on an ActiveMQ broker. main checks for exactly one argument, run maps it to an
 * EventType, and the chosen event method fills in the account id, container id and a shutdown hint
 * before sendEvent serializes and delivers it. Every setting comes from a system property read
 * through getMandatoryProperty, so a run without them fails with IllegalArgumentException.
 */
package org.talend.ipaas.rt.eventsender;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.talend.ipaas.rt.common.TipaasJsonSerializer;
import org.talend.ipaas.rt.common.event.ContainerShutdownEvent;
import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.event.EventFactory;
import org.talend.ipaas.rt.common.event.data.ShutdownHint;
import org.talend.ipaas.rt.common.event.impl.EngineEventFactory;
import org.talend.ipaas.rt.common.impl.EngineGsonSerializer;

public class Sender {

    static final String PROP_BROKER_URL = "broker_url";
    static final String PROP_BROKER_USER = "broker_user";
    static final String PROP_BROKER_PWD = "broker_pass";
    static final String PROP_ACCOUNT_ID = "account_id";
    static final String PROP_CONTAINER_ID = "container_id";
    static final String PROP_DISPATCHER_QUEUE = "dispatcher_queue";

    static final EventFactory EVENT_FACTORY = new EngineEventFactory();

    private static final TipaasJsonSerializer SERIALIZER = new EngineGsonSerializer();

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException("Missing mandatory event type parameter.");
        }
        if (args.length > 1) {
            throw new IllegalArgumentException("Too many parameters (only one is expected).");
        }

        // Trimmed here and upper-cased in run, so " graceful_shutdown" selects GRACEFUL_SHUTDOWN.
        String eventTypeStr = args[0].trim();
        new Sender().run(eventTypeStr);
    }

    void run(String eventTypeStr) throws JMSException {
        // A name that matches no constant makes valueOf throw IllegalArgumentException before any
        // case is tried.
        switch (EventType.valueOf(eventTypeStr.toUpperCase())) {
        case GRACEFUL_SHUTDOWN:
            gracefulShutdown();
            break;
        case UNEXPECTED_SHUTDOWN:
            unexpectedShutdown();
            break;
        default:
            throw new IllegalArgumentException("Unsupported event type " + eventTypeStr);
        }
    }

    private void gracefulShutdown() throws JMSException {
        ContainerShutdownEvent event = EVENT_FACTORY.createEvent(ContainerShutdownEvent.class);
        event.setAccountId(getMandatoryProperty(PROP_ACCOUNT_ID));
        event.setContainerId(getMandatoryProperty(PROP_CONTAINER_ID));
        // The hint is the only difference from unexpectedShutdown, which sends
        // CONTAINER_OUT_OF_MEMORY instead.
        event.setHint(ShutdownHint.MANUAL);

        sendEvent(event);
    }

    private void unexpectedShutdown() throws JMSException {
        ContainerShutdownEvent event = EVENT_FACTORY.createEvent(ContainerShutdownEvent.class);
        event.setAccountId(getMandatoryProperty(PROP_ACCOUNT_ID));
        event.setContainerId(getMandatoryProperty(PROP_CONTAINER_ID));
        event.setHint(ShutdownHint.CONTAINER_OUT_OF_MEMORY);

        sendEvent(event);
    }

    void sendEvent(Event event) throws JMSException {
        // All four broker settings are read before connecting, so a missing one fails before any
        // connection is opened.
        String brokerUrl = getMandatoryProperty(PROP_BROKER_URL);
        String brokerUser = getMandatoryProperty(PROP_BROKER_USER);
        String brokerPass = getMandatoryProperty(PROP_BROKER_PWD);
        String queueName = getMandatoryProperty(PROP_DISPATCHER_QUEUE);

        // connect
        ActiveMQConnectionFactory amqFactory = new ActiveMQConnectionFactory(brokerUser, brokerPass, brokerUrl);

        Connection conn = amqFactory.createConnection();
        conn.start();

        // Non-transacted with auto-acknowledge, so the send needs no commit.
        Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination dest = session.createQueue(queueName);
        MessageProducer prod = session.createProducer(dest);

        // Persistent delivery asks the broker to keep the message across a broker restart.
        prod.setDeliveryMode(DeliveryMode.PERSISTENT);
        String msgBody = SERIALIZER.toJSON(event);

        System.out.println("Sending an event to queue " + queueName + " on broker " + brokerUrl + ". Content: ");
        System.out.println(msgBody);

        // send event
        TextMessage msg = session.createTextMessage(msgBody);
        prod.send(msg);
        prod.close();
        session.close();
        conn.close();
    }

    private static String getMandatoryProperty(String propName) {
        String answer = System.getProperty(propName);
        if (answer == null) {
            throw new IllegalArgumentException("System property '" + propName + "' is not set.");
        }
        // Trimmed, so a value of only spaces yields an empty string rather than an error.
        return answer.trim();
    }
}
