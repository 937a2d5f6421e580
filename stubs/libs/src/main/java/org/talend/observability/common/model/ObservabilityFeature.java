/*
 * Stand-in for the vendor's observability library (org.talend.observability.common), which is not
 * served: only the members the engine calls.
 */
package org.talend.observability.common.model;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.observability.common.model.property.BooleanProperty;

/**
 * The observability parts installed as Karaf features, each switched by its own setting (and by
 * omc.enabled); the appenders run on the APM part, so they stop with it.
 */
public enum ObservabilityFeature {

    OMC_APM("omc-apm", BooleanProperty.OMC_APM_ENABLED, null),
    OMC_APPENDER_REST("omc-appender-rest", BooleanProperty.OMC_APPENDER_REST_ENABLED, OMC_APM),
    OMC_APPENDER_PROMETHEUS("omc-appender-prometheus", BooleanProperty.OMC_APPENDER_PROMETHEUS_ENABLED, OMC_APM);

    private final String featureName;

    private final BooleanProperty property;

    private final ObservabilityFeature runsOn;

    ObservabilityFeature(String featureName, BooleanProperty property, ObservabilityFeature runsOn) {
        this.featureName = featureName;
        this.property = property;
        this.runsOn = runsOn;
    }

    public String getFeatureName() {
        return featureName;
    }

    BooleanProperty getProperty() {
        return property;
    }

    public List<ObservabilityFeature> getDependentFeaturesToStop() {
        return Stream.of(values()).filter(f -> this == f.runsOn).collect(Collectors.toList());
    }
}
