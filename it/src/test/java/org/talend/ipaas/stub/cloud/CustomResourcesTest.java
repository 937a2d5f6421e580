/*
 * Runs the custom resources service under baseUrl + "/cr" through two GenericClient proxies: an
 * admin interface that adds, updates and deletes, and a read interface that returns a content URL.
 * Add and update return an upload URL instead of taking the content, so put sends the body there
 * as a separate HTTP PUT. The test then downloads through CRDownloadHelper and expects the content
 * of the last upload. CustomResourcesService.ErrorMapper maps error responses back to the typed
 * exceptions asserted for a duplicate add and for a read after delete.
 */
package org.talend.ipaas.stub.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.ipaas.rt.common.rest.GenericClient;
import org.talend.ipaas.rt.cr.CRDownloadHelper;
import org.talend.ipaas.rt.cr.CustomResources;
import org.talend.ipaas.rt.cr.CustomResourcesAdmin;
import org.talend.ipaas.rt.cr.exception.CustomResourcesAlreadyExistsException;
import org.talend.ipaas.rt.cr.exception.CustomResourcesNotFoundException;

class CustomResourcesTest extends StandIn {

    @Test
    void createReadUpdateDelete() throws Exception {
        GenericClient client = new GenericClient(baseUrl + "/cr", List.of(new CustomResourcesService.ErrorMapper()));
        CustomResourcesAdmin admin = client.instance(CustomResourcesAdmin.class);
        CustomResources resources = client.instance(CustomResources.class);
        String id = "resource_file_settings";

        put(admin.addCustomResource("acc-1", id), "v=1");
        // A second add with the same account and id is refused, even though the first add already
        // received its content.
        assertThrows(CustomResourcesAlreadyExistsException.class, () -> admin.addCustomResource("acc-1", id));
        put(admin.updateCustomResource("acc-1", id), "v=2");
        // The read URL is handed to CRDownloadHelper, which returns the path of the downloaded
        // copy; its text must be "v=2", so the update replaced the first upload.
        Path file = Path.of(CRDownloadHelper.downloadCustomResource(resources.getCustomResourceContent("acc-1", id), false));
        assertEquals("v=2", Files.readString(file));

        admin.deleteCustomResource("acc-1", id);
        assertThrows(CustomResourcesNotFoundException.class, () -> resources.getCustomResourceContent("acc-1", id));
    }

    /**
     * Uploads with the JDK HttpClient and discards the response body; requiring status 200 here
     * makes a failed upload fail at this step instead of at the later download.
     */
    private static void put(URL url, String content) throws Exception {
        HttpResponse<Void> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url.toString()))
                .PUT(HttpRequest.BodyPublishers.ofString(content)).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(200, response.statusCode());
    }
}
