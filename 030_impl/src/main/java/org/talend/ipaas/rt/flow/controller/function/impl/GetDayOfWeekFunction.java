package org.talend.ipaas.rt.flow.controller.function.impl;

import java.util.Calendar;

import org.talend.ipaas.rt.flow.controller.impl.function.FunctionAnnotation;

/**
 * The day of the week (1 for Sunday) of the date argument.
 */
@FunctionAnnotation("get_day_of_week")
public class GetDayOfWeekFunction extends CalendarFieldFunction {

    public GetDayOfWeekFunction() {
        // DAY_OF_WEEK already runs from 1 for Sunday to 7 for Saturday.
        super(Calendar.DAY_OF_WEEK, 0);
    }
}
