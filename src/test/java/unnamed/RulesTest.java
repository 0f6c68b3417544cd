/*
 * split keeps empty parts, including a trailing one, and matches its separator as plain text, so
 * ".|" is not read as a pattern. replaceAll treats a backslash as making the next character plain,
 * and inserts "$5" literally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest {
    @Test
    public void splitKeepsEmptyPartsAndTakesThePlainSeparator() {
        assertArrayEquals(new String[] {"a", "", "b c", ""}, ViewLayoutManager.split("a||b c|", "|"));
        assertArrayEquals(new String[] {"1", "2"}, ViewLayoutManager.split("1.|2", ".|"));
        assertArrayEquals(new String[] {"none"}, ViewLayoutManager.split("none", "|"));
    }

    @Test
    public void replaceAllReadsBackslashEscapesAsPlainCharacters() {
        assertEquals("About AdApps, AdApps", ViewLayoutManager.replaceAll("About $, $", "\\$", "AdApps"));
        assertEquals("a-b", ViewLayoutManager.replaceAll("a.b", "\\.", "-"));
        assertEquals("cost $5", ViewLayoutManager.replaceAll("cost #", "#", "$5"));
    }
}
