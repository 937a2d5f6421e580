/*
 * Stops or starts the non-dependency bundles of a Karaf feature, looked up through FeaturesService
 * and resolved by location in the bundle context. processFeatureBundles drives every operation and
 * records each visited bundle's symbolic name in bundlesNamesToProcess. Stopping and blocking
 * starts remove the name at once. Async starts remove it only when Karaf reports the bundle
 * Active, and the callback runs when that removal leaves the set empty. Blocking starts retry
 * through RetryAction, while async starts pair the same retry action with a polling stream of
 * bundle states. All three collaborators must be injected before use.
 */
package org.talend.ipaas.rt.flow.container.karaf;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.karaf.bundle.core.BundleService;
import org.apache.karaf.bundle.core.BundleState;
import org.apache.karaf.features.BundleInfo;
import org.apache.karaf.features.Feature;
import org.apache.karaf.features.FeaturesService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.common.retry.Action;
import org.talend.ipaas.rt.common.retry.RetryAction;
import org.talend.ipaas.rt.common.retry.TimerType;

public class KarafFeatureManager implements FeatureManager {

    private static final Logger LOG = LoggerFactory.getLogger(KarafFeatureManager.class);

    private FeaturesService featuresService;

    private BundleService bundleService;

    private BundleContext bundleContext;

    // TODO encapsulate
    private Set<String> bundlesNamesToProcess = new HashSet<>();

    public void setFeaturesService(FeaturesService featuresService) {
        this.featuresService = featuresService;
    }

    public void setBundleService(BundleService bundleService) {
        this.bundleService = bundleService;
    }

    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void stopFeature(String featureName) throws IOException {
        Feature feature;
        try {
            feature = featuresService.getFeature(featureName);
        } catch (Exception e) {
            // Any lookup failure is wrapped, so callers only deal with IOException.
            throw new IOException("Cannot stop feature " + featureName, e);
        }

        // The stop path ignores the onSuccess argument.
        processFeatureBundles(feature, (bundle, onSuccess) -> stopBundle(bundle), () -> {
            // stop all bundle: no more events.
        }, Collections.emptySet());
    }

    private void processFeatureBundles(Feature feature, BundleBiConsumer func, OnSuccessAction onSuccess, Set<String> excludedBundleSymbolicNames) {
        for (BundleInfo bundleInfo : feature.getBundles()) {
            // skip dependencies as we stop/start the feature and not all features (excepted with overrides)
            if (bundleInfo.isDependency()) {
                continue;
            }
            String location = bundleInfo.getLocation();
            Bundle bundle = bundleContext.getBundle(location);
            // A location with no installed bundle is only logged and does not stop the loop.
            if (bundle != null) {
                if (excludedBundleSymbolicNames.contains(bundle.getSymbolicName())) {
                    continue;
                }
                // The name is recorded before func runs, because the stop and blocking-start paths
                // remove it right away and the async path removes it later, when the bundle turns
                // Active.
                bundlesNamesToProcess.add(bundle.getSymbolicName());
                // Bundles outside org.talend Maven coordinates are still processed; the warning
                // only flags them.
                if (!location.startsWith("mvn:org.talend")) {
                    LOG.warn("Starting/stopping 3rd party bundle: {}", bundle.getSymbolicName());
                }
                try {
                    // A BundleException, which stopBundle can raise, is logged and the loop moves
                    // on to the next bundle.
                    func.accept(bundle, onSuccess);
                } catch (BundleException e) {
                    // only log error to avoid to block all others bundles
                    LOG.error("Unable to process " + bundle.getSymbolicName(), e);
                }
            } else {
                LOG.warn("Cannot get bundle by location {}", location);
            }
        }
    }

    private void stopBundle(Bundle bundleToStop) throws BundleException {
        LOG.info("Stop the bundle {}", bundleToStop.getSymbolicName());
        bundlesNamesToProcess.remove(bundleToStop.getSymbolicName());
        bundleToStop.stop();
    }

    public void startFeatureAsync(String featureName, OnSuccessAction onSuccess) throws IOException {
        startFeature(featureName, onSuccess, Collections.emptySet(), true);
    }

