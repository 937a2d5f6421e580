/*
 * Writes structured JSON log lines describing a deployment. The info, warn and error methods build
 * a JOB_STATUS JobLogRepresentation stamped with the current time, fill its context from the
 * FlowDeployInfo and append any error message to its text. They then log it under the
 * MANAGEMENT_LOG marker. logContextFromFlowDeployInfo logs only the context, under CONTEXT_LOG.
 * Both paths share computeContextDataFromFlowDeployInfo, so a field added there shows up in both
 * kinds of line.
 */
package org.talend.ipaas.rt.deployment.agent.common.utils;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.flow.container.log.JsonMessage;
import org.talend.ipaas.rt.flow.container.log.representation.EventContext;
import org.talend.ipaas.rt.flow.container.log.representation.JobLogRepresentation;
import org.talend.ipaas.rt.flow.container.log.representation.LogEventType;

/**
 * Utility class to support to create formatted log from 'FlowDeployInfo' as needed by for tracking log
 */
public final class FlowEventLogUtils {

    /**
     * Separate markers let the logging configuration route management lines and context lines
     * apart from ordinary output.
     */
    private static final Marker MANAGEMENT_LOG_MARKER = MarkerFactory.getMarker("MANAGEMENT_LOG");

    private static final Marker CONTEXT_LOG_MARKER = MarkerFactory.getMarker("CONTEXT_LOG");

    private FlowEventLogUtils() {
        // hidden constructor
    }

    /**
     * Log message after converting flowDeployInfo context as JsonMessage using MANAGEMENT_LOG_MARKER
     *
     * @param log to log
     * @param deployInfo to convert
     * @param jobPhase to set
     * @param message to set
     */
    public static void logInfoFromFlowDeployInfo(Logger log, FlowDeployInfo deployInfo, JobLogRepresentation.JobPhase jobPhase,
            String message) {
        JobLogRepresentation logContent = computeLogContent(deployInfo, jobPhase, message, null);
        log.info(MANAGEMENT_LOG_MARKER, new JsonMessage(logContent).getFormattedMessage());
    }

    /**
     * Log context as jsonMessage using CONTEXT_LOG_MARKER
     *
     * @param log to log
     * @param deployInfo to convert
     */
    public static void logContextFromFlowDeployInfo(Logger log, FlowDeployInfo deployInfo) {
        // A null deployInfo logs nothing here, whereas the info, warn and error methods still log
        // with an empty context.
        if (deployInfo != null) {
            EventContext context = computeContextDataFromFlowDeployInfo(deployInfo);
            log.info(CONTEXT_LOG_MARKER, new JsonMessage(context).getFormattedMessage());
        }
    }

    /**
     * Log message after converting flowDeployInfo context as JsonMessage using MANAGEMENT_LOG_MARKER
     *
     * @param log to warn log
     * @param deployInfo to convert
     * @param jobPhase to set
     * @param message to set
     */
    public static void logWarnFromFlowDeployInfo(Logger log, FlowDeployInfo deployInfo, JobLogRepresentation.JobPhase jobPhase,
            String message) {
        JobLogRepresentation logContent = computeLogContent(deployInfo, jobPhase, message, null);
        log.warn(MANAGEMENT_LOG_MARKER, new JsonMessage(logContent).getFormattedMessage());
    }

    /**
     * Log message after converting flowDeployInfo context as JsonMessage using MANAGEMENT_LOG_MARKER
     *
     * @param log to error
     * @param deployInfo to convert
     * @param jobPhase to set
     * @param message to set
     * @param error to set
     */
    public static void logErrorFromFlowDeployInfo(Logger log, FlowDeployInfo deployInfo, JobLogRepresentation.JobPhase jobPhase,
            String message, Throwable error) {
        // Only the error's message reaches the log text; the Throwable itself is not handed to the
        // logger, so no stack trace is printed.
        JobLogRepresentation logContent = computeLogContent(deployInfo, jobPhase, message, error);
        log.error(MANAGEMENT_LOG_MARKER, new JsonMessage(logContent).getFormattedMessage());
    }

