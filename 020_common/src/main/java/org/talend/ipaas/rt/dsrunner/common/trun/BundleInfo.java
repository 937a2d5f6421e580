package org.talend.ipaas.rt.dsrunner.common.trun;

/**
 * Mutable holder of one bundle's identity; all fields start null, and the processed flag starts
 * false until it is set.
 */
public class BundleInfo {

	private String bundleId;
	private String symbolicName;
	private String bundleVersion;
	private String taskClassName;
	/**
	 * A second id kept alongside bundleId; nothing here links the two or checks them.
	 */
	private String oldId;
	/**
	 * False by default; only setProcessed changes it.
	 */
	private boolean isProcessed;

	/**
	 * @return the bundleId
	 */
	public String getBundleId() {
		return bundleId;
	}

	/**
	 * @param bundleId
	 *            the bundleId to set
	 */
	public void setBundleId(final String bundleId) {
		this.bundleId = bundleId;
	}

	/**
	 * @return the symbolicName
	 */
	public String getSymbolicName() {
		return symbolicName;
	}

	/**
	 * @param symbolicName
	 *            the symbolicName to set
	 */
	public void setSymbolicName(final String symbolicName) {
		this.symbolicName = symbolicName;
	}

	/**
	 * @return the bundleVersion
	 */
	public String getBundleVersion() {
		return bundleVersion;
	}

	/**
	 * @param bundleVersion
	 *            the bundleVersion to set
	 */
	public void setBundleVersion(final String bundleVersion) {
		this.bundleVersion = bundleVersion;
	}

	/**
	 * @return the taskClassName
	 */
	public String getTaskClassName() {
		return taskClassName;
	}

	/**
	 * @param taskClassName
	 *            the taskClassName to set
	 */
	public void setTaskClassName(final String taskClassName) {
		this.taskClassName = taskClassName;
	}

	/**
	 * @return the oldId
	 */
	public String getOldId() {
		return oldId;
	}

	/**
	 * @param oldId
	 *            the oldId to set
	 */
	public void setOldId(final String oldId) {
		this.oldId = oldId;
	}

	/**
	 * @return the isProcessed
	 */
	public boolean isProcessed() {
		return isProcessed;
	}

	/**
	 * @param isProcessed
	 *            the isProcessed to set
	 */
	public void setProcessed(final boolean isProcessed) {
		this.isProcessed = isProcessed;
	}

}
