/*
 * Converts runtime events, string maps and arbitrary objects to and from JSON through one Gson
 * instance built in the constructor. Events are written with an extra type property naming their
 * Event sub-interface. On read, that property selects the interface, and the event factory selects
 * the concrete class. Custom adapters write ZonedDateTime as ISO text and Destination as one
 * value, handle Optional, and read flow executions whose destination sits under an older key.
 * Subclasses only choose the event factory. The four ...FromJSON readers turn syntax errors into
 * TipaasSerializerParseException.
 */
package org.talend.ipaas.rt.common.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.talend.ipaas.model.metadata.FlowExecution;
import org.talend.ipaas.model.metadata.execution.Destination;
import org.talend.ipaas.rt.common.TipaasJsonSerializer;
import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.event.EventFactoryAdapter;
import org.talend.ipaas.rt.common.exception.TipaasRtException;
import org.talend.ipaas.rt.common.exception.TipaasSerializerParseException;

public abstract class AbstractGsonSerializer implements TipaasJsonSerializer {
    /**
     * Writes one ISO zoned string holding the offset and, for a region zone, the zone id in
     * brackets; a formatting failure becomes JsonParseException.
     */
    public static final JsonSerializer<ZonedDateTime> ZDT_SERIALIZER = (src, typeOfT, context) -> {
        try {
            return new JsonPrimitive(DateTimeFormatter.ISO_ZONED_DATE_TIME.format(src));
        } catch (RuntimeException e) {
            throw new JsonParseException("Unable to unparse ZonedDateTime", e);
        }
    };

    /**
     * Accepts only a JSON string; a number or boolean skips the parse and reaches the final throw,
     * which carries no cause.
     */
    public static final JsonDeserializer<ZonedDateTime> ZDT_DESERIALIZER = (json, typeOfT, context) -> {
        JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
        try {
            if (jsonPrimitive.isString()) {
                return ZonedDateTime.parse(jsonPrimitive.getAsString(), DateTimeFormatter.ISO_ZONED_DATE_TIME);
            }
        } catch (RuntimeException e) {
            throw new JsonParseException("Unable to parse ZonedDateTime", e);
        }
        throw new JsonParseException("Unable to parse ZonedDateTime");
    };

    /**
     * Added to every event object on write and removed again on read; its value is a fully
     * qualified interface name.
     */
    private static final String PROP_EVENT_TYPE = "tipaas.event.type";

    /**
     * TypeToken keeps the generic parameters so Gson reads and writes the values as String instead
     * of inferring their types.
     */
    private static final Type TYPE_MAP_STRING = new TypeToken<Map<String, String>>() {}.getType();

    private static final Type TYPE_LIST_MAP_STRING = new TypeToken<List<Map<String, String>>>() {}.getType();

    /**
     * Built once in the constructor and used by every method; no adapter can be added after
     * construction.
     */
    private final Gson gson;

    protected AbstractGsonSerializer(EventFactoryAdapter eventFactoryAdapter) {
        GsonBuilder builder = new GsonBuilder();
        // This pattern applies to java.util.Date values only; ZonedDateTime goes through its own
        // adapters below.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        EventAdapter ea = new EventAdapter(eventFactoryAdapter);
        // Registered for the exact type Event, so values declared as Event pass through the
        // type-property logic.
        builder.registerTypeAdapter(Event.class, ea);
        // Two one-way adapters for one type: Gson wraps each in a tree adapter that hands the
        // missing direction to the next matching adapter, so both reads and writes work.
        builder.registerTypeAdapter(ZonedDateTime.class, ZDT_DESERIALIZER);
        builder.registerTypeAdapter(ZonedDateTime.class, ZDT_SERIALIZER);
        // The same EventAdapter instance also serves each registered event type, so fields
        // declared with one of those types carry the type property too, and toJSON can target
        // them.
        for (Class<? extends Event> clzEvent : eventFactoryAdapter.getRegisteredEvents()) {
            builder.registerTypeAdapter(clzEvent, ea);
        }
        // Only reading is customised for FlowExecution; writing stays reflective.
        builder.registerTypeAdapter(FlowExecution.class, new FlowExecutionLegacyAdapter());
        builder.registerTypeAdapter(Destination.class, new DestinationAdapter());
        builder.registerTypeAdapter(Optional.class, new OptionalTypeAdapter<>());

        gson = builder.create();
    }

    /**
     * Only JsonSyntaxException is wrapped, so an unknown type name still escapes as
     * TipaasRtException and a bad ZonedDateTime escapes as plain JsonParseException.
     */
    public Event eventFromJSON(String eventJson) throws TipaasSerializerParseException {
        try {
            return gson.fromJson(eventJson, Event.class);
        } catch (JsonSyntaxException e) {
            throw new TipaasSerializerParseException("Unable to parse input document.", e);
        }
    }

    /**
     * As with Gson, a null or empty input returns null rather than an empty map.
     */
    public Map<String, String> stringMapFromJSON(String mapJson) throws TipaasSerializerParseException {
        try {
            return gson.fromJson(mapJson, TYPE_MAP_STRING);
        } catch (JsonSyntaxException e) {
            throw new TipaasSerializerParseException("Unable to parse input document.", e);
        }
    }

    public List<Map<String, String>> listStringMapFromJSON(String mapJson) throws TipaasSerializerParseException {
        try {
            return gson.fromJson(mapJson, TYPE_LIST_MAP_STRING);
        } catch (JsonSyntaxException e) {
            throw new TipaasSerializerParseException("Unable to parse input document.", e);
        }
    }

