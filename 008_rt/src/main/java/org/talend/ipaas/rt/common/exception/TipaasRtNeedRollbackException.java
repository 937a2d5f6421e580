/*
 * Unchecked subtype of TipaasRtException with the same four constructors, so callers can catch it
 * apart from other runtime failures or together with them.
 */
package org.talend.ipaas.rt.common.exception;

public class TipaasRtNeedRollbackException extends TipaasRtException {
    private static final long serialVersionUID = 2848478795617306660L;

    public TipaasRtNeedRollbackException() {
    }

    public TipaasRtNeedRollbackException(String message) {
        super(message);
    }

    public TipaasRtNeedRollbackException(Throwable cause) {
        super(cause);
    }

    public TipaasRtNeedRollbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
