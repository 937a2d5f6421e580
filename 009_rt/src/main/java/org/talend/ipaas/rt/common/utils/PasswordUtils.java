package org.talend.ipaas.rt.common.utils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * This class is intended to remove any chain of characters that can be reasonably considered to be a password from a
 * String.
 *
 * After calling one of the {@link #hidePasswordValues} methods the caller receives the string reformatted to mask any
 * passwords, for example, {@code Password=mypasswd} will become {@code Password=***}
 *
 */
public final class PasswordUtils {

    /**
     * String delimiter should be a lookbehind regular expression assertion meaning: "Asserts if this match can be
     * preceded by the regular expression you are looking for."
     */
    private static final String START_DELIMITER = "(?<=^|[^\\p{L}\\p{N}])";

    /**
     * String delimiter should be a lookahead regular expression assertion meaning: "Asserts if this match can be
     * followed by the regular expression you are looking for."
     */
    private static final String ENDS_DELIMITER = "(?=[^\\p{L}\\p{N}]|$)";

    /** The value with which passwords will be masked */
    private static final String MASK = "***";

    private PasswordUtils() {
    }

    /**
     * Gets the raw ("clear text") passwords and converts them into compiled <em>"regular expression patterns"</em>. The
     * patterns are returned as a collection of {@link Pattern} objects for reuse in subsequent calls to either of
     * {@link #hidePasswordValues(Collection, String)}, {@link #hidePasswordValuesUsingMultiThread(Collection, String,
     * int)}, for example, to reformat large output populated at intervals. <br>
     * <br>
     * This utility,
     * <ul>
     * <li> Does not accept empty strings as passwords
     * <li> Does not accept passwords shorter than 3 chars, unless they are numbers (treated as integer ids)
     * </ul>
     *
     * @param valuesToHide raw passwords
     * @return a collection of passwords converted to regular expressions
     */
    public static Collection<Pattern> compilePatterns(Collection<String> valuesToHide) {
        // This returns an empty list for empty input; a null collection throws here.
        if (valuesToHide.isEmpty()) {
            return Collections.emptyList();
        }

        String compiledPattern = valuesToHide.stream()
                .filter(value -> null != value && !value.trim().isEmpty())
                // Skip values shorter than 3 chars unless they are numeric
                .filter(value -> value.length() > 2 || isInteger(value))
                // Longer values first, a short value might be contained in a longer one
                .sorted(Comparator.comparingInt(String::length).reversed())
                .distinct()
                // Passwords, like "pass(wo!rd)" might break the regular expression, that's why we need Pattern#quote !!
                .map(Pattern::quote)
                // Join the passwords as alternatives
                .collect(Collectors.joining("|"));

        // The result is empty when every value was filtered out; returning no pattern avoids
        // compiling an empty alternation that would match everywhere.
        if (null == compiledPattern || compiledPattern.isEmpty()) {
            return Collections.emptyList();
        } else {
            // The lookarounds only match a whole token. With "abc", the text "x abc;" is masked
            // but "xabc" is not, because the neighbour must be a non-letter, non-digit character
            // or the text boundary.
            return Collections.singletonList(Pattern.compile(START_DELIMITER + "(?:" + compiledPattern + ')' + ENDS_DELIMITER));
        }
    }

    // Whether the value parses as an int
    private static boolean isInteger(String toHide) {
        try {
            // Only the int range counts: "12" passes, while overflow or a leading "+"/"-" with
            // nothing after it fails.
            Integer.parseInt(toHide);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hides password-like values in the passed <em>{@code stringToProcess}</em> based on the compiled patterns.
     *
     * @param patterns passwords converted to regular expressions in a collection
     * @param stringToProcess an unchanged representation of the initial string to process
     * @return {@link Flowable} hiding possible password values by replacing them with {@code ***}
     */
    public static Flowable<String> hidePasswordValues(Collection<Pattern> patterns,
            String stringToProcess) {

        return hidePasswordValuesInternal(patterns, stringToProcess, -1);
    }

    /**
     * Hides password-like values in the passed <em>{@code stringToProcess}</em> based on the compiled patterns, by
     * splitting the string into chunks processed in parallel and joining the results back in order.
     *
     * @param patterns passwords converted to regular expressions in a collection
     * @param stringToProcess an unchanged representation of the initial string to process
     * @param chunkSizeChars an estimated size to be chunked into a single thread
     * @return {@link Flowable} hiding possible password values by replacing them with {@code ***}
     * @see #splitString(String, int) for more details on how the large String is chunked
     */
    public static Flowable<String> hidePasswordValuesUsingMultiThread(final Collection<Pattern> patterns,
            final String stringToProcess, int chunkSizeChars) {

        return hidePasswordValuesInternal(patterns, stringToProcess, chunkSizeChars);
    }

    private static Flowable<String> hidePasswordValuesInternal(final Collection<Pattern> compiledPatterns,
            final String stringToProcess, int chunkSizeChars) {
        // A null input yields an empty Flowable, not a null element.
        if (null == stringToProcess) {
            return Flowable.empty();
        }

        // Blank text, or no patterns, is returned unchanged.
        if (stringToProcess.trim().isEmpty() || null == compiledPatterns || compiledPatterns.isEmpty()) {
            return Flowable.just(stringToProcess);
        }
        Flowable<String> resultFlowable;
        // A negative size means single-threaded processing. Zero or a positive size selects
        // chunked parallel processing.
        if (chunkSizeChars < 0) {
            String result = markPasswordValues(compiledPatterns, stringToProcess);
            resultFlowable = Flowable.just(result);
        } else {
            Flowable<String> flowable = splitString(stringToProcess, chunkSizeChars);

            // concatMapEager runs chunks concurrently but emits results in source order, which the
            // reduce relies on to rebuild the text in its original order.
            resultFlowable = flowable.concatMapEager(part -> Single.just(part)
                .subscribeOn(Schedulers.computation())// Process each chunk on the computation scheduler
                .map(chunk -> markPasswordValues(compiledPatterns, chunk))// Hide the passwords in the chunk
                .toFlowable())

            .reduce((c1, c2) -> c1 + c2) // Join the hidden chunks
            .toFlowable();
        }

        return resultFlowable;
    }

    /**
     * Masks the password values inside the passed String by replacing them with {@code ***}.
     *
     * @param patterns passwords converted to regular expressions in a collection
     * @param stringToProcess the string to be formatted by replacing the password values
     * @return the same string with password values replaced by {@code ***}
     */
    public static String markPasswordValues(Collection<Pattern> patterns, String stringToProcess) {
        String result = stringToProcess;

        // Patterns are applied in turn, so later patterns see text already masked by earlier ones.
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(result);
            result = matcher.replaceAll(MASK);
        }
        return result;
    }

    /**
     * Splits the passed in String contents into a Flowable with String pieces of roughly {@code chunkSizeChars}
     * characters or more. The split is done on the line separation marker, which is kept at the start of the next
     * chunk.
     *
     * @param stringToProcess the initial String to be split into chunks
     * @param chunkSizeChars the target estimated length for the chunks
     * @return a {@link Flowable} with String chunks
     */
    private static Flowable<String> splitString(String stringToProcess, int chunkSizeChars) {
        return Flowable.create(emitter -> {
            int start = 0;

            // The first cut is searched from chunkSizeChars onward, so every chunk except possibly
            // the last is at least that long; with chunkSizeChars 0, each line becomes its own
            // chunk.
            int end = stringToProcess.indexOf('\n', start + chunkSizeChars);
            while (end != -1) {
                emitter.onNext(stringToProcess.substring(start, end));
                // The next chunk starts at the newline itself, so no character is dropped and
                // joining the chunks in order rebuilds the input exactly.
                start = end;
                // +1 to look past the line separator the new chunk starts with
                end = stringToProcess.indexOf('\n', start + 1 + chunkSizeChars);
            }

            // The last chunk holds the tail after the final newline, or the whole text when no
            // newline lies past chunkSizeChars.
            if (start < stringToProcess.length()) {
                emitter.onNext(stringToProcess.substring(start));
            }
            emitter.onComplete();
        }, BackpressureStrategy.BUFFER);
    }
}
