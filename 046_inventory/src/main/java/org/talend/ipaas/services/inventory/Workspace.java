package org.talend.ipaas.services.inventory;

/**
 * A workspace of the inventory, where actions are published.
 */
public class Workspace {

    /**
     * Both fields stay null until set.
     */
    private String id;

    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
