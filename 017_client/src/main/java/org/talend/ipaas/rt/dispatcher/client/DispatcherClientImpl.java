/*
 * Turns dispatcher calls into events and hands each one to an EventSource, addressed by one of two
 * configured queue names. Some methods forward an event the caller already built. Others ask the
 * EventFactory for a blank event of the needed class, copy the arguments onto it and send that.
 * The four setters fill the shared state and need to run before any send, since every method reads
 * the fields as they stand. Deploy, undeploy, schedule cancellation, connection-parameter
 * forwarding, shutdown and availability requests go to the input queue; redeploy, statistics,
 * activity, step data, key registration, connection-parameter requests and heartbeats go to the
 * response queue.
 */
package org.talend.ipaas.rt.dispatcher.client;

import java.util.Collection;

import org.talend.ipaas.rt.amqsource.EventSource;
import org.talend.ipaas.rt.common.event.CancelFlowScheduleEvent;
import org.talend.ipaas.rt.common.event.ConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.ContainerShutdownEvent;
import org.talend.ipaas.rt.common.event.ContainerStatisticsEvent;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.EnsureContainerAvailableEvent;
import org.talend.ipaas.rt.common.event.EventFactory;
import org.talend.ipaas.rt.common.event.FlowActivityEvent;
import org.talend.ipaas.rt.common.event.HeartbeatEvent;
import org.talend.ipaas.rt.common.event.MultiDeployEvent;
import org.talend.ipaas.rt.common.event.RegisterPublicKeyEvent;
import org.talend.ipaas.rt.common.event.RequestConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.StepDataEvent;
import org.talend.ipaas.rt.common.event.UndeployEvent;
import org.talend.ipaas.rt.common.exception.TipaasRtException;
import org.talend.ipaas.rt.common.model.ContainerStatisticsInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.common.model.StepDataInfo;
import org.talend.ipaas.rt.common.utils.ValidationUtils;
import org.talend.ipaas.rt.dispatcher.Dispatcher;

public class DispatcherClientImpl implements Dispatcher {
	/**
	 * Queue name passed to the event source for the calls that go to the input side; it stays null
	 * until setInputQueue runs.
	 */
	private String inputQueue;
	/**
	 * Queue name used for redeploys and for every event this class builds itself except schedule
	 * cancellation.
	 */
	private String responseQueue;
	/**
	 * Performs the actual send; every public operation ends in exactly one sendEvent call on it.
	 */
	private EventSource eventSource;
	/**
	 * Only the methods that build their own events use this; the pass-through methods never touch
	 * it.
	 */
	private EventFactory eventFactory;
	
	public void setInputQueue(String inputQueue) {
		this.inputQueue = inputQueue;
	}

	public void setResponseQueue(String responseQueue) {
		this.responseQueue = responseQueue;
	}

	public void setEventSource(EventSource eventSource) {
		this.eventSource = eventSource;
	}

	public void setEventFactory(EventFactory eventFactory) {
		this.eventFactory = eventFactory;
	}

	@Override
	public void deployFlow(DeployEvent event) throws TipaasRtException {
		eventSource.sendEvent(inputQueue, event);
	}
	
	public void deployFlows(MultiDeployEvent event) throws TipaasRtException {
		// Goes to the same queue as a single deploy, with the whole batch travelling as one event.
		eventSource.sendEvent(inputQueue, event);
	}

	@Override
	public void redeployFlow(DeployEvent event) throws TipaasRtException {
		// Unlike deployFlow, a redeploy goes out on the response queue rather than the input
		// queue.
		eventSource.sendEvent(responseQueue, event);
	}

	@Override
	public void undeployFlow(UndeployEvent event) throws TipaasRtException {
		eventSource.sendEvent(inputQueue, event);
	}

