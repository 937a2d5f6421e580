/*
 * Gives the generic REST exception mapper a table that pairs HTTP status codes with exception
 * types specific to data transfer.
 */
package org.talend.ipaas.rt.dts.exception;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.talend.ipaas.rt.common.rest.GenericExceptionMapper;

public class DataTransferExceptionMapper extends GenericExceptionMapper {

    /**
     * Double-brace initialization builds an anonymous HashMap subclass once, when the class loads,
     * and every call shares that instance.
     */
    private static final Map<Integer, Class<? extends Exception>> MAP =
            new HashMap<Integer, Class<? extends Exception>>() {

                {
                    // Status 403 pairs with the forbidden subtype.
                    put(Response.Status.FORBIDDEN.getStatusCode(), DataTransferForbiddenException.class);
                    put(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), DataTransferException.class);
                }
            };

    @Override
    protected Map<Integer, Class<? extends Exception>> getExceptionMap() {
        return MAP;
    }
}
