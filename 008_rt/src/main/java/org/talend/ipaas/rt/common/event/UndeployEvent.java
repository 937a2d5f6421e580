/*
 * Marker subtype of FlowExecutionEvent that adds no members of its own.
 */
package org.talend.ipaas.rt.common.event;

public interface UndeployEvent extends FlowExecutionEvent {
}
