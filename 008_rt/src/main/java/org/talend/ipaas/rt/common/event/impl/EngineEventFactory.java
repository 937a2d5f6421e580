/*
 * Creates event objects from their interface types by looking each interface up in a static table
 * of package-private default implementations and instantiating the match reflectively. createEvent
 * resolves the class with getImplementor, builds it through createInstance, casts it back to the
 * requested interface and stamps it with the current time. The same table answers
 * getRegisteredEvents and the JsonObject-taking getImplementor. Both protected methods are hooks a
 * subclass can override to change lookup or construction.
 */
package org.talend.ipaas.rt.common.event.impl;

import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.talend.ipaas.rt.common.event.CancelFlowScheduleEvent;
import org.talend.ipaas.rt.common.event.ConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.ContainerShutdownEvent;
import org.talend.ipaas.rt.common.event.ContainerStatisticsEvent;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.EnsureContainerAvailableEvent;
import org.talend.ipaas.rt.common.event.EsbTaskDeployContinuationEvent;
import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.event.EventFactory;
import org.talend.ipaas.rt.common.event.EventFactoryAdapter;
import org.talend.ipaas.rt.common.event.FlowActivityEvent;
import org.talend.ipaas.rt.common.event.HeartbeatEvent;
import org.talend.ipaas.rt.common.event.MultiDeployEvent;
import org.talend.ipaas.rt.common.event.RegisterPublicKeyEvent;
import org.talend.ipaas.rt.common.event.RequestConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.StateQueryEvent;
import org.talend.ipaas.rt.common.event.StepDataEvent;
import org.talend.ipaas.rt.common.event.UndeployEvent;

public class EngineEventFactory implements EventFactory, EventFactoryAdapter {
	
    //--------------------------------------------------------------------------------------------
    // PRIVATE MEMBERS
    //--------------------------------------------------------------------------------------------

    private static final Map<Class<? extends Event>, Class<? extends Event>> EVENT_MAPPING = new HashMap<Class<? extends Event>, Class<? extends Event>>();

    //--------------------------------------------------------------------------------------------
    // STATIC INITIALIZATION
    //--------------------------------------------------------------------------------------------

    static {
        // Keys are event interfaces and values their implementations. Lookups are exact, so only
        // these fifteen interfaces resolve, and a subtype or implementation class finds nothing.
        // The map is written only in this static block and only read afterwards.
        EVENT_MAPPING.put(DeployEvent.class, DefaultDeployEvent.class);
        EVENT_MAPPING.put(UndeployEvent.class, DefaultUndeployEvent.class);
        EVENT_MAPPING.put(ConnectionParametersEvent.class, DefaultConnectionParametersEvent.class);
        EVENT_MAPPING.put(RequestConnectionParametersEvent.class, DefaultRequestConnectionParametersEvent.class);
        EVENT_MAPPING.put(HeartbeatEvent.class, DefaultHeartbeatEvent.class);
        EVENT_MAPPING.put(StateQueryEvent.class, DefaultStateQueryEvent.class);
        EVENT_MAPPING.put(ContainerStatisticsEvent.class, DefaultContainerStatisticsEvent.class);
        EVENT_MAPPING.put(ContainerShutdownEvent.class, DefaultContainerShutdownEvent.class);
        EVENT_MAPPING.put(FlowActivityEvent.class, DefaultFlowActivityEvent.class);
        EVENT_MAPPING.put(EsbTaskDeployContinuationEvent.class, DefaultEsbTaskDeployContinuationEvent.class);
        EVENT_MAPPING.put(StepDataEvent.class, DefaultStepDataEvent.class);
        EVENT_MAPPING.put(RegisterPublicKeyEvent.class, DefaultRegisterPublicKeyEvent.class);
        EVENT_MAPPING.put(MultiDeployEvent.class, DefaultMultiDeployEvent.class);
        EVENT_MAPPING.put(EnsureContainerAvailableEvent.class, DefaultEnsureContainerAvailableEvent.class);
        EVENT_MAPPING.put(CancelFlowScheduleEvent.class, DefaultCancelFlowScheduleEvent.class);
    }

    //--------------------------------------------------------------------------------------------
    // PUBLIC BEHAVIOURS
    //--------------------------------------------------------------------------------------------


    @Override
    public <T extends Event> T createEvent(Class<T> clz) throws IllegalArgumentException {
        Class<? extends Event> implClass = getImplementor(clz);
        // An unregistered type fails here, outside the try, so this IllegalArgumentException is
        // not wrapped again. With the default lookup, a null clz also misses and then throws
        // NullPointerException from getName.
        if (implClass == null)
            throw new IllegalArgumentException("Unknown event type: " + clz.getName());

        try {
            // The cast checks that the implementation really implements clz, so a wrong table
            // entry surfaces as ClassCastException, wrapped below.
            T evt = clz.cast(createInstance(implClass));
            // Every new event gets its creation time set to now before it is returned.
            evt.setCreationTime(new Date());
            return evt;
        } catch (Exception e) {
            // Reflection failures and the cast failure are turned into an unchecked
            // IllegalArgumentException with the original as cause.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Collection<Class<? extends Event>> getRegisteredEvents() {
        // Returns the key set view of the shared static map, not a copy. Removing from it would
        // unregister the type for every factory.
        return EVENT_MAPPING.keySet();
    }

    @Override
    public Type getImplementor(Class<? extends Event> clz, JsonObject jsonObject) {
        // The implementor is resolved from the event interface only; the JSON content is not used
        return getImplementor(clz);
    }

    //--------------------------------------------------------------------------------------------
    // PROTECTED BEHAVIOURS
    //--------------------------------------------------------------------------------------------	

    protected Class<? extends Event> getImplementor(Class<? extends Event> clz) {
        return EVENT_MAPPING.get(clz);
    }

    protected Event createInstance(Class<? extends Event> implClass) throws InstantiationException, IllegalAccessException {
        // Calls the accessible no-argument constructor. The default classes declare no
        // constructors and share this package, so their implicit one is used.
        return implClass.newInstance();
    }
}
