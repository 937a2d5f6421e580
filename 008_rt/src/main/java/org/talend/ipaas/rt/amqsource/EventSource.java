/*
 * Declares a messaging endpoint that sends events to named destinations, with an optional delay,
 * and attaches or detaches EventCallback instances using a string property map. It also declares
 * pool start and stop, a connectivity test and a graceful shutdown bounded by a timeout.
 */
package org.talend.ipaas.rt.amqsource;

import java.time.Duration;
import java.util.Map;

import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.exception.TipaasRtException;

public interface EventSource {

	boolean testJmsPoolConnectivity();

	void sendEvent(String destinationName, Event event) throws TipaasRtException;

	void sendEvent(String destinationName, Event event, Long delay) throws TipaasRtException;

	boolean startListener();

	void prepareToBind(EventCallback callback, Map<String, String> properties);

	void bind(EventCallback callback, Map<String, String> properties);

	void unbind(EventCallback callback, Map<String, String> properties);

	void unbindAll();

	void stopPool();

	void startPool();

	void removeListenerAndConnection();

	boolean gracefulShutdown(Duration timeout);

}
