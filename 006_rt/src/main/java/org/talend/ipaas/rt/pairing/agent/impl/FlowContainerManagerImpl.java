/*
 * Manages the engine container through Karaf features. It installs and uninstalls the engine
 * feature on background threads, records when the engine first started, and restarts the AMQ
 * feature on request. An AMQ restart is skipped within a grace window after engine start, within a
 * second window after the last successful restart, and while another restart holds the shared
 * lock. Both windows default to a few minutes and can be changed through setters.
 */
package org.talend.ipaas.rt.pairing.agent.impl;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.karaf.features.FeaturesService;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.flow.container.ShutdownAgent;
import org.talend.ipaas.rt.flow.container.karaf.FeatureManager;
import org.talend.ipaas.rt.pairing.agent.FlowContainerManager;

public class FlowContainerManagerImpl implements FlowContainerManager {

    private static final Logger LOG = LoggerFactory.getLogger(FlowContainerManagerImpl.class);
    /**
     * Static, so restarts are serialized across every instance in the JVM, not just this one.
     */
    private static final Lock AMQ_RESTART_LOCK = new ReentrantLock();
    private static final String AMQ_RESTART_LOG_PREFIX = "Instruction from server to reinitialize AMQ client";

    private FeatureManager featureManager;
    private BundleContext bundleContext;
    private FeaturesService featuresService;
    private String engineFeature;
    private String amqFeature;
    private ShutdownAgent shutdownAgent;
    private String containerVersion;

    /**
     * Windows are held in milliseconds; the setters take minutes and ignore zero or negative
     * values, keeping these defaults.
     */
    private long amqRestartSkipPeriodAfterEngineStartupMs = TimeUnit.MINUTES.toMillis(5);
    private long amqRestartSkipPeriodAfterPreviousRestartMs = TimeUnit.MINUTES.toMillis(3);

    /**
     * Zero until the first successful AMQ start, so the first restart request is not held back by
     * the previous-restart window.
     */
    private long amqFeatureLastStartTimeMs;
    /**
     * Zero means not started; restartMQFeature refuses to act until startEngine has set it.
     */
    private long engineStartTimeMs;

    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void setFeaturesService(FeaturesService featuresService) {
        this.featuresService = featuresService;
    }

    public void setEngineFeature(String engineFeature) {
        this.engineFeature = engineFeature;
    }

    public void setFeatureManager(FeatureManager featureManager) {
        this.featureManager = featureManager;
    }

    public void setAmqFeature(String amqFeature) {
        this.amqFeature = amqFeature;
    }

    public void setAmqRestartSkipPeriodAfterEngineStartupMinutes(long skipPeriodMinutes) {
        // Example: 10 becomes 600000 ms, while 0 or -1 leaves the current value.
        if (0 < skipPeriodMinutes) {
            amqRestartSkipPeriodAfterEngineStartupMs = TimeUnit.MINUTES.toMillis(skipPeriodMinutes);
        }
    }

    public void setAmqRestartSkipPeriodAfterPreviousRestartMinutes(long skipPeriodMinutes) {
        if (0 < skipPeriodMinutes) {
            amqRestartSkipPeriodAfterPreviousRestartMs = TimeUnit.MINUTES.toMillis(skipPeriodMinutes);
        }
    }

    public void bind(ShutdownAgent shutdownAgent) {
        this.shutdownAgent = shutdownAgent;
    }

    /**
     * Clears the agent no matter which instance is passed.
     */
    public void unbind(ShutdownAgent shutdownAgent) {
        this.shutdownAgent = null;
    }

    @Override
    public void installEngine() throws IOException {
        // Installation runs on its own thread and a failure is only logged. startEngine is called
        // right away without waiting, so the recorded start time marks when installation began.
        new Thread(() -> {
            try {
                featuresService.installFeature(engineFeature);
            } catch (Exception e) {
                LOG.error("Exception during installing of the Engine feature.", e);
            }
        }).start();
        startEngine();
    }

    @Override
    public void startEngine() {
        // only memorizes the time of the first start
        if (0 == engineStartTimeMs) {
            engineStartTimeMs = System.currentTimeMillis();
        }
    }

