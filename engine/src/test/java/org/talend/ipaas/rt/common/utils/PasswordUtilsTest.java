/*
 * Checks that PasswordUtils replaces the compiled secret values in text with ***, both in a single
 * pass and with the text split across threads.
 */
package org.talend.ipaas.rt.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

public class PasswordUtilsTest {

    /**
     * The four values cover a long secret, a short non-numeric one, a short numeric one and a
     * blank one, so the tests can show which of them get masked.
     */
    private final Collection<Pattern> patterns = PasswordUtils.compilePatterns(List.of("s3cret", "ab", "42", " "));

    @Test
    public void masksWholeValuesOnlyAndKeepsShortNonNumericOnes() {
        // s3cret inside xs3cretx is left alone because only whole values are replaced; ab stays as
        // it is, while the numeric 42 becomes ***.
        assertEquals("pwd=***; xs3cretx ab ***",
                PasswordUtils.hidePasswordValues(patterns, "pwd=s3cret; xs3cretx ab 42").blockingFirst());
    }

    @Test
    public void masksEveryChunkWhenSplitAtLineFeeds() {
        String text = "a s3cret\nb 42\nc s3cret\nd\n";

        // The text is split at line feeds into 3 chunks and each chunk is masked on its own. The
        // joined result must keep every chunk in place, including the trailing line feed.
        assertEquals("a ***\nb ***\nc ***\nd\n",
                PasswordUtils.hidePasswordValuesUsingMultiThread(patterns, text, 3).blockingFirst());
    }
}
