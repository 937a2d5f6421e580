package org.talend.ipaas.rt.dsrunner.common.trun;

import java.util.List;

/**
 * One feature of a KAR (name and version as the KAR declares them), with what the runtime
 * reported for it: its bundles once all are Active, whether that list changed since the last
 * check, and the error of the last failed check.
 */
public class FeatureInfo {

	private String name;
	private String version;
	/**
	 * Null until the runtime's bundles have been set.
	 */
	private List<BundleInfo> bundleInfos;
	private boolean modified;
	/**
	 * False until set, including for features just read from a KAR.
	 */
	private boolean installedOnRuntime;
	private String errorMessage;

	public FeatureInfo() {
		// default constructor for jackson
	}

	/**
	 * The KAR parser passes "0.0.0" as the version when the feature declares none.
	 */
	public FeatureInfo(final String name, final String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	public List<BundleInfo> getBundleInfos() {
		return bundleInfos;
	}

	public void setBundleInfos(final List<BundleInfo> bundleInfos) {
		this.bundleInfos = bundleInfos;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(final boolean modified) {
		this.modified = modified;
	}

	public boolean isInstalledOnRuntime() {
		return installedOnRuntime;
	}

	public void setInstalledOnRuntime(final boolean installedOnRuntime) {
		this.installedOnRuntime = installedOnRuntime;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
