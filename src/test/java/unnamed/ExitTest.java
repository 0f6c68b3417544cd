/*
 * Moves the focus to the Exit link, item 7 on the home page, fires it with '5' and waits until the
 * MIDlet has ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMIDlet() throws Exception {
        Emulator emulator = Emulator.home();
        emulator.focus(7);
        assertEquals("Exit", emulator.canvas.currentPage.activeItem.text);
        emulator.key('5');
        Emulator.waitFor(Emulator::ended);
    }
}
