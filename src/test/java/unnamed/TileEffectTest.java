/*
 * Writes a sample definition where every page uses effect 1. The background points to a cloned
 * entry, so entry and file numbers no longer match. The test installs this definition, opens News
 * and watches each repaint for the tile colour. The finally block undoes the install even when an
 * assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class TileEffectTest {
    @Test
    public void theTiledBackgroundIsTheImageItsEntryNames() throws Exception {
        SampleWriter writer = SampleWriter.sample();
        // A second entry for the background's file, so that entry and file numbers differ
        writer.entries.add(writer.entries.get(writer.background).clone());
        writer.background = writer.entries.size() - 1;
        for (SampleWriter.Page page : writer.pages) {
            page.effect = 1;
        }
        File folder = Emulator.definition(writer);
        try {
            Emulator emulator = Emulator.home();
            boolean[] tiled = {false};
            emulator.displayComponent.addDisplayRepaintListener(screen -> {
                int[] pixel = new int[1];
                // Reads the single pixel at (1, 1) of the repainted screen.
                screen.getRGB(pixel, 0, 1, 1, 1, 1, 1);
                // The mask drops alpha. Using |= means one matching repaint is enough, and the
                // array lets the lambda set the flag.
                tiled[0] |= (pixel[0] & 0xFFFFFF) == 0xC8D8E8;
            });
            assertEquals("News", emulator.go('5').title);
            assertTrue("the background tile is drawn", tiled[0]);
        } finally {
            Emulator.undo(folder);
        }
    }
}
