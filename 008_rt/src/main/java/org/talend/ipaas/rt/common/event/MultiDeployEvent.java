package org.talend.ipaas.rt.common.event;

/**
 * Deploys several flows at once, grouped per container.
 */
public interface MultiDeployEvent extends Event {
}
