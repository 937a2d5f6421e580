/*
 * Flow event that holds a DataType, a StepDataInfo and a check code string, each stored and
 * returned unchanged through its accessors.
 */
package org.talend.ipaas.rt.common.event.impl;

import org.talend.ipaas.rt.common.event.StepDataEvent;
import org.talend.ipaas.rt.common.model.DataType;
import org.talend.ipaas.rt.common.model.StepDataInfo;

class DefaultStepDataEvent extends AbstractFlowEvent implements StepDataEvent {

    /**
     * Independent of stepDataInfo; setting one does not update the other.
     */
    private DataType dataType;

    private StepDataInfo stepDataInfo;

    /**
     * Opaque text here; nothing in this class computes it or compares it against stepDataInfo.
     */
    private String checkCode;

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public StepDataInfo getStepDataInfo() {
        return stepDataInfo;
    }

    @Override
    public void setStepDataInfo(StepDataInfo stepDataInfo) {
        this.stepDataInfo = stepDataInfo;
    }

    @Override
    public String getCheckCode() {
        return checkCode;
    }

    @Override
    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }
}
