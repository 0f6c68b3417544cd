package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoBackTest {
    @Test
    public void aNobackLinkLeavesItsPageOutOfTheHistory() throws Exception {
        Emulator emulator = Emulator.home();
        for (int presses = 0; presses < 5; ++presses) {
            emulator.key('8');
        }
        assertEquals("Links", emulator.go('5').title);
        emulator.key('8');
        emulator.key('8');
        assertEquals("Details", emulator.go('5').title);
        assertEquals("Home", emulator.go('#').title);
    }
}
