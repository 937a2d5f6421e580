/*
 * Sends periodic heartbeats for a paired remote engine to the pairing service and applies the
 * engine state that each response carries. The first call for each engine run id sends a heartboot
 * with version, pre-auth key and run id, retried a few times. Later calls send a heartbeat that
 * also carries the omc.* observability properties, and can trigger an MQ feature restart. Engine
 * id, version and pre-auth key are fetched lazily from the engine state processor and cached in
 * fields. On destroy, a paired engine reports itself inactive.
 */
package org.talend.ipaas.rt.heartbeat;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.cxf.common.util.StringUtils;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.EngineInstanceInfo;
import org.talend.ipaas.rt.engine.model.EngineState;
import org.talend.ipaas.rt.engine.model.HeartbeatInfo;
import org.talend.ipaas.rt.engine.model.HeartbeatResponse;
import org.talend.ipaas.rt.flow.container.HeartbeatProcessor;
import org.talend.ipaas.rt.flow.container.log.LogUtils;
import org.talend.ipaas.rt.flow.container.log.representation.RemoteEngineContext;
import org.talend.ipaas.rt.flow.container.log.representation.StateLogRepresentation;
import org.talend.ipaas.rt.pairing.PairingService;
import org.talend.ipaas.rt.pairing.PairingServiceException;
import org.talend.ipaas.rt.pairing.agent.EngineStateProcessor;
import org.talend.ipaas.rt.pairing.agent.FlowContainerManager;

public class RemoteHeartbeatSender implements HeartbeatProcessor {
	
    /**
     * PID of the observability configuration whose omc.* properties are added to each heartbeat.
     */
    static final String OMC_BUNDLES_CONFIG_FILE_NAME = "org.talend.ipaas.rt.observability";

    private static final Logger LOG = LoggerFactory.getLogger(RemoteHeartbeatSender.class);

    /**
     * Upper bound on failed heartboot attempts, checked against heartbootCounter, which this class
     * never resets, so the bound covers the sender's whole lifetime.
     */
    private static final int HEARTBOOT_ATTEMPTS_NUMBER = 3;

    private PairingService pairingService;

    private EngineStateProcessor engineStateProcessor;

    private FlowContainerManager flowContainerManager;

    private EngineInstanceInfo engineInstanceInfo;

    private ConfigurationAdmin configurationAdmin;

	private long heartbeatInterval;

    /**
     * False until a heartboot has been tried for the current engine run id; a change of run id
     * sets it back to false.
     */
    private boolean heartbootSent;

    private int heartbootCounter;

	private String engineRunId;

    private String engineId;

    private String engineVersion;

    private String enginePreAuthKey;

    @Override
	public long getInterval() {
		return heartbeatInterval;
	}

	@Override
	public void processHeartbeat() {
        // Without an engine id nothing can be addressed; the check repeats on every call, so
        // sending starts once pairing yields an id.
        if (null == getRemoteEngineId()) {
            LOG.warn("cannot send heartbeat: no engine id specified (engine is not paired yet or misconfigured)");
            return;
        }

        // A new run id, for example null at first and then the instance's id, forces a fresh
        // heartboot, so the server learns of each engine run before regular heartbeats resume.
        if (null != engineInstanceInfo && !Objects.equals(this.engineRunId, engineInstanceInfo.getEngineRunId())) {
            this.engineRunId = engineInstanceInfo.getEngineRunId();
            heartbootSent = false;
        }

        // The flag is set even when every heartboot attempt failed, so the next call moves on to
        // regular heartbeats instead of retrying the boot.
        if (!heartbootSent) {
            processHeartboot();
            heartbootSent = true;
            return;
        }

        try {
            LOG.info("Sending heartbeat...");
            // Heartbeats always report active=true; omc.* keys cannot collide with the version and
            // preAuthKey entries, so the merge only adds to them.
            HeartbeatInfo heartbeatInfo = buildHeartbeatInfo(true, getObservabilityProperties());
            HeartbeatResponse response = pairingService.sendHeartbeatInfo(getRemoteEngineId(), heartbeatInfo);
            // The MQ client is restarted only when the server asks for it and reports the engine
            // ACTIVE; FlowContainerManagerImpl may still skip it within its grace windows.
            if (Boolean.TRUE.equals(response.getRestartAmqClient()) && EngineState.ACTIVE == response.getEngineState()) {
                flowContainerManager.restartMQFeature();
            }
            processHeartbeatState(response, false);
        } catch (Exception e) {
            LOG.error("Exception during sending a heartbeat", e);
        }
	}

