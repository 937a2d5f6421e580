package org.talend.ipaas.rt.common.event.data;

/**
 * Cause of container start redeploy
 */
public enum RedeployCause {
    /**
     * Each constant names why a container start had to be redeployed instead of completing on its
     * engine.
     */
    REACHED_LIMIT_TASKS_ON_ENGINE,
    UNABLE_TO_DEPLOY_ON_ENGINE,
    ANOTHER_INSTANCE_OF_TASK_WAS_RUNNING;
}
