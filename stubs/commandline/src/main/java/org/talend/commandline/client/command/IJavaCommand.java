// Stand-in for the studio command line's command type (outside code not to be had): a command is
// written as one script line, the form that both the server and a script file take.
package org.talend.commandline.client.command;

public interface IJavaCommand {

    String writeToString();

    static String option(String name, String value) {
        return value == null ? "" : " -" + name + " \"" + value + "\"";
    }
}
