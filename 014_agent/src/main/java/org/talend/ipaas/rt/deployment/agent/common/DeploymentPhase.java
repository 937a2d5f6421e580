package org.talend.ipaas.rt.deployment.agent.common;

/**
 * Enum for deployment phases.
 *
 */
public enum DeploymentPhase {
	
	/**
	 * Preparing for deployment
	 */
	PREPARING,
	
	/**
	 * Actually deploying the flow
	 */
	DEPLOYING,
	
	/**
	 * Executing the flow
	 */
	EXECUTING,
	
	/**
	 * Fully deployed, waiting for termination or in the process of termination
	 */
	TERMINATING;
}
