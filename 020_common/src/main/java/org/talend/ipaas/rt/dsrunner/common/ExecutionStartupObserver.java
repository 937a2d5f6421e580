/*
 * Single-method callback taking a state, message, finalize flag and port.
 */
package org.talend.ipaas.rt.dsrunner.common;

@FunctionalInterface
public interface ExecutionStartupObserver {
    void updateStatus(ExecutionState state, String message, boolean doFinalize, Integer msPortNumber);
}
