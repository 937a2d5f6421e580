/*
 * Calls the remote pairing service through a JAX-RS proxy that the base client builds. The proxy
 * is created on first use and cached. The pairing and heartbeat calls put an identifying header on
 * the proxy's WebClient before delegating. The engine-config call delegates with no extra header.
 */
package org.talend.ipaas.rt.pairing.client;

import java.util.Arrays;
import java.util.Collections;

import javax.ws.rs.core.MultivaluedHashMap;

import org.apache.cxf.jaxrs.client.WebClient;
import org.talend.ipaas.model.metadata.EnvironmentVersion;
import org.talend.ipaas.rt.cms.ContainerManagementExceptionMapper;
import org.talend.ipaas.rt.cms.common.exception.ContainerManagementException;
import org.talend.ipaas.rt.cms.model.EncryptedEngineConfig;
import org.talend.ipaas.rt.cms.model.HeartbeatResponse;
import org.talend.ipaas.rt.common.rest.GenericClient;
import org.talend.ipaas.rt.pairing.PairingService;
import org.talend.ipaas.rt.utils.GsonJAXRSProvider;

public class PairingServiceClient extends GenericClient implements PairingService {

    private static final String HEADER_ENGINE_PAIRING_KEY = "engine-pairing-key";
    private static final String HEADER_ENGINE_ID = "engine-id";

    /**
     * Shared by every call and filled in by getPairingService, so headers set on it apply to later
     * requests made through the same proxy.
     */
    private PairingService pairingService;

    public PairingServiceClient(String address) {
        // The Gson provider handles the JSON bodies. The exception mapper is registered so the
        // proxy can surface service errors as ContainerManagementException.
        super(address, Arrays.asList(new Object[]{new GsonJAXRSProvider(), new ContainerManagementExceptionMapper()}));
    }

    @Override
    public EncryptedEngineConfig pairEngine(String preAuthorizedKey, String publicKey, EnvironmentVersion environmentVersion, String engineName, String engineDesc, String engineVersion) throws ContainerManagementException {
        PairingService pairingService = getPairingService();
        // The pre-authorized key goes both in the engine-pairing-key header and as an argument.
        // The header must be set before the proxied call so it is sent with this request.
        WebClient.client(pairingService).headers(new MultivaluedHashMap<>(Collections.singletonMap(HEADER_ENGINE_PAIRING_KEY, preAuthorizedKey)));
        return pairingService.pairEngine(preAuthorizedKey, publicKey, environmentVersion, engineName, engineDesc, engineVersion);
    }

    @Override
    public EncryptedEngineConfig getEngineConfig(String engineId, Integer version) throws ContainerManagementException {
        return getPairingService().getEngineConfig(engineId, version);
    }

    @Override
    public HeartbeatResponse sendHeartbeat(String engineId, boolean active) throws ContainerManagementException {
        PairingService pairingService = getPairingService();
        // Sets the engine-id header to the same engineId passed as an argument, before the
        // heartbeat request is sent.
        WebClient.client(pairingService).headers(new MultivaluedHashMap<>(Collections.singletonMap(HEADER_ENGINE_ID, engineId)));
        return pairingService.sendHeartbeat(engineId, active);
    }

    private PairingService getPairingService() {
        if (null == pairingService) {
            // Built only on the first call and reused afterwards.
            pairingService = (PairingService) instance(PairingService.class);
        }
        return pairingService;
    }

}
