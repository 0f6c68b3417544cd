/*
 * From Home, one DOWN moves the focus from the News link to the About link, and firing it opens
 * About.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinkTest {
    @Test
    public void fireOnALinkOpensTheLinkedPage() throws Exception {
        Emulator emulator = Emulator.home();
        emulator.key(javax.microedition.lcdui.Canvas.DOWN);
        assertEquals("About", emulator.go('5').title);
    }
}
