/*
 * Works the Options page: the check box toggles, choosing radio 2 turns radio 1 off, and a choice
 * list rotates by one option. The test then checks that the Reopen item gives a new page instance
 * with the values from the definition, not the ones just changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class OptionsTest {
    static int frame(MenuView page, int index) {
        return ((TextItem) page.items.elementAt(index)).frameOffset;
    }

    @Test
    public void checkBoxRadioGroupChoiceListAndReopen() throws Exception {
        Emulator emulator = Emulator.home(SampleWriter.OPTIONS);
        MenuView page = emulator.canvas.currentPage;
        emulator.key('5');
        assertEquals("the check box turns on", 1, frame(page, 1));
        emulator.key('5');
        assertEquals("and off", 0, frame(page, 1));
        // The third press turns the check box back on, so the reopened page's 0 below shows that
        // the value was not carried over.
        emulator.key('5');
        emulator.focus(3);
        emulator.key('5');
        assertEquals("radio 1 turns off", 0, frame(page, 2));
        assertEquals("radio 2 turns on", 1, frame(page, 3));
        assertEquals(0, frame(page, 4));
        emulator.focus(5);
        emulator.key('5');
        // One forward cycle of "Red|Green|Blue" gives "Green|Blue|Red".
        TextItem choice = page.getSelectedItem();
        assertEquals("Green|Blue|Red", choice.text);
        assertEquals("the chosen option is the middle line", "Blue", choice.getLine(1));
        emulator.focus(6);
        // Item 6 is the Reopen link, whose action is -3.
        MenuView reopened = emulator.go('5');
        assertNotSame(page, reopened);
        assertEquals("Options", reopened.title);
        assertEquals(0, frame(reopened, 1));
        assertEquals(1, frame(reopened, 2));
        assertEquals("Red|Green|Blue", ((TextItem) reopened.items.elementAt(5)).text);
    }
}
