/*
 * Builds the list of JVM -D system-property arguments that turn on observability metrics and audit
 * logging for a deployed job. The observability service supplies the metrics client configuration
 * and any extra context keys, and the deploy event supplies the per-task values through
 * JobContextMetricInfoEnum. The list stays empty when metrics are disabled, when the job's
 * compatibility version rules them out, or when building the configuration throws.
 */
package org.talend.ipaas.rt.deployment.agent.impl;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.observability.ObservabilityService;
import org.talend.ipaas.engine.observability.property.MetricsClientConfigurationDefinition;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.utils.VersionUtils;
import org.talend.ipaas.rt.deployment.agent.common.JobContextMetricInfoEnum;

public class JobContextMetricInfoImpl {

    private static final Logger log = LoggerFactory.getLogger(JobContextMetricInfoImpl.class);

    private static final String PATTERN_OBSERVABILITY = "-Daudit.observability.%s";
    /**
     * Expands to "-Daudit.observability.omc.%s=%s", so the host key gives
     * "-Daudit.observability.omc.host=" followed by the configured host.
     */
    private static final String PATTERN_OBSERVABILITY_OMC = String.format(PATTERN_OBSERVABILITY, "omc.%s=%s");
    /**
     * Same nesting for metrics keys, giving "-Daudit.observability.metrics.%s=%s".
     */
    private static final String PATTERN_OBSERVABILITY_METRICS = String.format(PATTERN_OBSERVABILITY, "metrics.%s=%s");
    private static final String PATTERN_AUDIT = "-Daudit.%s=%s";

    /**
     * Together with the class name below, these are passed as audit.logger.backend and
     * audit.logger.backend.class.name.
     */
    private static final String AUDIT_BACKEND_TYPE = "custom";
    private static final String AUDIT_BACKEND_CLASS = "org.talend.observability.client.jobs.ObservabilityBackend";

    private ObservabilityService observabilityService;

    public void setObservabilityService(ObservabilityService observabilityService) {
        this.observabilityService = observabilityService;
    }

    /**
     * Any exception is logged with only its message and the flow id, and the list built up to that
     * point is returned, so a failure partway leaves a partial argument list rather than none.
     */
    public List<String> collectJobContextMetricInfo(DeployEvent deployEvent) {

        List<String> metricInfo = new ArrayList<>();
        try {
            MetricsClientConfigurationDefinition metricsClientConfiguration =
                    observabilityService.buildJobMetricsClientConfiguration();

            // add the observability properties only if metrics are enabled AND the job's compatibility version
            // supports them.
            if (metricsClientConfiguration.isEnabled()
                    && !VersionUtils.isJobMetricNotSupported(deployEvent.getCompatibilityVersion())) {
                JobContextMetricInfoEnum.taskExecutionId.addValueToMetricInfo(metricInfo, deployEvent);
                JobContextMetricInfoEnum.workspaceId.addValueToMetricInfo(metricInfo, deployEvent);
                JobContextMetricInfoEnum.remoteEngineId.addValueToMetricInfo(metricInfo, deployEvent);
                JobContextMetricInfoEnum.remoteEngineName.addValueToMetricInfo(metricInfo, deployEvent);
                JobContextMetricInfoEnum.taskId.addValueToMetricInfo(metricInfo, deployEvent);
                JobContextMetricInfoEnum.accountId.addValueToMetricInfo(metricInfo, deployEvent);
                JobContextMetricInfoEnum.operator.addValueToMetricInfo(metricInfo, deployEvent);
                JobContextMetricInfoEnum.operatorType.addValueToMetricInfo(metricInfo, deployEvent);

                // additional context keys, added only when they have a value
                observabilityService.getJobContextInfoKeys().forEach(k -> {
                    // valueOf throws for a key that matches no enum constant, which ends the loop
                    // and, through the catch below, drops every later argument.
                    JobContextMetricInfoEnum jobContextMetricInfo = JobContextMetricInfoEnum.valueOf(k);
                    jobContextMetricInfo.addNonEmptyValueToMetricInfo(metricInfo, deployEvent);
                });

                metricInfo.add(String.format(PATTERN_OBSERVABILITY_OMC, "host", metricsClientConfiguration.getOmcHost()));
                metricInfo.add(String.format(PATTERN_OBSERVABILITY_OMC, "port", metricsClientConfiguration.getOmcPort()));
                // The allow list is the only entry here skipped when null or empty; host, port and
                // push frequency are always formatted, a null value being written as the text
                // null.
                addMetricInfoCheckNull(metricInfo, PATTERN_OBSERVABILITY_METRICS, "jvm.allowlist",
                        metricsClientConfiguration.getAllowListAsString());
                metricInfo.add(
                        String.format(PATTERN_OBSERVABILITY_OMC, "push.frequency_ms", metricsClientConfiguration.getPushFrequencyMs()));
                // Renders as "-Daudit.enabled=true".
                metricInfo.add(String.format(PATTERN_AUDIT, "enabled", true));
                metricInfo.add(String.format(PATTERN_AUDIT, "logger.backend", AUDIT_BACKEND_TYPE));
                metricInfo.add(String.format(PATTERN_AUDIT, "logger.backend.class.name", AUDIT_BACKEND_CLASS));
            }

        } catch (Exception e) {
            log.warn("Unable to add the job context info for Observability Metrics for flow with ID = {}. Cause = {}",
                    deployEvent.getFlowID(), e.getMessage());
        }

        return metricInfo;
    }

    /**
     * Example: key "jvm.allowlist" with value "a,b" adds
     * "-Daudit.observability.metrics.jvm.allowlist=a,b", while null or "" adds nothing.
     */
    private void addMetricInfoCheckNull(List<String> metricInfo, String pattern, String key, String value) {
        if (value != null && !value.isEmpty()) {
            metricInfo.add(String.format(pattern, key, value));
        }
    }

}
