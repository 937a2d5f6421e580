package org.talend.ipaas.rt.common.model;

/**
 * A container that a deployment may go to (see the dispatcher's DeploymentStrategy).
 */
public class CompleteContainerInfo {
}