    /**
     * The raw class loses any generic parameters; typeFromJson accepts a full Type for that case.
     */
    public <T> T genericFromJSON(String json, Class<T> clz) throws TipaasSerializerParseException {
        try {
            return gson.fromJson(json, clz);
        } catch (JsonSyntaxException e) {
            throw new TipaasSerializerParseException("Unable to parse input document.", e);
        }
    }

    /**
     * Declares the event's Event sub-interface as its type so the adapter registered for it writes
     * the JSON; getType throws when none is found.
     */
    public String toJSON(Event event) throws TipaasRtException {
        return gson.toJson(event, getType(event));
    }

    public String toJSONStringMap(Map<String, String> map) throws TipaasRtException {
        return gson.toJson(map, TYPE_MAP_STRING);
    }

    public String toJSONListStringMap(List<Map<String, String>> list) throws TipaasRtException {
        return gson.toJson(list, TYPE_LIST_MAP_STRING);
    }

    /**
     * Uses the runtime class of o and adapters match exact types, so an event implementation
     * passed here is written reflectively, without the type property, unless that class is itself
     * registered.
     */
    public String toJSONGeneric(Object o) throws TipaasRtException {
        return gson.toJson(o);
    }

    /**
     * Unlike the ...FromJSON readers, this and the two stream methods below pass Gson's exceptions
     * through unwrapped.
     */
    @Override
    public Object typeFromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public void toJson(Object o, Type typeOfT, Writer w) {
        gson.toJson(o, typeOfT, w);
    }

    public Object fromJson(Reader r, Type typeOfT) {
        return gson.fromJson(r, typeOfT);
    }

    /**
     * Scans only the interfaces declared directly on the runtime class, in declaration order, and
     * returns the first that is or extends Event; interfaces gained through a superclass are not
     * examined, and finding none throws TipaasRtException.
     */
    private static Class<? extends Event> getType(Event event) {

        for (Class<?> iface : event.getClass().getInterfaces()) {
            if (Event.class.isAssignableFrom(iface)) {
                return iface.asSubclass(Event.class);
            }
        }
        throw new TipaasRtException("Unable to get type of the event: " + event.getClass().getName());
    }


    /**
     * Shared by all event types: writing adds the type property, reading uses it together with the
     * factory to pick the concrete class.
     */
    private static class EventAdapter implements JsonSerializer<Event>, JsonDeserializer<Event> {

        final EventFactoryAdapter eventFactoryAdapter;

        EventAdapter(EventFactoryAdapter eventFactoryAdapter) {
            this.eventFactoryAdapter = eventFactoryAdapter;
        }

        public JsonElement serialize(Event event, Type typeOfSrc, JsonSerializationContext context) {
            // The context serializes by the runtime class, which avoids recursion as long as that
            // class is not itself registered; the cast below assumes the result is a JSON object.
            JsonElement answer = context.serialize(event);
            ((JsonObject) answer).addProperty(PROP_EVENT_TYPE, getType(event).getName());
            return answer;
        }

        /**
         * Removes the type property first, changing the caller's tree, so reflective mapping never
         * sees it. The named class must load and be an Event subtype, and getImplementor then
         * picks the concrete class from it and the remaining JSON.
         */
        public Event deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = (JsonObject) json;
            String eventType = jsonObject.remove(PROP_EVENT_TYPE).getAsString();
            Class<? extends Event> clzEvent;
            try {
                clzEvent = Class.forName(eventType).asSubclass(Event.class);
            } catch (ClassNotFoundException e) {
                throw new TipaasRtException(e);
            }
            return context.deserialize(jsonObject, eventFactoryAdapter.getImplementor(clzEvent, jsonObject));
        }

    }

    /**
     * Reads flow executions that hold the destination under the legacy {@code "remoteEngineId"} key
     * and copies it to {@code "destinationId"} when that one is missing.
     */
    private static class FlowExecutionLegacyAdapter implements JsonDeserializer<FlowExecution> {
        /**
         * Reading into the FlowExecutionLegacy subclass, a separate type, keeps Gson from calling
         * this adapter again and gives the old key a field. Example: {"remoteEngineId":"a"} gives
         * destinationId a, while {"destinationId":"b","remoteEngineId":"a"} keeps b; an empty
         * destinationId counts as missing.
         */
        @Override
        public FlowExecution deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws
                JsonParseException {
            FlowExecutionLegacy flowExec = context.deserialize(json, FlowExecutionLegacy.class);
            if (nullOrEmpty(flowExec.getDestinationId()) && !nullOrEmpty(flowExec.getRemoteEngineId())) {
                flowExec.setDestinationId(flowExec.getRemoteEngineId());
            }
            return flowExec;
        }

        private static boolean nullOrEmpty(String string) {
            return null == string || string.isEmpty();
        }

        /**
         * Gson fills remoteEngineId by field name; callers receive this subclass typed as
         * FlowExecution.
         */
        private static class FlowExecutionLegacy extends FlowExecution {
            String remoteEngineId;

            public String getRemoteEngineId() {
                return remoteEngineId;
            }
        }
    }

    /**
     * Maps Destination to a bare JSON value in both directions, so getJsonValue and fromString
     * must round-trip each other.
     */
    private static class DestinationAdapter implements JsonDeserializer<Destination>, JsonSerializer<Destination> {

        @Override
        public JsonElement serialize(Destination destination, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(destination.getJsonValue());
        }

        @Override
        public Destination deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws
                JsonParseException {
            return Destination.fromString(json.getAsString());
        }
    }

}
