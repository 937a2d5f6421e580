/*
 * Returns container statistics as a ContainerStatisticsInfo object on each call.
 */
package org.talend.ipaas.rt.flow.container;

import org.talend.ipaas.rt.common.model.ContainerStatisticsInfo;

public interface ContainerStatisticsProvider {

    ContainerStatisticsInfo getContainerStatisticsInfo();
}
