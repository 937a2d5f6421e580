/*
 * Holds runtime settings for two kinds of runs, one read through MicroserviceConfigHolder and one
 * through OsgiConfigHolder, in a single mutable object. Callers fill it through the public
 * setters, and consumers read it through whichever interface they hold. The two groups keep
 * separate fields even where they overlap, such as the execution folder, done folder, log
 * collection and recovery flag. Until a setter runs, strings read as null, ints as 0 and booleans
 * as false. The one derived value is the allowed run-as user list, which is rebuilt from its raw
 * string whenever that string is set.
 */
package org.talend.ipaas.rt.dsrunner.internal;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ConfigHolder implements MicroserviceConfigHolder, OsgiConfigHolder {

    private String msExecutionDir;
    private int msRunningInstanceLimit;
    private int msHttpPortRangeStart;
    private String msCustomJrePath;
    private String msCustomJvmParams;
    private String msCustomApplicationPropertiesLocation;
    private String msDefaultLog4j2ConfLocation;
    private String msCustomLog4j2ConfLocation;
    private boolean msLogCollectionEnabled;
    private int msLogCollectionPort;
    private String msLogCollectionHost;
    private int msLogCollectionReconnectionDelay;
    private boolean msRecoveryExecute;
    private String msDoneDir;
    private String msRunAsUserAllowed;
    /**
     * Parsed form of msRunAsUserAllowed and the only form the MicroserviceConfigHolder interface
     * exposes. It stays null until setMsRunAsUserAllowed or setMsRunAsUserAllowedList runs.
     * Assigning the raw field any other way leaves this list stale.
     */
    private List<String> msRunAsUserAllowedList;
    private String msRunAsUserRegex;
    private boolean msSudoMode;

    /**
     * OSGi counterparts of the microservice settings. This group has no port range, JRE, JVM,
     * properties or log4j2 settings.
     */
    private String osgiExecutionDir;
    private boolean osgiLogCollectionEnabled;
    private int osgiLogCollectionPort;
    private String osgiLogCollectionHost;
    private int osgiLogCollectionReconnectionDelay;
    private boolean osgiRecoveryExecute;
    private String osgiDoneDir;

    @Override
    public String getMsExecutionFolder() {
        return msExecutionDir;
    }

    @Override
    public int getRunningInstanceLimit() {
        return msRunningInstanceLimit;
    }

    @Override
    public int getHttpPortRangeStart() {
        return msHttpPortRangeStart;
    }

    @Override
    public String getCustomJrePath() {
        return msCustomJrePath;
    }

    @Override
    public String getCustomJvmParams() {
        return msCustomJvmParams;
    }

    @Override
    public String getCustomApplicationPropertiesLocation() {
        return msCustomApplicationPropertiesLocation;
    }

    /**
     * Reads the field written by setMsCustomLog4j2ConfLocation, so the getter and setter names
     * differ in their Path/Location suffix.
     */
    @Override
    public String getCustomLog4j2ConfPath() {
        return msCustomLog4j2ConfLocation;
    }

    @Override
    public boolean isMsLogCollectionEnabled() {
        return msLogCollectionEnabled;
    }

    /**
     * Returns the same field as getMsDoneDir, which is the non-interface accessor for it.
     */
    @Override
    public String getMsDoneFolder() {
		return msDoneDir;
	}

    public void setMsLogCollectionEnabled(boolean msLogCollectionEnabled) {
        this.msLogCollectionEnabled = msLogCollectionEnabled;
    }


    /**
     * Separate from msExecutionDir and set only through setOsgiExecutionDir.
     */
    @Override
    public String getOsgiExecutionFolder() {
        return osgiExecutionDir;
    }

    @Override
    public boolean isOsgiLogCollectionEnabled() {
        return osgiLogCollectionEnabled;
    }

    public void setOsgiLogCollectionEnabled(boolean osgiLogCollectionEnabled) {
        this.osgiLogCollectionEnabled = osgiLogCollectionEnabled;
    }

    @Override
    public int getOsgiLogCollectionPort() {
        return osgiLogCollectionPort;
    }

    public void setOsgiLogCollectionPort(int osgiLogCollectionPort) {
        this.osgiLogCollectionPort = osgiLogCollectionPort;
    }

    @Override
    public String getOsgiLogCollectionHost() {
        return osgiLogCollectionHost;
    }

    public void setOsgiLogCollectionHost(String osgiLogCollectionHost) {
        this.osgiLogCollectionHost = osgiLogCollectionHost;
    }

    @Override
    public int getOsgiLogCollectionReconnectionDelay() {
        return osgiLogCollectionReconnectionDelay;
    }

    public void setOsgiLogCollectionReconnectionDelay(int osgiLogCollectionReconnectionDelay) {
        this.osgiLogCollectionReconnectionDelay = osgiLogCollectionReconnectionDelay;
    }

    public void setMsExecutionDir(String msExecutionDir) {
        this.msExecutionDir = msExecutionDir;
    }

    public void setMsRunningInstanceLimit(int msRunningInstanceLimit) {
        this.msRunningInstanceLimit = msRunningInstanceLimit;
    }

    public void setMsHttpPortRangeStart(int msHttpPortRangeStart) {
        this.msHttpPortRangeStart = msHttpPortRangeStart;
    }

    public void setMsCustomJrePath(String msCustomJrePath) {
        this.msCustomJrePath = msCustomJrePath;
    }

    public void setMsCustomJvmParams(String msCustomJvmParams) {
        this.msCustomJvmParams = msCustomJvmParams;
    }

    public void setMsCustomApplicationPropertiesLocation(String msCustomApplicationPropertiesLocation) {
        this.msCustomApplicationPropertiesLocation = msCustomApplicationPropertiesLocation;
    }

    public void setMsCustomLog4j2ConfLocation(String msCustomLog4j2ConfLocation) {
        this.msCustomLog4j2ConfLocation = msCustomLog4j2ConfLocation;
    }

    public void setOsgiExecutionDir(String osgiExecutionDir) {
        this.osgiExecutionDir = osgiExecutionDir;
    }


    @Override
    public int getMsLogCollectionPort() {
        return msLogCollectionPort;
    }

    public void setMsLogCollectionPort(int msLogCollectionPort) {
        this.msLogCollectionPort = msLogCollectionPort;
    }

    @Override
    public String getMsLogCollectionHost() {
        return msLogCollectionHost;
    }

    public void setMsLogCollectionHost(String msLogCollectionHost) {
        this.msLogCollectionHost = msLogCollectionHost;
    }

    @Override
    public int getMsLogCollectionReconnectionDelay() {
        return msLogCollectionReconnectionDelay;
    }

    public void setMsLogCollectionReconnectionDelay(int msLogCollectionReconnectionDelay) {
        this.msLogCollectionReconnectionDelay = msLogCollectionReconnectionDelay;
    }


    /**
     * Pairs with setMsDefaultLog4j2ConfLocation and is independent of the custom path returned by
     * getCustomLog4j2ConfPath.
     */
    @Override
    public String getDefaultLog4j2ConfPath() {
        return msDefaultLog4j2ConfLocation;
    }

    public void setMsDefaultLog4j2ConfLocation(String msDefaultLog4j2ConfLocation) {
        this.msDefaultLog4j2ConfLocation = msDefaultLog4j2ConfLocation;
    }

    public void setMsRecoveryExecute(boolean msRecoveryExecute) {
        this.msRecoveryExecute = msRecoveryExecute;
    }

    public void setOsgiRecoveryExecute(boolean osgiRecoveryExecute) {
        this.osgiRecoveryExecute = osgiRecoveryExecute;
    }

    @Override
    public boolean isMsRecoveryExecute() {
        return msRecoveryExecute;
    }

    @Override
    public boolean isOsgiRecoveryExecute() {
        return osgiRecoveryExecute;
    }


    @Override
    public String getOsgiDoneFolder() {
        return osgiDoneDir;
    }

    /**
     * Same value as getMsDoneFolder, read through the class rather than through the interface.
     */
    public String getMsDoneDir() {
        return msDoneDir;
    }

    public void setMsDoneDir(String msDoneDir) {
        this.msDoneDir = msDoneDir;
    }

    /**
     * Same value as getOsgiDoneFolder.
     */
    public String getOsgiDoneDir() {
        return osgiDoneDir;
    }

    public void setOsgiDoneDir(String osgiDoneDir) {
        this.osgiDoneDir = osgiDoneDir;
    }

    /**
     * Returns the raw comma-separated string as set. Callers using only MicroserviceConfigHolder
     * see just the parsed list.
     */
    public String getMsRunAsUserAllowed() {
        return msRunAsUserAllowed;
    }

    @Override
    public List<String> getMsRunAsUserAllowedList() {
        return msRunAsUserAllowedList;
    }

    /**
     * The field must be assigned before the list is rebuilt, because setMsRunAsUserAllowedList
     * reads it rather than taking a parameter.
     */
    public void setMsRunAsUserAllowed(String msRunAsUserAllowed) {
        this.msRunAsUserAllowed = msRunAsUserAllowed;
        setMsRunAsUserAllowedList();
    }

    // Splits the comma-separated allowed users into a trimmed list, skipping blank entries
    public void setMsRunAsUserAllowedList() {
        // A null input gives a null list, not an empty one. Otherwise, " alice, ,bob," splits into
        // " alice", " ", "bob" (split drops the trailing empty piece), trims to "alice", "", "bob"
        // and filters to [alice, bob]. An empty string splits into one empty piece, which is
        // filtered out, giving an empty list. Duplicate names are kept.
        msRunAsUserAllowedList = (null != msRunAsUserAllowed)?
                Arrays.stream(msRunAsUserAllowed.split(","))
                        .map(String::trim)
                        .filter(user -> user.length() > 0)
                        .collect(Collectors.toList()):
                null;
    }

    /**
     * Returned exactly as set; nothing here compiles or checks the pattern.
     */
    @Override
    public String getMsRunAsUserRegex() {
        return msRunAsUserRegex;
    }

    public void setMsRunAsUserRegex(String msRunAsUserRegex) {
        this.msRunAsUserRegex = msRunAsUserRegex;
    }

    @Override
    public boolean isMsSudoMode() {
        return msSudoMode;
    }

    public void setMsSudoMode(boolean msSudoMode) {
        this.msSudoMode = msSudoMode;
    }

}
