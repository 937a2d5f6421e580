/*
 * Event that extends AbstractEvent directly rather than a flow or container event, pairing a
 * FlowActivityInfo with an EsbClusterTaskHandlingInfo. Both are stored by reference and returned
 * as set, null until then.
 */
package org.talend.ipaas.rt.common.event.impl;

import org.talend.ipaas.rt.common.event.EsbTaskDeployContinuationEvent;
import org.talend.ipaas.rt.common.model.EsbClusterTaskHandlingInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;

class DefaultEsbTaskDeployContinuationEvent extends AbstractEvent implements EsbTaskDeployContinuationEvent {

    private FlowActivityInfo activityInfo;

    /**
     * Set independently of activityInfo; nothing here requires both to be present.
     */
    private EsbClusterTaskHandlingInfo clusterTaskHandlingInfo;

    @Override
    public FlowActivityInfo getActivityInfo() {
        return activityInfo;
    }

    @Override
    public void setActivityInfo(FlowActivityInfo activityInfo) {
        this.activityInfo = activityInfo;
    }

    @Override
    public EsbClusterTaskHandlingInfo getClusterTaskHandlingInfo() {
        return clusterTaskHandlingInfo;
    }

    @Override
    public void setClusterTaskHandlingInfo(EsbClusterTaskHandlingInfo clusterTaskHandlingInfo) {
        this.clusterTaskHandlingInfo = clusterTaskHandlingInfo;
    }
}
