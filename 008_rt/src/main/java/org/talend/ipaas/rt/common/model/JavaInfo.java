package org.talend.ipaas.rt.common.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The Java that runs the engine, its jobs or its microservices, from the java.version, java.vendor
 * and java.vm.name properties of that JVM. Any of them may be null when it could not be read.
 */
@Schema(description = "Java information")
public final class JavaInfo {

    /**
     * Kept as the text that was read and never parsed, so any version format fits.
     */
    private final String javaVersion;
    private final String javaVendor;
    private final String javaVmName;

    /**
     * Jackson builds the object through this constructor by property name, so the fields can stay
     * final with no setters; a missing property gives null.
     */
    @JsonCreator
    public JavaInfo(@JsonProperty("javaVersion") String javaVersion, @JsonProperty("javaVendor") String javaVendor,
            @JsonProperty("javaVmName") String javaVmName) {
        this.javaVersion = javaVersion;
        this.javaVendor = javaVendor;
        this.javaVmName = javaVmName;
    }

    @Schema(description = "Java version")
    public String getJavaVersion() {
        return javaVersion;
    }

    @Schema(description = "Java vendor")
    public String getJavaVendor() {
        return javaVendor;
    }

    @Schema(description = "Java VM name")
    public String getJavaVmName() {
        return javaVmName;
    }

    @Override
    public String toString() {
        return "JavaInfo(javaVersion=" + javaVersion + ", javaVendor=" + javaVendor + ", javaVmName=" + javaVmName + ")";
    }
}
