/*
 * Mutable holder that pairs a step id with a row count and a truncation flag, read and written
 * through plain accessors.
 */
package org.talend.ipaas.rt.common.model;

/**
 * This class represents data for a single step
 */
public class StepData {

	private String stepId;
	private Long numberOfRows;
	private Boolean isTruncated;

	public Long getNumberOfRows() {
		return numberOfRows;
	}

	public void setNumberOfRows(Long numberOfRows) {
		this.numberOfRows = numberOfRows;
	}

	public String getStepId() {
		return stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}

	/**
	 * Returns the boxed Boolean, so it is null until setTruncated is called.
	 */
	public Boolean isTruncated() {
		return isTruncated;
	}

	public void setTruncated(Boolean isTruncated) {
		this.isTruncated = isTruncated;
	}

}
