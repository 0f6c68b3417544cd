/*
 * Writes a sample whose long-word item on the Layout page is only 8% of the view wide, runs it,
 * and checks that every non-space character still appears in the wrapped lines. The finally block
 * removes the written definition even when the assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class NarrowTest {
    @Test
    public void aLineNarrowerThanOneCharacterStillTakesEveryCharacter() throws Exception {
        SampleWriter writer = SampleWriter.sample();
        SampleWriter.Item longWord = writer.pages.get(SampleWriter.LAYOUT).items.get(8);
        // 8% of the view leaves a wrap width narrower than one character
        longWord.widthPercent = 8;
        File folder = Emulator.definition(writer);
        try {
            TextItem item = LayoutTest.item(Emulator.home(SampleWriter.LAYOUT).canvas.currentPage, 8);
            assertEquals(longWord.text.replace(" ", ""), LayoutTest.lines(item).replace(" ", "").replace("\n", ""));
        } finally {
            Emulator.undo(folder);
        }
    }
}
