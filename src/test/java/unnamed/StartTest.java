/*
 * Checks that a key ends the splash early. It then checks that Home shows with item 1 focused, and
 * that items 2 and 6 carry the texts and actions built from the sample definition's templates.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenAKeyShowsTheDefaultPageWithItsFirstLinkFocused() throws Exception {
        long start = System.currentTimeMillis();
        Emulator emulator = Emulator.home();
        // The 4.5 s bound is below the splash's own 5 s, so passing shows a key ended it rather
        // than its timer.
        assertTrue("a key leaves the splash before its 5 s", System.currentTimeMillis() - start < 4500);
        MenuView home = emulator.canvas.currentPage;
        assertEquals("Home", home.title);
        assertEquals(1, home.selectedIndex);
        assertEquals("News (a long page)", home.activeItem.text);
        TextItem about = (TextItem) home.items.elementAt(2);
        TextItem links = (TextItem) home.items.elementAt(6);
        assertEquals("template text with $ from the strings", "About AdApps", about.text);
        assertEquals(SampleWriter.ABOUT, about.action);
        assertEquals("template text and action overridden", "Links", links.text);
        assertEquals(SampleWriter.LINKS, links.action);
    }
}
