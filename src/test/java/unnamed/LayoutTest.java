/*
 * Opens the sample's Layout page and checks that column items share one width and one x, that the
 * footer sits under the view, and that a word wider than a line is split without losing
 * characters. It then opens Details and checks the vertically centred item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LayoutTest {
    static TextItem item(MenuView page, int index) {
        return (TextItem) page.items.elementAt(index);
    }

    /** The item's lines as wrapped, each ended by a newline. */
    static String lines(TextItem item) {
        StringBuilder lines = new StringBuilder();
        try {
            for (int line = 0; ; ++line) {
                lines.append(item.getLine(line)).append('\n');
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            return lines.toString();
        }
    }

    @Test
    public void columnsLongWordsFooterAndTheCentredItemFollowTheRecords() throws Exception {
        Emulator emulator = Emulator.home(SampleWriter.LAYOUT);
        MenuView page = emulator.canvas.currentPage;
        // Items 3 and 4 both use column 0, and item 4 has the longer text.
        TextItem column = item(page, 3);
        TextItem wider = item(page, 4);
        assertEquals("columns share the widest width", wider.width, column.width);
        assertEquals("and are centred", (page.viewWidth - wider.width) / 2, column.x);
        assertEquals(column.x, wider.x);
        TextItem footer = item(page, 9);
        assertEquals("the footer sits under the view", emulator.canvas.getHeight() - footer.heightBelow(), page.viewTop + page.viewHeight);
        TextItem longWord = item(page, 8);
        assertTrue(longWord.width <= page.viewWidth);
        String lines = lines(longWord);
        assertTrue("the word wider than a line is split", lines.split("\n").length > 2);
        // Spaces are removed from both sides, so where the lines break does not matter, only that
        // every other character appears in order.
        assertEquals("no character is lost", longWord.text.replace(" ", ""), lines.replace(" ", "").replace("\n", ""));
        MenuView details = emulator.go('6');
        TextItem centred = item(details, 0);
        assertEquals("Details", details.title);
        // The centred item's y is half of the view height left over after its own height.
        assertEquals((details.viewHeight - centred.height) / 2, centred.y);
    }
}
