package org.talend.ipaas.rt.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds the error report in the standard and error output of a failed job execution, such as
 * <pre>
 * Exception in component tJava_1 (myJob)
 * java.lang.RuntimeException: no input file
 *     at ...
 * </pre>
 * The report is the first exception heading with the lines after it, up to the stack trace.
 */
public final class FailedJobExecutionOutputHandler {

    static final int MAX_ERROR_MESSAGE_LENGTH = 2000;

    private static final String TRUNCATED = "... [truncated]";

    /**
     * Matches "Exception in component ..." or "Exception in thread ...", or a qualified class name
     * ending in Exception or Error, optionally followed by ": message".
     */
    private static final Pattern EXCEPTION_HEADING = Pattern.compile(
            "^(Exception in component .*|Exception in thread .*|([\\w$]+\\.)+[\\w$]*(Exception|Error)(:.*)?)$");

    private static final Pattern STACK_LINE = Pattern.compile("^\\s+(at |\\.\\.\\. \\d+ more).*");

    private FailedJobExecutionOutputHandler() {
    }

    /**
     * @return the error report, or null when the output holds none
     */
    public static String retrieveErrorMessage(String output) {
        if (null == output) {
            return null;
        }
        List<String> report = new ArrayList<>();
        // \R matches any line break, so Windows and Unix output split alike.
        for (String line : output.split("\\R")) {
            if (report.isEmpty()) {
                // Lines before the first heading are skipped. The heading is trimmed; the lines
                // after it keep their indentation.
                if (EXCEPTION_HEADING.matcher(line.trim()).matches()) {
                    report.add(line.trim());
                }
            } else if (STACK_LINE.matcher(line).matches()) {
                // The first "at ..." or "... N more" line ends the report, so later exceptions are
                // never collected.
                break;
            } else {
                report.add(line);
            }
        }
        return report.isEmpty() ? null : String.join("\n", report).trim();
    }

    /**
     * Cuts a message longer than {@value #MAX_ERROR_MESSAGE_LENGTH} characters and marks the cut.
     */
    public static String truncateErrorMessage(String message) {
        if (null == message || message.length() <= MAX_ERROR_MESSAGE_LENGTH) {
            return message;
        }
        // The result can reach 2015 characters: the first 2000 and the 15-character marker.
        return message.substring(0, MAX_ERROR_MESSAGE_LENGTH) + TRUNCATED;
    }
}
