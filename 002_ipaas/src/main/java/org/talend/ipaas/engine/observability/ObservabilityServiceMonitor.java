package org.talend.ipaas.engine.observability;

/**
 * Lets callers check readiness before using the observability service.
 */
public interface ObservabilityServiceMonitor {

    /**
     * Checks that the observability service is initialised as expected and might be successfully used.
     *
     */
    boolean isReady();

}