	@Override
	public void updateContainerStatistics(String accountId, String containerId, ContainerStatisticsInfo stat)
			throws TipaasRtException {
		
		// The checks run before the factory is called, so a rejected argument stops the call
		// before any event is built or sent.
		ValidationUtils.throwIfBlank(accountId, "accountId");
		ValidationUtils.throwIfBlank(containerId, "containerId");
		ValidationUtils.throwIfNull(stat, "stat");
		
		ContainerStatisticsEvent statusEvent = eventFactory.createEvent(ContainerStatisticsEvent.class);
		statusEvent.setAccountId(accountId);
		statusEvent.setContainerId(containerId);
		statusEvent.setStatistics(stat);
		
		eventSource.sendEvent(responseQueue, statusEvent);
	}

	@Override
	public void storeFlowActivity(String accountId, FlowActivityInfo flowActivityInfo) throws TipaasRtException {
		
		// No argument checks here: account and activity are passed to the event setters exactly as
		// received.
		FlowActivityEvent event = eventFactory.createEvent(FlowActivityEvent.class);
		event.setAccountId(accountId);
		event.setActivityInfo(flowActivityInfo);
		eventSource.sendEvent(responseQueue, event);
	}

	@Override
	public void storeStepData(String accountId, String checkCode, StepDataInfo metadata) throws TipaasRtException {
		StepDataEvent event = eventFactory.createEvent(StepDataEvent.class);
		event.setAccountId(accountId);
		event.setCheckCode(checkCode);
		event.setStepDataInfo(metadata);
		
		eventSource.sendEvent(responseQueue, event);
	}

	@Override
	public void cancelFlowSchedule(String accountId, String scheduleKey) throws TipaasRtException {
		// Schedule cancellation is the only event built in this class that is sent to the input
		// queue.
		CancelFlowScheduleEvent event = eventFactory.createEvent(CancelFlowScheduleEvent.class);
		event.setAccountId(accountId);
		event.setScheduleKey(scheduleKey);
		
		eventSource.sendEvent(inputQueue, event);
	}

	@Override
	public void uploadPublicKey(String accountId, String ownerId, String publicKey) throws TipaasRtException {
		// All three values, the key included, are checked for blanks before a registration event
		// is created.
		ValidationUtils.throwIfBlank(accountId, "accountId");
		ValidationUtils.throwIfBlank(ownerId, "ownerId");
		ValidationUtils.throwIfBlank(publicKey, "publicKey");
		
		RegisterPublicKeyEvent event = eventFactory.createEvent(RegisterPublicKeyEvent.class);
		event.setAccountId(accountId);
		event.setOwnerId(ownerId);
		event.setPublicKey(publicKey);
		eventSource.sendEvent(responseQueue, event);
	}
	
	public void forwardConnectionParameters(ConnectionParametersEvent event) throws TipaasRtException {
		eventSource.sendEvent(inputQueue, event);
	}
	
	public void requestConnectionParameters(String accountId, String flowId, String flowVersion, String requestId, String containerId, 
			Collection<String> connectionIds, Collection<String> customResourceIds) throws TipaasRtException {
		// Each argument goes to its matching setter unchanged; the two collections are passed on
		// as given, with no checks here.
		RequestConnectionParametersEvent event = eventFactory.createEvent(RequestConnectionParametersEvent.class);
		event.setRequestId(requestId);
		event.setAccountId(accountId);
		event.setContainerId(containerId);
		event.setFlowID(flowId);
		event.setFlowVersion(flowVersion);
		event.setConnectionIds(connectionIds);
		event.setCustomResourceIds(customResourceIds);
		eventSource.sendEvent(responseQueue, event);
	}
	
	public void shutdownContainer(ContainerShutdownEvent event) throws TipaasRtException {
		eventSource.sendEvent(inputQueue, event);
	}

	@Override
	public void ensureContainerAvailable(EnsureContainerAvailableEvent event) throws TipaasRtException {
		eventSource.sendEvent(inputQueue, event);
	}

	@Override
	public void containerHeartbeat(String accountId, String containerId) throws TipaasRtException {
		// Carries only the account and container identifiers and, like the other built status
		// events, goes to the response queue.
		HeartbeatEvent event = eventFactory.createEvent(HeartbeatEvent.class);
		event.setAccountId(accountId);
		event.setContainerId(containerId);
		eventSource.sendEvent(responseQueue, event);

	}

}
