/*
 * Holds a flow's schedule settings as a plain mutable bean that Jackson reads from and writes to
 * JSON, and that Swagger describes as a model. Each of the twelve properties is a private field
 * with a getter and a setter, all bound to the same JSON name, so the field, its accessors and the
 * JSON key share one spelling. Nothing is validated, parsed or derived, and every value passes
 * through unchanged.
 */
package org.talend.ipaas.model.metadata;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Null properties are left out when writing JSON, so a schedule with only type and timeZone set
 * serializes to just those two keys, in the order listed below. On reading, a missing key leaves
 * its field null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "org.talend.ipaas.model.metadata.FlowSchedule")
@JsonPropertyOrder({
        "type",
        "timeZone",
        "interval",
        "intervalInMinutes",
        "intervalStartTime",
        "intervalEndTime",
        "weekDays",
        "monthlyType",
        "weekDayOfMonthlyType",
        "dateOfMonthlyType",
        "startDate",
        "startTime"
})
public class FlowSchedule {

    // Kept as a free string, and no set of allowed values is checked here, so the meaning of type
    // is up to the code that reads it.
    @JsonProperty("type")
    private String type;
    @JsonProperty("timeZone")
    private String timeZone;
    // Numeric properties use boxed Integer rather than int so that an unset value stays null and
    // is omitted from output instead of being written as 0.
    @JsonProperty("interval")
    private Integer interval;
    @JsonProperty("intervalInMinutes")
    private Integer intervalInMinutes;
    // Times and dates stay as raw strings, and no format check or time zone conversion happens in
    // this class.
    @JsonProperty("intervalStartTime")
    private String intervalStartTime;
    @JsonProperty("intervalEndTime")
    private String intervalEndTime;
    // The setter stores the list reference it is given, so later changes to the caller's list show
    // through the getter and in serialized output.
    @JsonProperty("weekDays")
    private List<String> weekDays = null;
    @JsonProperty("monthlyType")
    private String monthlyType;
    @JsonProperty("weekDayOfMonthlyType")
    private String weekDayOfMonthlyType;
    @JsonProperty("dateOfMonthlyType")
    private Integer dateOfMonthlyType;
    @JsonProperty("startDate")
    private String startDate;
    @JsonProperty("startTime")
    private String startTime;

    // required = true only marks the property in the generated Swagger model, and neither Jackson
    // nor this class rejects a null or missing value.
    @JsonProperty("type")
    @ApiModelProperty(value = "type", required = true)
    public String getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(String type) {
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

    // Like every setter here, it accepts null, which then drops startTime from serialized output.
    @JsonProperty("startTime")
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
