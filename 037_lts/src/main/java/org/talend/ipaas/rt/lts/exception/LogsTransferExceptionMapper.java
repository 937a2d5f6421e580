/*
 * Supplies GenericExceptionMapper, through getExceptionMap, with a fixed table from HTTP status
 * code to exception class.
 */
package org.talend.ipaas.rt.lts.exception;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.talend.ipaas.rt.common.rest.GenericExceptionMapper;

/**
 * Logs transfer exception mapper.
 * 
 */
public class LogsTransferExceptionMapper extends GenericExceptionMapper {

    /**
     * Built once with double-brace initialization as an anonymous HashMap subclass;
     * getExceptionMap hands out this same mutable instance on each call.
     */
    private static final Map<Integer, Class<? extends Exception>> MAP = new HashMap<Integer, Class<? extends Exception>>() {
        {
            put(Response.Status.FORBIDDEN.getStatusCode(), LogsTransferForbiddenException.class); // 403
            put(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), LogsTransferException.class); // 500
        }
    };
    @Override
    protected Map<Integer, Class<? extends Exception>> getExceptionMap() {
        return MAP;
    }

}
