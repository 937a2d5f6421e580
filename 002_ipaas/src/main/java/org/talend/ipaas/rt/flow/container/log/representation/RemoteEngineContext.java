/*
 * Describes the remote engine, environment, workspace and cluster a state log event belongs to,
 * and is the nested context of StateLogRepresentation. Gson writes each field under its snake_case
 * SerializedName key; Lombok supplies the builder, constructors and toString.
 */
package org.talend.ipaas.rt.flow.container.log.representation;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class RemoteEngineContext implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java-serialized forms readable across recompiles while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -2346656280023175400L;

    @SerializedName("event_type")
    private LogEventType eventType;

    @SerializedName("remote_engine_id")
    private String remoteEngineId;

    @SerializedName("environment_name")
    private String environmentName;

    @SerializedName("environment_id")
    private String environmentId;

    @SerializedName("environment_version")
    private String environmentVersion;

    @SerializedName("workspace_name")
    private String workspaceName;

    @SerializedName("workspace_id")
    private String workspaceId;

    @SerializedName("cluster_id")
    private String clusterId;

    @SerializedName("cluster_name")
    private String clusterName;

}
