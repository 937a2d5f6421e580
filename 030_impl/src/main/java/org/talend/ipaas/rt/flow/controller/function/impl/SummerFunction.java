package org.talend.ipaas.rt.flow.controller.function.impl;

import org.talend.ipaas.rt.flow.controller.impl.function.AbstractFunction;
import org.talend.ipaas.rt.flow.controller.impl.function.FunctionAnnotation;

/**
 * The sum of the numeric arguments, as a double; null arguments are left out.
 */
@FunctionAnnotation("sum")
public class SummerFunction implements AbstractFunction<Object, Object> {

    @Override
    public Object execute(Object... args) {
        // With no arguments, or only null ones, the sum is 0.0.
        double sum = 0;
        for (Object arg : args) {
            if (null != arg) {
                // A non-Number argument throws ClassCastException. Longs above 2^53 lose precision
                // as doubles.
                sum += ((Number) arg).doubleValue();
            }
        }
        return sum;
    }

    @Override
    public Class<Object> getArgumentType() {
        return Object.class;
    }
}
