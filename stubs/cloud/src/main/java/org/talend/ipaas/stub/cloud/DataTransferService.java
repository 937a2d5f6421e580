/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.net.URI;
import java.security.SecureRandom;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.talend.ipaas.rt.common.model.DataType;
import org.talend.ipaas.rt.dts.DataTransferDownloadService;
import org.talend.ipaas.rt.dts.DataTransferUploadService;
import org.talend.ipaas.rt.dts.SecretUtils;
import org.talend.ipaas.rt.dts.exception.DataTransferException;
import org.talend.ipaas.rt.dts.exception.DataTransferForbiddenException;
import org.talend.ipaas.rt.dts.model.UploadAccessTicket;

/**
 * The data transfer service: upload tickets (object key in the bucket, check code from
 * {@link SecretUtils} with a secret made at start, presigned PUT URL of the {@link ObjectStore}
 * bound to the announced size and MD5) for the account of the stand-in (another account is
 * forbidden), and presigned download URLs for the objects uploaded.
 */
public class DataTransferService implements DataTransferUploadService, DataTransferDownloadService {

    static final String BUCKET = "dts";

    private final ObjectStore objects;

    private final String secret;

    private final String accountId;

    DataTransferService(ObjectStore objects, String accountId) {
        this.objects = objects;
        this.accountId = accountId;
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        secret = DatatypeConverter.printHexBinary(key);
    }

    @Override
    public UploadAccessTicket requestUploadAccess(String accountId, String containerId, String flowExecutionId,
            DataType dataType, String contentType, long dataSize, String checkSum) throws DataTransferException {
        if (isBlank(accountId) || isBlank(containerId) || isBlank(flowExecutionId) || dataType == null || dataSize <= 0
                || isBlank(checkSum)) {
            throw new IllegalArgumentException("accountId, containerId, flowExecutionId, dataType, a dataSize above 0"
                    + " and checkSum are required");
        }
        if (!accountId.equals(this.accountId)) {
            throw new DataTransferForbiddenException("the account " + accountId + " may not upload data");
        }
        String objectKey = String.join("/", accountId, containerId, flowExecutionId,
                dataType.name().toLowerCase() + "-" + UUID.randomUUID());
        UploadAccessTicket ticket = new UploadAccessTicket();
        ticket.setBucketName(BUCKET);
        ticket.setObjectKey(objectKey);
        ticket.setCheckCode(checkCode(accountId, objectKey));
        ticket.setPresignedUrl(URI.create(objects.presignPut(BUCKET + "/" + objectKey, checkSum, dataSize).toString()));
        return ticket;
    }

    @Override
    public URI requestDownloadAccess(String objectKey) throws DataTransferException {
        if (objectKey == null || !objects.exists(BUCKET + "/" + objectKey)) {
            throw new DataTransferException("no object with the key " + objectKey);
        }
        return URI.create(objects.presignGet(BUCKET + "/" + objectKey).toString());
    }

    /**
     * The check code that a ticket for this account and key carries.
     */
    String checkCode(String accountId, String objectKey) {
        return SecretUtils.calculateCheckCode(accountId, BUCKET, objectKey, secret);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
