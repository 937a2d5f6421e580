package org.talend.ipaas.rt.dsrunner.common.trun;

import org.talend.ipaas.rt.dsrunner.common.DeploymentMetadata;

/**
 * A listener that is notified when a service is started or stopped.
 * 
 */
public interface TalendRuntimeLifecycleListener {

	/**
	 * Called once a service starts, with the metadata of its deployment.
	 */
	public void serviceStarted(DeploymentMetadata deploymentMetadata);

	public void serviceStopped(DeploymentMetadata deploymentMetadata);

}
