package org.talend.ipaas.rt.flow.controller.function.impl;

import java.util.Calendar;
import java.util.Date;

import org.talend.ipaas.rt.flow.controller.impl.function.AbstractFunction;
import org.talend.ipaas.rt.flow.controller.impl.function.FunctionAnnotation;

/**
 * The day of the month of the date argument.
 */
@FunctionAnnotation("get_day_of_month")
public class GetDayOfMonthFunction implements AbstractFunction<Object, Object> {

    @Override
    public Object execute(Object... args) {
        if (null == args[0]) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) args[0]);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public Class<Object> getArgumentType() {
        return Object.class;
    }
}
