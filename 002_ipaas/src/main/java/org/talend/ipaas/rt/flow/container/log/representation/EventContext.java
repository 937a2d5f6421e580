/*
 * A serializable context block attached to management log entries, where each field is mapped by
 * Gson's SerializedName to a snake_case JSON key. Lombok generates the no-argument and
 * all-argument constructors, toString and the builder that LogUtils fills. No getters or setters
 * exist, so values go in only through the builder or constructor, and Gson reads the fields by
 * reflection.
 */
package org.talend.ipaas.rt.flow.container.log.representation;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.talend.ipaas.rt.common.model.FlowActivityInfo;

@NoArgsConstructor
@AllArgsConstructor
@ToString
@Builder
public class EventContext implements Serializable {

    /**
     * An explicit version id for Java serialization, so compatibility does not depend on a default
     * the compiler computes from the class shape.
     */
    private static final long serialVersionUID = 6413194583053293323L;

    @SerializedName("remote_engine_id")
    private String remoteEngineId;

    @SerializedName("remote_engine_name")
    private String remoteEngineName;

    @SerializedName("task_execution_id")
    private String taskExecutionId;

    @SerializedName("workspace_name")
    private String workspaceName;

    @SerializedName("workspace_id")
    private String workspaceId;

    @SerializedName("environment_name")
    private String environmentName;

    @SerializedName("environment_id")
    private String environmentId;

    @SerializedName("environment_version")
    private String environmentVersion;

    @SerializedName("cluster_id")
    private String clusterId;

    @SerializedName("cluster_name")
    private String clusterName;

    @SerializedName("plan_id")
    private String planId;

    @SerializedName("plan_execution_id")
    private String planExecutionId;

    @SerializedName("plan_name")
    private String planName;

    @SerializedName("plan_step_id")
    private String planStepId;

    @SerializedName("plan_step_name")
    private String planStepName;

    @SerializedName("step_execution_id")
    private String stepExecutionId;

    /**
     * Epoch milliseconds. Because the field is primitive, an unset trigger time holds 0 rather
     * than null and still appears in serialized output.
     */
    @SerializedName("trigger_timestamp")
    private long triggerTimestamp;

    @SerializedName("artifact_name")
    private String artifactName;

    @SerializedName("artifact_version")
    private String artifactVersion;

    @SerializedName("task_id")
    private String taskId;

    @SerializedName("task_name")
    private String taskName;

    @SerializedName("task_version")
    private String taskVersion;

    @SerializedName("run_type")
    private FlowActivityInfo.ExecutionType runType;

    @SerializedName("compatibility_version")
    private String compatibilityVersion;

    /**
     * A primitive int like triggerTimestamp, so it reads 0 when the event carried no attempt
     * count.
     */
    @SerializedName("count_of_attempts")
    private int countOfAttempts;

    /**
     * Boxed, unlike the two primitives above, so these last four fields can be null; LogUtils sets
     * none of them.
     */
    @SerializedName("rejected_rows")
    private Long rejectedRows;

    @SerializedName("parallel_execution_allowed")
    private Boolean parallelExecutionAllowed;

    @SerializedName("timeout")
    private Integer timeout;

    @SerializedName("java_version")
    private String javaVersion;
}
