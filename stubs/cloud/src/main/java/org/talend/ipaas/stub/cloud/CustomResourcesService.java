/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.Response;

import org.talend.ipaas.rt.common.rest.GenericExceptionMapper;
import org.talend.ipaas.rt.cr.CustomResources;
import org.talend.ipaas.rt.cr.CustomResourcesAdmin;
import org.talend.ipaas.rt.cr.exception.CustomResourcesAlreadyExistsException;
import org.talend.ipaas.rt.cr.exception.CustomResourcesException;
import org.talend.ipaas.rt.cr.exception.CustomResourcesNotFoundException;

/**
 * The custom resources service: the resources of each account, their content in the
 * {@link ObjectStore}. Creating and updating give a presigned upload URL, reading a presigned
 * download URL.
 */
public class CustomResourcesService implements CustomResources, CustomResourcesAdmin {

    private final ObjectStore objects;

    private final Set<String> resources = ConcurrentHashMap.newKeySet();

    CustomResourcesService(ObjectStore objects) {
        this.objects = objects;
    }

    @Override
    public URL addCustomResource(String accountId, String resourceId) throws CustomResourcesException {
        if (!resources.add(key(accountId, resourceId))) {
            throw new CustomResourcesAlreadyExistsException("custom resource " + resourceId + " already exists");
        }
        return objects.presignPut(key(accountId, resourceId), null, null);
    }

    @Override
    public URL updateCustomResource(String accountId, String resourceId) throws CustomResourcesException {
        return objects.presignPut(existing(accountId, resourceId), null, null);
    }

    @Override
    public URL getCustomResourceContent(String accountId, String resourceId) throws CustomResourcesException {
        return objects.presignGet(existing(accountId, resourceId));
    }

    @Override
    public void deleteCustomResource(String accountId, String resourceId) throws CustomResourcesException {
        String key = existing(accountId, resourceId);
        resources.remove(key);
        objects.remove(key);
    }

    private String existing(String accountId, String resourceId) throws CustomResourcesNotFoundException {
        String key = key(accountId, resourceId);
        if (!resources.contains(key)) {
            throw new CustomResourcesNotFoundException("custom resource " + resourceId + " not found");
        }
        return key;
    }

    private static String key(String accountId, String resourceId) {
        return "cr/" + accountId + "/" + resourceId;
    }

    /**
     * The service's errors on the wire: 404 for a resource not found, 500 for the others (with the
     * exception's class name where it is not the generic one).
     */
    static final class ErrorMapper extends GenericExceptionMapper {

        private static final Map<Integer, Class<? extends Exception>> MAP = Map.of(
                Response.Status.NOT_FOUND.getStatusCode(), CustomResourcesNotFoundException.class,
                Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CustomResourcesException.class);

        @Override
        protected Map<Integer, Class<? extends Exception>> getExceptionMap() {
            return MAP;
        }
    }
}
