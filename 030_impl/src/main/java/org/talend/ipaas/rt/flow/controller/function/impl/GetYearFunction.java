/*
 * Registered as "get_year", it reads Calendar.YEAR with offset 0, since that field already holds
 * the year as written.
 */
package org.talend.ipaas.rt.flow.controller.function.impl;

import java.util.Calendar;

import org.talend.ipaas.rt.flow.controller.impl.function.FunctionAnnotation;

/**
 * The year of the date argument.
 */
@FunctionAnnotation("get_year")
public class GetYearFunction extends CalendarFieldFunction {

    public GetYearFunction() {
        super(Calendar.YEAR, 0);
    }
}
