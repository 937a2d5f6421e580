// Stand-in for the studio command line's command that logs on to a project of the workspace.
package org.talend.commandline.client.command;

public class LogonProjectCommand implements IJavaCommand {

    private final String name;

    private final String user;

    private final String password;

    private final boolean reload;

    public LogonProjectCommand(String name, String user, String password, boolean reload) {
        this.name = name;
        this.user = user;
        this.password = password;
        this.reload = reload;
    }

    @Override
    public String writeToString() {
        return "logonProject" + IJavaCommand.option("name", name) + IJavaCommand.option("user", user)
                + IJavaCommand.option("password", password) + (reload ? " -reload" : "");
    }
}
