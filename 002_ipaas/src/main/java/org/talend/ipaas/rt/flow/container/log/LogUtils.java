/*
 * Builds structured management log entries and writes them at info or error level through a logger
 * the caller passes in, each tagged with one shared marker. Job status entries come from a
 * FlowExecutionEvent: computeContext copies the generic event fields into an EventContext builder
 * and, when the event is a DeployEvent, adds the deployment and plan fields. Remote engine status
 * entries combine an availability, status, state and RemoteEngineContext; the error variant
 * appends a throwable's stack frames to the message. Each entry is stamped with the current time
 * and rendered through JsonMessage before logging. The class holds no mutable state and cannot be
 * instantiated.
 */
package org.talend.ipaas.rt.flow.container.log;

import java.time.Instant;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.FlowExecutionEvent;
import org.talend.ipaas.rt.flow.container.log.representation.EventContext;
import org.talend.ipaas.rt.flow.container.log.representation.JobLogRepresentation;
import org.talend.ipaas.rt.flow.container.log.representation.LogEventType;
import org.talend.ipaas.rt.flow.container.log.representation.RemoteEngineContext;
import org.talend.ipaas.rt.flow.container.log.representation.StateLogRepresentation;

public final class LogUtils {
    /**
     * Every entry written here carries this marker, so SLF4J filters or appenders keyed on
     * MANAGEMENT_LOG can separate these entries from ordinary log output.
     */
    private static final Marker MANAGEMENT_LOG_MARKER = MarkerFactory.getMarker("MANAGEMENT_LOG");

    /**
     * The platform line separator, used to join stack frames in computeLoggedMessage.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private LogUtils() {
    }

    /**
     * Any FlowExecutionEvent is accepted; deploy-only fields are
     * filled only when the runtime type is DeployEvent.
     */
    public static void logInfoFromDeployEvent(Logger log, FlowExecutionEvent event, JobLogRepresentation.JobPhase jobPhase, String message) {
        // The timestamp is the moment of logging, not a time taken from the event.
        long logTimestamp = Instant.now().toEpochMilli();
        EventContext context = computeContext(event);
        JobLogRepresentation logContent = JobLogRepresentation.builder()
                .eventType(LogEventType.JOB_STATUS)
                .jobPhase(jobPhase)
                .timestamp(logTimestamp)
                .context(context)
                .message(message)
                .build();
        log.info(MANAGEMENT_LOG_MARKER, new JsonMessage(logContent).getFormattedMessage());
    }

    private static EventContext computeContext(FlowExecutionEvent event) {
        EventContext.EventContextBuilder builder = EventContext.builder();

        // Generic fields are always copied; the DeployEvent-only fields stay unset (null, or 0 for
        // the primitive ones) for any other event type.
        fillFlowExecutionEventData(event, builder);

        if (event instanceof DeployEvent) {
            DeployEvent deployEvent = (DeployEvent) event;
            fillDeployEventData(builder, deployEvent);
        }
        return builder.build();
    }

    private static void fillFlowExecutionEventData(FlowExecutionEvent event, EventContext.EventContextBuilder builder) {
        builder.remoteEngineId(event.getRemoteEngineId())
                .taskExecutionId(event.getFlowExecutionId())
                .workspaceId(event.getWorkspaceId());

        // Skipped when absent so getTitle is never called on null; environmentVersion then stays
        // null.
        if (event.getEnvironmentVersion() != null) {
            builder.environmentVersion(event.getEnvironmentVersion().getTitle());
        }

        builder.clusterId(event.getRemoteEngineClusterId())
                .taskId(event.getFlowID())
                .taskVersion(event.getFlowVersion());
    }

    private static void fillDeployEventData(EventContext.EventContextBuilder builder, DeployEvent deployEvent) {
        builder.remoteEngineName(deployEvent.getRemoteEngineName())
                .workspaceName(deployEvent.getWorkspaceName())
                .environmentName(deployEvent.getEnvironmentName())
                .environmentId(deployEvent.getEnvironmentId())
                .clusterName(deployEvent.getRemoteEngineClusterName())
                .planName(deployEvent.getExecutionPlanName())
                .planId(deployEvent.getAbstractPlanId());

        // The four plan execution fields are set together and only when an execution plan id
        // exists, so an event without one leaves them all null.
        if (deployEvent.getExecutionPlanId() != null) {
            builder.planExecutionId(deployEvent.getExecutionPlanId())
                    .planStepId(deployEvent.getPlanStepId())
                    .planStepName(deployEvent.getPlanStepName())
                    .stepExecutionId(deployEvent.getPlanExecutionStepId());
        }

        if (deployEvent.getTriggerTimestamp() != null) {
            // Converted to epoch milliseconds; when no trigger time exists the primitive field
            // keeps 0.
            builder.triggerTimestamp(deployEvent.getTriggerTimestamp().toInstant().toEpochMilli());
        }

        builder.artifactName(deployEvent.getArtifactName())
                .artifactVersion(deployEvent.getArtifactVersion())
                .taskName(deployEvent.getFlowName())
                .compatibilityVersion(deployEvent.getCompatibilityVersion())
                .runType(deployEvent.getExecutionType());

        // The guard is needed because the context field is a primitive int and unboxing a null
        // value would throw; without a value the field stays 0.
        if (deployEvent.getCountOfAttempts() != null) {
            builder.countOfAttempts(deployEvent.getCountOfAttempts());
        }
    }

    public static void logInfoFromStatesAndContextData(Logger log, StateLogRepresentation.Availability availability, StateLogRepresentation.Status status, StateLogRepresentation.State state, RemoteEngineContext context, String message) {
        // The info variant passes no throwable, so the message is logged unchanged.
        StateLogRepresentation logContent = computeLog(availability, status, state, context, message, null);
        log.info(MANAGEMENT_LOG_MARKER, new JsonMessage(logContent).getFormattedMessage());
    }

    public static void logErrorFromStatesAndContextData(Logger log, StateLogRepresentation.Availability availability, StateLogRepresentation.Status status, StateLogRepresentation.State state, RemoteEngineContext context, String message, Throwable error) {
        StateLogRepresentation logContent = computeLog(availability, status, state, context, message, error);
        log.error(MANAGEMENT_LOG_MARKER, new JsonMessage(logContent).getFormattedMessage());
    }

    private static StateLogRepresentation computeLog(StateLogRepresentation.Availability availability, StateLogRepresentation.Status status, StateLogRepresentation.State state, RemoteEngineContext context, String message, Throwable error) {
        long logTimestamp = Instant.now().toEpochMilli();
        String loggedMessage = computeLoggedMessage(message, error);
        return StateLogRepresentation.builder()
                .eventType(LogEventType.RE_STATUS)
                .timestamp(logTimestamp)
                .context(context)
                .message(loggedMessage)
                .reAvailability(availability)
                .reStatus(status)
                .reState(state)
                .build();
    }

    /**
     * Appends only the stack frames of error, one per line, after the message; the throwable's
     * type, text and causes are not included. For example, the message "Start failed" and a
     * throwable with two frames give three lines: the message, then each frame's toString. With a
     * null error the message is returned as is.
     */
    private static String computeLoggedMessage(String message, Throwable error) {
        if (error != null) {
            String errorMessage = Arrays.stream(error.getStackTrace())
                    .map(StackTraceElement::toString)
                    .collect(Collectors.joining(LINE_SEPARATOR));
            return message + LINE_SEPARATOR + errorMessage;
        } else {
            return message;
        }
    }
}
