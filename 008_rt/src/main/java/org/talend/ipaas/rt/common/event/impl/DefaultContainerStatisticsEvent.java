/*
 * Container event that carries one ContainerStatisticsInfo object, kept in a single field behind
 * the ContainerStatisticsEvent accessors.
 */
package org.talend.ipaas.rt.common.event.impl;

import org.talend.ipaas.rt.common.event.ContainerStatisticsEvent;
import org.talend.ipaas.rt.common.model.ContainerStatisticsInfo;

class DefaultContainerStatisticsEvent extends AbstractContainerEvent implements ContainerStatisticsEvent {
	
    //--------------------------------------------------------------------------------------------
    // PRIVATE MEMBERS
    //--------------------------------------------------------------------------------------------

    private ContainerStatisticsInfo containerInfo;

    //--------------------------------------------------------------------------------------------
    // PUBLIC BEHAVIOUR
    //--------------------------------------------------------------------------------------------
    
    @Override
    public ContainerStatisticsInfo getStatistics() {
	// Returns null until setStatistics has been called.
	return containerInfo;
    }

    @Override
    public void setStatistics(ContainerStatisticsInfo containerInfo) {
	// Keeps the caller's object itself, not a copy, so later changes the caller makes to it show
	// through getStatistics. Passing null clears the statistics.
	this.containerInfo = containerInfo;
    }
}
