/*
 * Holds shared string constants for project file and folder names, installer and command-line
 * configuration paths, and property or parameter names; as interface fields they are implicitly
 * public, static and final, so any class can read them directly.
 */
package org.talend.jobbuilder.model;

public interface Constants {

	public static final String FOLDER_POMS = "poms";
	
	public static final String FILE_TALEND_PROJECT = "talend.project";
	/**
	 * Same value as PATH_SETTINGS, so both names point to one folder.
	 */
	public static final String FILE_SETTINGS_FOLDER = ".settings";
	public static final String FILE_RECYCLE_BIN_INDEX = "recycle_bin.index";
	public static final String FILE_PROJECT = ".project";
	public static final String FILE_CLASSPATH = ".classpath";
	
	public static final String PATH_LIB = "lib";
	public static final String PATH_SRC = "src";
	public static final String PATH_TARGET = "target";
	public static final String PATH_TESTS = "tests";
	public static final String PATH_SETTINGS = ".settings";

	/**
	 * These paths start with a slash, unlike the bare names above; the installer and command-line
	 * config.ini paths are one identical string, and only the bundles.info paths differ.
	 */
	public static final String PATH_INSTALLER_CONFIG_INI = "/configuration/config.ini";
	public static final String PATH_INSTALLER_BUNDLES_INFO = "/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info";
	public static final String PATH_CMDLINE_CONFIG_INI = "/configuration/config.ini";
	public static final String PATH_CMDLINE_BUNDLES_INFO =  "/configuration/org.talend.configurator/bundles.info";
	
	public static final String FILE_ECLIPSE_PRODUCT = ".eclipseproduct";
	public static final String PROP_PATCH_VERSION = "product.version";
	public static final String FILE_PATCH_PROPERTIES = "patch.properties";
	public static final String FILE_COMPOSITE_CONTENT_XML = "compositeContent.xml";
	public static final String FILE_CONTEN_JAR = "content.jar";
	
	public static final String INSTALLER_CLEAN_PROP = "installer.clean";
	
	public static final String PARAM_P2_ORIGIN = "talend.studio.p2.base";
	public static final String PARAM_P2_PATCH = "talend.studio.p2.update";
	
	
}
