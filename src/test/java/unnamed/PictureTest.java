/*
 * On the Picture page, the 240 by 240 picture item starts scrolled so that the point 120 in
 * extraData is centred. Fire opens it and '8' pans down. Thirty rounds of '6' and '2' pan right
 * and up until both scroll values are clamped at the picture's edges, and a second fire closes it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PictureTest {
    @Test
    public void firePansThePictureWithinItsContentAndFireClosesIt() throws Exception {
        Emulator emulator = Emulator.home(SampleWriter.PICTURE);
        emulator.focus(2);
        TextItem picture = emulator.canvas.currentPage.getSelectedItem();
        assertEquals("starts centred on the point in extraData", 120 - picture.width / 2, picture.scrollX);
        emulator.key('5');
        assertTrue(AtheneCanvas.pictureOpen);
        int start = picture.scrollY;
        emulator.key('8');
        assertTrue("down pans", picture.scrollY > start);
        for (int presses = 0; presses < 30; ++presses) {
            emulator.key('6');
            emulator.key('2');
        }
        assertEquals("clamped at the right edge", 240 - picture.width, picture.scrollX);
        assertEquals("clamped at the top", 0, picture.scrollY);
        emulator.key('5');
        assertFalse(AtheneCanvas.pictureOpen);
    }
}
