/*
 * Implements the log-transfer admin operations on the client side by handing each call, unchanged,
 * to a LogsTransferAdmin object obtained from the inherited GenericClient instance method. The
 * base client is set up with a Jackson JSON provider and the logs-transfer exception mapper. That
 * delegate is created on first use and kept for later calls.
 */
package org.talend.ipaas.rt.lts.client;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.net.URL;
import java.util.Arrays;

import org.talend.ipaas.rt.common.rest.GenericClient;
import org.talend.ipaas.rt.lts.LogsTransferAdmin;
import org.talend.ipaas.rt.lts.exception.LogsTransferException;
import org.talend.ipaas.rt.lts.exception.LogsTransferExceptionMapper;
import org.talend.ipaas.rt.lts.model.CrossAccountAccessBean;

public class LogTransferServiceAdminClient extends GenericClient implements LogsTransferAdmin {

    /**
     * Stays null until the first interface method runs; afterwards every operation reuses it.
     */
    private LogsTransferAdmin logTransferService;

    public LogTransferServiceAdminClient(String adminPath, String username, String password) {
        // The credentials and provider list go only to the base client, so the constructor makes
        // no call to instance.
        super(adminPath, username, password, Arrays.asList(new JacksonJsonProvider(), new LogsTransferExceptionMapper()));
    }

    @Override
    public CrossAccountAccessBean getCrossAccountConfiguration(String accountId) throws LogsTransferException {
        return getLogTransferService().getCrossAccountConfiguration(accountId);
    }

    @Override
    public void setCrossAccountConfiguration(String accountId,
                                             CrossAccountAccessBean destination) throws LogsTransferException {
        getLogTransferService().setCrossAccountConfiguration(accountId, destination);
    }

    @Override
    public void removeCrossAccountConfiguration(String accountId) throws LogsTransferException {
        getLogTransferService().removeCrossAccountConfiguration(accountId);
    }

    @Override
    public URL requestTestLogUploadAccess(String accountId, String logPath, String contentType,
                                          CrossAccountAccessBean config) throws LogsTransferException {
        return getLogTransferService().requestTestLogUploadAccess(accountId, logPath, contentType, config);
    }

    @Override
    public URL requestPlanLogUploadAccess(String accountId, String planId, String planName,
                                          String contentType) throws LogsTransferException {
        return getLogTransferService().requestPlanLogUploadAccess(accountId, planId, planName, contentType);
    }

    /**
     * Lazy accessor behind all five operations: the first call asks the base client for an
     * instance, and later calls return the cached one.
     */
    private LogsTransferAdmin getLogTransferService() {
        if (null == logTransferService) {
            logTransferService = instance(LogsTransferAdmin.class);
        }
        return logTransferService;
    }

}
