package org.talend.ipaas.rt.flow.container.karaf;

import java.io.IOException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public interface FeatureManager {

    /**
     * Per-bundle action; onSuccess is passed through so an async start can fire it once all
     * bundles are active.
     */
    @FunctionalInterface
    interface BundleBiConsumer {
        /**
         * A BundleException here is logged by the caller and does not stop the remaining bundles.
         */
        void accept(Bundle bundle, OnSuccessAction onSuccess) throws BundleException;
    }

    @FunctionalInterface
    interface OnSuccessAction {
        /**
         * Runs once, after the last tracked bundle becomes active.
         */
        void execute();
    }

    /**
     * Stops the bundles of feature "featureName".
     */
    void stopFeature(String featureName) throws IOException;

    /**
     * Asynchronously start a feature; onSuccess is executed once the processed bundles are active.
     */
    void startFeatureAsync(String featureName, OnSuccessAction onSuccess) throws IOException;

    /**
     * Synchronously start feature "featureName".
     *
     * The feature bundles are started one after the other, each start blocking with retries.
     */
    void startFeatureBlocking(String featureName) throws IOException;
}
