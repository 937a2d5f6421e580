package org.talend.ipaas.rt.flow.controller.function.impl;

import java.util.Calendar;

import org.talend.ipaas.rt.flow.controller.impl.function.FunctionAnnotation;

/**
 * The day of the month of the date argument.
 */
@FunctionAnnotation("get_day_of_month")
public class GetDayOfMonthFunction extends CalendarFieldFunction {

    public GetDayOfMonthFunction() {
        // DAY_OF_MONTH already starts at 1, so no offset is added.
        super(Calendar.DAY_OF_MONTH, 0);
    }
}
