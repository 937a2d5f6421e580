/*
 * Unchecked exception that wraps the throwable passed to its only constructor.
 */
package org.talend.ipaas.rt.flow.controller;

public class LostJobArtifactException extends RuntimeException {

    private static final long serialVersionUID = -3017418723078804692L;

    public LostJobArtifactException(Throwable origin) {
        super(origin);
    }

}
