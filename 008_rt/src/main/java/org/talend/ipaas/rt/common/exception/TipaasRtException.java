/*
 * Unchecked base exception with the four standard constructors; the rollback and serializer-parse
 * exceptions in this package extend it.
 */
package org.talend.ipaas.rt.common.exception;

public class TipaasRtException extends RuntimeException {

    private static final long serialVersionUID = -6237948968481336868L;

    public TipaasRtException() {
    }

    public TipaasRtException(String message) {
        super(message);
    }

    public TipaasRtException(Throwable cause) {
        super(cause);
    }

    public TipaasRtException(String message, Throwable cause) {
        super(message, cause);
    }
}
