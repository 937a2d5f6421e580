/*
 * Checks one engine's life in the container management service under baseUrl + "/cms": creation,
 * lookup, listing, joining a cluster and deletion. The CXF proxy gets a Jackson provider and
 * ContainerManagementExceptionMapper, which turn error responses back into typed exceptions; the
 * final ContainerNotFoundException assertion depends on that mapper. All steps share the engine id
 * returned by createEngine, so they must run in this order: the cluster steps need the engine, and
 * the deletion checks come last.
 */
package org.talend.ipaas.stub.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.junit.jupiter.api.Test;
import org.talend.ipaas.rt.cms.ContainerManagementExceptionMapper;
import org.talend.ipaas.rt.cms.common.ContainerManagementService;
import org.talend.ipaas.rt.cms.common.exception.ContainerNotFoundException;
import org.talend.ipaas.rt.cms.model.Engine;
import org.talend.ipaas.rt.cms.model.EngineCluster;
import org.talend.ipaas.rt.cms.model.EngineStatus;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

class ContainerManagementTest extends StandIn {

    @Test
    void enginesAndClustersOfAnAccount() throws Exception {
        ContainerManagementService cms = JAXRSClientFactory.create(baseUrl + "/cms", ContainerManagementService.class,
                List.of(new JacksonJsonProvider(), new ContainerManagementExceptionMapper()));
        Engine engine = new Engine();
        engine.setAccountId("acc-1");
        engine.setName("engine one");
        String id = cms.createEngine(engine);
        Engine created = cms.getEngineInfo(id);
        assertEquals(EngineStatus.NOT_PAIRED, created.getStatus());
        assertEquals(36, created.getPreAuthorizedKey().length());
        // With null as the second argument the new engine is counted; with true it is not, so the
        // flag leaves out this NOT_PAIRED engine.
        assertEquals(1, cms.getEngines("acc-1", null).size());
        assertEquals(0, cms.getEngines("acc-1", true).size());

        EngineCluster cluster = new EngineCluster();
        cluster.setAccountId("acc-1");
        String clusterId = cms.createEngineCluster(cluster);
        cms.addEngineToCluster(clusterId, id);
        assertEquals("engine one", cms.getEngineClusterEngines(clusterId).iterator().next().getName());

        cms.deleteEngine(id);
        // Deleting the engine also removes it from the cluster it was added to; the cluster itself
        // stays and now lists no engines.
        assertEquals(0, cms.getEngineClusterEngines(clusterId).size());
        assertThrows(ContainerNotFoundException.class, () -> cms.getEngineInfo(id));
    }
}
