/*
 * Turns the check box on, scrolls the options page, leaves for the Picture page and comes back,
 * then checks that the scroll offset, the focused index, the check box value and activeItem are as
 * they were.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BackTest {
    @Test
    public void backReturnsWithScrollFocusAndItemValuesAsTheyWere() throws Exception {
        Emulator emulator = Emulator.home();
        emulator.focus(3);
        // Item 3 on the home page is the Options link, and '5' fires it.
        MenuView options = emulator.go('5');
        emulator.key('5');
        assertEquals("the check box is on", 1, options.getSelectedItem().frameOffset);
        // Presses down at most 20 times, stopping once the page has scrolled.
        for (int presses = 0; presses < 20 && options.scrollOffset == 0; ++presses) {
            emulator.key(Canvas.DOWN);
        }
        int scroll = options.scrollOffset;
        int focus = options.selectedIndex;
        assertTrue(scroll > 0);
        // '6' takes the Options page's forward command to Picture, and '4' returns.
        assertEquals("Picture", emulator.go('6').title);
        MenuView back = emulator.go('4');
        assertEquals("Options", back.title);
        assertEquals(scroll, back.scrollOffset);
        assertEquals(focus, back.selectedIndex);
        assertEquals(1, ((TextItem) back.items.elementAt(1)).frameOffset);
        assertEquals(back.getSelectedItem(), back.activeItem);
    }
}
