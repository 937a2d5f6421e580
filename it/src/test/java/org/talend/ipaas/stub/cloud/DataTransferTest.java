/*
 * Makes a round trip through the data transfer service under baseUrl + "/dts". It writes a small
 * JSON file, requests an upload ticket with the file's size and MD5, and PUTs the file to the
 * ticket's presigned URL with DataTransferUploadHelper. It then downloads by the ticket's object
 * key and compares the bytes. The same checksum from ObjectStore.md5 goes to both the ticket
 * request and the upload. DataTransferExceptionMapper turns an error response for an unknown key
 * into a DataTransferException.
 */
package org.talend.ipaas.stub.cloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.ipaas.rt.common.model.DataType;
import org.talend.ipaas.rt.common.rest.GenericClient;
import org.talend.ipaas.rt.dts.DataTransferUploadHelper;
import org.talend.ipaas.rt.dts.DataTransferUploadService;
import org.talend.ipaas.rt.dts.client.DataTransferDownloadServiceClient;
import org.talend.ipaas.rt.dts.exception.DataTransferException;
import org.talend.ipaas.rt.dts.exception.DataTransferExceptionMapper;
import org.talend.ipaas.rt.dts.model.UploadAccessTicket;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

class DataTransferTest extends StandIn {

    @Test
    void downloadServesTheBytesUploadedWithTheTicket(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("rejects.json"), "[{\"id\":1}]".getBytes(StandardCharsets.UTF_8));
        String md5 = ObjectStore.md5(Files.readAllBytes(file));
        DataTransferUploadService upload = new GenericClient(baseUrl + "/dts",
                List.of(new JacksonJsonProvider(), new DataTransferExceptionMapper())).instance(DataTransferUploadService.class);
        // The account comes from the account.id setting read through Settings. The size is taken
        // from the file on disk, so it matches the bytes that are uploaded.
        UploadAccessTicket ticket = upload.requestUploadAccess(new Settings().get("account.id"), "engine-1", "exec-1",
                DataType.REJECTED_ROWS, "application/json", Files.size(file), md5);
        assertEquals(200, DataTransferUploadHelper.uploadFile(ticket.getPresignedUrl().toURL(), file, md5, "application/json").getStatus());

        DataTransferDownloadServiceClient download = new DataTransferDownloadServiceClient(baseUrl + "/dts");
        try (InputStream in = download.requestDownloadAccess(ticket.getObjectKey()).toURL().openStream()) {
            assertArrayEquals(Files.readAllBytes(file), in.readAllBytes());
        }
        // No upload was ever made under this key, so the download request fails instead of
        // returning a URL.
        assertThrows(DataTransferException.class, () -> download.requestDownloadAccess("acc-1/unknown"));
    }
}
