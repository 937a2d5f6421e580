/*
 * Implements the dispatcher engine operations by turning each call into an event and sending it to
 * one configured queue through an event source, so no method returns a result. Most methods ask
 * the event factory for an event of the matching class, copy their arguments onto it, and hand it
 * to sendEventToResponseQueue; redeployFlow forwards the caller's event instead. The queue name,
 * event source and event factory are plain fields filled by setters, and the getters return null
 * until they are set, so a call made before wiring fails with a NullPointerException. Only
 * updateContainerStatistics and uploadPublicKey validate their arguments.
 */
package org.talend.ipaas.rt.dispatcher.client;

import java.util.Collection;

import org.talend.ipaas.rt.amqsource.EventSource;
import org.talend.ipaas.rt.common.event.ContainerStatisticsEvent;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.EsbTaskDeployContinuationEvent;
import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.event.EventFactory;
import org.talend.ipaas.rt.common.event.FlowActivityEvent;
import org.talend.ipaas.rt.common.event.HeartbeatEvent;
import org.talend.ipaas.rt.common.event.RegisterPublicKeyEvent;
import org.talend.ipaas.rt.common.event.RequestConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.StepDataEvent;
import org.talend.ipaas.rt.common.exception.TipaasRtException;
import org.talend.ipaas.rt.common.model.ContainerStatisticsInfo;
import org.talend.ipaas.rt.common.model.EsbClusterTaskHandlingInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.common.model.StepDataInfo;
import org.talend.ipaas.rt.common.utils.ValidationUtilsBase;
import org.talend.ipaas.rt.dispatcher.DispatcherEngine;

public class DispatcherEngineClient implements DispatcherEngine {
    /**
     * Name of the queue every event is sent to, whichever method produced it.
     */
    private String responseQueue;
    /**
     * Transport used to send events; shared by all operations.
     */
    private EventSource eventSource;
    /**
     * Creates empty events of a requested class for the methods to fill in.
     */
    private EventFactory eventFactory;

    @Override
    public void redeployFlow(DeployEvent event) throws TipaasRtException {
        // The caller's event is sent as given, without validation and without a factory-built
        // copy.
        sendEventToResponseQueue(event);
    }

    @Override
    public void updateContainerStatistics(String accountId, String containerId,
                                              ContainerStatisticsInfo stat) throws TipaasRtException {
        // Bad input stops the call here, before any event is created or sent.
        ValidationUtilsBase.throwIfBlank(accountId, "accountId");
        ValidationUtilsBase.throwIfBlank(containerId, "containerId");
        ValidationUtilsBase.throwIfNull(stat, "stat");

        ContainerStatisticsEvent event = createEvent(ContainerStatisticsEvent.class);
        event.setAccountId(accountId);
        event.setContainerId(containerId);
        event.setStatistics(stat);
        sendEventToResponseQueue(event);
    }

    @Override
    public void storeFlowActivity(String accountId, FlowActivityInfo flowActivityInfo) throws TipaasRtException {
        // No argument is checked, so null or blank values are copied onto the event and sent as
        // they are.
        FlowActivityEvent event = createEvent(FlowActivityEvent.class);
        event.setAccountId(accountId);
        event.setActivityInfo(flowActivityInfo);
        sendEventToResponseQueue(event);
    }

    @Override
    public void storeEsbTaskDeployContinuation(String accountId,
                                                   FlowActivityInfo flowActivityInfo,
                                                   EsbClusterTaskHandlingInfo esbClusterTaskHandlingInfo) throws TipaasRtException {
        // Both info objects are attached unchecked; the queue receives whatever the caller passed,
        // null included.
        EsbTaskDeployContinuationEvent event = createEvent(EsbTaskDeployContinuationEvent.class);
        event.setAccountId(accountId);
        event.setActivityInfo(flowActivityInfo);
        event.setClusterTaskHandlingInfo(esbClusterTaskHandlingInfo);
        sendEventToResponseQueue(event);
    }

    @Override
    public void storeStepData(String accountId, String checkCode,
                                  StepDataInfo metadata) throws TipaasRtException {
        StepDataEvent event = createEvent(StepDataEvent.class);
        event.setAccountId(accountId);
        // The check code is copied through unchanged and unchecked.
        event.setCheckCode(checkCode);
        event.setStepDataInfo(metadata);
        sendEventToResponseQueue(event);
    }

    @Override
    public void uploadPublicKey(String accountId, String ownerId, String publicKey) throws TipaasRtException {
        // All three strings must be non-blank before a key-registration event is built.
        ValidationUtilsBase.throwIfBlank(accountId, "accountId");
        ValidationUtilsBase.throwIfBlank(ownerId, "ownerId");
        ValidationUtilsBase.throwIfBlank(publicKey, "publicKey");

        RegisterPublicKeyEvent event = createEvent(RegisterPublicKeyEvent.class);
        event.setAccountId(accountId);
        event.setOwnerId(ownerId);
        event.setPublicKey(publicKey);
        sendEventToResponseQueue(event);
    }

    @Override
    public void requestConnectionParameters(String accountId,
                                                 String flowId,
                                                 String flowVersion,
                                                 String requestId,
                                                 String containerId,
                                                 String cryptVersion,
                                                 Collection<String> connectionIds,
                                                 Collection<String> customResourceIds) throws TipaasRtException {
        // All eight arguments are copied without checks, and the two collections are handed to the
        // event's setters as given.
        RequestConnectionParametersEvent event = createEvent(RequestConnectionParametersEvent.class);
        event.setAccountId(accountId);
        event.setContainerId(containerId);
        event.setCryptVersion(cryptVersion);
        event.setRequestId(requestId);
        event.setFlowID(flowId);
        event.setFlowVersion(flowVersion);
        event.setConnectionIds(connectionIds);
        event.setCustomResourceIds(customResourceIds);
        sendEventToResponseQueue(event);
    }

    @Override
    public void containerHeartbeat(String accountId, String containerId) throws TipaasRtException {
        // Carries only the account and container IDs, with no validation.
        HeartbeatEvent event = createEvent(HeartbeatEvent.class);
        event.setAccountId(accountId);
        event.setContainerId(containerId);
        sendEventToResponseQueue(event);
    }

    /**
     * Single exit point for every operation; it reads the queue and source through the getters, so
     * a subclass overriding them changes the destination for all events.
     */
    private void sendEventToResponseQueue(Event event) {
        getEventSource().sendEvent(getResponseQueue(), event);
    }

    /**
     * The class argument fixes the returned type, e.g. HeartbeatEvent.class yields a
     * HeartbeatEvent, so callers need no cast.
     */
    protected <T extends Event> T createEvent(Class<T> clz) {
        return getEventFactory().createEvent(clz);
    }

    /**
     * Protected so a subclass can supply the queue name another way instead of through the setter.
     */
    protected String getResponseQueue() {
        return responseQueue;
    }

    public void setResponseQueue(String responseQueue) {
        this.responseQueue = responseQueue;
    }

    protected EventSource getEventSource() {
        return eventSource;
    }

    public void setEventSource(EventSource eventSource) {
        this.eventSource = eventSource;
    }

    protected EventFactory getEventFactory() {
        return eventFactory;
    }

    public void setEventFactory(EventFactory eventFactory) {
        this.eventFactory = eventFactory;
    }
}
