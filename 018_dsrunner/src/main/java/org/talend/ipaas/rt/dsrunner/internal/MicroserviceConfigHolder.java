package org.talend.ipaas.rt.dsrunner.internal;

import java.util.List;

/**
 * Read-only view of the microservice settings. Every method is a plain getter, and ConfigHolder
 * supplies the values. Run-as users are exposed only as a parsed list. That list may be null when
 * no allowed users were configured.
 */
public interface MicroserviceConfigHolder {
    String getMsExecutionFolder();

    int getRunningInstanceLimit();

    int getHttpPortRangeStart();

    String getCustomJrePath();

    String getCustomJvmParams();

    String getCustomApplicationPropertiesLocation();

    String getDefaultLog4j2ConfPath();

    String getCustomLog4j2ConfPath();

    boolean isMsLogCollectionEnabled();

    int getMsLogCollectionPort();

    String getMsLogCollectionHost();

    int getMsLogCollectionReconnectionDelay();

    boolean isMsRecoveryExecute();

    String getMsDoneFolder();

    List<String> getMsRunAsUserAllowedList();

    String getMsRunAsUserRegex();

    boolean isMsSudoMode();
    
}
