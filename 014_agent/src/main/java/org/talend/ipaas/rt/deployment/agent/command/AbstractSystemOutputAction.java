/*
 * Shared console helpers that write messages and Karaf shell tables to standard output, plus the
 * log prefix used by the kill and shutdown commands.
 */
package org.talend.ipaas.rt.deployment.agent.command;

import org.apache.karaf.shell.support.table.ShellTable;

public abstract class AbstractSystemOutputAction {

    public static final String COMMAND_LOG_PREFIX = "graceful shutdown";

    protected void printMessage(String message) {
        System.out.println(message);
    }

    protected void printTable(ShellTable table) {
        table.print(System.out);
    }

    protected void printEmptyLine() {
        System.out.println();
    }
}
