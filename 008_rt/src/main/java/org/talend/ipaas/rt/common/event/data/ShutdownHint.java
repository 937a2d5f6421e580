/*
 * Reasons a container shutdown event can carry as its hint.
 */
package org.talend.ipaas.rt.common.event.data;

public enum ShutdownHint {
    HEARTBEAT,
    IDLE,
    ACCOUNT_ACTIVATION,
    MANUAL,
    CONTAINER_OUT_OF_MEMORY,
    CLEANUP
}
