// Stand-in for the studio command line's command that opens the local workspace.
package org.talend.commandline.client.command;

public class InitLocalCommand implements IJavaCommand {

    @Override
    public String writeToString() {
        return "initLocal";
    }
}
