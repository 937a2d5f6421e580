/*
 * Reports how one job run ended. It gives three status flags, an exit code, output and error text,
 * and a reject file path.
 */
package org.talend.ipaas.rt.flow.controller;

import java.io.IOException;
import java.nio.file.Path;

public interface JobExecution {

    boolean isStoppedWithError();

    boolean isUnableToRun();

    boolean isKilled();

    String getOutputMessage() throws IOException;

    String getErrorMessage() throws IOException;

    Integer getExitCode();

    Path getFileReject();

}
