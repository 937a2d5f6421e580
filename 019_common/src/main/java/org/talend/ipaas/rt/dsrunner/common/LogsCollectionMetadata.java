package org.talend.ipaas.rt.dsrunner.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-task logging context whose MDC keys are normalized when set.
 */
public class LogsCollectionMetadata {

    /**
     * Not used inside this class; kept as a shared constant for log handling.
     */
    public static final String MDC_PREFIX = "--mdc--";
    // The flow execution id : used to visualize the flow execution logs
    public static final String FLOW_EXECUTION_ID = "flowExecutionId";
    // The task execution id : used to visualize the service execution logs
    public static final String TASK_EXECUTION_ID = "taskExecutionId";
    // The owner user id
    public static final String USER_ID = "userId";
    // The account id
    public static final String ACCOUNT_ID = "accountID";
    // The flow id
    public static final String FLOW_ID = "flowID";
    public static final String FLOW_VERSION = "flowVersion";
    public static final String WORKSPACE_ID = "workspaceId";
    public static final String REMOTE_ENGINE_ID = "remoteEngineId";
    public static final String EXECUTION_DESTINATION = "executionDestination";

    // mdc properties whose keys are normalized to the standard capitalization
    public static final List<String> EXTRA_LOG_PROPERTIES = Arrays.asList("userId","accountID", "flowExecutionId", "flowID", "taskExecutionId");

    private String taskExecutionId;
    private Map<String, String> mdc;

    public String getTaskExecutionId() {
        return taskExecutionId;
    }

    public void setTaskExecutionId(String taskExecutionId) {
        this.taskExecutionId = taskExecutionId;
    }

    public Map<String, String> getMdc() {
        return mdc;
    }

    /**
     * A null map would throw in normalizeMdc; the stored map is always a new HashMap, never the
     * caller's.
     */
    public void setMdc(Map<String, String> mdc) {
        this.mdc = normalizeMdc(mdc);
    }

    /**
     * Keys differing only in case collapse onto one standard key, and the later entry in iteration
     * order wins, e.g. "userid"=a and "USERID"=b leave one "userId".
     */
    private Map<String, String> normalizeMdc(Map<String, String> mdc){
        Map<String, String> updatedMdc = new HashMap<>();
        for(Map.Entry<String, String> m:mdc.entrySet()){
            boolean found = false;
            for(String propertyName:EXTRA_LOG_PROPERTIES){
                if(propertyName.equalsIgnoreCase(m.getKey())){
                    //override property with the standard capitalization
                    found = true;
                    updatedMdc.put(propertyName, m.getValue());
                }
            }

            // Keys outside EXTRA_LOG_PROPERTIES keep their original spelling.
            if(!found){
                updatedMdc.put(m.getKey(), m.getValue());
            }
        }
        return updatedMdc;
    }
}
