/*
 * Checks the REST exception mappers both ways: toResponse turns an exception into a status and the
 * Exception header, and fromResponse rebuilds the exception from them. The data-transfer,
 * logs-transfer and container mappers are GenericExceptionMapper instances tested by full round
 * trips; the inventory mappers read the exception from the response body for the statuses they
 * handle, tested on mocked responses.
 */
package org.talend.ipaas.rt.common.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.talend.ipaas.rt.cms.ContainerManagementExceptionMapper;
import org.talend.ipaas.rt.cms.common.exception.ContainerExceedLimitException;
import org.talend.ipaas.rt.cms.common.exception.ContainerManagementException;
import org.talend.ipaas.rt.cms.common.exception.ContainerNotFoundException;
import org.talend.ipaas.rt.common.exception.TipaasRtException;
import org.talend.ipaas.rt.cr.exception.CustomResourcesAlreadyExistsException;
import org.talend.ipaas.rt.dts.exception.DataTransferException;
import org.talend.ipaas.rt.dts.exception.DataTransferExceptionMapper;
import org.talend.ipaas.rt.dts.exception.DataTransferForbiddenException;
import org.talend.ipaas.rt.lts.exception.LogsTransferException;
import org.talend.ipaas.rt.lts.exception.LogsTransferExceptionMapper;
import org.talend.ipaas.rt.lts.exception.LogsTransferForbiddenException;
import org.talend.ipaas.services.inventory.exception.InvalidTaskNameException;

class ExceptionMappersTest {

    private final GenericExceptionMapper dts = new DataTransferExceptionMapper();

    /** The exception goes out as its status and Exception header, and comes back as the same class and message. */
    private static void assertTravels(GenericExceptionMapper mapper, Exception e, int status) {
        // fromResponse gets only the built response, so class and message must both travel inside
        // it.
        Response response = mapper.toResponse(e);
        assertEquals(status, response.getStatus());
        Exception back = mapper.fromResponse(response);
        assertEquals(e.getClass(), back.getClass());
        assertEquals(e.getMessage(), back.getMessage());
    }

    @Test
    void eachServiceExceptionTravelsAsItsStatus() {
        assertTravels(dts, new DataTransferForbiddenException("denied"), 403);
        assertTravels(dts, new DataTransferException("failed"), 500);
        // A plain JDK IllegalArgumentException also travels, as 400, and comes back as the same
        // class.
        assertTravels(dts, new IllegalArgumentException("bad key"), 400);
        assertTravels(new LogsTransferExceptionMapper(), new LogsTransferForbiddenException("denied"), 403);
        assertTravels(new LogsTransferExceptionMapper(), new LogsTransferException("failed"), 500);
        GenericExceptionMapper cms = new ContainerManagementExceptionMapper();
        assertTravels(cms, new ContainerNotFoundException("no engine"), 404);
        assertTravels(cms, new ContainerExceedLimitException("too many"), 402);
        assertTravels(cms, new ContainerManagementException("failed"), 500);
        // an exception of no mapping travels by its class name, with a 500
        assertTravels(dts, new CustomResourcesAlreadyExistsException("exists"), 500);
    }

    @Test
    void unknownStatusOrForeignResponseIsLeftToTheDefault() {
        // A status with no mapping gives null even with the header set, leaving the response to
        // default handling.
        assertNull(dts.fromResponse(Response.status(404).header(GenericExceptionMapper.EXCEPTION_HEADER, "TIPAAS").build()));
        // A 500 without the header, as a proxy might send, also gives null.
        assertNull(dts.fromResponse(Response.serverError().entity("proxy error").build()));
        // A header naming a class that cannot be found still yields an exception, the generic
        // TipaasRtException.
        assertEquals(TipaasRtException.class, dts.fromResponse(Response.serverError()
                .header(GenericExceptionMapper.EXCEPTION_HEADER, "org.example.Gone").build()).getClass());
    }

    @Test
    void inventoryMappersReadTheBodyOfTheirStatuses() {
        Response serverError = response(500);
        // Two inventory exception classes share a simple name in different packages, so full names
        // tell apart which one each mapper reads.
        org.talend.ipaas.services.inventory.InventoryException failed = new org.talend.ipaas.services.inventory.InventoryException("failed");
        when(serverError.readEntity(org.talend.ipaas.services.inventory.InventoryException.class)).thenReturn(failed);
        // The client-side mapper reads the service's InventoryException from a 500 body and
        // returns the very object readEntity gave.
        assertEquals(failed, new org.talend.ipaas.services.inventory.client.impl.InventoryExceptionMapper().fromResponse(serverError));

        org.talend.ipaas.services.inventory.exception.InventoryExceptionMapper contract =
                new org.talend.ipaas.services.inventory.exception.InventoryExceptionMapper();
        // The other mapper reads InvalidTaskNameException for 409 and its own InventoryException
        // for 500.
        Response conflict = response(409);
        InvalidTaskNameException badName = new InvalidTaskNameException("bad name");
        when(conflict.readEntity(InvalidTaskNameException.class)).thenReturn(badName);
        assertEquals(badName, contract.fromResponse(conflict));
        org.talend.ipaas.services.inventory.exception.InventoryException other =
                new org.talend.ipaas.services.inventory.exception.InventoryException("failed");
        when(serverError.readEntity(org.talend.ipaas.services.inventory.exception.InventoryException.class)).thenReturn(other);
        assertEquals(other, contract.fromResponse(serverError));

        // Each mapper returns null for statuses it does not read: 404 here, and 409 for the
        // client-side one.
        assertNull(contract.fromResponse(response(404)));
        assertNull(new org.talend.ipaas.services.inventory.client.impl.InventoryExceptionMapper().fromResponse(response(409)));
    }

    private static Response response(int status) {
        // Only the status is stubbed; readEntity returns Mockito's default null unless a test
        // stubs it for one class.
        Response response = mock(Response.class);
        when(response.getStatus()).thenReturn(status);
        return response;
    }
}