    public void startFeatureBlocking(String featureName) throws IOException {
        startFeature(featureName, () -> {}, Collections.emptySet(), false);
    }

    private void startFeature(String featureName, OnSuccessAction onSuccess, Set<String> excludedBundleSymbolicNames, boolean async) throws IOException {
        Feature feature;
        try {
            feature = featuresService.getFeature(featureName);
        } catch (Exception e) {
            throw new IOException("Cannot start feature " + featureName, e);
        }

        // The async flag picks the start strategy for this call; both strategies receive the same
        // onSuccess, but only the async one uses it.
        processFeatureBundles(feature, async ? this::startBundleAsync : this::startBundleBlocking, onSuccess, excludedBundleSymbolicNames);
    }

    /**
     * The Boolean result only satisfies the Action type; a failed start surfaces as the
     * BundleException thrown by start().
     */
    private static Action<Boolean> startBundleAction(Bundle bundle) {
        return () -> {
            LOG.info("Starting bundle {}", bundle.getSymbolicName());
            bundle.start();
            return true;
        };
    }

    /**
     * Stops the bundle before each retry so the next start attempt begins from a stopped bundle.
     */
    private static Runnable beforeBundleStartRetryAction(Bundle bundle) {
        return () -> {
            try {
                LOG.info("Retry action for {}", bundle.getSymbolicName());
                bundle.stop();
            } catch (BundleException e) {
                LOG.error("Can't properly stop the bundle '{}'", bundle.getSymbolicName(), e);
            }
        };
    }

    private void startBundleBlocking(Bundle bundle, OnSuccessAction onSuccess) {
        LOG.info("Start the bundle {}", bundle.getSymbolicName());
        // The name is removed before starting, so blocking starts leave nothing behind in the
        // shared set.
        bundlesNamesToProcess.remove(bundle.getSymbolicName());
        retryActionStartBundleBuilder(bundle)
                .build()
                .doWithRetryBlocking();
    }

    /**
     * Shared by both start paths: up to 3 retries on BundleException, a 3-second backoff with a
     * linear timer, and the bundle stopped before each retry.
     */
    private static RetryAction.RetryActionBuilder<Boolean> retryActionStartBundleBuilder(Bundle bundle) {
        return RetryAction.<Boolean>builder()
                .actionName("Starting bundle " + bundle.getSymbolicName())
                .action(startBundleAction(bundle))
                .beforeRetry(beforeBundleStartRetryAction(bundle))
                .throwable(BundleException.class)
                .retryCount(3)
                .backoffSec(3)
                .timerType(TimerType.LINEAR)
                .logger(LOG);
    }

    private void startBundleAsync(Bundle bundle, OnSuccessAction onSuccess) {
        LOG.info("Start the bundle {}", bundle.getSymbolicName());
        String bundleName = bundle.getSymbolicName();
        // Polls the Karaf state every 500 ms, and distinctUntilChanged makes each change handled
        // once; e.g. a state that stays the same for ten ticks yields a single event.
        Observable<String> bundleActiveStateObs =
                Observable.interval(500, TimeUnit.MILLISECONDS)
                        .map((t) -> bundleService.getInfo(bundle).getState())
                        .distinctUntilChanged()
                        .doOnNext(newState -> LOG.info("Bundle state {} : {}", bundleName, newState))
                        .doOnNext(newState -> {
                            if (BundleState.Failure.equals(newState)) {
                                // Throwing here ends the stream with a BundleException error.
                                throw new BundleException("Failed to start bundle " + bundleName);
                            }
                            if (BundleState.Active.equals(newState)) {
                                // FIXME encapsulate
                                bundlesNamesToProcess.remove(bundleName);
                                // onSuccess runs when this removal empties the shared set, meaning
                                // no other visited bundle is still pending.
                                if (bundlesNamesToProcess.isEmpty()) {
                                    onSuccess.execute();
                                }

                            }
                        })
                        .filter(BundleState.Active::equals)
                        .map(Enum::toString);

        // The polling stream is handed to the async retry action, and subscribe() triggers the
        // start.
        retryActionStartBundleBuilder(bundle)
                .unblockAsyncEventObs(bundleActiveStateObs)
                .build()
                .doWithRetryAsync()
                .subscribe();
    }


}
