package org.talend.ipaas.rt.flow.container;

import java.time.ZonedDateTime;

/**
 * <p>
 * Job execution lifecycle contract.
 * </p>
 *
 */
public interface JobExecutionLifecycle {
	/**
	 * A job is starting.
	 */
	void jobIsStarting(String flowId, String flowVersion, String instanceId, ZonedDateTime startTime);

	/**
	 * A job is finished. We call this method because we know that the logs have been
	 * sent (or at least dropped) and that the flow-exec/instance has elapsed and no log can appear anymore.
	 */
	void jobIsFinished(String flowId, String flowVersion, String instanceId);


	/**
	 * Logs have already been sent by dropping them or sending them.
	 */
	void logsSentFromJobToRemoteEngine(String flowId, String flowVersion, String instanceId);
}
