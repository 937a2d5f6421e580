/*
 * Pairs this remote engine with a pairing service, then drives the local flow container through
 * the engine states it is sent. At startup, init either installs an engine that is already paired,
 * or hands unpaired startup to run on a single-thread executor. run waits for the boot checks,
 * pairs with the stored pre-authorized key and URL, and reschedules itself until the checks pass.
 * pairEngine stores the engine id the service returns, decrypts and applies the configuration, and
 * marks the state ACTIVE. processState then filters each new state through the container manager,
 * can refresh the configuration, and starts or stops the event source and statistics updater to
 * match the state held in the shared state field.
 */
package org.talend.ipaas.rt.pairing.agent.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.observability.ObservabilityServiceMonitor;
import org.talend.ipaas.model.metadata.EnvironmentVersion;
import org.talend.ipaas.rt.amqsource.EventSource;
import org.talend.ipaas.rt.common.TipaasJsonSerializer;
import org.talend.ipaas.rt.common.utils.ValidationUtilsBase;
import org.talend.ipaas.rt.engine.model.EncryptedEngineConfig;
import org.talend.ipaas.rt.engine.model.EngineConfigV1;
import org.talend.ipaas.rt.engine.model.EngineState;
import org.talend.ipaas.rt.flow.container.ContainerStatisticsActivation;
import org.talend.ipaas.rt.flow.container.HeartbeatLauncher;
import org.talend.ipaas.rt.flow.container.karaf.EngineBootChecker;
import org.talend.ipaas.rt.flow.container.log.LogUtils;
import org.talend.ipaas.rt.flow.container.log.representation.StateLogRepresentation;
import org.talend.ipaas.rt.flow.container.utils.RestartEngineExecutionTrackUtils;
import org.talend.ipaas.rt.keypair.manager.KeypairManager;
import org.talend.ipaas.rt.pairing.PairingService;
import org.talend.ipaas.rt.pairing.PairingServiceException;
import org.talend.ipaas.rt.pairing.agent.EngineStateProcessor;
import org.talend.ipaas.rt.pairing.agent.FlowContainerManager;
import org.talend.ipaas.rt.pairing.client.PairingServiceClient;

