package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefaultPageSettingTest {
    @Test
    public void theDefaultPageSettingPicksTheStartPage() throws Exception {
        Emulator emulator = Emulator.start(new byte[] {SampleWriter.LINKS});
        emulator.key('5');
        Emulator.waitFor(() -> emulator.canvas.currentPage != null);
        assertEquals("Links", emulator.canvas.currentPage.title);
    }
}
