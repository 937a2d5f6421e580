/*
 * Decides whether the engine has finished booting by checking every installed bundle, first by its
 * OSGi framework state and then by the state Karaf reports. A positive result is remembered. The
 * bundle context and bundle service must be set before isInitialized is called.
 */
package org.talend.ipaas.rt.flow.container.karaf;

import org.apache.karaf.bundle.core.BundleService;
import org.apache.karaf.bundle.core.BundleState;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineBootChecker {
    private static final Logger LOG = LoggerFactory.getLogger(EngineBootChecker.class);

    private BundleService bundleService;
    private BundleContext bundleContext;
    /**
     * Set once every bundle passes and never reset, so later calls skip the scan.
     */
    private boolean isInitialized;

    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void setBundleService(BundleService bundleService) {
        this.bundleService = bundleService;
    }

    public boolean isInitialized() {
        if (isInitialized) {
            return true;
        }
        // The scan stops at the first bundle in a bad state and logs only that one, so a false
        // result is recomputed from scratch on the next call.
        for (Bundle bundle : bundleContext.getBundles()) {
            // fragments are attached to the framework, but never actually started: we cannot expect their state to be ACTIVE
            if (bundle.getState() != Bundle.ACTIVE && bundle.getState() != Bundle.RESOLVED && bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                LOG.warn("{} state is {}", bundle.getSymbolicName(), bundle.getState());
                return false;
            }
            // Fragments reach this check too, so Karaf must report them Active or Resolved.
            BundleState karafState = bundleService.getInfo(bundle).getState();
            // TODO to be more precise here we should check bundle => feature deps according to features.xml declaration
            if (!BundleState.Active.equals(karafState) && !BundleState.Resolved.equals(karafState)) {
                String diag = bundleService.getDiag(bundle);
                LOG.warn("{} state is {}  diag : {}", bundle.getSymbolicName(), karafState, diag);
                return false;
            }
        }
        isInitialized = true;
        return true;
    }
}
