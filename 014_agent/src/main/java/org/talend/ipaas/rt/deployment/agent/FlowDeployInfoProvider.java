/*
 * Read-only view of the engine's account and container ids, deployed-flow count and context data,
 * used by the engine info command.
 */
package org.talend.ipaas.rt.deployment.agent;

import java.util.Map;

public interface FlowDeployInfoProvider {

    String getAccountId();
    
    String getContainerId();
    
    int getNumberOfDeployedFlows();
    
    Map<String, Object> getContextDataAsMap();
}
