package org.talend.ipaas.rt.dispatcher;

import java.util.Map;

import org.talend.ipaas.rt.common.model.ContainerRegistrationInfo;

/**
 * Actually starts the container processes when invoked.
 */
public interface NodeManager {

    /**
     * Start the specified container on the specified node.
     *
     * @param containerId
     * @param containerInfo
     * @param nodeDescriptor
     * @param waitForContainer
     * @return the registration info of the started container
     * @throws DispatcherException
     */
    ContainerRegistrationInfo startContainer(String containerId, ContainerRegistrationInfo containerInfo,
                                             Map<String, String> nodeDescriptor, boolean waitForContainer) throws DispatcherException;

    /**
     * Stop the specified container.
     *
     * @param containerId
     * @param containerInfo
     * @throws DispatcherException
     */
    void stopContainer(String containerId, ContainerRegistrationInfo containerInfo) throws DispatcherException;
}
