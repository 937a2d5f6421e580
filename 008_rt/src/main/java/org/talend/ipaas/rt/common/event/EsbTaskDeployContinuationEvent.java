/*
 * Event that carries a flow activity description together with ESB cluster task handling details,
 * both as plain getter and setter pairs.
 */
package org.talend.ipaas.rt.common.event;

import org.talend.ipaas.rt.common.model.EsbClusterTaskHandlingInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;

public interface EsbTaskDeployContinuationEvent extends Event {

	FlowActivityInfo getActivityInfo();

	void setActivityInfo(FlowActivityInfo activityInfo);

	EsbClusterTaskHandlingInfo getClusterTaskHandlingInfo();

	void setClusterTaskHandlingInfo(EsbClusterTaskHandlingInfo clusterEsbTaskInfo);

}
