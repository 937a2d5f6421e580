/*
 * Translates exceptions to and from JAX-RS error responses. toResponse finds a status for the
 * exact exception class, first in the subclass map and then in the built-in map, and sets the
 * Exception header to TIPAAS; an unmapped class gets 500 with its class name in the header.
 * fromResponse reverses this and builds the exception from the body text.
 */
package org.talend.ipaas.rt.common.rest;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.cxf.jaxrs.client.ResponseExceptionMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.common.exception.TipaasRtException;

public abstract class GenericExceptionMapper implements ExceptionMapper<Exception>, ResponseExceptionMapper<Exception> {
	public static final String EXCEPTION_HEADER = "Exception";
	public static final String SERVICE_EXCEPTION_VALUE = "TIPAAS";
	private static final Logger LOG = LoggerFactory.getLogger(GenericExceptionMapper.class);
	/**
	 * Fallback consulted after the subclass map: only status 400 mapped to
	 * IllegalArgumentException.
	 */
	private final Map<Integer, Class<? extends Exception>> genericExceptionMap;

	public GenericExceptionMapper() {
		this.genericExceptionMap = Collections.singletonMap(Response.Status.BAD_REQUEST.getStatusCode(), IllegalArgumentException.class);
	}

	protected abstract Map<Integer, Class<? extends Exception>> getExceptionMap();

	public final Response toResponse(Exception e) {
		Class<?> exceptionClass = e.getClass();
		// Lookup compares class identity, not instanceof, so a NumberFormatException falls through
		// both maps and gives 500 with the header java.lang.NumberFormatException.
		Integer status = getStatusCode(this.getExceptionMap(), exceptionClass);
		String exceptionValue = SERVICE_EXCEPTION_VALUE;
		if (null == status) {
			status = getStatusCode(this.genericExceptionMap, exceptionClass);
		}

		if (null == status) {
			status = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
			exceptionValue = exceptionClass.getName();
			// Unmapped classes under org.talend. are logged by name only; any other class is
			// logged with its stack trace.
			if (exceptionValue.startsWith("org.talend.")) {
				LOG.error("exception without mapping caught for service error response - {}", exceptionValue);
			} else {
				LOG.error("unexpected exception caught for service error response - " + exceptionValue, e);
			}
		}

		return this.buildResponse(e, status, exceptionValue);
	}

	protected Response buildResponse(Exception e, Integer status, String exceptionValue) {
		return Response.status(status).type("text/plain").header(EXCEPTION_HEADER, exceptionValue).entity(e.getMessage()).build();
	}

	public final Exception fromResponse(Response response) {
		String exceptionHeader = response.getHeaderString(EXCEPTION_HEADER);
		// Without the Exception header no exception is built and null is returned.
		if (null == exceptionHeader) {
			return null;
		} else {
			String exceptionName = "<NA>";

			try {
				Class<? extends Exception> exceptionClass = null;
				if (SERVICE_EXCEPTION_VALUE.equals(exceptionHeader)) {
					int status = response.getStatus();
					// The subclass map wins; a status that neither map knows, such as 404, yields
					// null below.
					exceptionClass = this.getExceptionMap().getOrDefault(status, this.genericExceptionMap.get(status));
				} else {
					// A name that cannot be loaded or is not an Exception ends in the
					// ClassNotFoundException and ClassCastException branch, where exceptionName is
					// still <NA>.
					exceptionClass = Class.forName(exceptionHeader).asSubclass(Exception.class);
					LOG.warn("unexpected exception {} received in error response with status {}", exceptionHeader, response.getStatus());
				}

				if (exceptionClass == null) {
					return null;
				}

				// Recorded before construction so the catch blocks can log which class failed.
				exceptionName = exceptionClass.getName();
				return this.buildException(response, exceptionClass);
			} catch (ClassNotFoundException | ClassCastException classEx) {
				LOG.warn("cannot get exception class by name '{}' for error response with status {}: {}", new Object[]{exceptionName, response.getStatus(), classEx.getMessage()});
				return new TipaasRtException("Failed to read exception " + exceptionName + " from response", classEx);
			} catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException insEx) {
				LOG.warn("cannot instantiate exception class '{}' for error response with status {} and {} payload: {}", new Object[]{exceptionName, response.getStatus(), response.hasEntity() ? "with" : "no", insEx.getMessage()});
				return new TipaasRtException("Failed to read exception " + exceptionName + " from response", insEx);
			} catch (Exception ex) {
				LOG.warn("error in '{}'(String) constructor for error response with status {} and {} payload: {}", new Object[]{exceptionName, response.getStatus(), response.hasEntity() ? "with" : "no", ex});
				return new TipaasRtException("Failed to read exception " + exceptionName + " from response", ex);
			}
		}
	}

	/**
	 * Requires a public constructor taking one String; the body, or null when there is none,
	 * becomes the message, and a class without that constructor raises NoSuchMethodException.
	 */
	protected Exception buildException(Response response, Class<? extends Exception> exceptionClass) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		String entity = response.hasEntity() ? response.readEntity(String.class) : null;
		return exceptionClass.getConstructor(String.class).newInstance(entity);
	}

	/**
	 * Linear scan returning the first status whose class is identical; if two statuses map to one
	 * class, the map's iteration order decides.
	 */
	private static Integer getStatusCode(Map<Integer, Class<? extends Exception>> exceptionMap, Class<?> exceptionClass) {
		for (Map.Entry<Integer, Class<? extends Exception>> entry : exceptionMap.entrySet()) {
			if (exceptionClass == entry.getValue()) {
				return entry.getKey();
			}
		}

		return null;
	}
}
