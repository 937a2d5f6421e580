package org.talend.ipaas.rt.deployment.agent.impl.controller;

/**
 * This enum lists information from a flow execution regarding the current flow and execution that can be exposed to the
 * end user as an environment variable
 */
enum FlowInfo {

    /**
     * The flow id
     */
    ID,
    /**
     * The flow name
     */
    NAME,
    /**
     * The workspace
     */
    WORKSPACE,
    /**
     * The flow version
     */
    VERSION,
    /**
     * The flow execution id
     */
    EXECUTION_ID,
    /**
     * The flow start date and time
     */
    START_DATETIME;

    /**
     * Prefix shared by toString and fromValue, so each constant round-trips as "flow_" plus its
     * lowercased name, e.g. START_DATETIME is "flow_start_datetime".
     */
    private static final String FLOW_INFO = "flow_";

    private final String value;

    FlowInfo() {
        this.value = name().toLowerCase();
    }

    @Override
    public String toString() {
        return (FLOW_INFO + value);
    }

    /**
     * Returns null when the prefix is missing or no constant matches; a null argument throws
     * NullPointerException.
     */
    public static FlowInfo fromValue(String value) {
        if (value.startsWith(FLOW_INFO)) {
            String flowInfo = value.substring(FLOW_INFO.length());

            for (FlowInfo rfe : values()) {
                if (rfe.value.equals(flowInfo)) {
                    return rfe;
                }
            }
        }
        return null;
    }
}
