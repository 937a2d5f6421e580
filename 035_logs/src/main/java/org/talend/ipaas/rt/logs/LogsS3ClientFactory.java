package org.talend.ipaas.rt.logs;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * Builds the S3 client that LogsReactor uploads with (blueprint logs.xml, which cannot name the SDK's nested
 * endpoint class): the storage's URL, path-style, signed with one access key.
 */
public final class LogsS3ClientFactory {

    private LogsS3ClientFactory() {
    }

    public static AmazonS3 create(String targetUrl, String region, String accessKey, String secretKey) {
        // Path-style access puts the bucket in the URL path instead of the host name. This way a
        // storage reached at a plain URL works without a DNS name per bucket.
        return AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(targetUrl, region))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
                .withPathStyleAccessEnabled(true)
                .build();
    }
}
