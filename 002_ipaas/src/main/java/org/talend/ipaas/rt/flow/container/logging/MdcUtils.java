/*
 * Static helpers around the SLF4J MDC, which is per thread: replace or wipe the whole map, remove
 * selected keys, and build a flow execution map from deploy info. initMdc never touches MDC
 * itself; it only stores the map on FlowDeployInfo for a caller to install.
 */
package org.talend.ipaas.rt.flow.container.logging;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;
import org.talend.ipaas.engine.FlowDeployInfo;

public final class MdcUtils {

    private MdcUtils() {
        //nothing
    }

    /**
     * Set nullable Mdc
     * @param mdc the MDC to set
     */
    public static void setContext(Map<String, String> mdc) {
        // A null map wipes the whole MDC rather than reaching MDC.setContextMap.
        if (null == mdc) {
            clearContext();
        } else {
            // Replaces, rather than merges into, the thread's current MDC.
            MDC.setContextMap(mdc);
        }
    }

    /**
     * Remove fields from MDC included in the provided mdc
     *
     * @param mdc the MDC to extract keys to remove
     */
    public static void clearContext(Map<String, String> mdc) {
        if (null != mdc) {
            // Only the keys are used, so any value under those keys is removed, whoever set it.
            mdc.keySet().forEach(MDC::remove);
        }
    }

    /*
     * Clear the whole MDC
     */
    public static void clearContext() {
        MDC.clear();
    }

    public static void initMdc(FlowDeployInfo deployInfo, String accountId) {
        Map<String, String> mdc = new HashMap<>();
        // These four keys are always put, even when a value is null, which HashMap accepts.
        mdc.put("accountID", accountId);
        mdc.put("flowID", deployInfo.getFlowId());
        mdc.put("flowVersion", deployInfo.getFlowVersion());
        mdc.put("flowExecutionId", deployInfo.getFlowExecutionId());

        // Optional fields are added only when non-null, so absent ones never appear as keys.
        if (null != deployInfo.getUserId()) {
            mdc.put("userId",  deployInfo.getUserId());
        }

        if (null != deployInfo.getWorkspaceId()) {
            mdc.put("workspaceId",  deployInfo.getWorkspaceId());
        }

        if (null != deployInfo.getExecutionDestination()) {
            mdc.put("executionDestination",  deployInfo.getExecutionDestination().name());
        }

        if (null != deployInfo.getRemoteEngineId()) {
            mdc.put("remoteEngineId", deployInfo.getRemoteEngineId());
        }

        // The map lives only on deployInfo here; nothing reaches MDC until a caller sets it.
        deployInfo.setMdc(mdc);
    }
}
