/*
 * Turns pairing-service error responses into exceptions for the REST client. A response carrying
 * an "Exception" header is logged and becomes a PairingServiceException whose message is the
 * response body. A response without that header yields null, leaving it to the client's other
 * handling.
 */
package org.talend.ipaas.rt.pairing.client;

import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.ResponseExceptionMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.pairing.PairingServiceException;

/**
 * Maps error responses carrying an Exception header to a PairingServiceException.
 *
 */
public class PairingServiceExceptionMapper implements ResponseExceptionMapper<Exception> {

    private static final Logger LOG = LoggerFactory.getLogger(PairingServiceExceptionMapper.class);

    @Override
    public Exception fromResponse(Response response) {
        String exceptionHeader = response.getHeaderString("Exception");
        if (null != exceptionHeader) {
            // The "TIPAAS" value only changes the log label; any header value gives the same
            // exception type.
            boolean pairingException = "TIPAAS".equals(exceptionHeader);
            // The message is null when the body is absent or unreadable. A status 500 with no
            // body, for example, logs "<no error message>" and gives an exception with a null
            // message.
            String errorMessage = readErrorMessage(response);
            LOG.error("{} error response received with status {} - {}",
                    pairingException ? "pairing service" : "unexpected ["+exceptionHeader+"]",
                    response.getStatus(), null == errorMessage ? "<no error message>" : errorMessage);
            return new PairingServiceException(errorMessage);
        }
        return null;
    }

    private String readErrorMessage(Response response) {
        String errorMessage = null;
        if (response.hasEntity()) {
            try {
                errorMessage = response.readEntity(String.class);
            }
            catch (Throwable t) {
                LOG.error("cannot read exception message from error response with status {}", response.getStatus(), t);
            }
        }
        return errorMessage;
    }

}
