/*
 * Forwards download-access requests to a DataTransferDownloadService proxy that GenericClient
 * builds for the given address, with DataTransferExceptionMapper passed to the base client; the
 * proxy is created on first use and reused afterwards.
 */
package org.talend.ipaas.rt.dts.client;

import java.net.URI;
import java.util.Arrays;

import org.talend.ipaas.rt.common.rest.GenericClient;
import org.talend.ipaas.rt.dts.DataTransferDownloadService;
import org.talend.ipaas.rt.dts.exception.DataTransferException;
import org.talend.ipaas.rt.dts.exception.DataTransferExceptionMapper;

public class DataTransferDownloadServiceClient extends GenericClient implements DataTransferDownloadService {
    /**
     * Null until the first request creates the proxy.
     */
    private DataTransferDownloadService dataTransferDownloadService;

    public DataTransferDownloadServiceClient(String address) {
        super(address, Arrays.asList(new DataTransferExceptionMapper()));
    }

    @Override
    public URI requestDownloadAccess(String objectKey) throws DataTransferException {
        return getDataTransferDownloadService().requestDownloadAccess(objectKey);
    }

    /**
     * Creates the proxy only when the field is still null, so all later calls share one instance.
     */
    private DataTransferDownloadService getDataTransferDownloadService() {
        if (null == dataTransferDownloadService) {
            dataTransferDownloadService = instance(DataTransferDownloadService.class);
        }
        return dataTransferDownloadService;
    }
}
