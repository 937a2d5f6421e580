/*
 * Unchecked exception thrown when the Gson serializer cannot parse input; a catch of
 * TipaasRtException also catches it.
 */
package org.talend.ipaas.rt.common.exception;

public class TipaasSerializerParseException extends TipaasRtException {
	private static final long serialVersionUID = 1L;

	public TipaasSerializerParseException() {
	}

	public TipaasSerializerParseException(String message) {
		super(message);
	}

	public TipaasSerializerParseException(Throwable cause) {
		super(cause);
	}

	public TipaasSerializerParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
