/*
 * A mutable bean with no validation: every field stays null, zero or false until its setter runs,
 * and each getter returns what was set. The flow id, version, execution id and container id say
 * which run the data came from, type says what kind of data it is, and bucketName with objectKey
 * locate the stored object.
 */
package org.talend.ipaas.rt.common.model;

/**
 * Describes data of a flow execution uploaded to cloud storage, such as its rejected rows: where it
 * is stored and how many rows it holds.
 */
public class StepDataInfo {

    private String flowId;
    private String flowVersion;
    private String flowExecutionId;
    private String containerId;
    private DataType type;
    /**
     * A primitive long, so an unset count reads 0 and cannot be told apart from a count of zero.
     */
    private long numberOfRows;
    /**
     * Primitive as well, so it reads false until set; its getter follows the bean naming for
     * booleans, isTruncated.
     */
    private boolean truncated;
    private String bucketName;
    private String objectKey;

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getFlowVersion() {
        return flowVersion;
    }

    public void setFlowVersion(String flowVersion) {
        this.flowVersion = flowVersion;
    }

    public String getFlowExecutionId() {
        return flowExecutionId;
    }

    public void setFlowExecutionId(String flowExecutionId) {
        this.flowExecutionId = flowExecutionId;
    }

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public long getNumberOfRows() {
        return numberOfRows;
    }

    public void setNumberOfRows(long numberOfRows) {
        this.numberOfRows = numberOfRows;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }
}
