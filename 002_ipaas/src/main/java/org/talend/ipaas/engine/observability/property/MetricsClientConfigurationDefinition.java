/*
 * Read-only view of metrics client settings, with the allow list also available as one joined text
 * value.
 */
package org.talend.ipaas.engine.observability.property;

import java.util.Set;

public interface MetricsClientConfigurationDefinition {

    boolean isEnabled();

    String getOmcHost();


    int getOmcPort();

    int getPushFrequencyMs();

    Set<String> getAllowList();

    String getAllowListAsString();

}
