/*
 * Carries the details of one flow execution on top of the inherited activity fields, and every
 * field declared here is transient. The deployment phase can be set directly or moved through
 * changeDeploymentPhase, which checks the move against a table of allowed previous phases. Setting
 * the artifact URL also splits its scheme-specific part into group id, artifact id and version.
 * getExecutionIdentity builds a key from the inherited flow id, version and execution id, and
 * getAsStream opens the artifact URL for reading.
 */
package org.talend.ipaas.engine;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import lombok.Getter;
import lombok.Setter;

import org.talend.ipaas.rt.common.model.EsbClusterTaskHandlingInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.flow.controller.FlowExecutionInfo;

public class FlowDeployInfo extends FlowActivityInfo implements FlowExecutionInfo {
    public static final String ZIP = "zip";
    /**
     * Maps each target phase to the phases it may be entered from. An empty list means the phase
     * may only be entered while no phase is set yet.
     */
    private static final Map<DeploymentPhase, Collection<DeploymentPhase>> ALLOWED_PREVIOUS_PHASES = new EnumMap<>(DeploymentPhase.class);

    static {
        ALLOWED_PREVIOUS_PHASES.put(DeploymentPhase.PREPARING, Collections.emptyList());
        ALLOWED_PREVIOUS_PHASES.put(DeploymentPhase.DEPLOYING, Collections.singletonList(DeploymentPhase.PREPARING));
        ALLOWED_PREVIOUS_PHASES.put(DeploymentPhase.EXECUTING, Collections.singletonList(DeploymentPhase.DEPLOYING));
        // TERMINATING can follow any of the other three phases, but not itself and not an unset
        // phase.
        ALLOWED_PREVIOUS_PHASES.put(DeploymentPhase.TERMINATING, EnumSet.of(DeploymentPhase.PREPARING, DeploymentPhase.DEPLOYING, DeploymentPhase.EXECUTING));
    }

    /**
     * Null until first set, either unchecked through setDeploymentPhase or checked through
     * changeDeploymentPhase.
     */
    @Getter
    private transient DeploymentPhase deploymentPhase;

    @Getter
    @Setter
    private transient Map<String, String> customResources;

    @Getter
    @Setter
    private transient String flowName;

    @Getter
    @Setter
    private transient String workspaceName;

    /**
     * The URL of the Flow Artifact
     */
    @Deprecated
    @Getter
    private transient URI flowArtifactURL;

    @Getter
    private transient URI artifactURL;

    @Getter
    @Setter
    private transient Map<String, String> mdc;

    @Getter
    @Setter
    private transient String runAsUser;

    @Getter
    @Setter
    private transient List<String> jobContextMetricInfo;

    @Getter
    @Setter
    private transient String environmentId;

    @Getter
    @Setter
    private transient String environmentName;

    @Getter
    @Setter
    private transient Integer countOfAttempts;

    @Getter
    @Setter
    private transient String remoteEngineName;

    @Getter
    @Setter
    private transient Integer rejectedRows;

    @Getter
    @Setter
    private transient String planExecutionStepId;

    @Getter
    @Setter
    private transient String compatibilityVersion;

    /**
     * context
     */
    @Getter
    @Setter
    private transient Map<String, String> context;

    @Getter
    @Setter
    private transient Collection<String> jvmArgs;

    /*internal fields used for runtime processing*/
    @Getter
    private transient String groupId;

    @Getter
    private transient String artifactId;

    @Getter
    private transient String version;

    @Getter
    @Setter
    private transient EsbClusterTaskHandlingInfo esbTaskDeploymentContinuationData;

    @JsonIgnore
    public ExecutionIdentity getExecutionIdentity() {
        // Throws IllegalArgumentException if any inherited id or version is blank, so call it only
        // after those fields are filled in.
        return new ExecutionIdentity(getFlowId(), getFlowVersion(), getFlowExecutionId());
    }

    public void setDeploymentPhase(DeploymentPhase switchTo) {
        // Accepts any value, including null, without consulting the transition table.
        deploymentPhase = switchTo;
    }

    public void changeDeploymentPhase(DeploymentPhase switchTo) throws IllegalArgumentException {
        // Every enum constant has an entry, so this is null only when switchTo itself is null.
        final Collection<DeploymentPhase> allowedPhases = ALLOWED_PREVIOUS_PHASES.get(switchTo);
        if (null == allowedPhases) {
            throw new IllegalArgumentException("Unknown deployment phase " + switchTo);
        }
        // && binds tighter than ||, so PREPARING is reached only from an unset phase and other
        // targets only from listed phases. For example, moving from unset to DEPLOYING fails
        // because [PREPARING] lacks null, while EXECUTING to TERMINATING passes.
        if (allowedPhases.isEmpty() && deploymentPhase == null || allowedPhases.contains(deploymentPhase)) {
            deploymentPhase = switchTo;
        } else {
            throw new IllegalArgumentException("Cannot switch from phase " + (deploymentPhase == null ? "<not-set>" : deploymentPhase) + " to " + switchTo);
        }
    }

    public void setFlowArtifactURL(String flowArtifactURL) {
        if (null != flowArtifactURL) {
            // Null keeps the previous value, and malformed text makes URI.create throw
            // IllegalArgumentException.
            this.flowArtifactURL = URI.create(flowArtifactURL);
        }
    }

    private void initArtifactMavenIdentifiers(URI mavenUri) {
        // For example, mvn:org.acme/flow-a/1.0 yields org.acme, flow-a and 1.0. Tokens after the
        // third are ignored, and fewer than three throw NoSuchElementException.
        StringTokenizer st = new StringTokenizer(mavenUri.getSchemeSpecificPart(), "/");
        groupId = st.nextToken();
        artifactId = st.nextToken();
        version = st.nextToken();
    }

    public void setArtifactURL(String artifactURL) {
        if (null != artifactURL) {
            this.artifactURL = URI.create(artifactURL);

            // The URI is stored before parsing, so it stays set even if the coordinates cannot be
            // extracted.
            initArtifactMavenIdentifiers(this.artifactURL);
        }
    }

    @JsonIgnore
    public String getJobLogLevel() {
        // Returns the enum constant name of the inherited log level, or null when it is unset.
        return this.getLogLevel() != null ? this.getLogLevel().name() : null;
    }

    @JsonIgnore
    public boolean isESB() {
        // Any non-null artifact type counts as ESB.
        return null != this.getArtifactType();
    }

    @JsonIgnore
    public InputStream getAsStream() throws IOException {
        // artifactURL must be set and absolute for toURL to succeed, and the caller owns and must
        // close the stream.
        return artifactURL.toURL().openStream();
    }
}
