/*
 * Describes a deployable artifact by group, artifact id and version, its artifact, task and
 * service types and a compatibility version, and exposes its content as a stream that Jackson
 * serialization skips.
 */
package org.talend.ipaas.rt.dsrunner.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.io.InputStream;

import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.artifact.ServiceType;

public interface ESBArtifact {

    String getGroupId();

    String getArtifactId();

    String getVersion();

    ArtifactType getArtifactType();

    JobType getTaskType();

    ServiceType getDataServiceType();

    String getCompatibilityVersion();

    @JsonIgnore
    InputStream getAsStream() throws IOException;


}
