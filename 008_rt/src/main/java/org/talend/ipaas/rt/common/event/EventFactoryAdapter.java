package org.talend.ipaas.rt.common.event;

import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Provides the event implementation type from the event interface type and some JSON properties.
 */
public interface EventFactoryAdapter {

    /**
     * Picks the implementation class from the interface and the JSON properties, because one
     * interface may map to several implementations.
     */
    Type getImplementor(Class<? extends Event> eventInterfaceClass, JsonObject jsonObject);

    /**
     * @return the registered event interface types
     */
    Collection<Class<? extends Event>> getRegisteredEvents();
}
