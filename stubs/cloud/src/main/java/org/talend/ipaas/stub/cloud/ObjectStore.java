/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * The cloud's object storage, in memory: the services hand out presigned URLs of it, one per key
 * and method. A PUT stores the body after checking it against the MD5 and size the URL was signed
 * with and against its own {@code Content-MD5}; a GET serves the bytes.
 */
@javax.ws.rs.Path("/objects")
public class ObjectStore {

    private final String baseUrl;

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    /** What each URL token allows: the method, the key, and for a PUT the expected MD5 and size. */
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();

    private static final class Grant {
        final String method;
        final String key;
        final String md5;
        final Long size;

        Grant(String method, String key, String md5, Long size) {
            this.method = method;
            this.key = key;
            this.md5 = md5;
            this.size = size;
        }
    }

    ObjectStore(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * A URL on which one PUT of the key is allowed; md5 (base64) and size, where not null, are what
     * the body must match.
     */
    URL presignPut(String key, String md5, Long size) {
        return presign(new Grant("PUT", key, md5, size));
    }

    URL presignGet(String key) {
        return presign(new Grant("GET", key, null, null));
    }

    private URL presign(Grant grant) {
        String token = UUID.randomUUID().toString();
        // The grant is never removed or timed out, so the URL works for as long as the process
        // runs, unlike an S3 presigned URL, which expires.
        grants.put(token, grant);
        try {
            return UriBuilder.fromUri(baseUrl).path(grant.key).queryParam("token", token).build().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean exists(String key) {
        return objects.containsKey(key);
    }

    void put(String key, byte[] bytes) {
        objects.put(key, bytes);
    }

    void move(String from, String to) {
        objects.put(to, objects.remove(from));
    }

    void remove(String key) {
        objects.remove(key);
    }

    @PUT
    @javax.ws.rs.Path("{key: .+}")
    public Response put(@PathParam("key") String key, @QueryParam("token") String token,
            @HeaderParam("Content-MD5") String contentMd5, byte[] body) {
        Grant grant = grants.get(String.valueOf(token));
        if (grant == null || !"PUT".equals(grant.method) || !grant.key.equals(key)) {
            return error(Response.Status.FORBIDDEN, "AccessDenied: the URL does not allow this upload");
        }
        if (grant.md5 != null && !grant.md5.equals(contentMd5)) {
            return error(Response.Status.FORBIDDEN, "SignatureDoesNotMatch: Content-MD5 is not the signed one");
        }
        if (contentMd5 != null && !contentMd5.equals(md5(body))) {
            return error(Response.Status.BAD_REQUEST, "BadDigest: Content-MD5 does not match the body");
        }
        if (grant.size != null && grant.size != body.length) {
            return error(Response.Status.BAD_REQUEST, "the body has " + body.length + " bytes, not " + grant.size);
        }
        objects.put(key, body);
        return Response.ok().build();
    }

    @GET
    @javax.ws.rs.Path("{key: .+}")
    public Response get(@PathParam("key") String key, @QueryParam("token") String token) {
        Grant grant = grants.get(String.valueOf(token));
        if (grant == null || !"GET".equals(grant.method) || !grant.key.equals(key)) {
            return error(Response.Status.FORBIDDEN, "AccessDenied: the URL does not allow this download");
        }
        byte[] body = objects.get(key);
        if (body == null) {
            return error(Response.Status.NOT_FOUND, "NoSuchKey: " + key);
        }
        return Response.ok(body, MediaType.APPLICATION_OCTET_STREAM).build();
    }

    static String md5(byte[] bytes) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response error(Response.Status status, String message) {
        // Plain text here, where S3 answers errors with an XML document.
        return Response.status(status).type(MediaType.TEXT_PLAIN).entity(message).build();
    }
}
