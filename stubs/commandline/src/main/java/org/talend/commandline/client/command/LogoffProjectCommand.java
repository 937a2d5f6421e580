// Stand-in for the studio command line's command that logs off the current project.
package org.talend.commandline.client.command;

public class LogoffProjectCommand implements IJavaCommand {

    @Override
    public String writeToString() {
        return "logoffProject";
    }
}
