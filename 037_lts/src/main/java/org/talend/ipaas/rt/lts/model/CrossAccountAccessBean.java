package org.talend.ipaas.rt.lts.model;

/**
 * Where the logs of an account go: a bucket of another cloud account, reached by assuming the
 * role with the external ID, under an optional key prefix (checked by
 * {@link CrossAccountAccessBeanValidator}).
 */
public class CrossAccountAccessBean {

    /**
     * No checks are made here; all four values are checked by the validator named above.
     */
    private String bucket;

    /**
     * The external ID is sent along with the role ARN when the role is assumed.
     */
    private String externalId;

    /**
     * The prefix may be null, in which case keys go at the bucket root.
     */
    private String prefix;

    private String roleArn;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getRoleArn() {
        return roleArn;
    }

    public void setRoleArn(String roleArn) {
        this.roleArn = roleArn;
    }
}