public class PairingAgent implements EngineStateProcessor, Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(PairingAgent.class);

    /**
     * Has one thread, so pairing attempts never overlap; run reschedules itself here, and destroy
     * shuts it down.
     */
    private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    private FlowContainerManager flowContainerManager;

    private PairingService pairingService;

    private ConfigurationManager configurationManager;

    private KeypairManager keypairManager;

    private TipaasJsonSerializer serializer;

    /**
     * A null or blank id means not paired, since isPaired is derived from this field alone.
     */
    private String remoteEngineId;

    /**
     * Read as seconds by the reschedule in run.
     */
    private int pairingIntervalDelay;

    /**
     * Holds the last accepted state; once it is RETIRED, processState ignores every later state.
     */
    private EngineState state;

    private EventSource eventSource;

    private EngineBootChecker engineBootChecker;

    private ObservabilityServiceMonitor observabilityServiceMonitor;

    private ContainerStatisticsActivation containerStatisticsActivation;

    /**
     * Must be called after the setters, because the engine id set through setRemoteEngineId
     * decides which branch runs.
     */
    public void init() throws IOException {
        if (!isPaired()) {
            String preAuthorizedKey = getRemoteEnginePreAuthKey();
            // With no stored key, only a warning is logged and nothing is scheduled, so pairing
            // then needs a direct call to pairEngine.
            if (isEmpty(preAuthorizedKey)) {
                LOG.warn("Provide pre-authorized key to pair engine here http://localhost:{}/configuration",
                        configurationManager.getConfigurationServletPort());
            } else {
                // execute returns at once, so init does not wait for the boot checks that run
                // performs on the executor thread.
                scheduledExecutor.execute(this);
            }
        } else {
            // An engine that has an id but no valid configuration stops startup here, before any
            // execution tracks are touched or the engine is installed.
            if (!configurationManager.isEngineConfigured()) {
                throw new IllegalStateException("Remote Engine is not configured properly");
            }
            checkActiveExecutionsOnShutdown();
            flowContainerManager.installEngine();
        }
    }

    public void destroy() {
        scheduledExecutor.shutdown();
    }

    /**
     * The heartbeat starts only if an engine id is known when binding happens; pairing later does
     * not start it from here.
     */
    public void bind(HeartbeatLauncher heartbeatLauncher) {
        if (isPaired()) {
            heartbeatLauncher.startHeartbeat();
        }
    }

    @Override
    public String getRemoteEngineId() {
        return remoteEngineId;
    }

    @Override
    public String getRemoteEngineVersion() {
        return flowContainerManager.getVersion();
    }

    @Override
    public String getRemoteEnginePreAuthKey() throws IOException {
        return configurationManager.getPreAuthorizedKey();
    }

    /**
     * Throws IOException for a blank key or any pairing service failure; a null URL means the
     * stored URL and the injected service are used.
     */
    public void pairEngine(String preAuthorizedKey, String pairingServiceUrl) throws IOException {
        if (isEmpty(preAuthorizedKey)) {
            throw new IOException("pre-authorized key is empty");
        }
        LOG.info("Pair with pre-authorized key for pairing URL '{}'", pairingServiceUrl);
        // Compares the URL with the stored one. For example, a null URL or one equal to the stored
        // URL gives false, so the injected service is used. A different URL gives true, so a new
        // client is used and the URL is saved only after success.
        boolean updatePairingServiceUrl = (null != pairingServiceUrl
                && !pairingServiceUrl.equals(configurationManager.getPairingServiceUrl()));
        try {
            // Send preAuthorizedKey and public KEY to Platform
            PairingService service = updatePairingServiceUrl ? new PairingServiceClient(pairingServiceUrl)
                    : this.pairingService;
            EncryptedEngineConfig config = service.pairEngine(preAuthorizedKey,
                    keypairManager.getSerializedPublicKey(), keypairManager.getCryptVersion(),
                    EnvironmentVersion.getDefaultVersion(), configurationManager.getEngineName(),
                    configurationManager.getEngineDesc(), getRemoteEngineVersion());
            // The id is kept in memory and in the configuration manager before the configuration
            // is decrypted. If updateConfiguration throws, isPaired still returns true.
            remoteEngineId = config.getEngineId();
            configurationManager.applyEngineId(remoteEngineId);
            configurationManager.updateEnginePreAuthorizedKey(preAuthorizedKey);
            updateConfiguration(config);
            state = EngineState.ACTIVE;
            flowContainerManager.installEngine();
            LOG.info("Remote Engine was paired successfully, Engine Id: {}, Engine Name: {}.", remoteEngineId,
                    config.getEngineName());
            // update pairing service url, if was changed
            if (updatePairingServiceUrl) {
                // Saved last, so an attempt that fails with a new URL leaves the stored URL
                // unchanged.
                configurationManager.updatePairingServiceUrl(pairingServiceUrl);
            }
        } catch (PairingServiceException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isPaired() {
        // An id made only of whitespace counts as unpaired.
        return !isEmpty(remoteEngineId);
    }

    @Override
    public void processState(EngineState newState, boolean updateConfig) throws IOException {
        ValidationUtilsBase.throwIfNull(newState, "heartbeatStatus");
        // The RETIRED check comes first, so a retired engine skips the configuration refresh and
        // the event source and statistics steps too.
        if (EngineState.RETIRED.equals(state)) {
            LogUtils.logInfoFromStatesAndContextData(LOG, StateLogRepresentation.Availability.AVAILABLE,
                    StateLogRepresentation.Status.PAIRED, StateLogRepresentation.State.RETIRED,
                    configurationManager.getContextData(remoteEngineId),
                    "Current container status is RETIRED. New received status will not be processed.");
            return;
        }
        // A repeated state is not re-applied, but the config refresh and the listener steps below
        // still run. A repeated ACTIVE therefore calls checkAndStartEventSource again.
        if (newState.equals(state)) {
            LOG.info("{} is the same as current status. No further processing.", newState);
        } else {
            LOG.info("state was {} new state is {}", state, newState);
            // valueOf needs a StateLogRepresentation.State constant with the same name as
            // newState, or it throws IllegalArgumentException before the container manager is
            // called.
            LogUtils.logInfoFromStatesAndContextData(LOG, StateLogRepresentation.Availability.AVAILABLE,
                    StateLogRepresentation.Status.PAIRED,
                    StateLogRepresentation.State.valueOf(newState.name()),
                    configurationManager.getContextData(remoteEngineId),
                    "Received new container status.");
            // A rejected state leaves the old one in place. For example, with ACTIVE current and
            // IDLE received, if stopEngine returns false the state stays ACTIVE, and the branch
            // below starts the event source again.
            if (acceptNewState(newState)) {
                state = newState;
            }
        }
        if (updateConfig) {
            // Runs after the state handling, so the refreshed configuration is applied to whatever
            // state the container manager has accepted.
            updateConfiguration(requestUpdatedConfiguration());
            LOG.info("Configuration for Remote Engine was updated successfully, Engine Id: {}.", remoteEngineId);
        }
        if (state == EngineState.ACTIVE) {
            // May block this caller for a long time, because checkAndStartEventSource polls until
            // both boot checks pass.
            checkAndStartEventSource();
            startContainerStatisticsUpdate();
        } else if (state == EngineState.IDLE) {
            // Only ACTIVE and IDLE change listeners; an accepted RETIRED leaves the event source
            // and the statistics updater as they were.
            eventSource.removeListenerAndConnection();
            stopContainerStatisticsUpdate();
        }
    }

    private EncryptedEngineConfig requestUpdatedConfiguration() throws IOException {
        // remote request to pairing service
        try {
            // The encrypted result is decrypted and applied by updateConfiguration in
            // processState.
            return pairingService.getEngineConfig(remoteEngineId, 1, keypairManager.getCryptVersion());
        } catch (PairingServiceException e) {
            throw new IOException("Cannot retrieve engine config", e);
        }
    }

    /**
     * ACTIVE is accepted once startEngine returns. IDLE and RETIRED are accepted only when the
     * manager reports success. Any other value is rejected, and an exception from the manager
     * leaves the caller's state unchanged.
     */
    private boolean acceptNewState(EngineState newState) throws IOException {
        boolean accepted = false;
        switch (newState) {
            case ACTIVE:
                flowContainerManager.startEngine();
                accepted = true;
                break;
            case IDLE:
                if (flowContainerManager.stopEngine()) {
                    accepted = true;
                }
                break;
            case RETIRED:
                if (flowContainerManager.shutdownEngine()) {
                    accepted = true;
                }
                break;
            default:
                LOG.warn("Received container status of unsupported type {}. Ignoring...", newState);
                break;
        }
        return accepted;
    }

    /**
     * A missing activation or a failed start is only logged, so state processing never fails
     * because of statistics.
     */
    private void startContainerStatisticsUpdate() {
        if (null == containerStatisticsActivation) {
            LOG.warn("Cannot start container statistics updater as it's not available");
        } else {
            try {
                containerStatisticsActivation.startContainerStatisticsUpdater();
            } catch (Exception e) {
                LOG.warn("Cannot start container statistics updater", e);
            }
        }
    }

    private void stopContainerStatisticsUpdate() {
        if (null == containerStatisticsActivation) {
            LOG.warn("Cannot stop container statistics updater as it's not available");
        } else {
            try {
                containerStatisticsActivation.stopContainerStatisticsUpdater();
            } catch (Exception e) {
                LOG.warn("Cannot stop container statistics updater", e);
            }
        }
    }

    private void checkAndStartEventSource() {
        // Blocks the calling thread, possibly forever, until both boot checks pass, polling once
        // per second. An interrupt is logged, the thread's interrupt flag is restored and the
        // method returns without starting the event source.
        while (true) {
            if (engineBootChecker.isInitialized() && observabilityServiceMonitor.isReady()) {
                // The boolean is only logged; a false result still ends the polling loop.
                boolean started = eventSource.startListener();
                LOG.debug("eventSource.startListener() is {}", started);
                return;
            } else {
                LOG.warn("Some bundles are not initialized. Cannot start EventSource ...");
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    LOG.warn("Sleep was interrupted", e);
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Each track file's contents are logged as a RETIRED-state record, then the file is deleted. A
     * missing or unreadable folder only logs a warning.
     */
    private void checkActiveExecutionsOnShutdown() {
        try (Stream<Path> files = Files.list(
                Paths.get(RestartEngineExecutionTrackUtils.PATH_RESTART_ENGINE_EXECUTION_TRACK_FOLDER))) {
            files.forEach(
                    file -> {
                        try {
                            LogUtils.logInfoFromStatesAndContextData(LOG, StateLogRepresentation.Availability.AVAILABLE,
                                    StateLogRepresentation.Status.PAIRED, StateLogRepresentation.State.RETIRED,
                                    configurationManager.getContextData(remoteEngineId),
                                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            LOG.warn("Unable to read restart engine execution track file {}", file.getFileName());
                        } finally {
                            try {
                                Files.delete(file);
                            } catch (IOException e) {
                                LOG.warn("Unable to delete restart engine execution track file " + file.getFileName());
                            }
                        }
                    });

        } catch (IOException e) {
            LOG.warn("Unable to list restart engine execution track files", e);
        }
    }

    /**
     * Decrypts the parameters with the container key and parses them as EngineConfigV1; only the
     * Karaf part reaches the configuration manager. A decrypt or parse failure propagates before
     * anything is applied.
     */
    private void updateConfiguration(EncryptedEngineConfig encryptedConfig) throws IOException {
        LOG.info("Start updating container configuration.");
        String stringConfig = keypairManager.decryptAtContainer(encryptedConfig.getEncryptedParameters());
        LOG.debug("Received config JSON.");
        EngineConfigV1 engineConfig = serializer.genericFromJSON(stringConfig, EngineConfigV1.class);
        LOG.debug("Received config: " + engineConfig);
        configurationManager.updateConfiguration(engineConfig.getKaraf());
    }

    /**
     * Treats null, empty and whitespace-only strings alike, for keys and engine ids.
     */
    private static boolean isEmpty(String value) {
        return null == value || value.trim().isEmpty();
    }

    /**
     * The retry loop covers only the boot checks; once they pass, the method runs once and is not
     * rescheduled, even if pairing fails.
     */
    @Override
    public void run() {
        if (engineBootChecker.isInitialized() && observabilityServiceMonitor.isReady()) {
            try {
                pairEngine(getRemoteEnginePreAuthKey(), configurationManager.getPairingServiceUrl());
            } catch (Exception ex) {
                LOG.warn("Pairing agent init failed, please check and reconfigure etc/preauthorized.key.cfg", ex);
            }

            try {
                // An unconfigured engine, or an error while checking it, throws
                // IllegalStateException on the executor thread and ends this attempt. The track
                // files are then left in place.
                if (!configurationManager.isEngineConfigured()) {
                    throw new IllegalStateException("Remote Engine is not configured properly");
                }
            } catch (IOException e) {
                throw new IllegalStateException("Error is happened during RE config check", e);
            }

            checkActiveExecutionsOnShutdown();
        } else {
            LOG.info("Some bundles are not initialized yet. Rescheduling initial pairing...");
            // reschedule
            scheduledExecutor.schedule(this, pairingIntervalDelay, TimeUnit.SECONDS);
        }
    }

    public void setFlowContainerManager(FlowContainerManager flowContainerManager) {
        this.flowContainerManager = flowContainerManager;
    }

    public void setPairingService(PairingService pairingService) {
        this.pairingService = pairingService;
    }

    public void setConfigurationManager(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    public void setKeypairManager(KeypairManager keypairManager) {
        this.keypairManager = keypairManager;
    }

    public void setSerializer(TipaasJsonSerializer serializer) {
        this.serializer = serializer;
    }

    /**
     * A non-blank id set here before init makes the engine count as paired and skips pairing
     * entirely.
     */
    public void setRemoteEngineId(String remoteEngineId) {
        this.remoteEngineId = remoteEngineId;
    }

    public void setPairingIntervalDelay(int pairingIntervalDelay) {
        this.pairingIntervalDelay = pairingIntervalDelay;
    }

    /**
     * Seeds the state that processState compares against; setting RETIRED here makes processState
     * ignore all states.
     */
    public void setState(EngineState state) {
        this.state = state;
    }

    public void setEventSource(EventSource eventSource) {
        this.eventSource = eventSource;
    }

    public void setEngineBootChecker(EngineBootChecker engineBootChecker) {
        this.engineBootChecker = engineBootChecker;
    }

    public void setObservabilityServiceMonitor(ObservabilityServiceMonitor observabilityServiceMonitor) {
        this.observabilityServiceMonitor = observabilityServiceMonitor;
    }

    public void setContainerStatisticsActivation(ContainerStatisticsActivation containerStatisticsActivation) {
        this.containerStatisticsActivation = containerStatisticsActivation;
    }

}