    /**
     * Retries the heartboot until one succeeds, 55 seconds have passed since the first attempt, or
     * three failures are counted. Example with the server down: attempts at about 0s, 5s and 10s
     * fail, the counter goes to 1, 2 and 3, and the loop ends near 15s.
     */
    private void processHeartboot() {
        try {
            // Built once, so every retry sends the same run id, version and key.
            Map<String, String> beatInfo = buildBootInfo();
            long heartbootStartTime = System.currentTimeMillis();
            while (!heartbootSent
                    && System.currentTimeMillis() - heartbootStartTime < 55_000
                    && heartbootCounter < HEARTBOOT_ATTEMPTS_NUMBER) {
                try {
                    LOG.info("Sending heartboot...");
                    HeartbeatResponse response = pairingService.sendHeartboot(getRemoteEngineId(), beatInfo);
                    // State errors are handled inside processHeartbeatState, so a heartboot that
                    // was sent is not retried when applying its state fails.
                    processHeartbeatState(response, true);
                    return;
                } catch (Exception e) {
                    LOG.error("Exception during sending heartboot [{}]", ++heartbootCounter, e);
                    // An interrupt during this pause ends the retries and reaches the outer catch.
                    Thread.sleep(5_000);
                }
            }
        } catch (Exception e) {
            // Handles failures outside the send itself, such as building the boot info or an
            // interrupted sleep. It logs the engine as not available, together with its pairing
            // status.
            LogUtils.logErrorFromStatesAndContextData(LOG, StateLogRepresentation.Availability.NOT_AVAILABLE,
                    engineStateProcessor.isPaired() ? StateLogRepresentation.Status.PAIRED
                            : StateLogRepresentation.Status.NOT_PAIRED,
                    StateLogRepresentation.State.IDLE,
                    RemoteEngineContext.builder().remoteEngineId(getRemoteEngineId()).build(),
                    "Exception during sending of heartboot at startup.", e);
        }
    }

    private void processHeartbeatState(HeartbeatResponse response, boolean heartboot) {
        try {
            // Errors here are only logged, so the caller treats the send as done either way.
            engineStateProcessor.processState(response.getEngineState(), Boolean.TRUE == response.getUpdateConfig());
        } catch (Exception e) {
            LOG.error("Exception during processing {} state", heartboot ? "heartboot" : "heartbeat", e);
        }
    }

    /*
     * Retrieves the omc.* properties of the
     * observability configuration
     *
     * @return observability properties
     * @throws IOException
     */
    private Map<String, String> getObservabilityProperties() throws IOException {
        // A configuration without properties yields an empty map rather than an error.
        Configuration configuration = configurationAdmin.getConfiguration(OMC_BUNDLES_CONFIG_FILE_NAME);
        Dictionary<String, Object> dict = configuration.getProperties();
        // Keys without the omc. prefix are dropped and values become strings through
        // String.valueOf, e.g. a Boolean true under omc.enabled is sent as "true".
        return null == dict ? Collections.emptyMap()
                : Collections.list(dict.keys()).stream().filter(k -> k.startsWith("omc.")).collect(Collectors.toMap(Function.identity(), k -> String.valueOf(dict.get(k))));
    }

