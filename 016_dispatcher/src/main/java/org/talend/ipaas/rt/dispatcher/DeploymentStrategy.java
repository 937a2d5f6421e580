package org.talend.ipaas.rt.dispatcher;

import java.util.Collection;

import org.talend.ipaas.model.metadata.EnvironmentVersion;
import org.talend.ipaas.rt.common.model.CompleteContainerInfo;

/**
 * Decides which container to deploy to when multiple containers meet the deployment criteria.
 */
public interface DeploymentStrategy {

    /**
     * Decides which container to deploy to when multiple containers meet the deployment criteria.
     *
     * @param containers - The list of candidate containers
     * @param version    - The version the facelet is deployed to
     * @param type       - The type of deployment (DEV|TEST|PROD)
     * @return the selected container
     * @throws DispatcherException
     */
    CompleteContainerInfo selectContainer(Collection<CompleteContainerInfo> containers,
                                          EnvironmentVersion version, String type) throws DispatcherException;
}
