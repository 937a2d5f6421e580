package org.talend.ipaas.model.metadata.util;

import java.util.Set;

/**
 * Tells the kind of a job context parameter from its name. The parameters that the platform fills or
 * handles itself are named by fixed rules:
 * <ul>
 * <li>{@code flow_id}, {@code flow_name}, {@code flow_version}, {@code flow_execution_id},
 * {@code flow_workspace}, {@code flow_start_datetime}: values of the running execution;</li>
 * <li>{@code connection_<application>}: the id of a connection of that application, whose parameters
 * then arrive named {@code connection_<application>_<parameter>};</li>
 * <li>{@code resource_file_<name>}, {@code resource_directory_<name>}: the id of a custom resource
 * that is downloaded before the run;</li>
 * <li>{@code resource_synonym_<name>}: a synonym resource; {@code resource_flow_temp_folder}: a
 * temporary folder of the execution; {@code resource_webhook_payload}: the payload of a webhook
 * call;</li>
 * <li>{@code metric_path}: where an ESB artifact publishes its metrics;</li>
 * <li>{@code parameter_<name>}: a parameter exposed to the user in the cloud.</li>
 * </ul>
 * Any other name is an advanced parameter passed to the job as it is.
 */
public final class StudioJobContextHelper {

    /**
     * Set.of gives an immutable set whose contains throws NullPointerException for null. The
     * startsWith checks below throw it too, so only the equals-based checks accept a null name.
     */
    private static final Set<String> FLOW_EXECUTION_PARAMETERS = Set.of("flow_id", "flow_name", "flow_version",
            "flow_execution_id", "flow_workspace", "flow_start_datetime");

    private static final String CONNECTION_PREFIX = "connection_";

    private static final String RESOURCE_FILE_PREFIX = "resource_file_";

    private static final String RESOURCE_DIRECTORY_PREFIX = "resource_directory_";

    private static final String RESOURCE_SYNONYM_PREFIX = "resource_synonym_";

    private static final String RESOURCE_TEMP_FOLDER = "resource_flow_temp_folder";

    private static final String WEBHOOK_PAYLOAD = "resource_webhook_payload";

    private static final String METRIC_PATH = "metric_path";

    private static final String STUDIO_PARAMETER_PREFIX = "parameter_";

    /**
     * Static helpers only; never instantiated.
     */
    private StudioJobContextHelper() {
    }

    public static boolean isFlowExecutionParameter(String name) {
        return FLOW_EXECUTION_PARAMETERS.contains(name);
    }

    /**
     * True for a connection reference {@code connection_<application>} only, not for the
     * {@code connection_<application>_<parameter>} values that replace it.
     */
    public static boolean isConnection(String name) {
        // Examples: "connection_box" is true. "connection_box_client_key" is false because of its
        // second underscore, and "connection_" is false because nothing follows the prefix.
        return name.startsWith(CONNECTION_PREFIX) && name.length() > CONNECTION_PREFIX.length()
                && name.indexOf('_', CONNECTION_PREFIX.length()) < 0;
    }

    /**
     * The application of a connection reference or of one of its parameters, e.g. "box" for
     * "connection_box", "connection_box_" and "connection_box_client_key"; null for another name.
     */
    public static String getConnectionApplicationFromConnectionParameterName(String name) {
        // A null name throws NullPointerException here.
        if (!name.startsWith(CONNECTION_PREFIX)) {
            return null;
        }
        String rest = name.substring(CONNECTION_PREFIX.length());
        // Only the first underscore splits, so an application name cannot contain '_'.
        // "connection_my_app_key" gives "my", and "connection_" gives an empty name, not null.
        int end = rest.indexOf('_');
        return end < 0 ? rest : rest.substring(0, end);
    }

    public static boolean isResourceFileParameter(String name) {
        // Prefix match only, so "resource_file_" with nothing after it also matches.
        return name.startsWith(RESOURCE_FILE_PREFIX);
    }

    public static boolean isResourceDirectoryParameter(String name) {
        return name.startsWith(RESOURCE_DIRECTORY_PREFIX);
    }

    /**
     * File and directory resources: their values are resource ids to download.
     */
    public static boolean isCustomResourceParameter(String name) {
        // Synonym, temp folder and webhook names are not included.
        return isResourceFileParameter(name) || isResourceDirectoryParameter(name);
    }

    public static boolean isResourceSynonymParameter(String name) {
        return name.startsWith(RESOURCE_SYNONYM_PREFIX);
    }

    public static boolean isResourceTempFolderParameter(String name) {
        // Exact match; a null name gives false here rather than throwing.
        return RESOURCE_TEMP_FOLDER.equals(name);
    }

    public static boolean isWebhookParameter(String name) {
        return WEBHOOK_PAYLOAD.equals(name);
    }

    public static boolean isMetricPathParameter(String name) {
        return METRIC_PATH.equals(name);
    }

    public static boolean isTipaasStudioParameter(String name) {
        // Prefix match only, so "parameter_" itself also matches.
        return name.startsWith(STUDIO_PARAMETER_PREFIX);
    }

    /**
     * Parameters whose value the engine sets or replaces itself (execution values, resources,
     * webhook payload); they are kept out of the logged parameter values.
     */
    public static boolean isTipaasSpecialWayHandledParameter(String name) {
        // Connection names, their parameters, metric_path and parameter_ names are not matched
        // here.
        return isFlowExecutionParameter(name) || isCustomResourceParameter(name) || isResourceSynonymParameter(name)
                || isResourceTempFolderParameter(name) || isWebhookParameter(name);
    }
}
