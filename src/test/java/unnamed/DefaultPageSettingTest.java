/*
 * Stores the Links page index in the default-page record store before start-up and checks that
 * Links is the page shown after the splash.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefaultPageSettingTest {
    @Test
    public void theDefaultPageSettingPicksTheStartPage() throws Exception {
        Emulator emulator = Emulator.home(SampleWriter.LINKS);
        assertEquals("Links", emulator.canvas.currentPage.title);
    }
}
