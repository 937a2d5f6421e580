/*
 * Contract the heartbeat sender uses to read pairing status, engine id, version and pre-auth key,
 * and to apply server-sent states.
 */
package org.talend.ipaas.rt.pairing.agent;

import java.io.IOException;

import org.talend.ipaas.rt.engine.model.EngineState;

public interface EngineStateProcessor {

    boolean isPaired();

    String getRemoteEngineId();

    String getRemoteEngineVersion();

    String getRemoteEnginePreAuthKey() throws IOException;

    void processState(EngineState engineState, boolean updateConfig) throws IOException;
}
