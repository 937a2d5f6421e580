/*
 * Checks a CrossAccountAccessBean's bucket, external ID, optional prefix and role ARN in that
 * order. It throws IllegalArgumentException with a message at the first rule that fails and
 * returns normally when all pass. The bean itself must be non-null, because its getters are called
 * directly.
 */
package org.talend.ipaas.rt.lts.model;

import java.util.regex.Pattern;

/**
 * Validates {@link CrossAccountAccessBean} instance.
 * 
 * 
 */
public final class CrossAccountAccessBeanValidator {
    /**
     * Requires exactly twelve digits for the account and a role name of 1 to 64 characters with no
     * slash; for example, arn:aws:iam::123456789012:role/LogsWriter matches.
     */
    private static final Pattern PATTERN_ARN_ROLE = Pattern.compile("arn:aws:iam::[0-9]{12}:role/[a-zA-Z_0-9+=,.@-]{1,64}");
    private static final Pattern PATTERN_EXTERNAL_ID = Pattern.compile("[a-zA-Z_0-9+=,.@:\\/-]+");
    /**
     * The start and end characters plus a non-empty middle force at least three characters. Only
     * lowercase letters, digits and inner hyphens are allowed, so dots, underscores and uppercase
     * fail.
     */
    private static final Pattern PATTERN_BUCKET_NAME = Pattern.compile("[a-z0-9][a-z0-9-]+[a-z0-9]");
    private static final Pattern PATTERN_PREFIX = Pattern.compile("[a-zA-Z_0-9.-]*");

    private CrossAccountAccessBeanValidator() {}
    
    public static void validate(CrossAccountAccessBean bean) throws IllegalArgumentException {
        
        if (null == bean.getBucket() || bean.getBucket().trim().isEmpty()) {
            throw new IllegalArgumentException("bucket name is not specified");
        } else {
            // Lengths are checked on the trimmed name but the pattern runs on the raw one, so 'abc
            // ' passes the length checks and then fails as illegal format.
            if (bean.getBucket().trim().length() < 3) {
                throw new IllegalArgumentException("bucket name length less than 3");
            }
            if (bean.getBucket().trim().length() > 63) {
                throw new IllegalArgumentException("bucket name length more than 63");
            }
            if (!PATTERN_BUCKET_NAME.matcher(bean.getBucket()).matches()) {
                throw new IllegalArgumentException("bucket name has illegal format");
            }
        }
        
        if (null == bean.getExternalId() || bean.getExternalId().trim().isEmpty()) {
            throw new IllegalArgumentException("external ID is not specified");
        } else {
            if (bean.getExternalId().trim().length() < 2) {
                throw new IllegalArgumentException("external ID length less than 2");
            }
            if (bean.getExternalId().trim().length() > 100) {
                throw new IllegalArgumentException("external ID length more than 100");
            }
            if (!PATTERN_EXTERNAL_ID.matcher(bean.getExternalId()).matches()) {
                throw new IllegalArgumentException("external ID contains illegal symbols");
            }
        }
        
        // A null prefix skips these checks, and an empty one passes because the pattern allows
        // zero characters.
        if (null != bean.getPrefix()) {
            if (bean.getPrefix().trim().length() > 100) {
                throw new IllegalArgumentException("prefix length more than 100");
            }
            if (!PATTERN_PREFIX.matcher(bean.getPrefix()).matches()) {
                throw new IllegalArgumentException("prefix contains illegal symbols");
            }
        }
        
        if (null == bean.getRoleArn() || bean.getRoleArn().trim().isEmpty()) {
            throw new IllegalArgumentException("role ARN is not specified");
        } else {
            if (!PATTERN_ARN_ROLE.matcher(bean.getRoleArn()).matches()) {
                throw new IllegalArgumentException("role ARN wrong format");
            }
        }
        
    }
}
