package org.talend.ipaas.rt.flow.controller.function.impl;

import org.talend.ipaas.rt.flow.controller.impl.function.AbstractFunction;
import org.talend.ipaas.rt.flow.controller.impl.function.FunctionAnnotation;

/**
 * The text of the arguments one after the other; null arguments are left out.
 */
@FunctionAnnotation("concat")
public class ConcatFunction implements AbstractFunction<Object, Object> {

    @Override
    public Object execute(Object... args) {
        StringBuilder result = new StringBuilder();
        // With no arguments, or only null ones, the result is the empty string, never null.
        for (Object arg : args) {
            if (null != arg) {
                result.append(arg);
            }
        }
        return result.toString();
    }

    @Override
    public Class<Object> getArgumentType() {
        return Object.class;
    }
}
