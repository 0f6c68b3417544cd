/*
 * A test harness that runs the MIDlet in MicroEmulator with in-memory record stores and no user
 * interface, supplying the device parts through EmulatorContext. start() launches the MIDlet on
 * its own thread and polls until the image table is loaded and something is shown. Tests then
 * drive it with key and pointer events through DisplayAccess, and each event is followed by a
 * sleep so the event thread can act. goBy waits for currentPage to change. platformRequest calls
 * are recorded in requests, and setting refuse makes them fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lwi.AdAppsMIDlet;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the MIDlet in headless MicroEmulator the way org.microemu.app.Headless does, seeing platformRequest. */
public class Emulator implements EmulatorContext {
    final DisplayComponent displayComponent = new NoUiDisplayComponent();
    final InputMethod inputMethod = new J2SEInputMethod();
    final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    final FontManager fontManager = new J2SEFontManager();
    /**
     * URLs passed to platformRequest, in call order, whether refused or not.
     */
    final List<String> requests = new ArrayList<>();
    boolean refuse;
    AtheneCanvas canvas;

    public DisplayComponent getDisplayComponent() {
        return this.displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return this.inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return this.deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return this.fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        this.requests.add(url);
        if (this.refuse) {
            // Throws the checked ConnectionNotFoundException from a method that does not declare
            // it.
            throw Emulator.<RuntimeException>sneaky(new ConnectionNotFoundException(url));
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> T sneaky(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Starts the MIDlet; a setting, when given, is written to the "default-page" record store first. */
    static Emulator start(byte[] defaultPage) throws Exception {
        Emulator emulator = new Emulator();
        Common common = new Common(emulator);
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader", "com.lwi.AdAppsMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (defaultPage != null) {
            // The record store is created if missing; the setting is one byte holding the page
            // index.
            RecordStore store = common.getRecordStoreManager().openRecordStore("default-page", true);
            store.addRecord(defaultPage, 0, defaultPage.length);
        }
        // Run on another thread so this thread can poll for start-up.
        new Thread(() -> common.initMIDlet(true)).start();
        // waitFor tries up to 200 times with 50 ms between tries, so about 10 seconds, then fails
        // with "timed out".
        waitFor(() -> AtheneCanvas.imageIds != null);
        waitFor(() -> ended() || current() != null);
        // Assumes the shown displayable is the AtheneCanvas; if the MIDlet has already ended,
        // current() returns null and canvas is null.
        emulator.canvas = (AtheneCanvas) current();
        return emulator;
    }

    /** Starts the sample and leaves its splash for the default page, or for the page a setting names. */
    static Emulator home(int... page) throws Exception {
        // The page index is cast to a byte, so an index above 127 is stored as a negative value.
        Emulator emulator = start(page.length == 0 ? null : new byte[] {(byte) page[0]});
        // After one second, '5' leaves the splash, and go waits until a new page is current.
        Thread.sleep(1000);
        emulator.go('5');
        return emulator;
    }

    /** Down until the item at this index has the focus. */
    void focus(int index) throws Exception {
        // Presses '8' up to 40 times, then asserts that the focus reached the index.
        for (int presses = 0; presses < 40 && this.canvas.currentPage.selectedIndex != index; ++presses) {
            this.key('8');
        }
        assertEquals(index, this.canvas.currentPage.selectedIndex);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 200 && !condition.getAsBoolean(); ++tries) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** What the MIDlet shows; setCurrent takes effect on the emulator's event thread. */
    static Displayable current() {
        try {
            return Display.getDisplay(AdAppsMIDlet.instance).getCurrent();
        } catch (NullPointerException ended) {
            return null;
        }
    }

    static boolean ended() {
        // True only once the instance exists and MicroEmulator no longer holds a context for it.
        return AdAppsMIDlet.instance != null && MIDletBridge.getMIDletContext(AdAppsMIDlet.instance) == null;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(AdAppsMIDlet.instance).getDisplayAccess();
    }

    /** A key: a character such as '5', or a game action such as Canvas.DOWN. */
    void key(int key) throws InterruptedException {
        // Values from '#' (35) up are sent as key codes as they are; smaller values are game
        // actions mapped by getKeyCode, for example Canvas.DOWN (6).
        int code = key >= '#' ? key : this.canvas.getKeyCode(key);
        this.display().keyPressed(code);
        this.display().keyReleased(code);
        Thread.sleep(200);
    }

    interface Action {
        void run() throws Exception;
    }

    /** A key that opens another page: waits for the page to be shown. */
    MenuView go(int key) throws Exception {
        return this.goBy(() -> this.key(key));
    }

    MenuView goBy(Action action) throws Exception {
        // The page is captured before the action, so an action that leaves the same page current
        // fails after the 10-second wait. The extra 400 ms lets the new page settle.
        MenuView page = this.canvas.currentPage;
        action.run();
        waitFor(() -> this.canvas.currentPage != page && this.canvas.currentPage != null);
        Thread.sleep(400);
        return this.canvas.currentPage;
    }

    void tap(int x, int y) throws InterruptedException {
        this.drag(x, y, x, y);
    }

    void drag(int x, int y, int toX, int toY) throws InterruptedException {
        this.display().pointerPressed(x, y);
        // A drag event is sent only when the end point differs, so a tap is just a press and a
        // release.
        if (x != toX || y != toY) {
            this.display().pointerDragged(toX, toY);
        }
        this.display().pointerReleased(toX, toY);
        Thread.sleep(200);
    }

    /** Puts a definition of a test's own ahead of the sample on this JVM's class path; undo() takes it away. */
    static File definition(SampleWriter writer) throws Exception {
        // The parent of the folder holding the unnamed test classes, that is the root of the test
        // class output; the definition is written to its adapps folder.
        File folder = new File(Emulator.class.getResource("/unnamed").toURI()).getParentFile();
        writer.write(new File(folder, "adapps"));
        return new File(folder, "adapps");
    }

    static void undo(File folder) {
        // Deletes the files first, since File.delete does not remove a folder that still has files
        // in it.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
    }
}
