package org.talend.ipaas.rt.cr;

/**
 * Custom Resources Server Constants
 *
 */
public interface CRConstants {

	/**
	 * Custom Resources file id prefix
	 */
	String PREFIX_FILE = "resource_file_";

	/**
	 * Custom Resources directory id prefix
	 */
	String PREFIX_DIRECTORY = "resource_directory_";

}
