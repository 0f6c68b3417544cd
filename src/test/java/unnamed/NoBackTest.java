/*
 * Opens Links from Home, then Details through the link marked NOBACK, and checks that '#' then
 * returns to Home rather than to Links.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoBackTest {
    @Test
    public void aNobackLinkLeavesItsPageOutOfTheHistory() throws Exception {
        Emulator emulator = Emulator.home();
        emulator.focus(6);
        assertEquals("Links", emulator.go('5').title);
        emulator.focus(3);
        assertEquals("Details", emulator.go('5').title);
        assertEquals("Home", emulator.go('#').title);
    }
}
