package org.talend.ipaas.rt.common.model;

/**
 * Registration of a container started on a node (see the dispatcher's NodeManager).
 */
public class ContainerRegistrationInfo {
}
