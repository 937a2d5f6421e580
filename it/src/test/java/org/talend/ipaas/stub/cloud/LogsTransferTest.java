/*
 * Exercises the log transfer admin client under baseUrl + "/lts". It stores cross-account settings
 * for acc-1, asks for a test upload URL and a plan upload URL, and uploads to each with
 * LogsTransferUploadHelper. It then checks that a malformed role ARN is refused and that, once the
 * settings are removed, a plan upload is forbidden. One settings object is reused and changed in
 * place, so the invalid ARN is set only after the valid uploads have been done.
 */
package org.talend.ipaas.stub.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.ipaas.rt.lts.LogsTransferUploadHelper;
import org.talend.ipaas.rt.lts.client.LogTransferServiceAdminClient;
import org.talend.ipaas.rt.lts.exception.LogsTransferForbiddenException;
import org.talend.ipaas.rt.lts.model.CrossAccountAccessBean;

class LogsTransferTest extends StandIn {

    @Test
    void adminKeepsTheSettingsAndHandsOutUploadUrls(@TempDir Path dir) throws Exception {
        LogTransferServiceAdminClient admin = new LogTransferServiceAdminClient(baseUrl + "/lts", null, null);
        CrossAccountAccessBean settings = new CrossAccountAccessBean();
        settings.setBucket("team-logs");
        settings.setExternalId("ext-42");
        settings.setPrefix("engines");
        settings.setRoleArn("arn:aws:iam::123456789012:role/log-writer");
        admin.setCrossAccountConfiguration("acc-1", settings);
        assertEquals("team-logs", admin.getCrossAccountConfiguration("acc-1").getBucket());

        Path log = Files.writeString(dir.resolve("test.log"), "a log line\n");
        // The settings are passed with this request directly, besides being stored for the
        // account.
        URL testUrl = admin.requestTestLogUploadAccess("acc-1", "test.log", "text/plain", settings);
        // A file upload sends the content MD5 computed by ObjectStore.md5; the stream upload below
        // sends none.
        assertEquals(200, LogsTransferUploadHelper.uploadFile(testUrl, log, ObjectStore.md5(Files.readAllBytes(log)), "text/plain").getStatus());
        URL planUrl = admin.requestPlanLogUploadAccess("acc-1", "plan-7", "nightly.log", "text/plain");
        assertEquals(200, LogsTransferUploadHelper.uploadStream(planUrl, new ByteArrayInputStream(new byte[] { 1, 2, 3 }), "text/plain").getStatus());

        settings.setRoleArn("not-an-arn");
        // The "not-an-arn" role ARN is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> admin.setCrossAccountConfiguration("acc-1", settings));
        admin.removeCrossAccountConfiguration("acc-1");
        assertNull(admin.getCrossAccountConfiguration("acc-1"));
        // Without stored settings the account gets no plan upload URL, and the refusal arrives as
        // LogsTransferForbiddenException.
        assertThrows(LogsTransferForbiddenException.class, () -> admin.requestPlanLogUploadAccess("acc-1", "plan-7", "nightly.log", null));
    }
}
