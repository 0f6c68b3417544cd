/*
 * Calls sizeChanged directly and checks that the current page is laid out again at 160 by 150: the
 * view width, the view height less the footer, a link 12 pixels narrower than the screen, and a
 * full-width footer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResizeTest {
    @Test
    public void aSizeChangeLaysTheCurrentPageOutAgain() throws Exception {
        Emulator emulator = Emulator.home();
        MenuView home = emulator.canvas.currentPage;
        TextItem link = home.getSelectedItem();
        TextItem footer = (TextItem) home.items.elementAt(8);
        emulator.canvas.sizeChanged(160, 150);
        assertEquals(160, home.viewWidth);
        assertEquals(150 - footer.heightBelow(), home.viewHeight);
        assertEquals("a link fills the new width less its margins", 160 - 12, link.width);
        assertEquals(160, footer.width);
    }
}
