package org.talend.ipaas.rt.dsrunner.internal;

/**
 * Read-only view of the OSGi run settings. ConfigHolder backs it with fields kept apart from the
 * microservice ones.
 */
public interface OsgiConfigHolder {
    String getOsgiExecutionFolder();

    boolean isOsgiLogCollectionEnabled();

    int getOsgiLogCollectionPort();

    String getOsgiLogCollectionHost();

    int getOsgiLogCollectionReconnectionDelay();

    boolean isOsgiRecoveryExecute();

    String getOsgiDoneFolder();
}
