/*
 * Uploads a flow execution's rejected rows. The file is serialized to JSON with a size limit; a
 * zero-row result is reported straight to the dispatcher, otherwise an executor task requests an
 * upload ticket, uploads the JSON to the presigned URL and then records the step data with the
 * dispatcher. The setters must be called before use, since both paths read the injected clients,
 * ids and executor.
 */
package org.talend.ipaas.rt.deployment.agent.impl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executor;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.common.model.DataType;
import org.talend.ipaas.rt.common.model.StepDataInfo;
import org.talend.ipaas.rt.dispatcher.DispatcherEngine;
import org.talend.ipaas.rt.dts.DataTransferUploadHelper;
import org.talend.ipaas.rt.dts.DataTransferUploadService;
import org.talend.ipaas.rt.dts.exception.DataTransferException;
import org.talend.ipaas.rt.dts.model.UploadAccessTicket;
import org.talend.ipaas.rt.flow.container.logging.MdcUtils;

public class DataUploaderImpl {

    private static final Logger LOG = LoggerFactory.getLogger(DataUploaderImpl.class);

    private DataTransferUploadService dtsClient;

    private DispatcherEngine dispatcher;

    private String accountId;

    private String containerId;

    /**
     * Passed to the serializer; output beyond this size is cut and the metadata is flagged as
     * truncated.
     */
    private long maxRejectedDataSize;

    private Executor executor;

    public void setDtsClient(DataTransferUploadService dtsClient) {
        this.dtsClient = dtsClient;
    }

    public void setDispatcher(DispatcherEngine dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public void setMaxRejectedDataSize(long maxRejectedDataSize) {
        this.maxRejectedDataSize = maxRejectedDataSize;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * Returns the counted rows even though the upload runs later in the background; if
     * serialization throws before counting, the error is logged and 0 is returned.
     */
    public long uploadRejectedData(String flowId, String flowVersion, String flowExecutionId, Path rejectedfile) {
        StepDataInfo metadata = new StepDataInfo();
        metadata.setFlowId(flowId);
        metadata.setFlowVersion(flowVersion);
        metadata.setFlowExecutionId(flowExecutionId);
        metadata.setContainerId(containerId);
        metadata.setType(DataType.REJECTED_ROWS);
        long numberOfRows = 0;
        try {
            JsonSerializer jsonSerializer = new JsonSerializer(rejectedfile, maxRejectedDataSize);
            numberOfRows = jsonSerializer.getRows();
            metadata.setNumberOfRows(numberOfRows);
            // With no rows nothing is uploaded: the event goes out with a null check code, and the
            // serializer is closed here because no task takes it over.
            if (0 == numberOfRows) {
                sendStepDataEvent(metadata, null);
                jsonSerializer.close();
            } else {
                if (jsonSerializer.isTruncated()) {
                    metadata.setTruncated(true);
                    LOG.warn("Rejected rows data was truncated because it exceeded size limit, task {}/{} execution {}", flowId, flowVersion, flowExecutionId);
                }
                // Ownership of the serializer passes to the background task, which closes it when
                // done; if the executor rejects the task, the catch below logs it and the counted
                // rows are still returned.
                executor.execute(() -> uploadRejectedDataInner(metadata, jsonSerializer));
            }
        } catch (Exception e) {
            LOG.error("Failed to save rejected rows data for task {}/{} execution {} to the local temporary file", flowId, flowVersion, flowExecutionId);
        }
        return numberOfRows;
    }

    private void uploadRejectedDataInner(StepDataInfo metadata, JsonSerializer jsonSerializer) {
        // try-with-resources closes the serializer on every path, including the early return and
        // any failure.
        try (JsonSerializer js = jsonSerializer) {
            Path file = jsonSerializer.getFile();
            String md5 = jsonSerializer.getMd5();
            // The ticket is requested for the exact size and MD5 of the serialized file, the same
            // values used by the upload below.
            UploadAccessTicket ticket = getPresignedUrl(metadata.getFlowExecutionId(), metadata.getType(),
                    Files.size(file), md5);
            metadata.setBucketName(ticket.getBucketName());
            metadata.setObjectKey(ticket.getObjectKey());
            // If the file does not become available in time, the method returns without telling
            // the dispatcher, so no step data is stored.
            if (!DataTransferUploadHelper.ensureFileWritten(file)) {
                LOG.warn("Cannot upload rejected data for task {}/{} execution {}, file {} took too long to be available",
                        metadata.getFlowId(), metadata.getFlowVersion(), metadata.getFlowExecutionId(), file);
                return;
            }
            DataTransferUploadHelper.DataTransferUploadResult result = DataTransferUploadHelper.uploadFile(ticket.getPresignedUrl().toURL(),
                    file, md5, MediaType.APPLICATION_JSON);
            // Only an HTTP 200 response leads to the dispatcher event; any other status is logged
            // with the error body.
            if (result.getStatus() == Response.Status.OK.getStatusCode()) {
                sendStepDataEvent(metadata, ticket.getCheckCode());
            } else {
                LOG.error("Uploading rejected data for task {}/{} execution {} to cloud storage failed with code {}: {}",
                        metadata.getFlowId(), metadata.getFlowVersion(), metadata.getFlowExecutionId(),
                        result.getStatus(), result.readErrorString());
            }
        } catch (Throwable t) {
            LOG.error("Unable to upload rejected data for task {}/{} execution {} to cloud storage",
                    metadata.getFlowId(), metadata.getFlowVersion(), metadata.getFlowExecutionId(), t);
        } finally {
            // Clears the logging context so it does not carry over to the next task run on this
            // executor thread.
            MdcUtils.clearContext();
        }
    }

  private UploadAccessTicket getPresignedUrl(String flowExecutionId, DataType dataType, long dataSize, 
          String base64Md5Hash) throws DataTransferException {
      return dtsClient.requestUploadAccess(accountId, containerId, flowExecutionId,
              dataType, MediaType.APPLICATION_JSON, dataSize, base64Md5Hash);
  }

  /**
   * The check code is null for the zero-row case and the ticket's code after a successful upload.
   */
  private void sendStepDataEvent(StepDataInfo metadata, String checkCode) {
      dispatcher.storeStepData(accountId, checkCode, metadata);
  }
}
