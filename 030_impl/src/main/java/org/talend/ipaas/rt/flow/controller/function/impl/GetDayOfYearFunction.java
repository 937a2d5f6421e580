package org.talend.ipaas.rt.flow.controller.function.impl;

import java.util.Calendar;

import org.talend.ipaas.rt.flow.controller.impl.function.FunctionAnnotation;

/**
 * The day of the year of the date argument.
 */
@FunctionAnnotation("get_day_of_year")
public class GetDayOfYearFunction extends CalendarFieldFunction {

    public GetDayOfYearFunction() {
        // DAY_OF_YEAR already gives 1 for January 1, so no offset is needed.
        super(Calendar.DAY_OF_YEAR, 0);
    }
}
