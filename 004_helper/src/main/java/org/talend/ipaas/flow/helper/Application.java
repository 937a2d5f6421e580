/*
 * Entry point that runs the archiver command through picocli on the given arguments and exits the
 * JVM with the exit code it returns.
 */
package org.talend.ipaas.flow.helper;

import org.talend.ipaas.flow.helper.service.ArchiverService;

import picocli.CommandLine;

public class Application {

    public static void main(String... args) {
        CommandLine commandLine = new CommandLine(new ArchiverService());
        int exitCode = commandLine.execute(args);
        System.exit(exitCode);
    }
}
