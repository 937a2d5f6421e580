/*
 * Flow execution event that adds a string-to-string map of runtime information.
 */
package org.talend.ipaas.rt.common.event;

import java.util.Map;

public interface StateQueryEvent extends FlowExecutionEvent {

    /**
     * RE internal objects
     */
    Map<String, String> getRuntimeInfo();

    void setRuntimeInfo(Map<String, String> runtimeInfo);
}
