/*
 * Runs a WiredAgent in-process against the data transfer and custom resources services under
 * baseUrl. Tests drive it by sending deploy events and waiting for the events it sends back. The
 * agent and the upload client are static and shared by every test: startAgent builds them once,
 * and stopAgent closes the agent and clears the account.id property set in the static block. The
 * rejected-row tests deploy a task with rejectRows=3 and compare the uploaded object, read through
 * a download ticket, against the expected JSON. The truncation test lowers the shared size limit
 * and restores it in finally, so the other tests keep the 1 MiB limit.
 */
package org.talend.ipaas.stub.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.cm.ConfigurationAdmin;
import org.talend.ipaas.rt.common.event.ConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.FlowActivityEvent;
import org.talend.ipaas.rt.common.event.RequestConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.StepDataEvent;
import org.talend.ipaas.rt.common.event.impl.EngineEventFactory;
import org.talend.ipaas.rt.common.model.DataType;
import org.talend.ipaas.rt.common.model.FlowActivityInfo.FlowStatus;
import org.talend.ipaas.rt.common.model.StepDataInfo;
import org.talend.ipaas.rt.common.rest.GenericClient;
import org.talend.ipaas.rt.cr.CustomResources;
import org.talend.ipaas.rt.cr.CustomResourcesAdmin;
import org.talend.ipaas.rt.deployment.agent.impl.WiredAgent;
import org.talend.ipaas.rt.dts.client.DataTransferDownloadServiceClient;
import org.talend.ipaas.rt.dts.client.impl.DataTransferUploadServiceClient;
import org.talend.ipaas.rt.dts.exception.DataTransferForbiddenException;

/**
 * The data jobs of the agent (WiredAgent, as jobs.xml wires it) against the cloud stand-in's data
 * transfer and custom resources services: rejected rows of a job uploaded through a ticket, the
 * tickets refused, the rows cut at the maximum, a custom resource missing from its URL.
 */
class DataJobsTest extends StandIn {

    static {
        // the stand-in serves the agent's account
        System.setProperty("account.id", WiredAgent.ACCOUNT);
    }

    /**
     * A static TempDir is created once for the class and used as the base directory of the shared
     * agent.
     */
    @TempDir
    static Path karafBase;

    private static WiredAgent agent;

    private static DataTransferUploadServiceClient dts;

    /**
     * RETURNS_DEEP_STUBS lets the whole getConfiguration(pid).getProperties() chain be stubbed in
     * one when call, so the client finds dts.service.url pointing at baseUrl + "/dts".
     */
    @BeforeAll
    static void startAgent() throws Exception {
        // the client as the DS runtime makes it: its ConfigurationAdmin field set, then activated
        ConfigurationAdmin configurationAdmin = mock(ConfigurationAdmin.class, RETURNS_DEEP_STUBS);
        when(configurationAdmin.getConfiguration("org.talend.ipaas.rt.dts.client").getProperties())
                .thenReturn(new Hashtable<>(Map.of("dts.service.url", baseUrl + "/dts")));
        dts = new DataTransferUploadServiceClient();
        // The client offers no setter for this field, so it is written by reflection;
        // setAccessible lifts the access check that would otherwise reject the write.
        Field field = DataTransferUploadServiceClient.class.getDeclaredField("configurationAdmin");
        field.setAccessible(true);
        field.set(dts, configurationAdmin);
        dts.activate();
        agent = new WiredAgent(karafBase);
        agent.dataUploader.setDtsClient(dts);
        // 1 << 20 is 1,048,576 bytes, far more than the three short rows need, so the default test
        // path never truncates.
        agent.dataUploader.setMaxRejectedDataSize(1 << 20);
    }

    @AfterAll
    static void stopAgent() throws Exception {
        agent.close();
        System.clearProperty("account.id");
    }

    @Test
    void rejectedRowsOfAJobAreUploadedThroughATicket() throws Exception {
        StepDataInfo step = runWithRejects("task-rejects");
        assertEquals(3, step.getNumberOfRows());
        assertFalse(step.isTruncated());
        assertEquals("dts", step.getBucketName());
        // The object holds the rejected rows as one JSON array, in row order, with no spaces
        // between elements.
        assertEquals("[" + row(1) + "," + row(2) + "," + row(3) + "]", download(step.getObjectKey()));
    }

