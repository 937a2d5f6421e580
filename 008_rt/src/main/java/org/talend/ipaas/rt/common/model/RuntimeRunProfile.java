package org.talend.ipaas.rt.common.model;

import java.util.Collection;

/**
 * The run profile of a deployment as the cloud resolved it: its version and the JVM arguments for
 * the job's process.
 */
public class RuntimeRunProfile {

    /**
     * Boxed, so a version that was never set is null rather than 0.
     */
    private Integer version;

    private Collection<String> jvmArguments;

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Collection<String> getJvmArguments() {
        return jvmArguments;
    }

    /**
     * Kept by reference; may be null.
     */
    public void setJvmArguments(Collection<String> jvmArguments) {
        this.jvmArguments = jvmArguments;
    }
}
