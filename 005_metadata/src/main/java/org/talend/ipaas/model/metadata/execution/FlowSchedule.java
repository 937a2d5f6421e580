/*
 * Holds the settings of a flow execution schedule as a JSON bean: a ScheduleType plus time zone,
 * interval, weekly and monthly fields, all plain values that Jackson fills and writes by their
 * @JsonProperty names. Every field starts null and NON_NULL leaves it out of the output until it
 * is set, so a schedule carries only the fields given to it. The class computes no run times and
 * checks no combination of fields, so which fields a given type uses is not expressed here. Unlike
 * Artifact, it has no catch-all map, so unknown keys are not kept.
 */
package org.talend.ipaas.model.metadata.execution;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.execution.FlowSchedule")
@JsonPropertyOrder({ "type", "timeZone", "interval", "intervalInMinutes", "intervalStartTime", "intervalEndTime", "weekDays",
        "monthlyType", "weekDayOfMonthlyType", "dateOfMonthlyType", "startDate", "startTime" })
public class FlowSchedule {

    @JsonProperty("type")
    private ScheduleType type;
    // The time zone is a free string that is not parsed into a zone here, so an unknown zone id is
    // stored as given.
    @JsonProperty("timeZone")
    private String timeZone;
    // interval and intervalInMinutes are independent Integers: neither is derived from the other
    // and no lower bound applies, so zero or negative values pass through unchanged.
    @JsonProperty("interval")
    private Integer interval;
    @JsonProperty("intervalInMinutes")
    private Integer intervalInMinutes;
    // The interval window bounds and startDate/startTime stay as text in whatever format the
    // client sends, and nothing compares a start with its end.
    @JsonProperty("intervalStartTime")
    private String intervalStartTime;
    @JsonProperty("intervalEndTime")
    private String intervalEndTime;
    // weekDays starts null, not empty, so an unset list is omitted on output while an empty list
    // set on purpose is written as [].
    @JsonProperty("weekDays")
    private List<String> weekDays = null;
    @JsonProperty("monthlyType")
    private String monthlyType;
    @JsonProperty("weekDayOfMonthlyType")
    private String weekDayOfMonthlyType;
    // Any Integer is stored, with no check that keeps it within the days of a month.
    @JsonProperty("dateOfMonthlyType")
    private Integer dateOfMonthlyType;
    @JsonProperty("startDate")
    private String startDate;
    @JsonProperty("startTime")
    private String startTime;

    /**
     * 
     * (Required)
     */
    @JsonProperty("type")
    @ApiModelProperty(value = "type", required = true)
    public ScheduleType getType() {
        // The type is required only in the Swagger description, so getType returns null when the
        // JSON had no type.
        return type;
    }

    /**
     * 
     * (Required)
     */
    @JsonProperty("type")
    public void setType(ScheduleType type) {
        this.type = type;
    }

    @JsonProperty("timeZone")
    @ApiModelProperty(value = "timeZone", required = true)
    public String getTimeZone() {
        return timeZone;
    }

    @JsonProperty("timeZone")
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    @JsonProperty("interval")
    @ApiModelProperty(value = "interval", required = true)
    public Integer getInterval() {
        return interval;
    }

    @JsonProperty("interval")
    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    @JsonProperty("intervalInMinutes")
    @ApiModelProperty(value = "intervalInMinutes", required = true)
    public Integer getIntervalInMinutes() {
        return intervalInMinutes;
    }

    @JsonProperty("intervalInMinutes")
    public void setIntervalInMinutes(Integer intervalInMinutes) {
        this.intervalInMinutes = intervalInMinutes;
    }

    @JsonProperty("intervalStartTime")
    @ApiModelProperty(value = "intervalStartTime", required = true)
    public String getIntervalStartTime() {
        return intervalStartTime;
    }

    @JsonProperty("intervalStartTime")
    public void setIntervalStartTime(String intervalStartTime) {
        this.intervalStartTime = intervalStartTime;
    }

    @JsonProperty("intervalEndTime")
    @ApiModelProperty(value = "intervalEndTime", required = true)
    public String getIntervalEndTime() {
        return intervalEndTime;
    }

    @JsonProperty("intervalEndTime")
    public void setIntervalEndTime(String intervalEndTime) {
        this.intervalEndTime = intervalEndTime;
    }

    @JsonProperty("weekDays")
    @ApiModelProperty(value = "weekDays", required = true)
    public List<String> getWeekDays() {
        return weekDays;
    }

    @JsonProperty("weekDays")
    public void setWeekDays(List<String> weekDays) {
        // The list passed in is kept by reference, so later changes the caller makes to it appear
        // in this schedule.
        this.weekDays = weekDays;
    }

    @JsonProperty("monthlyType")
    @ApiModelProperty(value = "monthlyType", required = true)
    public String getMonthlyType() {
        return monthlyType;
    }

    @JsonProperty("monthlyType")
    public void setMonthlyType(String monthlyType) {
        this.monthlyType = monthlyType;
    }

    @JsonProperty("weekDayOfMonthlyType")
    @ApiModelProperty(value = "weekDayOfMonthlyType", required = true)
    public String getWeekDayOfMonthlyType() {
        return weekDayOfMonthlyType;
    }

    @JsonProperty("weekDayOfMonthlyType")
    public void setWeekDayOfMonthlyType(String weekDayOfMonthlyType) {
        this.weekDayOfMonthlyType = weekDayOfMonthlyType;
    }

    @JsonProperty("dateOfMonthlyType")
    @ApiModelProperty(value = "dateOfMonthlyType", required = true)
    public Integer getDateOfMonthlyType() {
        return dateOfMonthlyType;
    }

    @JsonProperty("dateOfMonthlyType")
    public void setDateOfMonthlyType(Integer dateOfMonthlyType) {
        this.dateOfMonthlyType = dateOfMonthlyType;
    }

    @JsonProperty("startDate")
    @ApiModelProperty(value = "startDate", required = true)
    public String getStartDate() {
        return startDate;
    }

    @JsonProperty("startDate")
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    @JsonProperty("startTime")
    @ApiModelProperty(value = "startTime", required = true)
    public String getStartTime() {
        return startTime;
    }

    @JsonProperty("startTime")
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

}
