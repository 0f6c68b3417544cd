package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMIDlet() throws Exception {
        Emulator emulator = Emulator.home();
        for (int presses = 0; presses < 6; ++presses) {
            emulator.key('8');
        }
        assertEquals("Exit", emulator.canvas.currentPage.activeItem.text);
        emulator.key('5');
        Emulator.waitFor(Emulator::ended);
    }
}
