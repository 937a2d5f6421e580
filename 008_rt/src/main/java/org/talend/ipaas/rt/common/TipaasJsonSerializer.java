package org.talend.ipaas.rt.common;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.exception.TipaasRtException;

/**
 * Interface that manages the JSON serialization and deserialization of the Events exchanged over the AMQ
 */
public interface TipaasJsonSerializer {
	/**
	 * Builds an Event from JSON; the concrete class is chosen through the registered event types.
	 */
	Event eventFromJSON(String source) throws TipaasRtException;

	Map<String, String> stringMapFromJSON(String source) throws TipaasRtException;

	List<Map<String, String>> listStringMapFromJSON(String source) throws TipaasRtException;

	/**
	 * Generic deserialization without type validation; prefer the typed methods.
	 */
	<T> T genericFromJSON(String source, Class<T> type) throws TipaasRtException;

	String toJSON(Event source) throws TipaasRtException;

	String toJSONStringMap(Map<String, String> source) throws TipaasRtException;

	String toJSONListStringMap(List<Map<String, String>> source) throws TipaasRtException;

	/**
	 * @see #genericFromJSON(String, Class)
	 */
	String toJSONGeneric(Object source) throws TipaasRtException;

	/**
	 * Generic deserialization to the given type (class, list, map, enum etc).
	 */
	Object typeFromJson(String json, Type type);
}
