/*
 * Looks up named parameter values for a connection, given its id.
 */
package org.talend.ipaas.rt.flow.controller;

import java.util.Map;

public interface ConnectionProvider {
    Map<String, ParameterValue> getParameters(String connectionId);
}
