/*
 * Flow execution event carrying a string-to-string map of runtime information. The map is stored
 * by reference, returned as given and null until set.
 */
package org.talend.ipaas.rt.common.event.impl;

import java.util.Map;

import org.talend.ipaas.rt.common.event.StateQueryEvent;

class DefaultStateQueryEvent extends AbstractFlowExecutionEvent implements StateQueryEvent {
	
	private Map<String, String> runtimeInfo;

	@Override
    public Map<String, String> getRuntimeInfo() {
        return runtimeInfo;
    }

	@Override
    public void setRuntimeInfo(Map<String, String> runtimeInfo) {
        this.runtimeInfo = runtimeInfo;
    }
}
