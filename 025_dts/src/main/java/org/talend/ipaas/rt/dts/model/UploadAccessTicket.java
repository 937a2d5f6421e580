/*
 * A plain mutable bean carrying the answer to an upload access request: object key, bucket name,
 * check code and presigned URL. It does no validation, and each field stays null until its setter
 * runs.
 */
package org.talend.ipaas.rt.dts.model;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.net.URI;

@ApiModel(value = "org.talend.ipaas.rt.dts.model.UploadAccessTicket")
public class UploadAccessTicket {

    private String objectKey;

    private String bucketName;

    private String checkCode;

    private URI presignedUrl;

    /**
     * The Swagger annotations sit on the getters, so the documented model properties are derived
     * from these accessors rather than from the fields.
     */
    @ApiModelProperty(value = "objectKey", required = true)
    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    @ApiModelProperty(value = "bucketName", required = true)
    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    @ApiModelProperty(value = "checkCode", required = true)
    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    @ApiModelProperty(value = "presignedUrl", required = true)
    public URI getPresignedUrl() {
        return presignedUrl;
    }

    public void setPresignedUrl(URI presignedUrl) {
        this.presignedUrl = presignedUrl;
    }
}
