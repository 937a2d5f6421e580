/*
 * Contract for a function applied to variadic arguments, reporting its argument type.
 */
package org.talend.ipaas.rt.flow.controller.impl.function;

public interface AbstractFunction<A, R> {
 
    R execute(A... arg);
    Class<A> getArgumentType();
    
}
