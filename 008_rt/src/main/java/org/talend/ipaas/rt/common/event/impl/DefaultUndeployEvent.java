/*
 * Undeploy event with no state beyond AbstractFlowExecutionEvent.
 */
package org.talend.ipaas.rt.common.event.impl;

import org.talend.ipaas.rt.common.event.UndeployEvent;

class DefaultUndeployEvent extends AbstractFlowExecutionEvent implements UndeployEvent {
}
