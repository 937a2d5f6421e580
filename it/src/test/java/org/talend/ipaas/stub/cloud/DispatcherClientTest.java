/*
 * Calls each sending method of the stub's DispatcherClientImpl once, then reads both broker queues
 * over JMS to check which event types went where and in what order. The six command calls must
 * appear on "engine-input". Heartbeat, public key, flow activity and redeploy must appear on
 * "dispatcher". The events are created empty by EngineEventFactory, because only their type is
 * checked, plus the schedule key of the cancel event. The order of the calls sets the order of
 * both expected lists.
 */
package org.talend.ipaas.stub.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;
import org.talend.ipaas.rt.common.event.CancelFlowScheduleEvent;
import org.talend.ipaas.rt.common.event.ContainerShutdownEvent;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.EnsureContainerAvailableEvent;
import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.event.EventFactory;
import org.talend.ipaas.rt.common.event.MultiDeployEvent;
import org.talend.ipaas.rt.common.event.UndeployEvent;
import org.talend.ipaas.rt.common.event.impl.EngineEventFactory;
import org.talend.ipaas.rt.common.impl.EngineGsonSerializer;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.dispatcher.client.DispatcherClientImpl;

class DispatcherClientTest extends StandIn {

    @Test
    void commandsGoToTheInputQueueAndTheRestToTheResponseQueue() throws Exception {
        EventFactory events = new EngineEventFactory();
        DispatcherClientImpl dispatcher = stub.dispatcher;
        dispatcher.deployFlow(events.createEvent(DeployEvent.class));
        dispatcher.deployFlows(events.createEvent(MultiDeployEvent.class));
        dispatcher.undeployFlow(events.createEvent(UndeployEvent.class));
        dispatcher.cancelFlowSchedule("acc-1", "schedule-1");
        dispatcher.ensureContainerAvailable(events.createEvent(EnsureContainerAvailableEvent.class));
        dispatcher.shutdownContainer(events.createEvent(ContainerShutdownEvent.class));
        dispatcher.containerHeartbeat("acc-1", "engine-1");
        dispatcher.uploadPublicKey("acc-1", "engine-1", "public-key");
        dispatcher.storeFlowActivity("acc-1", new FlowActivityInfo());
        // Redeploying sends its DeployEvent to the "dispatcher" queue, not the input queue, so it
        // appears last in the second list.
        dispatcher.redeployFlow(events.createEvent(DeployEvent.class));

        assertEquals(List.of("DeployEvent", "MultiDeployEvent", "UndeployEvent", "CancelFlowScheduleEvent",
                "EnsureContainerAvailableEvent", "ContainerShutdownEvent"), drain("engine-input"));
        assertEquals(List.of("HeartbeatEvent", "RegisterPublicKeyEvent", "FlowActivityEvent", "DeployEvent"), drain("dispatcher"));
    }

    /** The type of each event on the queue, as the engine's serializer reads it back. */
    private static List<String> drain(String queue) throws Exception {
        List<String> types = new ArrayList<>();
        // Messages are not delivered to a consumer until the connection is started.
        Connection connection = new ActiveMQConnectionFactory("engine", "engine-secret", brokerUrl).createConnection();
        try {
            connection.start();
            // The session is non-transacted and uses AUTO_ACKNOWLEDGE, so each message received is
            // consumed; draining the same queue again would find it empty.
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
            // receive(500) returns null after 500 ms with no message, which ends the loop. A
            // message that arrives later than that is not counted.
            for (TextMessage message; (message = (TextMessage) consumer.receive(500)) != null;) {
                Event event = new EngineGsonSerializer().eventFromJSON(message.getText());
                // The deserialized object is an implementation class, so the event type is read
                // from its first interface. For example, a deploy event gives "DeployEvent". This
                // relies on that interface being listed first.
                types.add(event.getClass().getInterfaces()[0].getSimpleName());
                // Checks that the schedule key passed to cancelFlowSchedule arrived inside the
                // event.
                if (event instanceof CancelFlowScheduleEvent cancel) {
                    assertEquals("schedule-1", cancel.getScheduleKey());
                }
            }
        } finally {
            // The connection is closed in finally, so a failed assertion inside the loop still
            // releases it.
            connection.close();
        }
        return types;
    }
}
