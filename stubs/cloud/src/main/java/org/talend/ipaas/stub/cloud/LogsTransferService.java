/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.talend.ipaas.rt.lts.LogsTransferAdmin;
import org.talend.ipaas.rt.lts.exception.LogsTransferException;
import org.talend.ipaas.rt.lts.exception.LogsTransferForbiddenException;
import org.talend.ipaas.rt.lts.model.CrossAccountAccessBean;
import org.talend.ipaas.rt.lts.model.CrossAccountAccessBeanValidator;

/**
 * The logs transfer service: the cross-account settings of each account (checked with
 * {@link CrossAccountAccessBeanValidator}) and presigned upload URLs of the {@link ObjectStore}
 * under the settings' bucket and prefix.
 */
public class LogsTransferService implements LogsTransferAdmin {

    private final ObjectStore objects;

    private final Map<String, CrossAccountAccessBean> settings = new ConcurrentHashMap<>();

    LogsTransferService(ObjectStore objects) {
        this.objects = objects;
    }

    @Override
    public CrossAccountAccessBean getCrossAccountConfiguration(String accountId) throws LogsTransferException {
        return settings.get(accountId);
    }

    @Override
    public void setCrossAccountConfiguration(String accountId, CrossAccountAccessBean config) throws LogsTransferException {
        CrossAccountAccessBeanValidator.validate(config);
        settings.put(accountId, config);
    }

    @Override
    public void removeCrossAccountConfiguration(String accountId) throws LogsTransferException {
        settings.remove(accountId);
    }

    @Override
    public URL requestTestLogUploadAccess(String accountId, String logPath, String contentType,
            CrossAccountAccessBean config) throws LogsTransferException {
        CrossAccountAccessBeanValidator.validate(config);
        return objects.presignPut(key(config, logPath), null, null);
    }

    @Override
    public URL requestPlanLogUploadAccess(String accountId, String planId, String planName, String contentType)
            throws LogsTransferException {
        if (planName == null || planName.trim().isEmpty()) {
            throw new IllegalArgumentException("planName is required");
        }
        CrossAccountAccessBean config = settings.get(accountId);
        if (config == null) {
            throw new LogsTransferForbiddenException("no cross-account settings for account " + accountId);
        }
        return objects.presignPut(key(config, planId + "/" + planName), null, null);
    }

    private static String key(CrossAccountAccessBean config, String path) {
        String prefix = config.getPrefix() == null || config.getPrefix().isEmpty() ? "" : config.getPrefix() + "/";
        return "lts/" + config.getBucket() + "/" + prefix + path;
    }
}
