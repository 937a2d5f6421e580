/*
 * Cuts captured stdout/stderr text down to its last lines for use in a log message. Each line is
 * capped in length, only the newest lines are kept in their original order, and the joined result
 * is capped in size. The limits are instance fields with defaults that the setters can change.
 */
package org.talend.ipaas.rt.jobserver.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stdout/stderr tail extractor with parameterized limits.
 *
 */
public class StdOutErrTailExtractor {

    private static final String NEW_LINE = System.lineSeparator();

    private int jobLogMsgMaxSize = 10000;

    private int jobOutputTailMaxLines = 50;

    private int jobOutputLineMaxLength = 2000;

    /**
     * Zero or negative values are ignored and the current limit is kept; the other two setters
     * behave the same way.
     */
    public void setJobLogMsgMaxSize(int jobLogMsgMaxSize) {
        if (jobLogMsgMaxSize > 0) {
            this.jobLogMsgMaxSize = jobLogMsgMaxSize;
        }
    }

    public void setJobOutputTailMaxLines(int jobOutputTailMaxLines) {
        if (jobOutputTailMaxLines > 0) {
            this.jobOutputTailMaxLines = jobOutputTailMaxLines;
        }
    }

    public void setJobOutputLineMaxLength(int jobOutputLineMaxLength) {
        if (jobOutputLineMaxLength > 0) {
            this.jobOutputLineMaxLength = jobOutputLineMaxLength;
        }
    }

    public String getStdOutErrTail(String stdOutErr) throws IOException {
        if (null != stdOutErr) {
            try (BufferedReader r = new BufferedReader(new StringReader(stdOutErr))) {
                LogTailBuffer<Integer, String> outputTail = new LogTailBuffer<>(jobOutputTailMaxLines);
                int lineCount = 0;
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    // Line indexes are unique and increasing keys, so insertion order matches line
                    // order.
                    outputTail.put(lineCount++, truncateString(line, jobOutputLineMaxLength));
                }
                String tail = outputTail.values().stream().collect(Collectors.joining(NEW_LINE));
                // The size cap cuts from the end, keeping the start of the tail.
                tail = truncateString(tail, jobLogMsgMaxSize);
                return tail;
            }
        }
        // Null input gives null; an empty string gives an empty string.
        return null;
    }

    public static String truncateString(String string, int maxLength) {
        // Length counts UTF-16 chars: "abcdef" with 3 gives "abc", and null stays null.
        return (null != string && maxLength < string.length()) ? string.substring(0, maxLength) : string;
    }

    private static class LogTailBuffer<T,K> extends LinkedHashMap<T,K> {

        private final int length;

        LogTailBuffer(int maxLength) {
            this.length = maxLength;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<T,K> eldest) {
            // LinkedHashMap calls this after each insertion. Returning true drops the oldest line,
            // so the map never holds more than length entries.
            return size() > length;
        }

    }

}
