/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.io.PrintStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.talend.crypto.common.crypt.CryptVersions;
import org.talend.crypto.common.exception.WrongArgumentException;
import org.talend.ipaas.model.metadata.EnvironmentVersion;
import org.talend.ipaas.rt.common.impl.EngineGsonSerializer;
import org.talend.ipaas.rt.engine.model.EncryptedEngineConfig;
import org.talend.ipaas.rt.engine.model.EngineConfigV1;
import org.talend.ipaas.rt.engine.model.EngineState;
import org.talend.ipaas.rt.engine.model.HeartbeatInfo;
import org.talend.ipaas.rt.engine.model.HeartbeatResponse;
import org.talend.ipaas.rt.engine.model.KarafConfig;
import org.talend.ipaas.rt.pairing.PairingService;
import org.talend.ipaas.rt.pairing.PairingServiceException;

/**
 * The cloud's pairing service: keeps the engines (created with a pre-authorized key), pairs an
 * engine that brings its key and public key by answering its configuration encrypted for that key,
 * records its heartboots and heartbeats and answers the state the cloud wants for it.
 */
public class PairingCloudService implements PairingService {

    private final Map<String, Map<String, String>> baseConfig;

    private final PrintStream out;

    private final Map<String, Engine> engines = new LinkedHashMap<>();

    @Context
    private HttpHeaders headers;

    /**
     * @param baseConfig the configuration pids every engine gets
     */
    PairingCloudService(Map<String, Map<String, String>> baseConfig, PrintStream out) {
        this.baseConfig = baseConfig;
        this.out = out;
    }

    synchronized Engine createEngine(String name) {
        Engine engine = new Engine(UUID.randomUUID().toString(), UUID.randomUUID().toString(), name);
        engines.put(engine.id, engine);
        out.println("Cloud stand-in: engine " + engine.id + " (" + name + ") created, pre-authorized key " + engine.key);
        return engine;
    }

    synchronized Engine getEngine(String engineId) {
        return engines.get(engineId);
    }

    synchronized List<Engine> getEngines() {
        return new ArrayList<>(engines.values());
    }

    /**
     * The state the engine is told at its next heartbeat, with or without a request to fetch its
     * configuration again.
     */
    synchronized void setState(Engine engine, EngineState state, boolean updateConfig) {
        engine.state = state;
        engine.updateConfig |= updateConfig;
        out.println("Cloud stand-in: engine " + engine.id + " set " + state + (updateConfig ? " with a config update" : ""));
    }

    /**
     * Adds a property to the engine's configuration and asks the engine to fetch it.
     */
    synchronized void setConfigProperty(Engine engine, String pid, String key, String value) {
        engine.config.computeIfAbsent(pid, p -> new LinkedHashMap<>()).put(key, value);
        engine.updateConfig = true;
    }

    @Override
    public synchronized EncryptedEngineConfig pairEngine(String preAuthorizedKey, String publicKey, String cryptVersion,
            EnvironmentVersion environmentVersion, String engineName, String engineDesc, String engineVersion)
            throws PairingServiceException {
        if (isBlank(preAuthorizedKey) || isBlank(publicKey)) {
            throw new IllegalArgumentException("the pre-authorized key and the public key are required");
        }
        Engine engine = engines.values().stream().filter(e -> e.key.equals(preAuthorizedKey)).findFirst()
                .orElseThrow(() -> new PairingServiceException("no engine has this pre-authorized key"));
        if (EngineState.RETIRED == engine.state) {
            throw new PairingServiceException("engine " + engine.id + " is retired");
        }
        engine.publicKey = publicKey;
        engine.state = EngineState.ACTIVE;
        engine.version = engineVersion;
        out.println("Cloud stand-in: engine " + engine.id + " paired (version " + engineVersion + ", crypt " + cryptVersion
                + ", environment " + environmentVersion + ")");
        return encryptedConfig(engine, cryptVersion);
    }

