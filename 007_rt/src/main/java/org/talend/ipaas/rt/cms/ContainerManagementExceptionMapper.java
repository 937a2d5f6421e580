/*
 * Supplies the table of HTTP status codes and exception classes that the inherited
 * GenericExceptionMapper reads through getExceptionMap.
 */
package org.talend.ipaas.rt.cms;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.talend.ipaas.rt.cms.common.exception.ContainerExceedLimitException;
import org.talend.ipaas.rt.cms.common.exception.ContainerManagementException;
import org.talend.ipaas.rt.cms.common.exception.ContainerNotFoundException;
import org.talend.ipaas.rt.common.rest.GenericExceptionMapper;

public class ContainerManagementExceptionMapper extends GenericExceptionMapper {
    
    /**
     * Built once, when the class loads, by a double-brace initializer (an anonymous HashMap
     * subclass, hence the serial warning); each status code keys exactly one exception class.
     */
    @SuppressWarnings("serial")
    private static final Map<Integer, Class<? extends Exception>> MAP = new HashMap<Integer, Class<? extends Exception>>() {
        {
            put(Response.Status.NOT_FOUND.getStatusCode(), ContainerNotFoundException.class);
            put(Response.Status.PAYMENT_REQUIRED.getStatusCode(), ContainerExceedLimitException.class);
            put(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ContainerManagementException.class);
        }
    };

    /**
     * Returns the shared static map itself, so any change made through it affects every instance.
     */
    protected Map<Integer, Class<? extends Exception>> getExceptionMap() {
        return MAP;
    }

}
