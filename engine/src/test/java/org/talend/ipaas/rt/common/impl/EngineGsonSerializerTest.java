/*
 * Round-trips events and a small holder class through EngineGsonSerializer. Events are written
 * with their class name under "tipaas.event.type", which eventFromJSON uses to rebuild the right
 * subclass; enums are written by name, and Optional fields are written as their bare value and
 * left out when empty.
 */
package org.talend.ipaas.rt.common.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.execution.Destination;
import org.talend.ipaas.rt.common.event.ContainerShutdownEvent;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.data.ShutdownHint;
import org.talend.ipaas.rt.common.event.impl.EngineEventFactory;
import org.talend.ipaas.rt.common.model.RuntimeRunProfile;

public class EngineGsonSerializerTest {

    private final EngineGsonSerializer serializer = new EngineGsonSerializer();

    private final EngineEventFactory factory = new EngineEventFactory();

    @Test
    public void deployEventRoundTrips() {
        DeployEvent event = factory.createEvent(DeployEvent.class);
        event.setAccountId("acc");
        event.setFlowID("flow");
        event.setFlowExecutionId("exec");
        event.setFlowDestination(Destination.REMOTE_ENGINE_CLUSTER);
        event.setJobType(JobType.ROUTE);
        // The 123 milliseconds check that the date keeps its milliseconds through JSON.
        event.setTriggerTimestamp(new Date(1_600_000_000_123L));
        event.setContext(Map.of("parameter_a", "1"));
        RuntimeRunProfile profile = new RuntimeRunProfile();
        profile.setVersion(3);
        profile.setJvmArguments(List.of("-Xmx1g"));
        event.setRuntimeRunProfile(profile);

        String json = serializer.toJSON(event);
        // The JSON string is the failure message, so a failed check prints what was written.
        assertTrue(json.contains("\"tipaas.event.type\":\"" + DeployEvent.class.getName() + "\""), json);
        assertTrue(json.contains("\"flowDestination\":\"REMOTE_ENGINE_CLUSTER\""), json);

        DeployEvent read = assertInstanceOf(DeployEvent.class, serializer.eventFromJSON(json));
        assertEquals("acc", read.getAccountId());
        assertEquals("exec", read.getFlowExecutionId());
        assertEquals(Destination.REMOTE_ENGINE_CLUSTER, read.getFlowDestination());
        assertEquals(JobType.ROUTE, read.getJobType());
        // The test never sets the creation time, so this compares whatever the event held when
        // created with what was read back.
        assertEquals(event.getCreationTime(), read.getCreationTime());
        assertEquals(event.getTriggerTimestamp(), read.getTriggerTimestamp());
        assertEquals(Map.of("parameter_a", "1"), read.getContext());
        // List.copyOf allows the comparison whatever Collection type was built for the arguments
        // on reading.
        assertEquals(List.of("-Xmx1g"), List.copyOf(read.getRuntimeRunProfile().getJvmArguments()));
        // Never set before writing, so this checks that the value read back is false.
        assertFalse(read.isExclusiveExecution());
    }

    @Test
    public void containerShutdownEventRoundTrips() {
        ContainerShutdownEvent event = factory.createEvent(ContainerShutdownEvent.class);
        event.setAccountId("acc");
        event.setContainerId("engine-1");
        event.setHint(ShutdownHint.CONTAINER_OUT_OF_MEMORY);
        event.setIsGracefulShutdown(false);

        ContainerShutdownEvent read = assertInstanceOf(ContainerShutdownEvent.class,
                serializer.eventFromJSON(serializer.toJSON(event)));

        assertEquals("engine-1", read.getContainerId());
        assertEquals(ShutdownHint.CONTAINER_OUT_OF_MEMORY, read.getHint());
        assertEquals(Boolean.FALSE, read.getIsGracefulShutdown());
        // isRE was never set and is null after reading, not false.
        assertEquals(null, read.getIsRE());
    }

    @Test
    public void optionalFieldsAreWrittenAsTheirValueAndLeftOutWhenEmpty() {
        Holder holder = new Holder();
        holder.present = Optional.of(Destination.CLOUD);

        String json = serializer.toJSONGeneric(holder);
        // absent is empty and does not appear at all, not even as null.
        assertEquals("{\"present\":\"CLOUD\"}", json);

        // The lower-case "cloud" still gives Destination.CLOUD, and a field given in the JSON
        // fills an Optional that started empty.
        Holder read = serializer.genericFromJSON("{\"present\":\"cloud\",\"absent\":7}", Holder.class);
        assertEquals(Optional.of(Destination.CLOUD), read.present);
        assertEquals(Optional.of(7), read.absent);
    }

    /**
     * Both fields start empty, so a field the JSON leaves out reads as an empty Optional rather
     * than null when Gson builds the holder with its default constructor.
     */
    static class Holder {
        Optional<Destination> present = Optional.empty();
        Optional<Integer> absent = Optional.empty();
    }
}
