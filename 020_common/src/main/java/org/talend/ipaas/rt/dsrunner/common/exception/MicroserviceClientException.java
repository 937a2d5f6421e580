/*
 * Checked exception for failures when calling the microservice API; each constructor turns the
 * message and arguments into final text with slf4j's MessageFormatter, filling "{}" placeholders
 * in order, and attaches the cause when one is given. For example, format("Call to {} failed",
 * "svc") yields "Call to svc failed".
 */
package org.talend.ipaas.rt.dsrunner.common.exception;

import org.slf4j.helpers.MessageFormatter;

/**
 * An exception that may occurs when interacting with the microservice api.
 */
public class MicroserviceClientException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message goes to Exception unformatted, so any "{}" in it stays as written.
	 */
	public MicroserviceClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public MicroserviceClientException(String message, Object arg) {
		super(MessageFormatter.format(message, arg).getMessage());
	}

	public MicroserviceClientException(String message, Object arg1, Object arg2) {
		super(MessageFormatter.format(message, arg1, arg2).getMessage());
	}

	public MicroserviceClientException(String message, Object... args) {
		super(MessageFormatter.arrayFormat(message, args).getMessage());
	}

	public MicroserviceClientException(String message, Object arg, Throwable cause) {
		super(MessageFormatter.format(message, arg).getMessage(), cause);
	}

	public MicroserviceClientException(String message, Object arg1, Object arg2, Throwable cause) {
		super(MessageFormatter.format(message, arg1, arg2).getMessage(), cause);
	}

	public MicroserviceClientException(String message, Object[] args, Throwable cause) {
		super(MessageFormatter.arrayFormat(message, args).getMessage(), cause);
	}

}
