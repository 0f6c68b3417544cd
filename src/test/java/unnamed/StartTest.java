package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenAKeyShowsTheDefaultPageWithItsFirstLinkFocused() throws Exception {
        Emulator emulator = Emulator.start(null);
        Thread.sleep(1000);
        assertNull("the splash shows until a key", emulator.canvas.currentPage);
        emulator.key('5');
        Emulator.waitFor(() -> emulator.canvas.currentPage != null);
        assertEquals("Home", emulator.canvas.currentPage.title);
        assertEquals(1, emulator.canvas.currentPage.selectedIndex);
        assertEquals("News (a long page)", emulator.canvas.currentPage.activeItem.text);
    }
}
