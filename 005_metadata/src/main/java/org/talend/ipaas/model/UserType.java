package org.talend.ipaas.model;

/**
 * Kind of the user that started an execution (FlowExecutionEvent.getUserType).
 */
public enum UserType {
    USER,
    SERVICE_ACCOUNT
}
