/*
 * Supplies the HTTP status to exception table for the generic REST exception mapper, so a 403
 * response becomes DataTransferForbiddenException and a 500 becomes DataTransferException; other
 * statuses have no entry here.
 */
package org.talend.ipaas.rt.dts.exception;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.talend.ipaas.rt.common.rest.GenericExceptionMapper;

public class DataTransferExceptionMapper extends GenericExceptionMapper {

    private static final Map<Integer, Class<? extends Exception>> MAP = new HashMap<>();

    static {
        MAP.put(Response.Status.FORBIDDEN.getStatusCode(), DataTransferForbiddenException.class);
        MAP.put(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), DataTransferException.class);
    }

    @Override
    protected Map<Integer, Class<? extends Exception>> getExceptionMap() {
        return MAP;
    }

}
