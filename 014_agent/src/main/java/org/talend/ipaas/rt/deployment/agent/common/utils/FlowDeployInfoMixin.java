/*
 * A Jackson mix-in whose ignored context field keeps FlowDeployInfo's context map out of JSON.
 */
package org.talend.ipaas.rt.deployment.agent.common.utils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

public abstract class FlowDeployInfoMixin {

    @JsonIgnore
    private Map<String, String> context;

}
