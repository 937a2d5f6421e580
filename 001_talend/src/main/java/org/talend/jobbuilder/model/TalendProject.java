package org.talend.jobbuilder.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A project folder of the command line workspace, with the names of the projects it references and
 * its level: the longer the chain of projects that reference it, the higher the level.
 */
public class TalendProject {

    private final File location;

    private final String name;

    private final List<String> references = new ArrayList<>();

    /**
     * The level is 0 until set; a project that no other project references keeps 0.
     */
    private int level;

    /**
     * @param name the project's name, or null for the folder's name
     */
    public TalendProject(File location, String name) {
        this.location = location;
        // A folder ws/A with a null name gives the project name "A".
        this.name = name != null ? name : location.getName();
    }

    public File getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    /**
     * This returns the live list, and callers add the referenced project names to it.
     */
    public List<String> getReferences() {
        return references;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
