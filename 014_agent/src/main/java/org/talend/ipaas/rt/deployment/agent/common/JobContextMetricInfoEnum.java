/*
 * Maps each job-context metric key to a value read from a DeployEvent and renders the pair as a -D
 * system-property argument. Every constant overrides getValueForMetric to pick one field of the
 * event, converting dates, versions, user types and counts to strings. Callers pass a list to
 * addValueToMetricInfo, which always appends one entry, or to addNonEmptyValueToMetricInfo, which
 * appends only when the value is non-null and non-empty. Keys named after tasks read the event's
 * flow getters; for example, task_id reads getFlowID and task_execution_id reads
 * getFlowExecutionId.
 */
package org.talend.ipaas.rt.deployment.agent.common;

import java.util.List;

import org.talend.ipaas.rt.common.event.DeployEvent;

/**
 * Contains the list of keys used for managing 'job context' in the metrics.
 *
 */
public enum JobContextMetricInfoEnum {

    taskExecutionId("task_execution_id") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getFlowExecutionId();
        }
    },
    workspaceId("workspace_id") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getWorkspaceId();
        }
    },
    accountId("account_id") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getAccountId();
        }
    },
    taskId("task_id") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getFlowID();
        }
    },
    remoteEngineId("remote_engine_id") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getRemoteEngineId();
        }
    },
    remoteEngineName("remote_engine_name") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getRemoteEngineName();
        }
    },
    workspaceName("workspace_name") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getWorkspaceName();
        }
    },
    environmentId("environment_id") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getEnvironmentId();
        }
    },
    environmentName("environment_name") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getEnvironmentName();
        }
    },
    environmentVersion("environment_version") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            // The null guard avoids calling toString on a missing version; it yields null instead,
            // which addNonEmptyValueToMetricInfo skips.
            return deployEvent.getEnvironmentVersion() != null ? deployEvent.getEnvironmentVersion().toString() : null;
        }
    },
    clusterId("cluster_id") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getRemoteEngineClusterId();
        }
    },
    clusterName("cluster_name") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getRemoteEngineClusterName();
        }
    },
    planId("plan_id") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getAbstractPlanId();
        }
    },
    planExecutionId("plan_execution_id") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            // plan_execution_id reads getExecutionPlanId, while plan_id above reads
            // getAbstractPlanId and plan_step_execution_id below reads getPlanExecutionStepId.
            return deployEvent.getExecutionPlanId();
        }
    },
    planName("plan_name") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getExecutionPlanName();
        }
    },
    planStepId("plan_step_id") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getPlanStepId();
        }
    },
    planStepName("plan_step_name") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getPlanStepName();
        }
    },
    planStepExecutionId("plan_step_execution_id") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getPlanExecutionStepId();
        }
    },
    triggerTimestamp("trigger_timestamp") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            // Renders the trigger Date as epoch milliseconds; for example, a timestamp 1.5 seconds
            // after the epoch gives "1500". It returns null when no timestamp is set.
            return deployEvent.getTriggerTimestamp() != null ? String.valueOf(deployEvent.getTriggerTimestamp().getTime()) : null;
        }
    },
    artifactName("artifact_name") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getArtifactName();
        }
    },
    artifactVersion("artifact_version") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getArtifactVersion();
        }
    },
    taskName("task_name") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getFlowName();
        }
    },
    taskVersion("task_version") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getFlowVersion();
        }
    },
    compatibilityVersion("compatibility_version") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getCompatibilityVersion();
        }
    },
    runType("run_type") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            // Has no null guard, so the event's execution type must be set before either add
            // method runs, or getValueForMetric throws NullPointerException. FlowDeployInfoUtils
            // sets it on the event before asking for metrics.
            return deployEvent.getExecutionType().toString();
        }
    },
    operator("operator") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            return deployEvent.getUserId();
        }
    },
    operatorType("operator_type") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            // A missing user type yields null rather than the text "null".
            return deployEvent.getUserType() != null ? deployEvent.getUserType().toString() : null;
        }
    },
    countOfAttempts("count_of_attempts") {
        @Override
        protected String getValueForMetric(final DeployEvent deployEvent) {
            // The attempt count is converted with toString and is null when no count is known.
            return deployEvent.getCountOfAttempts() != null ? deployEvent.getCountOfAttempts().toString() : null;
        }
    };

    /**
     * The key fills the first placeholder and the value the second; for example, key task_id with
     * flow ID f1 gives "-Daudit.observability.metrics.context.task_id=f1".
     */
    private static final String PATTERN_CONTEXT_METRIC = "-Daudit.observability.metrics.context.%s=%s";

    private String key;

    JobContextMetricInfoEnum(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Each constant supplies its own extraction, and returning null means the event has no value
     * for that key.
     */
    protected abstract String getValueForMetric(final DeployEvent deployEvent);

    /**
     * Always appends one entry, so String.format renders a null value as the text "null", giving
     * for example "...task_id=null".
     */
    public void addValueToMetricInfo(final List<String> metricInfo, final DeployEvent deployEvent) {
        addValueToMetricInfo(getValueForMetric(deployEvent), metricInfo);
    }

    private void addValueToMetricInfo(String value, final List<String> metricInfo) {
        metricInfo.add(String.format(PATTERN_CONTEXT_METRIC, key, value));
    }

    /**
     * Appends nothing for null or "" values, so the list length depends on what the event carries;
     * a value made only of spaces still passes the check.
     */
    public void addNonEmptyValueToMetricInfo(final List<String> metricInfo, final DeployEvent deployEvent) {
        String value = getValueForMetric(deployEvent);
        if (value != null && !value.isEmpty()) {
            addValueToMetricInfo(value, metricInfo);
        }
    }
}
