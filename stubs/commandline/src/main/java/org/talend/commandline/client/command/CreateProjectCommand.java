// Stand-in for the studio command line's command that creates a project in the workspace.
package org.talend.commandline.client.command;

public class CreateProjectCommand implements IJavaCommand {

    private final String name;

    private final String description;

    private final String language;

    private final String author;

    public CreateProjectCommand(String name, String description, String language, String author) {
        this.name = name;
        this.description = description;
        this.language = language;
        this.author = author;
    }

    @Override
    public String writeToString() {
        return "createProject" + IJavaCommand.option("name", name) + IJavaCommand.option("description", description)
                + IJavaCommand.option("language", language) + IJavaCommand.option("author", author);
    }
}
