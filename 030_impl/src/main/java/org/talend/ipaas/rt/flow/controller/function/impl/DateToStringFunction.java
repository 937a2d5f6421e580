package org.talend.ipaas.rt.flow.controller.function.impl;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.talend.ipaas.rt.flow.controller.impl.function.AbstractFunction;
import org.talend.ipaas.rt.flow.controller.impl.function.FunctionAnnotation;

/**
 * The text of the date of the first argument in the pattern of the second (SimpleDateFormat).
 */
@FunctionAnnotation("date_to_string")
public class DateToStringFunction implements AbstractFunction<Object, Object> {

    @Override
    public Object execute(Object... args) {
        if (null == args[0]) {
            return null;
        }
        // A new format is made on each call because SimpleDateFormat is not thread-safe. When the
        // date is not null, the pattern argument must not be null.
        return new SimpleDateFormat(args[1].toString()).format((Date) args[0]);
    }

    @Override
    public Class<Object> getArgumentType() {
        return Object.class;
    }
}
