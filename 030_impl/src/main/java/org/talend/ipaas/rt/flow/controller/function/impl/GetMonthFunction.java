package org.talend.ipaas.rt.flow.controller.function.impl;

import java.util.Calendar;

import org.talend.ipaas.rt.flow.controller.impl.function.FunctionAnnotation;

/**
 * The month (1 for January) of the date argument.
 */
@FunctionAnnotation("get_month")
public class GetMonthFunction extends CalendarFieldFunction {

    public GetMonthFunction() {
        // Calendar.MONTH counts from 0, so March gives 2 + 1 = 3.
        super(Calendar.MONTH, 1);
    }
}
