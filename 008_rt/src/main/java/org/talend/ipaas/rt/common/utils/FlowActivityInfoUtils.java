/*
 * Builds a FlowActivityInfo record from a DeployEvent. fromDeployEvent creates a new record and
 * hands it to initFlowActivityInfo, which copies the identity, plan, user, engine and artifact
 * fields; fromDeployEvent then sets the timestamps, attempts and status. initFlowActivityInfo ends
 * by turning the event's context map into typed job parameters. Each entry's name is checked with
 * StudioJobContextHelper and the entry becomes a JobParameter, JobResourceConfiguration or
 * JobConnectionConfiguration, or is dropped. The resulting list is then split by class into three
 * lists on the record. No state is shared between calls, and all output is written into the record
 * passed in.
 */
package org.talend.ipaas.rt.common.utils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.talend.ipaas.model.metadata.util.StudioJobContextHelper;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.model.EsbClusterTaskInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.common.model.jobcontextparameter.JobConnectionConfiguration;
import org.talend.ipaas.rt.common.model.jobcontextparameter.JobContextParameter;
import org.talend.ipaas.rt.common.model.jobcontextparameter.JobParameter;
import org.talend.ipaas.rt.common.model.jobcontextparameter.JobResourceConfiguration;

public final class FlowActivityInfoUtils {

    private FlowActivityInfoUtils() {
    }

    public static FlowActivityInfo fromDeployEvent(DeployEvent deployEvent, FlowActivityInfo.FlowStatus flowStatus) {

        FlowActivityInfo activityInfo = new FlowActivityInfo();
        initFlowActivityInfo(deployEvent, activityInfo);
        activityInfo.setStartTimestamp(deployEvent.getCreationTime());
        activityInfo.setTriggerTimestamp(deployEvent.getTriggerTimestamp());
        // Attempts are written again here without the null check used in initFlowActivityInfo, so
        // the record ends up with the event's count as it is, null included.
        activityInfo.setAttempts(deployEvent.getCountOfAttempts());
        activityInfo.setFlowStatus(flowStatus);
        // Only terminal statuses get a finish time, taken from the current clock; for other
        // statuses the field is left untouched.
        if (flowStatus.isTerminal()) {
            activityInfo.setFinishTimestamp(new Date());
        }

        return activityInfo;
    }

    /**
     * Read flow execution Job parameters.
     */
    private static void addJobContextParameters(FlowActivityInfo activityInfo, Map<String, String> jobContext) {

        // A null or empty context leaves the three parameter lists on the record untouched rather
        // than setting them to empty lists.
        if (jobContext != null && !jobContext.isEmpty()) {

            // Entries whose names createJobParamInstance excludes come back as empty Optionals and
            // are dropped here.
            var jobContextParameters = jobContext.entrySet().stream()
                .map(FlowActivityInfoUtils::toJobContextParameter)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

            // The same parameter list is filtered three times, once for each class that
            // createJobParamInstance can create.
            var jobParameters = filterJobParameterByType(jobContextParameters, JobParameter.class);
            activityInfo.setJobParameters(jobParameters);

            var jobConnectionConfigurations = filterJobParameterByType(jobContextParameters, JobConnectionConfiguration.class);
            activityInfo.setJobConnectionConfigurations(jobConnectionConfigurations);

            var jobResourceConfigurations = filterJobParameterByType(jobContextParameters, JobResourceConfiguration.class);
            activityInfo.setJobResourceConfigurations(jobResourceConfigurations);
        }
    }

    /**
     * The class and category come from the key alone, and the instance is then initialized with
     * both key and value; excluded names return an empty Optional so callers can filter them out.
     */
    public static Optional<JobContextParameter> toJobContextParameter(Map.Entry<String, String> jobContext) {

       var paramName = jobContext.getKey();
       var jobContextParameter = createJobParamInstance(paramName);
       jobContextParameter.ifPresent(contextParam -> contextParam.initialize(jobContext.getKey(), jobContext.getValue()));

       return jobContextParameter;
    }

    public static Optional<JobContextParameter> createJobParamInstance(final String paramName) {

        JobContextParameter jobContextParameter;

        // Branch order decides the result. The exclusion checks run first, so a name that matches
        // one of them is dropped even if a later check would also match. After that the first
        // matching check wins, and any name no check recognizes becomes an "advanced"
        // JobParameter.
        if (StudioJobContextHelper.isFlowExecutionParameter(paramName)
            || StudioJobContextHelper.isResourceTempFolderParameter(paramName)
            || StudioJobContextHelper.isWebhookParameter(paramName)
            || StudioJobContextHelper.isMetricPathParameter(paramName)) {

            return Optional.empty();
        }
        else if (StudioJobContextHelper.isResourceSynonymParameter(paramName)) {
            // Resource synonyms are created as JobParameter, not JobResourceConfiguration, so they
            // land in the jobParameters list.
            jobContextParameter = new JobParameter();
            jobContextParameter.setCategory("synonym");
        }
        else if (StudioJobContextHelper.isResourceDirectoryParameter(paramName)) {
            jobContextParameter = new JobResourceConfiguration();
            jobContextParameter.setCategory("directory");
        }
        else if (StudioJobContextHelper.isResourceFileParameter(paramName)) {
            jobContextParameter = new JobResourceConfiguration();
            jobContextParameter.setCategory("file");
        }
        else if (StudioJobContextHelper.isConnection(paramName)) {
            jobContextParameter = new JobConnectionConfiguration();
            jobContextParameter.setCategory("connection");
        }
        else if (StudioJobContextHelper.isTipaasStudioParameter(paramName)) {
            jobContextParameter = new JobParameter();
            jobContextParameter.setCategory("simple");
        }
        else {
            jobContextParameter = new JobParameter();
            jobContextParameter.setCategory("advanced");
        }

        return Optional.of(jobContextParameter);
    }

