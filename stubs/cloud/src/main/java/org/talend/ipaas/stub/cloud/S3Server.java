/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine. The S3 server itself is the real s3proxy (org.gaul:s3proxy) on a jclouds blob store.
 */
package org.talend.ipaas.stub.cloud;

import java.net.URI;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.TransientApiMetadata;
import org.jclouds.filesystem.FilesystemApiMetadata;

/**
 * The S3 bucket the engine uploads its cloud logs to (035): s3proxy on 127.0.0.1, path-style, accepting one
 * access key (AWS signature V2 or V4). Objects live in memory, or in a folder when one is given.
 */
final class S3Server implements AutoCloseable {

    private final BlobStoreContext context;

    private final S3Proxy proxy;

    /**
     * @param dir the folder of the filesystem backend; null or empty keeps the objects in memory
     */
    S3Server(int port, String accessKey, String secretKey, String bucket, String dir) throws Exception {
        boolean inMemory = null == dir || dir.isBlank();
        Properties overrides = new Properties();
        if (!inMemory) {
            overrides.setProperty("jclouds.filesystem.basedir", dir);
        }
        context = ContextBuilder.newBuilder(inMemory ? new TransientApiMetadata() : new FilesystemApiMetadata()).credentials(accessKey, secretKey)
                .overrides(overrides).build(BlobStoreContext.class);
        context.getBlobStore().createContainerInLocation(null, bucket);
        proxy = S3Proxy.builder().blobStore(context.getBlobStore()).endpoint(URI.create("http://127.0.0.1:" + port))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, accessKey, secretKey).build();
        proxy.start();
    }

    int getPort() {
        return proxy.getPort();
    }

    @Override
    public void close() throws Exception {
        proxy.stop();
        context.close();
    }
}