    @Override
    public synchronized EncryptedEngineConfig getEngineConfig(String engineId, Integer version, String cryptVersion)
            throws PairingServiceException {
        Engine engine = pairedEngine(engineId);
        if (!Integer.valueOf(1).equals(version)) {
            throw new IllegalArgumentException("only version 1 of the engine config is served");
        }
        engine.updateConfig = false;
        out.println("Cloud stand-in: engine " + engineId + " fetched its config");
        return encryptedConfig(engine, cryptVersion);
    }

    @Override
    public synchronized HeartbeatResponse sendHeartbeat(String engineId, boolean active) throws PairingServiceException {
        return record(pairedEngine(engineId), "heartbeat (v1) active=" + active);
    }

    @Override
    public synchronized HeartbeatResponse sendHeartbeatInfo(String engineId, HeartbeatInfo heartbeatInfo)
            throws PairingServiceException {
        return record(pairedEngine(engineId),
                "heartbeat active=" + heartbeatInfo.isActive() + " " + heartbeatInfo.getEngineProperties());
    }

    @Override
    public synchronized HeartbeatResponse sendHeartboot(String engineId, Map<String, String> bootInfo)
            throws PairingServiceException {
        return record(pairedEngine(engineId), "heartboot " + bootInfo);
    }

    private HeartbeatResponse record(Engine engine, String beat) {
        String line = Instant.now() + " " + beat + " headers engine-id=" + headers.getRequestHeader("engine-id")
                + " engine-version=" + headers.getRequestHeader("engine-version");
        engine.beats.add(line);
        out.println("Cloud stand-in: engine " + engine.id + " " + line + " -> " + engine.state
                + (engine.updateConfig ? " with a config update" : ""));
        HeartbeatResponse response = new HeartbeatResponse();
        response.setEngineState(engine.state);
        response.setUpdateConfig(engine.updateConfig);
        return response;
    }

    private Engine pairedEngine(String engineId) throws PairingServiceException {
        Engine engine = engines.get(engineId);
        if (null == engine || null == engine.publicKey) {
            throw new PairingServiceException("no paired engine " + engineId);
        }
        return engine;
    }

    private EncryptedEngineConfig encryptedConfig(Engine engine, String cryptVersion) {
        EngineConfigV1 config = new EngineConfigV1();
        config.setKaraf(new KarafConfig());
        baseConfig.forEach(config.getKaraf()::addProperties);
        config.getKaraf().addProperty(KarafConfig.PID_DEPLOY_AGENT, KarafConfig.PARAM_CONTAINER_ID, engine.id);
        engine.config.forEach(config.getKaraf()::addProperties);
        EncryptedEngineConfig encrypted = new EncryptedEngineConfig();
        encrypted.setEngineId(engine.id);
        encrypted.setEngineName(engine.name);
        encrypted.setVersion(1);
        try {
            encrypted.setEncryptedParameters(CryptVersions.valueOf(String.valueOf(cryptVersion)).getCrypt()
                    .encryptForContainer(engine.publicKey, new EngineGsonSerializer().toJSONGeneric(config)));
        } catch (WrongArgumentException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return encrypted;
    }

    private static boolean isBlank(String value) {
        return null == value || value.trim().isEmpty();
    }

    /**
     * An engine as the cloud knows it.
     */
    static final class Engine {

        final String id;

        final String key;

        final String name;

        final Map<String, Map<String, String>> config = new HashMap<>();

        final List<String> beats = new ArrayList<>();

        String publicKey;

        String version;

        EngineState state = EngineState.ACTIVE;

        boolean updateConfig;

        Engine(String id, String key, String name) {
            this.id = id;
            this.key = key;
            this.name = name;
        }

        @Override
        public String toString() {
            return id + " name=" + name + " key=" + key + " paired=" + (null != publicKey) + " state=" + state
                    + " updateConfig=" + updateConfig + " beats=" + beats.size();
        }
    }
}