    @Override
    public boolean stopEngine() throws IOException {
        // nothing to stop, always reports success
        return true;
    }

    @Override
    public boolean shutdownEngine() throws IOException {
        if (!stopEngine()) {
            return false;
        }
        // Uninstall runs in the background, so true is returned before the feature is actually
        // removed.
        new Thread(() -> {
            try {
                featuresService.uninstallFeature(engineFeature);
            } catch (Exception e) {
                LOG.error("Exception during uninstalling of the features.", e);
            }
        }).start();

        return true;
    }

    @Override
    public void restartMQFeature() {
        // Check if we are within the grace period after the engine was started. If yes skip the restart request
        if (!isEngineStartupSkipPeriodPassed()) {
            return;
        }
        // Check if we are within the skip period after a previous MQ restart
        else if (isAmqRestartSkipPeriodPassed()) {
            // The restart runs on a new thread so the caller is not blocked while the feature is
            // stopped and then started with a blocking call.
            new Thread(() -> {
                // tryLock makes a concurrent request skip instead of queueing behind a running
                // restart.
                if (AMQ_RESTART_LOCK.tryLock()) {
                    LOG.info("{} - restarting...", AMQ_RESTART_LOG_PREFIX);
                    try {
                        // A stop failure is logged and the start is still attempted.
                        featureManager.stopFeature(amqFeature);
                    } catch (Exception ex) {
                        LOG.warn("{} - unable to stop feature {}", AMQ_RESTART_LOG_PREFIX,
                                amqFeature, ex);
                    }
                    try {
                        featureManager.startFeatureBlocking(amqFeature);
                        // Save the time when this was last run in order to eventually skip subsequent requests without issuing an actual restart
                        amqFeatureLastStartTimeMs = System.currentTimeMillis();
                    } catch (Exception ex) {
                        LOG.warn("{} - unable to start feature {}", AMQ_RESTART_LOG_PREFIX,
                                amqFeature, ex);
                    }
                    // Both feature calls catch Exception, so the lock is released even after
                    // either one fails.
                    AMQ_RESTART_LOCK.unlock();
                } else {
                    LOG.info("{} - skipping as restart already running", AMQ_RESTART_LOG_PREFIX);
                }
            }).start();
        } else {
            LOG.info("{} - skipping because attempted less than {} minutes ago", AMQ_RESTART_LOG_PREFIX,
                    TimeUnit.MILLISECONDS.toMinutes(amqRestartSkipPeriodAfterPreviousRestartMs));
        }
    }

    private boolean isAmqRestartSkipPeriodPassed() {
        // Example with the 3-minute default: a last start at minute 10 blocks requests until just
        // after minute 13, while the initial zero lets the check pass at once.
        return System.currentTimeMillis() > amqFeatureLastStartTimeMs + amqRestartSkipPeriodAfterPreviousRestartMs;
    }

    private boolean isEngineStartupSkipPeriodPassed() {
        // Example with the 5-minute default: with the engine started at minute 0, a request at
        // minute 4 is skipped and logged, and one at minute 6 proceeds.
        if (0 < engineStartTimeMs) {
            if (System.currentTimeMillis() > engineStartTimeMs + amqRestartSkipPeriodAfterEngineStartupMs) {
                return true;
            } else {
                LOG.info("{} - skipping because of grace period in {} minutes after engine started", AMQ_RESTART_LOG_PREFIX,
                        TimeUnit.MILLISECONDS.toMinutes(amqRestartSkipPeriodAfterEngineStartupMs));
            }
        } else {
            LOG.info("{} - skipping because engine is not started yet", AMQ_RESTART_LOG_PREFIX);
        }
        return false;
    }

    @Override
    public String getVersion() {
        if (null == containerVersion) {
            // Computed from the bundle's version once and then cached.
            containerVersion = String.valueOf(bundleContext.getBundle().getVersion());
        }
        return containerVersion;
    }

    /**
     * Returns true when no shutdown agent is bound, so a missing agent does not block shutdown;
     * otherwise the agent's own answer is returned.
     */
    private boolean prepareDeployAgentShutdown() {
        if (null != shutdownAgent) {
            return shutdownAgent.prepareShutdown();
        }
        LOG.warn("Deployment agent is not started.");
        return true;
    }
}
