/*
 * Forwards pairing and heartbeat calls to a remote pairing service through one REST proxy, which
 * is built on first use and then reused. Before delegating, each call writes the request headers
 * it needs onto that shared proxy. Because the proxy keeps its headers between calls, a header set
 * by one method is still present on later calls that do not replace it. The engine version header
 * comes from the bundle version when a bundle context is given; with the address-only constructor
 * it stays null. Bodies are handled by the Gson provider, and error responses go to the exception
 * mapper.
 */
package org.talend.ipaas.rt.pairing.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;

import org.apache.cxf.jaxrs.client.WebClient;
import org.osgi.framework.BundleContext;
import org.talend.ipaas.model.metadata.EnvironmentVersion;
import org.talend.ipaas.rt.common.rest.GenericClient;
import org.talend.ipaas.rt.engine.model.EncryptedEngineConfig;
import org.talend.ipaas.rt.engine.model.HeartbeatInfo;
import org.talend.ipaas.rt.engine.model.HeartbeatResponse;
import org.talend.ipaas.rt.pairing.PairingService;
import org.talend.ipaas.rt.pairing.PairingServiceException;
import org.talend.ipaas.rt.utils.GsonJAXRSProvider;

/**
 * A pairing service client implementation that calls a remote pairing service.
 */
public class PairingServiceClient extends GenericClient implements PairingService {

    private static final String HEADER_ENGINE_PAIRING_KEY = "engine-pairing-key";
    private static final String HEADER_ENGINE_ID = "engine-id";
    private static final String HEADER_ENGINE_VERSION = "engine-version";

    private PairingService pairingService;
    private String engineVersion;

    /**
     * Both providers are registered with the generic client here, so every proxy built later
     * shares them.
     */
    public PairingServiceClient(String address) {
        super(address,
                Arrays.asList(new GsonJAXRSProvider(), new PairingServiceExceptionMapper()));
    }

    public PairingServiceClient(String address, BundleContext bundleContext) {
        this(address);
        // The value is the bundle version's string form, which every heartbeat and boot call then
        // sends unchanged.
        this.engineVersion = bundleContext.getBundle().getVersion().toString();
    }

    @Override
    public EncryptedEngineConfig pairEngine(String preAuthorizedKey, String publicKey, String cryptVersion,
            EnvironmentVersion environmentVersion, String engineName, String engineDesc,
            String engineVersion) throws PairingServiceException {
        PairingService pairingService = getPairingService();
        // Only the pairing-key header is replaced here; any engine-id or engine-version headers
        // left by earlier calls on the same proxy remain.
        replaceHeader(pairingService, HEADER_ENGINE_PAIRING_KEY, preAuthorizedKey);
        return pairingService.pairEngine(preAuthorizedKey, publicKey, cryptVersion,
                environmentVersion, engineName, engineDesc, engineVersion);
    }

    @Override
    public EncryptedEngineConfig getEngineConfig(String engineId, Integer version, String cryptVersion)
            throws PairingServiceException {
        // No header is replaced, so this request carries whatever headers the shared proxy already
        // holds.
        return getPairingService().getEngineConfig(engineId, version, cryptVersion);
    }

    public HeartbeatResponse sendHeartbeat(String engineId, boolean active)
            throws PairingServiceException {
        // Every call is rejected; heartbeats go through sendHeartbeatInfo instead.
        throw new UnsupportedOperationException("deprecated method invocation");
    }

    @Override
    public HeartbeatResponse sendHeartbeatInfo(String engineId, HeartbeatInfo heartBeatInfo) throws PairingServiceException {
        PairingService pairingService = getPairingService();
        // Both engine headers are written before delegating, so a heartbeat for one engine id
        // never carries the id from a previous call.
        replaceHeader(pairingService, HEADER_ENGINE_ID, engineId);
        replaceHeader(pairingService, HEADER_ENGINE_VERSION, engineVersion);
        return pairingService.sendHeartbeatInfo(engineId, heartBeatInfo);
    }

    @Override
    public HeartbeatResponse sendHeartboot(String engineId, Map<String,String> bootInfo) throws PairingServiceException {
        PairingService pairingService = getPairingService();
        replaceHeader(pairingService, HEADER_ENGINE_ID, engineId);
        replaceHeader(pairingService, HEADER_ENGINE_VERSION, engineVersion);
        return pairingService.sendHeartboot(engineId, bootInfo);
    }

    /**
     * The first call creates the proxy through the inherited instance method, and every later call
     * returns the same object.
     */
    private PairingService getPairingService() {
        if (null == pairingService) {
            pairingService = instance(PairingService.class);
        }
        return pairingService;
    }

    /**
     * The proxy keeps its headers between calls and adds a new value beside an old one, so the
     * value is set as the header's only one.
     */
    private static void replaceHeader(PairingService pairingService, String name, String value) {
        WebClient.client(pairingService).headers(new MultivaluedHashMap<>(Collections.singletonMap(name, value)));
    }

}