    /**
     * Filter job parameter by type and cast to its type.
     * @param jobContextParameters object that incapsulate context parameters.
     * @param clazz job parameter class.
     * @param <T> job parameter type.
     * @return list of Job parameters.
     */
    private static <T> List<T> filterJobParameterByType(final List<JobContextParameter> jobContextParameters,
                                                              final Class<T> clazz) {
        // isInstance filters by runtime type, so an instance of a subclass of clazz is also kept
        // and cast.
        return jobContextParameters
            .stream()
            .filter(clazz::isInstance)
            .map(clazz::cast)
            .collect(Collectors.toList());
    }

    /**
     * Public and writes into a record the caller supplies, overwriting the fields it sets; only
     * attempts and run profile version are guarded and keep their previous value when the event
     * has none.
     */
    public static void initFlowActivityInfo(DeployEvent deployEvent, FlowActivityInfo activityInfo) {
        activityInfo.setFlowName(deployEvent.getFlowName());
        activityInfo.setFlowId(deployEvent.getFlowID());
        activityInfo.setFlowVersion(deployEvent.getFlowVersion());
        activityInfo.setEnvironmentVersion(deployEvent.getEnvironmentVersion());
        activityInfo.setFlowExecutionId(deployEvent.getFlowExecutionId());
        activityInfo.setClusterFlowExecutionId(deployEvent.getClusterFlowExecutionId());
        // Execution type precedence is plan id, then payload, then the scheduled flag. For
        // example, an event carrying both a plan id and a payload is recorded as PLAN, and plan,
        // step and abstract plan fields are copied only in that case.
        if (null != deployEvent.getExecutionPlanId()) {
            activityInfo.setExecutionType(FlowActivityInfo.ExecutionType.PLAN);
            activityInfo.setExecutionPlanName(deployEvent.getExecutionPlanName());
            activityInfo.setExecutionPlanId(deployEvent.getExecutionPlanId());
            activityInfo.setAbstractPlanId(deployEvent.getAbstractPlanId());
            activityInfo.setStepName(deployEvent.getPlanStepName());
            activityInfo.setStepId(deployEvent.getPlanStepId());
        } else if (null != deployEvent.getPayload()) {
            activityInfo.setExecutionType(FlowActivityInfo.ExecutionType.WEBHOOK);
        } else {
            // Compares by reference against Boolean.TRUE; a null or false flag gives MANUAL.
            activityInfo.setExecutionType(
                deployEvent.getScheduled() == Boolean.TRUE ? FlowActivityInfo.ExecutionType.SCHEDULED
                        : FlowActivityInfo.ExecutionType.MANUAL);
        }
        activityInfo.setUserId(deployEvent.getUserId());
        activityInfo.setUserType(deployEvent.getUserType());
        activityInfo.setWorkspaceId(deployEvent.getWorkspaceId());
        activityInfo.setExecutionDestination(deployEvent.getFlowDestination());
        activityInfo.setRunProfileId(deployEvent.getRunProfileId());
        if (deployEvent.getRuntimeRunProfile() != null) {
            activityInfo.setRunProfileVersion(deployEvent.getRuntimeRunProfile().getVersion());
        }
        if (deployEvent.getCountOfAttempts() != null) {
            activityInfo.setAttempts(deployEvent.getCountOfAttempts());
        }
        activityInfo.setRemoteEngineId(deployEvent.getRemoteEngineId());
        activityInfo.setRemoteEngineClusterName(deployEvent.getRemoteEngineClusterName());
        activityInfo.setRemoteEngineClusterId(deployEvent.getRemoteEngineClusterId());
        // Parallel execution counts as allowed only when the forbidden flag is exactly FALSE; a
        // null flag gives false.
        activityInfo.setParallelExecutionAllowed(Boolean.FALSE.equals(deployEvent.isParallelExecutionForbidden()));
        activityInfo.setArtifactName(deployEvent.getArtifactName());
        activityInfo.setArtifactVersion(deployEvent.getArtifactVersion());
        activityInfo.setArtifactType(deployEvent.getArtifactType());
        activityInfo.setJobType(deployEvent.getJobType());
        activityInfo.setServiceType(deployEvent.getServiceType());
        activityInfo.setLogLevel(deployEvent.getLogLevel());
        activityInfo.setTimeout(deployEvent.getTimeout());
        // Without ESB cluster task info the deployment strategy is set to null.
        activityInfo.setDeploymentStrategy(Optional.ofNullable(deployEvent.getEsbClusterTaskDeployInfo())
                .map(EsbClusterTaskInfo::getDeploymentStrategy)
                .orElse(null));
        // Context parsing runs last and only fills the three parameter lists.
        addJobContextParameters(activityInfo, deployEvent.getContext());
    }
}
