/*
 * Gives read-only access to the details of one flow run through getters only. These cover its ids
 * and names, user and workspace, start time, log settings, diagnostic map entries, metric strings
 * and JVM arguments.
 */
package org.talend.ipaas.rt.flow.controller;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public interface FlowExecutionInfo {

    String getFlowId();

    String getFlowVersion();

    String getFlowExecutionId();

    String getUserId();

    String getWorkspaceId();

    Date getStartTimestamp();

    String getFlowName();

    String getWorkspaceName();

    Map<String, String> getMdc();

    String getRunAsUser();

    String getJobLogLevel();

    Collection<String> getJobContextMetricInfo();

    Collection<String> getJvmArgs();
}
