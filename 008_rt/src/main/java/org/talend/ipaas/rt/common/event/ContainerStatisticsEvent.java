/*
 * Container event that holds a ContainerStatisticsInfo value through a single getter and setter
 * pair.
 */
package org.talend.ipaas.rt.common.event;

import org.talend.ipaas.rt.common.model.ContainerStatisticsInfo;

public interface ContainerStatisticsEvent extends ContainerEvent {

    ContainerStatisticsInfo getStatistics();

    void setStatistics(ContainerStatisticsInfo statistics);
}
