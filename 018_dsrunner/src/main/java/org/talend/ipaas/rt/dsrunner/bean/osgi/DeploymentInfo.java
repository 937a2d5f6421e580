/*
 * Deployment record for an OSGi artifact that adds a feature list and an artifact file string to
 * the shared fields, and both are serialised. The fromInit flag is ignored by Jackson, so it is
 * false after deserialisation.
 */
package org.talend.ipaas.rt.dsrunner.bean.osgi;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.dsrunner.bean.AbstractDeploymentInfo;
import org.talend.ipaas.rt.dsrunner.common.trun.FeatureInfo;

@ToString
public class DeploymentInfo extends AbstractDeploymentInfo {

    @Getter
    @Setter
    private List<FeatureInfo> features;

    @Getter
    @Setter
    private String artifactFile;

    @JsonIgnore
    @Getter
    @Setter
    private boolean fromInit;
    
    public DeploymentInfo(FlowDeployInfo flowDeployInfo) {
        super(flowDeployInfo);
    }

    public DeploymentInfo() {
        // default constructor for jackson
    }
   
}
