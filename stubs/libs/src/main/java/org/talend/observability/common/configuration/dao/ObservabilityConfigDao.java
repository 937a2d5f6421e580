/*
 * Stand-in for the vendor's observability library (org.talend.observability.common), which is not
 * served: only the members the engine calls.
 */
package org.talend.observability.common.configuration.dao;

import org.talend.observability.common.model.ObservabilityConfig;

/**
 * Where the observability configuration is kept.
 */
public interface ObservabilityConfigDao {

    ObservabilityConfig getConfig();

    void updateProperties(ObservabilityConfig config);
}
