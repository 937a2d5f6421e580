/*
 * Immutable category holding a named group of applications, created by Jackson from the JSON that
 * Categorization reads. The constructor validates id and name, rejects two applications with the
 * same id, trims the text fields and wraps the list read-only. Lookups scan that list in order and
 * return null when nothing matches.
 */
package org.talend.ipaas.model.metadata.action;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Category implements Serializable {

    private static final long serialVersionUID = 2048078115344532288L;

    private final String id;

    private final String name;

    private final String description;

    private final List<Application> applications;

    public Category(@JsonProperty("id") String id, @JsonProperty("name") String name, @JsonProperty("description") String description, @JsonProperty("applications") List<Application> applications) {
        if (null == id || id.trim().isEmpty()) {
            throw new IllegalArgumentException("empty category id");
        }
        if (null == name || name.trim().isEmpty()) {
            throw new IllegalArgumentException("empty category name");
        }

        // The applications list must not be null, or size() throws NullPointerException before any
        // field is set.
        Set<String> idCheck = new HashSet<String>(applications.size());
        for (Application application : applications) {
            // Ids come already trimmed from Application, so they are compared exactly; with ids
            // "a", "b", "a" the third entry throws.
            String applicationId = application.getId();
            if (idCheck.contains(applicationId)) {
                throw new IllegalArgumentException("duplicate applications with id - " + applicationId + " - in category with id - " + id);
            }
            idCheck.add(applicationId);
        }

        this.id = id.trim();
        this.name = name.trim();
        this.description = (null == description || description.trim().isEmpty()) ? null : description.trim();

        // Callers that try to add or remove through getApplications get
        // UnsupportedOperationException.
        this.applications = Collections.unmodifiableList(applications);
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


    public List<Application> getApplications() {
        return applications;
    }

    public Application getApplication(String applicationId) {
        for (Application application : applications)
            if (application.getId().equals(applicationId))
                return application;
        return null;
    }

    public Application getApplicationByName(String applicationName) {
        for (Application application : applications)
            if (application.getName().equals(applicationName))
                return application;
        return null;
    }

    @Override
    public String toString() {
        StringBuffer sbuf = new StringBuffer("Category");
        sbuf.append(" {id: ").append(id);
        sbuf.append("; name: ").append(name);
        if (null != description)
            sbuf.append("; description: ").append(description);

        sbuf.append("; applications: [");
        // flag turns true after the first application, so "; " is written only between entries; an
        // empty list yields "applications: []".
        boolean flag = false;
        for (Application application : getApplications()) {
            if (flag)
                sbuf.append("; ");
            else
                flag = true;
            sbuf.append(application);
        }
        return sbuf.append("]}").toString();
    }
}
