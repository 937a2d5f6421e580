/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.talend.ipaas.rt.common.rest.GenericExceptionMapper;
import org.talend.ipaas.rt.pairing.PairingServiceException;

/**
 * The pairing service's errors in the project's protocol: a PairingServiceException is a 404 (no such
 * engine or key), a wrong argument a 400, each with the header {@code Exception: TIPAAS} and the
 * message as text.
 */
final class PairingExceptionMapper extends GenericExceptionMapper {

    @Override
    protected Map<Integer, Class<? extends Exception>> getExceptionMap() {
        return Map.of(Response.Status.NOT_FOUND.getStatusCode(), PairingServiceException.class);
    }
}
