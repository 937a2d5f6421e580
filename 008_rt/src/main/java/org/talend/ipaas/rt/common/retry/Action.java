/*
 * Single-method callback that returns a result and may throw any checked exception.
 */
package org.talend.ipaas.rt.common.retry;

@FunctionalInterface
public interface Action<A> {
	A doAction() throws Exception;
}
