/*
 * Unchecked exception that can be built with or without a cause, so methods need not declare it in
 * a throws clause.
 */
package org.talend.ipaas.rt.flow.controller;

public class JobServerUnrecoverableException extends RuntimeException {

    private static final long serialVersionUID = 7253269930634171590L;

    public JobServerUnrecoverableException() {
        super();
    }

    public JobServerUnrecoverableException(Throwable cause) {
        super(cause);
    }

}
