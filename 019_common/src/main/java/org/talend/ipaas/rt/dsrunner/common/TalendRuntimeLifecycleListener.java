package org.talend.ipaas.rt.dsrunner.common;

/**
 * Server-level events plus per-task deploy and undeploy notifications.
 */
public interface TalendRuntimeLifecycleListener {
    void serverStarted();
    void serverStopped();
    void taskDeployed(DeploymentMetadata id);
    void taskUndeployed(DeploymentMetadata id);
}
