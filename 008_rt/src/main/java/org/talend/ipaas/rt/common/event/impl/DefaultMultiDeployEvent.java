package org.talend.ipaas.rt.common.event.impl;

import org.talend.ipaas.rt.common.event.MultiDeployEvent;

/**
 * Deploys several flows at once; it carries only the fields common to every event.
 */
class DefaultMultiDeployEvent extends AbstractEvent implements MultiDeployEvent {
}