	@Override
	public void destroy() throws PairingServiceException, IOException {
		// Only a paired engine reports shutdown: it sends active=false with the boot info, and any
		// failure propagates to the caller.
		if (engineStateProcessor.isPaired()) {
            LOG.info("Sending shutdown...");
            HeartbeatInfo shutdownHeartbeatInfo = HeartbeatInfo.builder().active(false).engineProperties(buildBootInfo())
                    .build();
			pairingService.sendHeartbeatInfo(getRemoteEngineId(), shutdownHeartbeatInfo);
		}
	}

	public void setPairingService(PairingService pairingService) {
		this.pairingService = pairingService;
	}

	public void setEngineStateProcessor(EngineStateProcessor engineStateProcessor) {
		this.engineStateProcessor = engineStateProcessor;
	}

	public void setHeartbeatInterval(long heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}

	public void setFlowContainerManager(FlowContainerManager flowContainerManager) {
		this.flowContainerManager = flowContainerManager;
	}

	public void setEngineInstanceInfo(EngineInstanceInfo engineInstanceInfo) {
		this.engineInstanceInfo = engineInstanceInfo;
	}

    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    /**
     * Caches the id only once the processor returns a non-empty value, so an unpaired engine is
     * asked again on each call.
     */
    private String getRemoteEngineId() {
        if (null == this.engineId) {
            if (null == engineStateProcessor) {
                LOG.warn("heartbeat sender: cannot get engine id - engine state processor is not available");
            } else {
                String remoteEngineId = engineStateProcessor.getRemoteEngineId();
                if (!StringUtils.isEmpty(remoteEngineId)) {
                    this.engineId = remoteEngineId;
                }
            }
        }
        return this.engineId;
    }

    /**
     * Cached once non-null; a null result is fetched again on the next call.
     */
    private String getRemoteEngineVersion() {
        if (null == this.engineVersion) {
            if (null == engineStateProcessor) {
                LOG.warn("heartbeat sender: cannot get engine version - engine state processor is not available");
            } else {
                this.engineVersion = engineStateProcessor.getRemoteEngineVersion();
            }
        }
        return this.engineVersion;
    }

    /**
     * Same caching as the version: a null key is fetched again on the next call.
     */
    private String getRemoteEnginePreAuthKey() throws IOException {
        if (null == this.enginePreAuthKey) {
            if (null == engineStateProcessor) {
                LOG.warn("heartbeat sender: cannot get engine pre-auth key - engine state processor is not available");
            } else {
                this.enginePreAuthKey = engineStateProcessor.getRemoteEnginePreAuthKey();
            }
        }
        return this.enginePreAuthKey;
    }

    /*
     * Builds beat info map with common info
     * when sending heartbeat or heartboot
     * 
     * @return beat info
     * @throws IOException
     */
    private Map<String, String> buildBeatInfo() throws IOException {
        // HashMap accepts null values, so a missing version or key is sent as null instead of
        // failing.
        Map<String, String> beatInfo = new HashMap<>();
        beatInfo.put("version", getRemoteEngineVersion());
        beatInfo.put("preAuthKey", getRemoteEnginePreAuthKey());
        return beatInfo;
    }

    /*
     * Builds beat info map used for
     * heartboot API
     * 
     * @return beat info
     * @throws IOException
     */
    private Map<String, String> buildBootInfo() throws IOException {
        Map<String, String> beatInfo = buildBeatInfo();
        // engineRunId is the value last seen in processHeartbeat; before the first call, or when
        // no instance info is set, it is null.
        beatInfo.put("engineRunId", this.engineRunId);
        return beatInfo;
    }

    /*
     * Builds heartbeat info used for
     * heartbeat API; 
     * adds the given engine properties 
     * if any exist
     * 
     * @return heartbeat info
     * @throws IOException
     */
    private HeartbeatInfo buildHeartbeatInfo(boolean status, Map<String, String> engineProperties) throws IOException {
        Map<String, String> heartbeatProperties = buildBeatInfo();
        if (null != engineProperties) {
            heartbeatProperties.putAll(engineProperties);
        }
        return HeartbeatInfo.builder().active(status).engineProperties(heartbeatProperties).build();
    }
}
