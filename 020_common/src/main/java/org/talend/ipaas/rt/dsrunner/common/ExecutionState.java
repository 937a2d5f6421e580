/*
 * Lists the lifecycle states of an artifact execution and maps each one to a FlowStatus, an
 * optional FlowSubStatus and a failure flag. Several states share a pair. DEPLOYING and DEPLOYED
 * both map to DISPATCHING_FLOW/STARTING_ARTIFACT, and UNDEPLOYING and STOPPED both map to
 * STOPPING_FLOW_EXECUTION/UNDEPLOYING_TASK, so a flow status cannot be turned back into a single
 * state.
 */
package org.talend.ipaas.rt.dsrunner.common;

import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo.FlowStatus;
import org.talend.ipaas.rt.common.model.FlowActivityInfo.FlowSubStatus;

public enum ExecutionState {
        DOWNLOADING(FlowStatus.DISPATCHING_FLOW, FlowSubStatus.DOWNLOADING_ARTIFACT, false),
        DEPLOYING(FlowStatus.DISPATCHING_FLOW, FlowSubStatus.STARTING_ARTIFACT, false),
        DEPLOYED(FlowStatus.DISPATCHING_FLOW, FlowSubStatus.STARTING_ARTIFACT, false),
        RUNNING(FlowStatus.STARTING_FLOW_EXECUTION, FlowSubStatus.TASK_ACTIVE, false),
        RUNNING_DETACHED(FlowStatus.STARTING_FLOW_EXECUTION, FlowSubStatus.TASK_DETACHED, false),
        UNDEPLOYING(FlowStatus.STOPPING_FLOW_EXECUTION, FlowSubStatus.UNDEPLOYING_TASK, false),
        STOPPED(FlowStatus.STOPPING_FLOW_EXECUTION, FlowSubStatus.UNDEPLOYING_TASK, false),
        /**
         * UNDEPLOYED, FAILED and DEFECTIVE use the two-argument constructor, so getFlowSubStatus
         * returns null for them.
         */
        UNDEPLOYED(FlowStatus.EXECUTION_SUCCESS, false),
        FAILED(FlowStatus.EXECUTION_FAILED, true),
        DEFECTIVE(FlowStatus.EXECUTION_FAILED, true),
        /**
         * Counted as a failure even though its flow status, STARTING_FLOW_EXECUTION, is the same
         * as RUNNING's.
         */
        UNREACHEABLE_STATE(FlowStatus.STARTING_FLOW_EXECUTION, FlowSubStatus.TASK_INACTIVE, true);

        private final FlowStatus flowStatus;
        private final FlowSubStatus flowSubStatus;
        private final boolean failure;

        /**
         * Delegates with a null sub-status.
         */
        ExecutionState(FlowActivityInfo.FlowStatus flowStatus, boolean failure) {
            this(flowStatus, null, failure);
        }

        ExecutionState(FlowActivityInfo.FlowStatus flowStatus, FlowActivityInfo.FlowSubStatus flowSubStatus, boolean failure) {
            this.flowStatus = flowStatus;
            this.flowSubStatus = flowSubStatus;
            this.failure = failure;
        }

        /**
         * @return the flowStatus
         */
        public FlowStatus getFlowStatus() {
            return flowStatus;
        }

        /**
         * @return the flowSubStatus
         */
        public FlowSubStatus getFlowSubStatus() {
            return flowSubStatus;
        }

        /**
         * True only for FAILED, DEFECTIVE and UNREACHEABLE_STATE.
         */
        public boolean isFailure() {
            return failure;
        }
        
    }
