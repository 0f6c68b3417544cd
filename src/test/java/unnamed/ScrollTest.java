/*
 * Opens the page reached with key '5' from Home, then checks that key '8' and Canvas.DOWN move the
 * focus and scroll it, and that key '2' scrolls back. The content height is the sum of every
 * item's heightAbove. The largest scroll offset is that height minus viewHeight.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScrollTest {
    @Test
    public void upAndDownMoveTheFocusAndScrollWithinTheContent() throws Exception {
        Emulator emulator = Emulator.home();
        MenuView news = emulator.go('5');
        int contentHeight = 0;
        for (Object item : news.items) {
            contentHeight += ((TextItem) item).heightAbove();
        }
        emulator.key('8');
        assertEquals("focus moves to the next link in view", 2, news.selectedIndex);
        assertEquals(0, news.scrollOffset);
        // The 80-press cap makes a page that never reaches its end fail the next assertion instead
        // of looping forever.
        for (int presses = 0; presses < 80 && news.scrollOffset < contentHeight - news.viewHeight; ++presses) {
            emulator.key(Canvas.DOWN);
        }
        assertEquals(contentHeight - news.viewHeight, news.scrollOffset);
        // The extra presses at the bottom check that the offset stays clamped.
        emulator.key(Canvas.DOWN);
        emulator.key(Canvas.DOWN);
        assertEquals("no scrolling past the content", contentHeight - news.viewHeight, news.scrollOffset);
        assertEquals("the last story has the focus", 12, news.selectedIndex);
        for (int presses = 0; presses < 80 && news.scrollOffset > 0; ++presses) {
            emulator.key('2');
        }
        // Back at offset 0, the focus is again on item 1.
        assertEquals(1, news.selectedIndex);
        assertTrue(news.viewHeight < contentHeight);
    }
}
