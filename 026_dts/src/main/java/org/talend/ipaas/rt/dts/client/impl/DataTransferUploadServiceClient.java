/*
 * Implements the upload-access contract by delegating to a CXF proxy whose base address comes from
 * the component's own configuration. The component ignores configuration passed by the framework
 * and instead reads its PID from ConfigurationAdmin, once on activation and again on each update
 * event for that PID. A new proxy is built only when a non-null URL differs from the current one,
 * so calls fail with IllegalStateException until a URL has been applied.
 */
package org.talend.ipaas.rt.dts.client.impl;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.Objects;
import java.util.Optional;

import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.common.model.DataType;
import org.talend.ipaas.rt.dts.DataTransferUploadService;
import org.talend.ipaas.rt.dts.exception.DataTransferException;
import org.talend.ipaas.rt.dts.exception.DataTransferExceptionMapper;
import org.talend.ipaas.rt.dts.model.UploadAccessTicket;

/**
 * The data transfer service client implementation.
 *
 */
@Component(name = DataTransferUploadServiceClient.CONFIG_PID, //
        immediate = true, //
        configurationPolicy = ConfigurationPolicy.IGNORE)
public class DataTransferUploadServiceClient implements DataTransferUploadService, ConfigurationListener {

    private static final Logger log = LoggerFactory.getLogger(DataTransferUploadServiceClient.class);

    /**
     * PID used both as the component name and to look up and filter configuration.
     */
    final static String CONFIG_PID = "org.talend.ipaas.rt.dts.client";

    final static String CONFIG_DTS_URL = "dts.service.url";

    @Reference
    ConfigurationAdmin configurationAdmin;

    /**
     * Stays null until a URL has been applied; replaced in place when the URL changes.
     */
    DataTransferUploadService dtsClient;

    private String dtsUrl;

    @Override
    public UploadAccessTicket requestUploadAccess(final String accountId, final String containerId, final String flowExecutionId,
            final DataType dataType, final String contentType, final long dataSize, final String checkSum)
            throws DataTransferException {
        if (null == dtsClient) {
            throw new IllegalStateException("data transfer service client is not initialized");
        } else {
            return dtsClient.requestUploadAccess(accountId, containerId, flowExecutionId, dataType, contentType, dataSize,
                    checkSum);
        }
    }

    private void init(final String url) {
        dtsUrl = url;
        // The proxy parses JSON with Jackson and maps error responses to exceptions; the final
        // flag asks for a thread-safe proxy.
        dtsClient = JAXRSClientFactory.create(dtsUrl, //
                DataTransferUploadService.class, //
                Arrays.asList(new JacksonJsonProvider(), new DataTransferExceptionMapper()), //
                true);
    }

    private void init() {
        try {
            // getProperties returns null while the configuration has never been updated, which
            // ends up in the catch below and leaves the client unchanged.
            final Dictionary<String, Object> config = configurationAdmin.getConfiguration(CONFIG_PID).getProperties();
            final String url = Optional.ofNullable(config.get(CONFIG_DTS_URL)).map(Object::toString).orElse(null);
            // Skipping an unchanged URL avoids rebuilding the proxy on unrelated updates to the
            // same PID.
            if (null != url && !Objects.equals(url, dtsUrl)) {
                init(url);
            }
        } catch (Exception e) {
            log.warn("cannot apply data transfer service client configuration", e);
        }
    }

    @Override
    public void configurationEvent(final ConfigurationEvent event) {
        // Only updates are handled; deleting the configuration keeps the last proxy.
        if (ConfigurationEvent.CM_UPDATED == event.getType() && CONFIG_PID.equals(event.getPid())) {
            init();
        }
    }

    @Activate
    public void activate() {
        init();
    }

}
