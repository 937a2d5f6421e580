/*
 * Lists the engines a run can target, each with a display title and a tmcEngine flag, with helpers
 * grouping them into remote and cloud kinds. The JSON form is the constant name, which is read
 * back ignoring case.
 */
package org.talend.ipaas.model.metadata.execution;

public enum Destination {

    CLOUD("Cloud Engine", true),
    CLOUD_EXCLUSIVE("Cloud Exclusive Engine", true),
    CLOUD_SANDBOX("Cloud Sandbox Engine", true),
    REMOTE_ENGINE("Remote Engine", true),
    REMOTE_ENGINE_CLUSTER("Remote Engine Cluster", true),
    /**
     * The only destination whose tmcEngine flag is false.
     */
    ELASTIC_ENGINE("Elastic Engine", false);

    private final String title;

    private final boolean tmcEngine;

    Destination(String title, boolean isTmcEngine) {
        this.title = title;
        this.tmcEngine = isTmcEngine;
    }

    public String getTitle() {
        return title;
    }

    public boolean isTmcEngine() {
        return tmcEngine;
    }

    /**
     * True for both remote-engine kinds, so a cluster also counts as a remote engine.
     */
    public boolean isRE() {
        return this == REMOTE_ENGINE || this == REMOTE_ENGINE_CLUSTER;
    }

    public boolean isRECluster() {
        return this == REMOTE_ENGINE_CLUSTER;
    }

    public boolean isCloudEngine() {
        return this == CLOUD || this == CLOUD_EXCLUSIVE || this == CLOUD_SANDBOX;
    }

    /**
     * The form written in JSON messages: the constant's name.
     */
    public String getJsonValue() {
        return name();
    }

    /**
     * Reads the JSON form back, ignoring case.
     *
     * @throws IllegalArgumentException for a value that names no destination
     */
    public static Destination fromString(String value) {
        // Compares against name() ignoring case, so "remote_engine" gives REMOTE_ENGINE. A null
        // value matches nothing and ends in the exception.
        for (Destination destination : values()) {
            if (destination.getJsonValue().equalsIgnoreCase(value)) {
                return destination;
            }
        }
        throw new IllegalArgumentException("Unknown destination: " + value);
    }
}
