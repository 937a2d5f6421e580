/*
 * Lets callers ask for a container statistics update through one no-argument method.
 */
package org.talend.ipaas.rt.flow.container;

public interface ContainerStatusUpdateTrigger {

    void updateContainerStatistics();
}
