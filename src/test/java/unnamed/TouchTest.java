/*
 * Exercises touch input on Home and News. A tap on a link focuses it and runs it. Taps on the
 * footer's left and right halves go back and forward. Vertical drags scroll the page, and a
 * right-to-left swipe goes back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchTest {
    @Test
    public void tapsDragsSwipesAndTheFooterHalves() throws Exception {
        Emulator emulator = Emulator.home();
        MenuView home = emulator.canvas.currentPage;
        TextItem about = (TextItem) home.items.elementAt(2);
        // The top of item 2 is the summed heightAbove of items 0 and 1; the tap lands 2 px inside
        // its box.
        int top = 0;
        for (int index = 0; index < 2; ++index) {
            top += ((TextItem) home.items.elementAt(index)).heightAbove();
        }
        emulator.tap(about.x + 2, top + about.y + 2);
        assertEquals("a tap focuses and runs a link", 2, home.selectedIndex);
        Emulator.waitFor(() -> emulator.canvas.currentPage.title.equals("About"));
        // The footer tap lands 2 px below the bottom of the view.
        int footer = emulator.canvas.currentPage.viewTop + emulator.canvas.currentPage.viewHeight + 2;
        int width = emulator.canvas.getWidth();
        assertEquals("left half: back", "Home", emulator.goBy(() -> emulator.tap(4, footer)).title);
        MenuView news = emulator.goBy(() -> emulator.tap(width - 4, footer));
        assertEquals("right half: forward", "News", news.title);
        // Up to 10 drags are tried, stopping as soon as the page has scrolled.
        for (int drags = 0; drags < 10 && news.scrollOffset == 0; ++drags) {
            emulator.drag(20, 60, 20, 160);
        }
        assertTrue("a vertical drag scrolls", news.scrollOffset > 0);
        assertEquals("a swipe to the left: back", "Home", emulator.goBy(() -> emulator.drag(width - 10, 100, 10, 100)).title);
    }
}
