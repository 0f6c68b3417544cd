/*
 * Starts on the Links page. Firing the open link records one platform request and the MIDlet keeps
 * running. With refuse set, the same fire shows an Alert, and dismissing it returns to the canvas.
 * The quit link then ends the MIDlet, making three requests in all.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lwi.AdAppsMIDlet;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class OpenLinkTest {
    @Test
    public void aLinkGoesToThePlatformARefusedOneShowsAnAlertAndOpenAndQuitEnds() throws Exception {
        Emulator emulator = Emulator.home(SampleWriter.LINKS);
        Display display = Display.getDisplay(AdAppsMIDlet.instance);
        emulator.key('5');
        assertEquals(Arrays.asList("http://example.com/"), emulator.requests);
        assertFalse(Emulator.ended());
        emulator.refuse = true;
        emulator.key('5');
        Emulator.waitFor(() -> display.getCurrent() instanceof Alert);
        // Dismisses the Alert through DisplayAccess, as if its command had been chosen.
        emulator.display().commandAction(Alert.DISMISS_COMMAND, display.getCurrent());
        Emulator.waitFor(() -> display.getCurrent() == emulator.canvas);
        emulator.refuse = false;
        emulator.focus(2);
        emulator.key('5');
        Emulator.waitFor(Emulator::ended);
        assertEquals(3, emulator.requests.size());
    }
}
