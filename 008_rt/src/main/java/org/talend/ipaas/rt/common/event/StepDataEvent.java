/*
 * Event that carries a StepDataInfo value together with a check code string.
 */
package org.talend.ipaas.rt.common.event;

import org.talend.ipaas.rt.common.model.StepDataInfo;

public interface StepDataEvent extends Event {

	StepDataInfo getStepDataInfo();

	void setStepDataInfo(StepDataInfo stepDataInfo);

	String getCheckCode();

	void setCheckCode(String checkCode);

}
