package org.talend.ipaas.rt.deployment.agent.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledFuture;

import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.artifact.ServiceType;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.dsrunner.common.ESBArtifact;
import org.talend.ipaas.rt.flow.controller.FlowExecutionInfo;

/**
 * This class defines the information needed for deployment and execution of a flow. It integrates the deployment and messaging concerns
 * of both iPaaS DIS and iPaaS DSRunner. DIS care about everything from the root class, while DSRunner care everything in ESBArtifact.
 *
 */
public class FlowDeployInfo extends FlowActivityInfo implements FlowExecutionInfo, ESBArtifact {
    /**
     * The deployment phase usually evolves as define in the enumerator.
     * It would be illegal, under normal conditions to switch from EXECUTING to DEPLOYING for instance.
     */
    private static final Map<DeploymentPhase, Collection<DeploymentPhase>> ALLOWED_PREVIOUS_PHASES = new EnumMap<DeploymentPhase, Collection<DeploymentPhase>>(DeploymentPhase.class) {
        {
            // PREPARING has no predecessor, so it is reachable only while no phase has been set
            // yet.
            put(DeploymentPhase.PREPARING, Collections.emptyList());
            put(DeploymentPhase.DEPLOYING, Collections.singletonList(DeploymentPhase.PREPARING));
            put(DeploymentPhase.EXECUTING, Collections.singletonList(DeploymentPhase.DEPLOYING));
            // Termination may start from any earlier phase, but TERMINATING cannot be entered
            // twice because it is not in its own set.
            put(DeploymentPhase.TERMINATING, EnumSet.of(DeploymentPhase.PREPARING, DeploymentPhase.DEPLOYING, DeploymentPhase.EXECUTING));
        }
    };


    /**
     * Null until setDeploymentPhase(PREPARING) is called; it is transient like the other fields
     * here, so it is not serialized.
     */
    private transient DeploymentPhase deploymentPhase;
    private transient ScheduledFuture<?> scheduledFuture;
    
    private transient Map<String, String> customResources;
    
    private transient String flowName;
    
    private transient String workspaceName;
    
    private transient URI flowArtifactURL;
    
    private transient Map<String, String> mdc;
    
    private transient String runAsUser;
    
    private transient String compatibilityVersion;
    
    private transient Map<String, String> context;
    
    private transient String groupId;
    private transient String artifactId;
    private transient String version;

    
    
    /**
     * @return The deployment phase within which this flow is at the moment.
     */
    public DeploymentPhase getDeploymentPhase() {
        return deploymentPhase;
    }

    /**
     * This method ensures that only "logical" phase shifts may occur.
     * Calling it with invalid parameters will cause an IllegalArgumentException.
     * If in doubt, pay attention to evaluate correctly the surrounding business code.
     * 
     * @param deploymentPhase
     * @throws IllegalArgumentException
     */
    public void setDeploymentPhase(DeploymentPhase deploymentPhase) throws IllegalArgumentException {
        // A null argument finds no entry in the EnumMap and is rejected with the "Unknown
        // deployment phase" message.
        Collection<DeploymentPhase> allowedPhases = ALLOWED_PREVIOUS_PHASES.get(deploymentPhase);
        if (null == allowedPhases) {
            throw new IllegalArgumentException("Unknown deployment phase " + deploymentPhase);
        } else if ((allowedPhases.isEmpty() && this.deploymentPhase == null) || allowedPhases.contains(this.deploymentPhase)) {
            this.deploymentPhase = deploymentPhase;
        } else {
            throw new IllegalArgumentException("Cannot switch from phase "
                + (this.deploymentPhase == null ? "<not-set>" : this.deploymentPhase) + " to " + deploymentPhase);
        }
    }

    /**
     * Replaces any earlier future without cancelling it, so callers must cancel the previous one
     * first if they need to.
     */
    public void addScheduledFuture(ScheduledFuture<?> terminationMonitor) {
        this.scheduledFuture = terminationMonitor;
    }

    public void cancelScheduledFuture() {
        if (null != scheduledFuture) {
            // false lets a monitor that is already running finish; clearing the field makes a
            // second call a no-op.
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
    }

	public Map<String, String> getCustomResources() {
		return customResources;
	}

	public void setCustomResources(Map<String, String> customResources) {
		this.customResources = customResources;
	}

	public String getFlowName() {
		return flowName;
	}
	
	public void setFlowName(String flowName){
		this.flowName = flowName;
	}

	public String getWorkspaceName() {
		return workspaceName;
	}
	
	public void setWorkspaceName(String workspaceName){
		this.workspaceName = workspaceName;
	}

	public URI getFlowArtifactURL() {
		return flowArtifactURL;
	}

	// Parses the "groupId/artifactId/version" coordinates from the scheme specific part of the URL.
	public void setFlowArtifactURL(String flowArtifactURL) {
		// Throws IllegalArgumentException on a malformed URI or null on a null string, before any
		// coordinate changes.
		this.flowArtifactURL = URI.create(flowArtifactURL);
		// Example: "mvn:org.acme/flow/1.0" gives groupId "org.acme", artifactId "flow" and version
		// "1.0"; tokens after the third are ignored.
		StringTokenizer s = new StringTokenizer(this.flowArtifactURL.getSchemeSpecificPart(), "/");
		// Fewer than three segments throws NoSuchElementException; by then the URL has been
		// replaced, but the coordinates may be set only in part.
		groupId = s.nextToken();
		artifactId = s.nextToken();
		version = s.nextToken();
	}

	public Map<String, String> getMDC() {
		return mdc;
	}

	public void setMdc(Map<String, String> mdc) {
		this.mdc = mdc;
	}

	public String getRunAsUser() {
		return runAsUser;
	}

	public void setRunAsUser(String runAsUser) {
		this.runAsUser = runAsUser;
	}

	/**
	 * An artifact type marks the flow as ESB; with no artifact type it is a DIS flow.
	 */
	public boolean isESB() {
		return null != getArtifactType(); 
	}

	
	/**
	 * @return The context of this flow.
	 */
	public Map<String, String> getContext() {
		return context;
	}

	public void setContext(Map<String, String> context) {
		this.context = context;
	}

	public String getCompatibilityVersion() {
		return compatibilityVersion;
	}

	public void setCompatibilityVersion(String compatibilityVersion) {
		this.compatibilityVersion = compatibilityVersion;
	}
	
	public String getGroupId() {
		return groupId;
	}
	public String getArtifactId() {
		return artifactId;
	}
	
	public String getVersion() {
		return version;
	}
	
	public JobType getTaskType() {
		return getJobType();
	}
	
	public ServiceType getDataServiceType() {
		return getServiceType();
	}
	
	public InputStream getAsStream() throws IOException {
		// Opens a new stream on every call, and the caller must close it; throws
		// NullPointerException if no URL has been set.
		return flowArtifactURL.toURL().openStream();
	}
}
