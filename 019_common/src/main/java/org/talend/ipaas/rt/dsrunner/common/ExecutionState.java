/*
 * Deployment and run states an execution reports through StateReport.
 */
package org.talend.ipaas.rt.dsrunner.common;

public enum ExecutionState {
    UNDEPLOYED,
    UNDEPLOYING,
    DEPLOYED,
    DEPLOYING,
    RUNNING,
    DEFECTIVE,
    FAILED
}
