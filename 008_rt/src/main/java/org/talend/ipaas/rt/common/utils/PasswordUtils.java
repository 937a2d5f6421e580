/*
 * Masks known secret values in text by replacing each whole occurrence with "***". compilePatterns
 * folds the values into a single alternation regex. The two public hide methods pass the text to
 * markPasswordValues in one of two ways: either as a whole, or split at line feeds into chunks
 * that are masked on the computation scheduler and joined back in their original order. Both hide
 * methods return a Flowable that emits one string, or emits nothing when the input text is null.
 */
package org.talend.ipaas.rt.common.utils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class PasswordUtils {
    /**
     * The lookbehind and lookahead reject a match that touches a letter or digit, so "abc" is
     * masked in "x abc," but not in "xabc1".
     */
    private static final String START_DELIMITER = "(?<=^|[^\\p{L}\\p{N}])";
    private static final String ENDS_DELIMITER = "(?=[^\\p{L}\\p{N}]|$)";
    private static final String MASK = "***";

    private PasswordUtils() {
    }

    public static Collection<Pattern> compilePatterns(Collection<String> valuesToHide) {
        if (valuesToHide.isEmpty()) {
            return Collections.emptyList();
        }
        // Blank values are dropped, and so are values of one or two characters unless
        // Integer.parseInt accepts them, so "ab" is dropped and "42" is kept. Sorting longest
        // first puts longer values earlier in the alternation. With "ab-c" and "ab-c-d", the text
        // "ab-c-d" becomes "***" rather than "***-d". Pattern.quote makes regex metacharacters in
        // values literal.
        String valuePattern = valuesToHide.stream()
                .filter(value -> null != value && !value.trim().isEmpty())
                .filter(value -> value.length() > 2 || isInteger(value))
                .sorted(Comparator.comparingInt(String::length).reversed())
                .distinct()
                .map(Pattern::quote)
                .collect(Collectors.joining("|"));
        // If every value was filtered out, the joined string is empty and no pattern is returned.
        return null == valuePattern || valuePattern.isEmpty() ? Collections.emptyList()
                : Collections.singletonList(Pattern.compile(START_DELIMITER + "(?:" + valuePattern + ")" + ENDS_DELIMITER));
    }

    /**
     * Accepts anything Integer.parseInt accepts, such as "7" or "-1"; digit strings outside the
     * int range fail and return false.
     */
    private static boolean isInteger(String toHide) {
        try {
            Integer.parseInt(toHide);
            return true;
        } catch (Exception e) { //NOSONAR ignore
            return false;
        }
    }

    public static Flowable<String> hidePasswordValues(Collection<Pattern> patterns, String stringToProcess) {
        // A chunk size of -1 selects the single-pass path in hidePasswordValuesInternal.
        return hidePasswordValuesInternal(patterns, stringToProcess, -1);
    }

    public static Flowable<String> hidePasswordValuesUsingMultiThread(Collection<Pattern> patterns, String stringToProcess,
            int chunkSizeChars) {
        return hidePasswordValuesInternal(patterns, stringToProcess, chunkSizeChars);
    }

    private static Flowable<String> hidePasswordValuesInternal(Collection<Pattern> patterns, String stringToProcess,
            int chunkSizeChars) {
        if (null == stringToProcess) {
            return Flowable.empty();
        } else {
            // Blank text, or a null or empty pattern collection, is emitted unchanged.
            if (stringToProcess.trim().isEmpty() || null == patterns || patterns.isEmpty()) {
                return Flowable.just(stringToProcess);
            } else {
                final Flowable<String> resultFlowable;
                // Any non-negative size, zero included, takes the chunked path.
                if (chunkSizeChars < 0) {
                    String result = markPasswordValues(patterns, stringToProcess);
                    resultFlowable = Flowable.just(result);
                } else {
                    final Flowable<String> flowable = splitString(stringToProcess, chunkSizeChars);
                    // concatMapEager runs the chunks concurrently but emits their results in
                    // source order, and reduce joins them. Each chunk is made of whole lines,
                    // starting at a line feed and ending before the next one. A value without a
                    // line feed therefore never spans two chunks, and the delimiter lookarounds at
                    // chunk edges see the same non-alphanumeric neighbour they would see in the
                    // full text.
                    resultFlowable = flowable
                            .concatMapEager(chunk -> Single.just(chunk)
                                    .subscribeOn(Schedulers.computation())
                                    .map(part -> markPasswordValues(patterns, part))
                                    .toFlowable())
                            .reduce((l, r) -> l + r)
                            .toFlowable();
                }
                return resultFlowable;
            }
        }
    }

    public static String markPasswordValues(Collection<Pattern> patterns, String stringToProcess) {
        String result = stringToProcess;
        for (final Pattern pattern : patterns) {
            // Patterns are applied in collection order, each working on the output of the previous
            // one.
            result = pattern.matcher(result).replaceAll(MASK);
        }
        return result;
    }

    /**
     * Splits the string into chunks of at least chunkSizeChars characters, cutting only before a line feed.
     */
    private static Flowable<String> splitString(String stringToProcess, int chunkSizeChars) {
        // Trace with size 3 on "ab\ncdefg\nh": the first line feed at or after index 3 is at 8, so
        // "ab\ncdefg" is emitted. No line feed follows index 12, so the rest, "\nh", is emitted.
        // Every chunk except the last has at least size characters.
        return Flowable.create(emitter -> {
            int start = 0;
            for (int end = stringToProcess.indexOf('\n', start + chunkSizeChars); end != -1;
                    end = stringToProcess.indexOf('\n', start + 1 + chunkSizeChars)) {
                emitter.onNext(stringToProcess.substring(start, end));
                start = end;
            }
            if (start < stringToProcess.length()) {
                emitter.onNext(stringToProcess.substring(start));
            }
            // BUFFER holds all chunks if downstream requests fewer than are emitted.
            emitter.onComplete();
        }, BackpressureStrategy.BUFFER);
    }
}
