/*
 * Callback told when a microservice, identified by its deployment metadata, starts or stops.
 */
package org.talend.ipaas.rt.dsrunner.common;

public interface MicroserviceLifecycleListener {
    void serviceStarted(DeploymentMetadata id);

    void serviceStopped(DeploymentMetadata id);
}
