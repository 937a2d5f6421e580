/*
 * Exercises the inventory service under baseUrl + "/inventory" through a CXF proxy of
 * InventoryServiceAccelerate. It checks status and workspaces, then publishes tMap 1.2.0 directly.
 * It then publishes 1.10.0 the accelerated way: the bytes are first PUT to the upload URL named by
 * "upload-1", and the action is then published against that id. The test checks the latest
 * version, which workspaces hold tMap, and two failures, with InventoryExceptionMapper turning
 * error responses into InventoryException.
 */
package org.talend.ipaas.stub.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.junit.jupiter.api.Test;
import org.talend.ipaas.model.metadata.Action;
import org.talend.ipaas.services.inventory.InventoryException;
import org.talend.ipaas.services.inventory.InventoryService;
import org.talend.ipaas.services.inventory.InventoryServiceAccelerate;
import org.talend.ipaas.services.inventory.Workspace;
import org.talend.ipaas.services.inventory.client.impl.InventoryExceptionMapper;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

class InventoryTest extends StandIn {

    @Test
    void publishesAndReportsTheLatestVersion() throws Exception {
        InventoryServiceAccelerate inventory = JAXRSClientFactory.create(baseUrl + "/inventory", InventoryServiceAccelerate.class,
                List.of(new JacksonJsonProvider(), new InventoryExceptionMapper()));
        assertTrue(inventory.getStatus().get(InventoryService.STATUS_WORKSPACE_SERVICE));
        // With both filter arguments null, every workspace is listed: Personal, then Shared.
        assertEquals(List.of("Personal", "Shared"), names(inventory.getAvailableWorkspacesInfo(null, null)));

        inventory.publishAction(action("1.2.0"), new ByteArrayInputStream(new byte[] { 1 }), null, null, null, "Shared", false);
        String uploadUrl = inventory.getAcceleratePublishUploadUrl("upload-1");
        HttpResponse<Void> put = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(uploadUrl))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(new byte[] { 2 })).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(200, put.statusCode());
        // The accelerated publish returns the action's title and uses the bytes already uploaded
        // under "upload-1".
        assertEquals("tMap", inventory.acceleratePublishAction("upload-1", action("1.10.0"), null, null, null, "Shared", false));

        // 1.10.0 is expected even though "1.2.0" sorts after "1.10.0" as a plain string.
        assertEquals("1.10.0", inventory.getLatestActionVersion("tMap", "org.example"));
        // Filtered by title and group, only Shared is listed, because both versions were published
        // there.
        assertEquals(List.of("Shared"), names(inventory.getAvailableWorkspacesInfo("tMap", "org.example")));
        // The error message produced by the service comes through the exception mapper unchanged.
        assertEquals("no action tSortRow in group org.example",
                assertThrows(InventoryException.class, () -> inventory.getLatestActionVersion("tSortRow", "org.example")).getMessage());
        // Nothing was PUT for "upload-2", so publishing against it fails.
        assertThrows(InventoryException.class, () -> inventory.acceleratePublishAction("upload-2", action("2.0.0"), null, null, null, "Shared", false));
    }

    /**
     * Each call builds a new tMap action in group org.example; only the version differs.
     */
    private static Action action(String version) {
        Action action = new Action();
        action.setTitle("tMap");
        action.setGroupId("org.example");
        action.setVersion(version);
        return action;
    }

    /**
     * Keeps the order in which the service returns the workspaces, which the list comparisons
     * depend on.
     */
    private static List<String> names(java.util.Collection<Workspace> workspaces) {
        return workspaces.stream().map(Workspace::getName).collect(Collectors.toList());
    }
}
