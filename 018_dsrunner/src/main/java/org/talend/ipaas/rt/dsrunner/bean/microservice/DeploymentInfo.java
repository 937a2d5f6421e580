/*
 * Deployment record for a microservice artifact. It adds a running flag and a Future for the run,
 * both kept out of JSON. It writes the HTTP port into both the metadata and the flow's runtime
 * info map. It also fills the standalone microservice settings from a configuration. Both writers
 * dereference flowDeployInfo and create the runtime info map when it is absent.
 */
package org.talend.ipaas.rt.dsrunner.bean.microservice;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.concurrent.Future;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.dsrunner.bean.AbstractDeploymentInfo;

@ToString
public class DeploymentInfo extends AbstractDeploymentInfo {

    @JsonIgnore
    @Getter
    @Setter
    private Future<Boolean> future;

    @JsonIgnore
    @Getter
    @Setter
    private boolean running;

    public DeploymentInfo(FlowDeployInfo flowDeployInfo) {
        super(flowDeployInfo);
    }

    public DeploymentInfo() {
        // default constructor for jackson
    }

    /**
     * The port is stored as text under HTTP_PORT, for example 8080 becomes "8080". A null port
     * becomes the string "null".
     */
    public void setHttpPort(Integer httpPort) {
        deploymentMetadata.setHttpPort(httpPort);
        if (flowDeployInfo.getRuntimeInfo() == null) {
            flowDeployInfo.setRuntimeInfo(new HashMap<String, String>());
        }
        flowDeployInfo.getRuntimeInfo().put(HTTP_PORT, String.valueOf(httpPort));
    }

    /**
     * Sets the standalone microservice settings in the deployment metadata.
     * 
     * @param config configuration to read the settings from
     */
    public void setAdditionalInfo(CompositeConfiguration config) {
        // A null configuration changes nothing, not even the runtime info map.
        if (null == config) {
            return;
        }
        
        if (flowDeployInfo.getRuntimeInfo() == null) {
            flowDeployInfo.setRuntimeInfo(new HashMap<String, String>());
        }
        
        // Only the text "true", in any case such as "TRUE", turns on the standalone settings. A
        // missing key or any other value leaves the metadata untouched.
        String microserviceIdentifier = config.getString("ismicroservice");
        
        if (null != microserviceIdentifier 
                && microserviceIdentifier.equalsIgnoreCase("true")) {
            // Each of the three values prefers an environment variable whose name is exactly the
            // key, dots included, over the configuration entry.
            String managementPath = resolveParameter(config, "management.server.base-path");
            String securityUserName = resolveParameter(config, "security.user.name");
            String securityPassword = resolveParameter(config, "security.user.password");
            
            deploymentMetadata.setManagementServerBasePath(managementPath);
            deploymentMetadata.setSecurityUsername(securityUserName);
            deploymentMetadata.setSecurityPassword(securityPassword);
            deploymentMetadata.setStandaloneMicroservice(true);
        }
    }

    /**
     * Fetches an environment variable, or the configuration parameter if it is not set.
     * 
     * @param config
     * @param parameterName
     * @return String environment or configuration value
     */
    private String resolveParameter(CompositeConfiguration config, String parameterName) {

        // Any environment variable that is set wins, even one set to an empty string. The
        // configuration is read only when the variable is absent.
        return (null != System.getenv(parameterName)) ? System.getenv(parameterName) : config.getString(parameterName);

    }

}
