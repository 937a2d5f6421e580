/*
 * Holds what log collection needs for one task: its execution id, an MDC map of logging context
 * values, and feature infos. setMdc rebuilds the map so that any key matching an
 * EXTRA_LOG_PROPERTIES entry, in any letter case, takes that constant's exact spelling. rawSetMdc
 * stores the given map as it is.
 */
package org.talend.ipaas.rt.dsrunner.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.ipaas.rt.dsrunner.common.trun.FeatureInfo;

public class LogsCollectionMetadata {
    public static final String MDC_PREFIX = "--mdc--";

    public static final String FLOW_EXECUTION_ID = "flowExecutionId";

    public static final String TASK_EXECUTION_ID = "taskExecutionId";

    public static final String USER_ID = "userId";

    public static final String ACCOUNT_ID = "accountID";

    public static final String FLOW_ID = "flowID";

    public static final String FLOW_VERSION = "flowVersion";

    public static final String WORKSPACE_ID = "workspaceId";

    public static final String REMOTE_ENGINE_ID = "remoteEngineId";

    public static final String EXECUTION_DESTINATION = "executionDestination";

    /**
     * Only these keys have their case rewritten by normalizeMdc. The other key constants here are
     * not in the list and keep whatever case the caller used.
     */
    public static final List<String> EXTRA_LOG_PROPERTIES =
            Arrays.asList(USER_ID, ACCOUNT_ID, FLOW_EXECUTION_ID,
                    FLOW_ID, TASK_EXECUTION_ID);

    private String taskExecutionId;

    private Map<String, String> mdc;

    private List<FeatureInfo> featureInfos;

    /**
     * @return the taskExecutionId
     */
    public String getTaskExecutionId() {
        return taskExecutionId;
    }

    /**
     * @return the featureInfos
     */
    public List<FeatureInfo> getFeatureInfos() {
        return featureInfos;
    }

    /**
     * @param taskExecutionId the taskExecutionId to set
     */
    public void setTaskExecutionId(String taskExecutionId) {
        this.taskExecutionId = taskExecutionId;
    }

    /**
     * @return the mdc
     */
    public Map<String, String> getMdc() {
        return mdc;
    }

    /**
     * @param mdc the mdc to set
     */
    public void setMdc(Map<String, String> mdc) {
        // A null map throws NullPointerException inside normalizeMdc. A new map is stored, so
        // later changes to the argument do not show up in getMdc.
        this.mdc = normalizeMdc(mdc);
    }

    /**
     * Sets the MDC content without doing any normalization
     * 
     * @param mdc
     */
    public void rawSetMdc(Map<String, String> mdc) {
        // Keeps the caller's map reference, including null, so later changes to that map are
        // visible through getMdc.
        this.mdc = mdc;
    }

    /**
     * @param featureInfos the featureInfos to set
     */
    public void setFeatureInfos(List<FeatureInfo> featureInfos) {
        this.featureInfos = featureInfos;
    }

    /**
     * Example: {"USERID": "u1", "foo": "x"} becomes {"userId": "u1", "foo": "x"}. If two input
     * keys differ only in case, such as "userid" and "USERID", both map to "userId", and whichever
     * entry the iteration reaches last wins.
     */
    private Map<String, String> normalizeMdc(Map<String, String> mdc) {
        Map<String, String> updatedMdc = new HashMap<String, String>();
        for (Map.Entry<String, String> m : mdc.entrySet()) {
            boolean found = false;
            for (String propertyName : LogsCollectionMetadata.EXTRA_LOG_PROPERTIES) {
                if (propertyName.equalsIgnoreCase(m.getKey())) {
                    found = true;
                    updatedMdc.put(propertyName, m.getValue());
                }
            }
            // Keys that are not in the list are copied unchanged.
            if (!found) {
                updatedMdc.put(m.getKey(), m.getValue());
            }
        }
        return updatedMdc;
    }

}
