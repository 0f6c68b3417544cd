package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LayoutTest {
    static TextItem item(MenuView page, int index) {
        return (TextItem) page.items.elementAt(index);
    }

    @Test
    public void columnsLongWordsFooterAndTheCentredItemFollowTheRecords() throws Exception {
        Emulator emulator = Emulator.home(SampleWriter.LAYOUT);
        MenuView page = emulator.canvas.currentPage;
        TextItem column = item(page, 3);
        TextItem wider = item(page, 4);
        assertEquals("columns share the widest width", wider.width, column.width);
        assertEquals("and are centred", (page.viewWidth - wider.width) / 2, column.x);
        assertEquals(column.x, wider.x);
        TextItem footer = item(page, 9);
        assertEquals("the footer sits under the view", emulator.canvas.getHeight() - footer.heightBelow(), page.viewTop + page.viewHeight);
        TextItem longWord = item(page, 8);
        assertTrue(longWord.width <= page.viewWidth);
        StringBuilder joined = new StringBuilder();
        for (int line = 0; line * longWord.height / 20 < 20; ++line) {
            try {
                joined.append(longWord.getLine(line));
            } catch (ArrayIndexOutOfBoundsException end) {
                assertTrue("the word wider than a line is split", line > 2);
                break;
            }
        }
        assertEquals("no character is lost", longWord.text.replace(" ", ""), joined.toString().replace(" ", ""));
        MenuView details = emulator.go('6');
        TextItem centred = item(details, 0);
        assertEquals("Details", details.title);
        assertEquals((details.viewHeight - centred.height) / 2, centred.y);
    }
}