    @Test
    void rejectedRowsBeyondTheMaximumAreLeftOutAndFlagged() throws Exception {
        // The limit is 41 + 2 = 43 characters: row(1) is 41 characters long, and the brackets take
        // two more. "[" + row(1) + "]" fits exactly; adding "," + row(2) would not, so one row is
        // kept and the step is flagged as truncated.
        agent.dataUploader.setMaxRejectedDataSize(row(1).length() + 2);
        try {
            StepDataInfo step = runWithRejects("task-rejects-truncated");
            assertEquals(1, step.getNumberOfRows());
            assertTrue(step.isTruncated());
            assertEquals("[" + row(1) + "]", download(step.getObjectKey()));
        } finally {
            // The limit is restored even if an assertion fails, because the agent is shared with
            // the other tests.
            agent.dataUploader.setMaxRejectedDataSize(1 << 20);
        }
    }

    @Test
    void aTicketRefusedByTheServiceIsForbidden() {
        // The request is made for acc-2, not the agent's account, and the service refuses it; the
        // service's message reaches the exception unchanged.
        DataTransferForbiddenException e = assertThrows(DataTransferForbiddenException.class,
                () -> dts.requestUploadAccess("acc-2", "engine-1", "x-1", DataType.REJECTED_ROWS, "application/json", 10, "bWQ1"));
        assertEquals("the account acc-2 may not upload data", e.getMessage());
    }

    @Test
    void aCustomResourceMissingFromItsUrlFailsTheDeployment() throws Exception {
        GenericClient client = new GenericClient(baseUrl + "/cr", List.of(new CustomResourcesService.ErrorMapper()));
        // The resource is registered, but nothing is ever PUT to the returned upload URL, so its
        // content URL points at an object that does not exist.
        client.instance(CustomResourcesAdmin.class).addCustomResource(WiredAgent.ACCOUNT, "settings");
        URL url = client.instance(CustomResources.class).getCustomResourceContent(WiredAgent.ACCOUNT, "settings");
        // The deploy parameter resource_file_settings names the resource "settings", so the agent
        // lists that id when it asks for connection parameters.
        DeployEvent deploy = agent.deployEvent("task-resource", Map.of("resource_file_settings", "settings"));
        agent.send(deploy);
        // The agent uses the deployment's flow execution id as the request id, and that id is how
        // the request for this deployment is found.
        RequestConnectionParametersEvent request = agent.await(RequestConnectionParametersEvent.class,
                r -> deploy.getFlowExecutionId().equals(r.getRequestId()));
        assertEquals(List.of("settings"), List.copyOf(request.getCustomResourceIds()));

        // The answer copies the request id, flow id and version from the request so the agent can
        // match it to the pending deployment; it maps "settings" to the URL that has no content.
        ConnectionParametersEvent answer = new EngineEventFactory().createEvent(ConnectionParametersEvent.class);
        answer.setAccountId(WiredAgent.ACCOUNT);
        answer.setContainerId("engine-1");
        answer.setRequestId(request.getRequestId());
        answer.setFlowID(request.getFlowID());
        answer.setFlowVersion(request.getFlowVersion());
        answer.setCustomResources(Map.of("settings", url));
        agent.send(answer);
        // the download's 404: the reason is the resource's URL
        assertEquals(url.toString(), agent.await(FlowActivityEvent.class, a -> deploy.getFlowExecutionId()
                .equals(a.getActivityInfo().getFlowExecutionId()) && FlowStatus.DEPLOY_FAILED == a.getActivityInfo().getFlowStatus())
                .getActivityInfo().getErrorMessage());
    }

    /**
     * Deploys the task so that it rejects three rows, then waits for the StepDataEvent whose flow
     * execution id matches. Events from other runs on the shared agent are skipped by that match.
     */
    private static StepDataInfo runWithRejects(String task) throws Exception {
        DeployEvent deploy = agent.deployEvent(task, Map.of("rejectRows", "3"));
        agent.send(deploy);
        return agent.await(StepDataEvent.class, e -> deploy.getFlowExecutionId().equals(e.getStepDataInfo().getFlowExecutionId()))
                .getStepDataInfo();
    }

    /**
     * The JSON text expected for one rejected row. For example, row(2) gives
     * {"row":2,"errorMessage":"rejected row 2"}.
     */
    private static String row(int row) {
        return "{\"row\":" + row + ",\"errorMessage\":\"rejected row " + row + "\"}";
    }

    /**
     * Gets a download URL for the object key from the download service and reads the whole body as
     * UTF-8 text.
     */
    private static String download(String objectKey) throws Exception {
        URL url = new DataTransferDownloadServiceClient(baseUrl + "/dts").requestDownloadAccess(objectKey).toURL();
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
