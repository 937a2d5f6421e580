/*
 * Event that carries a single FlowActivityInfo, which it reads and replaces through one accessor
 * pair.
 */
package org.talend.ipaas.rt.common.event;

import org.talend.ipaas.rt.common.model.FlowActivityInfo;

public interface FlowActivityEvent extends Event {

	FlowActivityInfo getActivityInfo();

	void setActivityInfo(FlowActivityInfo activityInfo);
}
