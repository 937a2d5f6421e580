package org.talend.ipaas.rt.flow.container;

/**
 * Service to handle start/stop container statistics updater.
 */
public interface ContainerStatisticsActivation {

	/**
	 * Stop container statistics updater.
	 */
	void stopContainerStatisticsUpdater();

	/**
	 * Start container statistics updater.
	 */
	void startContainerStatisticsUpdater();

}
