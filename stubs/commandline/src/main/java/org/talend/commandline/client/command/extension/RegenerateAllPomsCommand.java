// Stand-in for the studio command line's command that writes the Maven poms of the current project.
package org.talend.commandline.client.command.extension;

import org.talend.commandline.client.command.IJavaCommand;

public class RegenerateAllPomsCommand implements IJavaCommand {

    private final String itemFilter;

    public RegenerateAllPomsCommand(String itemFilter) {
        this.itemFilter = itemFilter;
    }

    @Override
    public String writeToString() {
        return "regenerateAllPoms" + IJavaCommand.option("filter", itemFilter);
    }

    @Override
    public String toString() {
        return writeToString();
    }
}