    private static JobLogRepresentation computeLogContent(FlowDeployInfo deployInfo, JobLogRepresentation.JobPhase jobPhase,
            String message, Throwable error) {
        // The timestamp is taken when the line is logged, not from any event time in deployInfo.
        long logTimestamp = Instant.now().toEpochMilli();

        // Starting from an empty context means a null deployInfo still yields a complete log line.
        EventContext context = new EventContext();
        if (deployInfo != null) {
            context = computeContextDataFromFlowDeployInfo(deployInfo);
        }

        // Build log content to send.
        return JobLogRepresentation.builder()
                .eventType(LogEventType.JOB_STATUS)
                .jobPhase(jobPhase)
                .timestamp(logTimestamp)
                .context(context)
                .message(computeLoggedMessage(message, error))
                .build();
    }

    /**
     * Copies the identifying fields into an EventContext. Optional parts are set only when their
     * source is present and keep the builder's defaults otherwise.
     */
    private static EventContext computeContextDataFromFlowDeployInfo(FlowDeployInfo deployInfo) {
        EventContext.EventContextBuilder builder = EventContext.builder();
        builder.remoteEngineId(deployInfo.getRemoteEngineId());
        builder.remoteEngineName(deployInfo.getRemoteEngineName());
        builder.taskExecutionId(deployInfo.getFlowExecutionId());
        builder.taskId(deployInfo.getFlowId());
        builder.taskVersion(deployInfo.getFlowVersion());
        // The Java version is null when no Java info is attached.
        builder.javaVersion(null == deployInfo.getJavaInfo() ? null : deployInfo.getJavaInfo().getJavaVersion());
        builder.taskName(deployInfo.getFlowName());
        builder.workspaceName(deployInfo.getWorkspaceName());
        builder.workspaceId(deployInfo.getWorkspaceId());
        if (deployInfo.getEnvironmentVersion() != null) {
            // The version is logged by its title, whereas JobContextMetricInfoEnum uses toString.
            builder.environmentVersion(deployInfo.getEnvironmentVersion().getTitle());
        }
        builder.clusterName(deployInfo.getRemoteEngineClusterName());
        builder.clusterId(deployInfo.getRemoteEngineClusterId());
        builder.planName(deployInfo.getExecutionPlanName());
        builder.planId(deployInfo.getAbstractPlanId());

        // Plan execution and step fields are logged only for executions of a plan, while plan name
        // and plan id are copied regardless.
        if (deployInfo.getExecutionPlanId() != null) {
            builder.planExecutionId(deployInfo.getExecutionPlanId());
            builder.planStepId(deployInfo.getStepId());
            builder.planStepName(deployInfo.getStepName());
            builder.stepExecutionId(deployInfo.getPlanExecutionStepId());
        }
        if (deployInfo.getTriggerTimestamp() != null) {
            // Converted to epoch milliseconds; for example, a trigger one second after the epoch
            // logs 1000.
            builder.triggerTimestamp(deployInfo.getTriggerTimestamp().toInstant().toEpochMilli());
        }
        builder.artifactName(deployInfo.getArtifactName());
        builder.artifactVersion(deployInfo.getArtifactVersion());
        builder.compatibilityVersion(deployInfo.getCompatibilityVersion());
        builder.environmentId(deployInfo.getEnvironmentId());
        builder.environmentName(deployInfo.getEnvironmentName());
        builder.runType(deployInfo.getExecutionType());
        builder.parallelExecutionAllowed(deployInfo.getParallelExecutionAllowed());
        builder.timeout(deployInfo.getTimeout());
        // Left at the builder's default when no attempt count is known.
        if (deployInfo.getCountOfAttempts() != null) {
            builder.countOfAttempts(deployInfo.getCountOfAttempts());
        }
        builder.rejectedRows(deployInfo.getNumberOfRejectedRows());
        return builder.build();
    }

    /**
     * Appends the error's message after a space when it is non-blank; for example, "Deploy failed"
     * with error message "timeout" gives "Deploy failed timeout". A null error, a null error
     * message or a whitespace-only error message returns the text unchanged.
     */
    private static String computeLoggedMessage(String message, Throwable error) {
        if (error != null && error.getMessage() != null && !error.getMessage().trim().isEmpty()) {
            return String.format("%s %s", message, error.getMessage());
        } else {
            return message;
        }
    }
}
