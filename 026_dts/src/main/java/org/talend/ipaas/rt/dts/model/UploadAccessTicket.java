/*
 * Holds the answer to an upload-access request as a plain bean that JSON binding fills through its
 * setters. It carries the object key, bucket name, check code and a presigned URL, all marked
 * required in the published schema, with no checks of its own.
 */
package org.talend.ipaas.rt.dts.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;

/**
 * The DTS object definition.
 *
 */
@Schema(description = "UploadAccessTicket")
public class UploadAccessTicket {

    @Schema(description = "object key", requiredMode = Schema.RequiredMode.REQUIRED)
    private String objectKey;

    @Schema(description = "bucket name", requiredMode = Schema.RequiredMode.REQUIRED)
    private String bucketName;

    @Schema(description = "check code", requiredMode = Schema.RequiredMode.REQUIRED)
    private String checkCode;

    /**
     * Kept as a URI; a caller needing a URL, as the upload helper takes, has to convert it.
     */
    @Schema(description = "presigned url", requiredMode = Schema.RequiredMode.REQUIRED)
    private URI presignedUrl;

    public String getObjectKey() {
        return objectKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public URI getPresignedUrl() {
        return presignedUrl;
    }

    public void setObjectKey(final String objectKey) {
        this.objectKey = objectKey;
    }

    public void setBucketName(final String bucketName) {
        this.bucketName = bucketName;
    }

    public void setCheckCode(final String checkCode) {
        this.checkCode = checkCode;
    }

    public void setPresignedUrl(final URI presignedUrl) {
        this.presignedUrl = presignedUrl;
    }

}
