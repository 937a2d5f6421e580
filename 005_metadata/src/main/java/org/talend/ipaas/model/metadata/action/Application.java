/*
 * Immutable value for one application, built by Jackson through the annotated constructor, which
 * rejects a null or blank id or name and stores every text field trimmed.
 */
package org.talend.ipaas.model.metadata.action;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Application implements Serializable {

    private static final long serialVersionUID = 6723701493149280084L;

    private final String id;

    private final String name;

    private final String description;

    public Application(@JsonProperty("id") String id, @JsonProperty("name") String name, @JsonProperty("description") String description) {
        if (null == id || id.trim().isEmpty()) {
            throw new IllegalArgumentException("empty application id");
        }
        if (null == name || name.trim().isEmpty()) {
            throw new IllegalArgumentException("empty application name");
        }


        this.id = id.trim();
        this.name = name.trim();
        // A description that is null or only whitespace, such as "   ", is stored as null, so
        // getDescription never returns blank text.
        this.description = (null == description || description.trim().isEmpty()) ? null : description.trim();

    }

    public String getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        StringBuffer sbuf = new StringBuffer("Application");
        sbuf.append(" {id: ").append(id);
        sbuf.append("; name: ").append(name);
        // Blank descriptions became null in the constructor, so the description part is left out
        // entirely rather than printed empty.
        if (null != description)
            sbuf.append("; description: ").append(description);
        return sbuf.append('}').toString();
    }
}
