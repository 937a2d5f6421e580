/*
 * Declares getters that each carry @JsonIgnore. When applied as a Jackson mix-in to a class with
 * matching getters, it keeps the context map, job metric info, parameters, connection and resource
 * configurations, custom resources and cluster continuation data out of that class's JSON.
 */
package org.talend.ipaas.rt.dsrunner.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

import org.talend.ipaas.rt.common.model.EsbClusterTaskHandlingInfo;
import org.talend.ipaas.rt.common.model.jobcontextparameter.JobConnectionConfiguration;
import org.talend.ipaas.rt.common.model.jobcontextparameter.JobParameter;
import org.talend.ipaas.rt.common.model.jobcontextparameter.JobResourceConfiguration;

public interface ESBArtifactMixin {
    @JsonIgnore
    Map<String, String> getContext();

    @JsonIgnore
    List<String> getJobContextMetricInfo();

    @JsonIgnore
    List<JobParameter> getJobParameters();

    @JsonIgnore
    List<JobConnectionConfiguration> getJobConnectionConfigurations();

    @JsonIgnore
    List<JobResourceConfiguration> getJobResourceConfigurations();

    @JsonIgnore
    Map<String, String> getCustomResources();

    /**
     * The continuation data getter is excluded like all the others.
     */
    @JsonIgnore
    EsbClusterTaskHandlingInfo getEsbTaskDeploymentContinuationData();
}
