/*
 * Deployment stages; FlowDeployInfo allows PREPARING, DEPLOYING, EXECUTING in order, and
 * TERMINATING after any of them.
 */
package org.talend.ipaas.engine;

public enum DeploymentPhase {
    PREPARING,
    DEPLOYING,
    EXECUTING,
    TERMINATING
}
