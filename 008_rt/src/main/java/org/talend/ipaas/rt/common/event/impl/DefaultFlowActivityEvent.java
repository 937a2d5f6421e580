/*
 * Event that carries a single FlowActivityInfo, extending AbstractEvent directly. The object is
 * stored by reference and is null until setActivityInfo runs.
 */
package org.talend.ipaas.rt.common.event.impl;

import org.talend.ipaas.rt.common.event.FlowActivityEvent;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;

class DefaultFlowActivityEvent extends AbstractEvent implements FlowActivityEvent {

    private FlowActivityInfo activityInfo;

    @Override
    public FlowActivityInfo getActivityInfo() {
        return activityInfo;
    }

    @Override
    public void setActivityInfo(FlowActivityInfo activityInfo) {
        this.activityInfo = activityInfo;
    }
}
