package org.talend.ipaas.rt.logs;

import java.time.ZonedDateTime;

public class LogFilesNamingStrategy {

    static final String SEARCH_LOWER_BOUND_PREFIX = "search-lower-bound";

    private static final String FILE_EXTENSION = ".log";

    private static final String PATH_SEPARATOR = "/";

    /*
     * File path convention
     * 
     * Note: there are 2 kinds of log files: the one holding the logs and another one created to memorize where we are
     * in the active file. Note that this last kind of files is located in the "search-lower-bound" folder.
     * 
     * For log files, the location is based on Account ID + Task ID + Execution ID + Timestamp : YYYY/MM/DD/HH/mm
     * File name is : NN_<number of logs>.log, where NN is a two digit increment.
     */

    /**
     * Compute the prefix to store logs into.
     * 
     * @param accountId The account id
     * @param taskId The task id
     * @param executionId The task execution id
     * @param logTimestamp The logs generated timestamp.
     * @return The prefix built from the ids and the timestamp
     */
    public String computePrefix(String accountId, String taskId, String executionId, ZonedDateTime logTimestamp) {
        int year = logTimestamp.getYear();
        int month = logTimestamp.getMonthValue();
        int day = logTimestamp.getDayOfMonth();
        int hour = logTimestamp.getHour();
        int minute = logTimestamp.getMinute();

        // Example: 2024-03-05T07:09 gives "acc/task/exec/2024/03/05/07/09"; zero-padding keeps the
        // parts sorting in time order as strings.
        return accountId + PATH_SEPARATOR + taskId + PATH_SEPARATOR + executionId + PATH_SEPARATOR + year + PATH_SEPARATOR
                + twoDigitFormat(month) + PATH_SEPARATOR + twoDigitFormat(day) + PATH_SEPARATOR + twoDigitFormat(hour)
                + PATH_SEPARATOR + twoDigitFormat(minute);
    }

    /**
     * Format an integer into its string representation on 2 digits. For 1 -> "01". For 12 -> "12"
     * 
     * @param i The integer to be formatted
     * @return Its string representation on 2 digits
     */
    private String twoDigitFormat(int i) {
        // Only pads single digits; a negative value would come out as "0-5", but month, day, hour
        // and minute are never negative.
        if (i < 10) {
            return "0" + i;
        } else {
            return Integer.toString(i);
        }
    }

    /**
     * Compute a filename based on an existing filename for log storage. The increment is key of that algorithm, which
     * applies a simple incrementation, except of course when rolling a new log file.
     * 
     * @param prefix The prefix to be used, usually the same with the existing filename, except when rolling.
     * @param existingFilename The existing log filename to be increased.
     * @param nbLogsInNextFile Number of logs this new filename will hold.
     * @return The filename to hold the next logs.
     */
    String computeNextFilename(String prefix, String existingFilename, long nbLogsInNextFile) {
        // With no previous file, numbering starts at "00", e.g. "<prefix>/00_42.log" for 42 logs.
        if (existingFilename == null) {
            return prefix + PATH_SEPARATOR + "00_" + nbLogsInNextFile + FILE_EXTENSION;
        }

        /*
         * Strip prefix and look at next two digits
         */
        int incrementStartPos = existingFilename.lastIndexOf(PATH_SEPARATOR) + 1;

        // Assumes the name after the last "/" starts with a two-digit increment; a shorter name
        // throws StringIndexOutOfBoundsException and non-digits throw NumberFormatException. After
        // "99" the increment becomes "100", which this parser would later read back as "10".
        String formatedIncrement = existingFilename.substring(incrementStartPos, incrementStartPos + 2);
        int increment = Integer.parseInt(formatedIncrement);
        return prefix + PATH_SEPARATOR + twoDigitFormat(increment + 1) + "_" + nbLogsInNextFile + FILE_EXTENSION;
    }

    /**
     * Compute a filename for storing active file search lower bound information.
     * 
     * @param index The index to be memorized into the file.
     * @return The filename storing the index
     */
    String computeLowerBoundFilename(String index) {
        return SEARCH_LOWER_BOUND_PREFIX + PATH_SEPARATOR + index;
    }

    /**
     * Extract the index for a lower bound filename.
     * 
     * @param fullFilename A full path filename
     * @return The index present in the filename
     */
    String extractIndexFromLowerBoundFilename(String fullFilename) {
        // Skips the folder name plus its "/" separator, so it is the inverse of
        // computeLowerBoundFilename.
        return fullFilename.substring(SEARCH_LOWER_BOUND_PREFIX.length() + 1);
    }

}
