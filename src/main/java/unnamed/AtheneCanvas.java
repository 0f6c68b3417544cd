/*
 * Runs a full-screen menu interface whose pages, strings, images and colours all come from binary
 * resources under /adapps, with animated transitions between pages. The constructor reads the
 * header of the definition resource and leaves the stream open, so loadDefinition must be called
 * next to read the remaining tables and the page offset map; it then starts this object as a
 * thread. run drives a frame loop of about 50 ms and a state machine: 3 waits for the first paint
 * to report the screen size, 0 shows the splash, 2 plays the outgoing effect and opens the target
 * page, and 1 plays the incoming effect and then shows the page. Key and pointer handlers turn
 * input into command codes for dispatchCommand, which either moves to a page through navigateTo
 * (pushing a history snapshot) or pops a snapshot that openPage applies to the rebuilt page. Many
 * fields are static and are read or written by MenuView, TextItem and Icon as well as by this
 * class.
 */
package unnamed;

import com.lwi.AdAppsMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AtheneCanvas extends Canvas
implements Runnable {
    /**
     * String table decoded by loadDefinition; its size is read from a single signed byte, so it
     * holds at most 127 entries.
     */
    public static String[] strings = null;

    /**
     * Raw byte arrays from the definition, copied without the XOR unmasking used for strings and
     * resources.
     */
    public static byte[][] blobs = null;

    /**
     * The run loop keeps going only while this is false; a failed marker check or command -8 sets
     * it, and the MIDlet is then destroyed.
     */
    private boolean invalidFile = false;

    private static AdAppsMIDlet midlet = null;

    /**
     * Sized from the first short of the definition in the constructor; slots are filled on demand
     * by resolveImage and emptied by releaseImages.
     */
    public static Image[] images = null;

    /**
     * State codes handled by run and paint: 3 waiting for screen size, 0 splash, 2 leaving a page,
     * 1 showing a page.
     */
    private int state = 3;

    /**
     * Frame counter within the current state; reset to 0 whenever navigateTo or run switches
     * state.
     */
    private int stateTicks = 0;

    private static int screenWidth;

    private static int screenHeight;

    /**
     * -1 means there is no splash image, so run moves to the default page on the first splash
     * tick.
     */
    private int splashImageIndex = -1;

    /**
     * Read from the definition, then replaced by the first byte of the "default-page" setting when
     * that setting exists.
     */
    private int defaultPage;

    private int pageCount;

    public MenuView currentPage = null;

    /**
     * -1 until the first page opens; 999 is a page index that gets its own back-key bookkeeping in
     * navigateTo and dispatchCommand.
     */
    private int currentPageIndex = -1;

    private int textColor;

    private int borderColor;

    private int backgroundColor;

    /**
     * -1 in either dimension makes paintPopup size the box from the title text instead.
     */
    private int boxWidth = -1;

    private int boxHeight = -1;

    private String title;

    /**
     * Maps an image reference index to a slot in images; -1 marks a reference with no image.
     */
    public static byte[] imageIds = null;

    public static byte[] imageType = null;

    public static byte[] imageParam = null;

    /**
     * Read as signed shorts; loadDefinition adds 256 to negative values.
     */
    public static short[] imageX = null;

    public static short[] imageY = null;

    /**
     * A true flag means releaseImages empties that slot on every page change, so the image is
     * reloaded when next needed.
     */
    private static boolean[] imageCacheable = null;

    /**
     * storeIndex of the page being left, recorded by openPage before the new page is built.
     */
    private static int previousPageId = 0;

    private static String previousPageKey = "";

    private static String lastPageKey = "";

    public static boolean restoring = false;

    public static String homeKey = "";

    private static String restoreKey = null;

    /**
     * Cleared at the start of every openPage call.
     */
    public static boolean flushPending = false;

    /**
     * Byte offset of each page inside the definition resource, indexed by page id and filled from
     * the map resource.
     */
    private int[] pageOffsets = null;

    private int titleWidth = 0;

    private int titleHeight = 0;

    /**
     * Resource blobs keyed by name, stored after XOR unmasking.
     */
    static Hashtable resources = new Hashtable();

    /**
     * Opened by the constructor, which reads only the header; loadDefinition continues reading
     * from the same position and closes it.
     */
    private DataInputStream definitionStream = null;

    private int targetPage = 0;

    /**
     * Set when the splash starts; run leaves the splash once 5000 ms have passed since this time.
     */
    private long lastInputTime;

    /**
     * Number of frames in which run skips state updates but still repaints; it paces repeated
     * scrolling.
     */
    private long inputDelay = 0;

    /**
     * Frames to wait between repeated scroll steps while a direction key is held.
     */
    private static int repeatDelay = 2;

    /**
     * History of int[] snapshots: page index, scroll offset, selected index, then one state value
     * per item in page order.
     */
    static Vector backStack = new Vector();

    /**
     * backKeys and backKeyNames are parallel stacks, pushed only when the page being left is 999
     * and popped together by the back command.
     */
    static Vector backKeys = new Vector();

    static Vector backKeyNames = new Vector();

    /**
     * Snapshot popped by the back command; openPage applies it to the newly built page and then
     * clears it.
     */
    private int[] restoreState = null;

    /**
     * One-shot switch: when navigateTo finds it false, it skips the history push and sets it back
     * to true.
     */
    static boolean recordHistory = true;

    /**
     * 1 scrolls the page forward, 2 backward; values above 100 are 100 plus a Canvas game action
     * that run passes to the active item's scroll each frame.
     */
    private int pendingAction = 0;

    /**
     * While true, direction keys and drags scroll the active item instead of moving between pages.
     */
    public static boolean pictureOpen = false;

    /**
     * 1 back, 2 forward, 3 select; paintPageEffect and the sliding effects use it to choose the
     * effect and its direction.
     */
    private static int lastDirection = 0;

    /**
     * keyLatched and keyReleased form a handshake between the key callbacks and run, so that a
     * quick press still gets one scroll step and a held key stops as soon as it is released.
     */
    private boolean keyLatched = false;

    private boolean keyReleased = false;

    /**
     * Cache from Font to the Integer computed by getBaselineOffset, so each font is measured once.
     */
    private static Hashtable fontBaselines = new Hashtable();

    public static int transitionType = 0;

    /**
     * Off-screen image used when bufferedPaint is on; recreated whenever the screen size changes.
     */
    private Image backBuffer = null;

    private boolean bufferedPaint = false;

    /**
     * When false, paintPopup draws nothing; paintPageEffect sets it per direction from effectMode.
     */
    private boolean boxVisible = true;

    /**
     * 0 to 3: values 1 and 3 negate the horizontal offset, values 2 and 3 negate the vertical
     * offset.
     */
    private static int slideDirection = 0;

    /**
     * Effect chosen by the last outgoing transition; the incoming half in paint reuses it unless
     * effectMode is -1.
     */
    private static int transitionEffect = 0;

    private static int lastEffect = 0;

    /**
     * -1 picks a random effect from 1 to 5 per transition; up to 10 is one effect for every
     * direction; above 10 the digits encode per-direction effects as decoded in paintPageEffect.
     */
    public static int effectMode = 0;

    private static int backgroundImage = -1;

    private static int accentColor = 0;

    private static Icon overlay = null;

    /**
     * Anchor for drag scrolling; moved after each scroll step so distances are measured from the
     * last step.
     */
    private int pressStartX = 0;

    private int pressStartY = 0;

    /**
     * Separate anchor for horizontal swipe navigation; moved only after a swipe-length movement.
     */
    private int dragX = 0;

    private int dragY = 0;

    /**
     * Set on press and cleared once a drag goes past a threshold; pointerReleased acts only while
     * it is still set.
     */
    private boolean tapPending = false;

    /**
     * Reads a signed short length, then that many masked bytes, and parses the unmasked buffer
     * with readUTF; a negative length throws, and every failure is rethrown unchanged through
     * sneakyThrow.
     */
    public static String readString(DataInputStream input) {
        try {
            short length = input.readShort();
            byte[] bytes = new byte[length];
            // strings in the definition file are XOR-masked with 0xAA
            for (int index = 0; index < length; ++index) {
                bytes[index] = (byte)(input.read() ^ 0xAA);
            }
            // The unmasked bytes must start with their own two-byte UTF length, because readUTF
            // reads that prefix before the characters.
            DataInputStream reader = new DataInputStream(new ByteArrayInputStream(bytes));
            String value = reader.readUTF();
            reader.close();
            return value;
        }
        catch (Throwable throwable) {
            throw AtheneCanvas.sneakyThrow(throwable);
        }
    }

    /**
     * Requires imageCacheable, which loadDefinition allocates with one flag per image slot.
     */
    private static void releaseImages() {
        for (int index = 0; index < images.length; ++index) {
            if (!imageCacheable[index]) continue;
            AtheneCanvas.images[index] = null;
        }
    }

    /**
     * Returns the images slot for the reference, loading that slot first if it is empty, or -1
     * when the reference is -1.
     */
    public static int loadImage(int imageIndex) {
        return AtheneCanvas.resolveImage(imageIndex, "", "");
    }

    /**
     * normalKey and availableKey are not read here; the result is the slot from imageIds, and a
     * reference of -1 is returned unchanged before any lookup.
     */
    private static int resolveImage(int imageIndex, String normalKey, String availableKey) {
        int adjustedIndex = imageIndex;
        if (imageIndex >= 3000) {
            adjustedIndex -= 3000;
        }
        if (imageIndex == -1) {
            return imageIndex;
        }
        // imageIds holds bytes, so a slot found here is at most 127.
        byte mappedIndex = imageIds[imageIndex];
        if (mappedIndex != -1 && AtheneCanvas.images[mappedIndex] == null) {
            try {
                if (mappedIndex < 3000) {
                    // The resource is named by the slot number alone, under /adapps/.
                    AtheneCanvas.images[mappedIndex] = Image.createImage("/adapps/" + String.valueOf(mappedIndex));
                } else {
                    AtheneCanvas.images[mappedIndex - 3000] = null;
                }
            }
            catch (Exception exception) {
                // A failed load is printed and the slot stays empty, so the next call for it tries
                // again.
                System.out.println("Can't load: /adapps/" + String.valueOf(mappedIndex));
                exception.printStackTrace();
                if (mappedIndex >= 3000) {
                    AtheneCanvas.images[adjustedIndex] = Image.createImage(1, 1);
                }
            }
        }
        return mappedIndex;
    }

    /**
     * Reads three bytes: one unsigned byte as the low part and an unsigned short shifted up by 8.
     * Example: bytes 0x10, 0x20, 0x30 give 0x10 + (0x2030 << 8) = 0x203010, a 24-bit value used
     * for colours.
     */
    public static int readPackedInt(DataInputStream input) {
        try {
            int lowByte = input.readUnsignedByte();
            int highWord = input.readUnsignedShort();
            lowByte += highWord << 8;
            return lowByte;
        }
        catch (Throwable throwable) {
            throw AtheneCanvas.sneakyThrow(throwable);
        }
    }

    /**
     * Builds the page at pageIndex from a fresh stream positioned at its offset, then marks state
     * 1 and applies any pending history snapshot. Errors in either half are shown as an Alert
     * carrying the exception text, and the second half still runs after a failure in the first.
     */
    private void openPage(int pageIndex) {
        flushPending = false;
        try {
            // The identity and title of the page being left are kept so the new page can receive
            // them as its tag.
            previousPageId = 0;
            previousPageKey = "";
            lastPageKey = "";
            if (currentPage != null) {
                previousPageId = currentPage.storeIndex;
                previousPageKey = currentPage.title;
            }
            // Emptying cacheable image slots before building the page means the new page reloads
            // only what it uses.
            AtheneCanvas.releaseImages();
            currentPage = null;
            DataInputStream stream = null;
            if (restoring) {
                // The flags are cleared before the nested call, so that call takes the normal path
                // that reads from the definition resource.
                try {
                    AtheneCanvas.restoring = false;
                    restoreKey = null;
                    AtheneCanvas.recordHistory = false;
                    this.openPage(previousPageId);
                    return;
                }
                catch (Exception exception) {
                    AtheneCanvas.restoring = false;
                    restoreKey = null;
                    AtheneCanvas.recordHistory = false;
                    this.openPage(previousPageId);
                }
            } else {
                // Each page opens its own stream on the definition resource and skips to the
                // offset recorded in the map.
                stream = new DataInputStream(this.getClass().getResourceAsStream("/adapps/def.adapps"));
                stream.skipBytes(this.pageOffsets[pageIndex]);
            }
            currentPage = new MenuView(stream, this.currentPageIndex, pageIndex);
            overlay.setPage(currentPage);
            currentPage.skipRestore = AtheneCanvas.restoring;
            restoring = false;
            restoreKey = null;
            currentPage.tag = previousPageKey;
            // Layout uses the screen size recorded by the latest paint or sizeChanged.
            currentPage.initLayout(screenWidth, screenHeight, this);
            stream.close();
        }
        catch (Exception exception) {
            Display.getDisplay(AdAppsMIDlet.instance).setCurrent(new Alert("EP: " + exception.toString()));
        }
        try {
            this.currentPageIndex = pageIndex;
            this.state = 1;
            // No snapshot means forward navigation, so the page keeps its initial scroll and
            // selection.
            if (this.restoreState == null) return;
            // A one-element snapshot was saved with no page open and carries only the page index.
            if (this.restoreState.length > 1) {
                this.currentPage.scrollOffset = this.restoreState[1];
                this.currentPage.selectedIndex = this.restoreState[2];
                // Snapshot index 3 maps to item 0, so the rebuilt page must have at least as many
                // items as the page had when it was saved.
                for (int index = 3; index < this.restoreState.length; ++index) {
                    TextItem textItem = (TextItem)this.currentPage.items.elementAt(index - 3);
                    textItem.state = this.restoreState[index];
                }
                this.currentPage.updateScrollThumb();
                this.currentPage.updateFocus();
            }
            // Cleared so a later forward navigation does not apply this snapshot again.
            this.restoreState = null;
        }
        catch (Exception exception) {
            Display.getDisplay(AdAppsMIDlet.instance).setCurrent(new Alert("EB: " + exception.toString()));
        }
    }

    /**
     * Reads the rest of the definition in a fixed order, then the page map, and finally starts the
     * run thread. Does nothing when the constructor could not open the stream; any other failure
     * is shown in an Alert but the thread is still started.
     */
    public final void loadDefinition() {
        if (this.definitionStream == null) {
            return;
        }
        try {
            // The count is a signed byte, so a value above 127 reads as negative and the array
            // allocation throws.
            short count = this.definitionStream.readByte();
            AtheneCanvas.strings = new String[count];
            for (int index = 0; index < count; ++index) {
                AtheneCanvas.strings[index] = AtheneCanvas.readString(this.definitionStream);
            }
            // Blob lengths are signed shorts, so a single blob holds at most 32767 bytes.
            byte blobCount = this.definitionStream.readByte();
            blobs = new byte[blobCount][];
            for (int index = 0; index < blobCount; ++index) {
                short blobLength = this.definitionStream.readShort();
                blobs[index] = new byte[blobLength];
                for (int byteIndex = 0; byteIndex < blobLength; ++byteIndex) {
                    blobs[index][byteIndex] = (byte)this.definitionStream.read();
                }
            }
            this.splashImageIndex = this.definitionStream.readShort();
            // Each resource entry is a masked name, a short length and that many masked bytes; a
            // later duplicate name replaces the earlier entry.
            short resourceCount = this.definitionStream.readShort();
            int index = 0;
            while (index < resourceCount) {
                String resourceKey = AtheneCanvas.readString(this.definitionStream);
                short resourceLength = this.definitionStream.readShort();
                byte[] resourceBytes = new byte[resourceLength];
                for (int resourceIndex = 0; resourceIndex < resourceLength; ++resourceIndex) {
                    resourceBytes[resourceIndex] = (byte)(this.definitionStream.read() ^ 0xAA);
                }
                AtheneCanvas.resources.put(resourceKey, resourceBytes);
                ++index;
            }
            // Two fixed marker strings are compared; a mismatch sets invalidFile, so the run loop
            // ends at its first check and the MIDlet is destroyed.
            if (!this.definitionStream.readUTF().equals("Athene definition file")) {
                this.invalidFile = true;
            }
            if (!this.definitionStream.readUTF().equals("Copyright (c) 2009 Example Studio Ltd.")) {
                this.invalidFile = true;
            }
            // This string is read only to move the stream past it.
            AtheneCanvas.readString(this.definitionStream);
            // One flag per image slot, so images must already be sized by the constructor.
            AtheneCanvas.imageCacheable = new boolean[images.length];
            for (index = 0; index < AtheneCanvas.imageCacheable.length; ++index) {
                AtheneCanvas.imageCacheable[index] = this.definitionStream.readBoolean();
            }
            short imageCount = this.definitionStream.readShort();
            AtheneCanvas.imageIds = new byte[imageCount];
            AtheneCanvas.imageType = new byte[imageCount];
            AtheneCanvas.imageParam = new byte[imageCount];
            AtheneCanvas.imageX = new short[imageCount];
            AtheneCanvas.imageY = new short[imageCount];
            for (int imageIndex = 0; imageIndex < imageCount; ++imageIndex) {
                AtheneCanvas.imageIds[imageIndex] = this.definitionStream.readByte();
                AtheneCanvas.imageX[imageIndex] = this.definitionStream.readShort();
                AtheneCanvas.imageY[imageIndex] = this.definitionStream.readShort();
                AtheneCanvas.imageType[imageIndex] = this.definitionStream.readByte();
                // A negative type byte means no parameter byte follows, and both are stored as 0.
                if (AtheneCanvas.imageType[imageIndex] >= 0) {
                    AtheneCanvas.imageParam[imageIndex] = this.definitionStream.readByte();
                } else {
                    AtheneCanvas.imageType[imageIndex] = 0;
                    AtheneCanvas.imageParam[imageIndex] = 0;
                }
                // Adding 256 moves a negative value into 0 to 255; for example -10 becomes 246,
                // while 300 stays 300.
                if (imageX[imageIndex] < 0) {
                    AtheneCanvas.imageX[imageIndex] = (short)(AtheneCanvas.imageX[imageIndex] + 256);
                }
                if (imageY[imageIndex] < 0) {
                    AtheneCanvas.imageY[imageIndex] = (short)(AtheneCanvas.imageY[imageIndex] + 256);
                }
            }
            // The splash image is loaded before the thread starts so the state 0 paint can draw it
            // on its first frame.
            AtheneCanvas.releaseImages();
            AtheneCanvas.loadImage(this.splashImageIndex);
            // A flag byte of 1 means one more string follows, which is read and discarded.
            if (this.definitionStream.readByte() == 1) {
                AtheneCanvas.readString(this.definitionStream);
            }
            this.defaultPage = this.definitionStream.readShort();
            // Only the first byte of the setting is used, so the override covers page ids from
            // -128 to 127.
            byte[] defaultPageSetting = AdAppsMIDlet.getSetting("default-page");
            if (defaultPageSetting != null) {
                this.defaultPage = defaultPageSetting[0];
            }
            this.pageCount = this.definitionStream.readShort();
            this.definitionStream.close();
            // The map holds pageCount pairs of page id and byte offset; each id indexes
            // pageOffsets and must be below pageCount.
            DataInputStream mapStream = new DataInputStream(this.getClass().getResourceAsStream("/adapps/map.adapps"));
            this.pageOffsets = new int[this.pageCount];
            for (int item = 0; item < this.pageCount; ++item) {
                this.pageOffsets[mapStream.readShort()] = mapStream.readInt();
            }
            mapStream.close();
        }
        catch (Exception exception) {
            Display.getDisplay(AdAppsMIDlet.instance).setCurrent(new Alert("EL: " + exception.toString()));
        }
        new Thread(this).start();
    }

    /**
     * Reads only the header of the definition: image count, four colours, background image, popup
     * box size, the overlay icon and the title. The stream is left open at the next field for
     * loadDefinition.
     */
    public AtheneCanvas(AdAppsMIDlet app) {
        midlet = app;
        System.out.println("Athene platform");
        try {
            this.definitionStream = new DataInputStream(this.getClass().getResourceAsStream("/adapps/def.adapps"));
            AtheneCanvas.images = new Image[this.definitionStream.readShort()];
            this.textColor = AtheneCanvas.readPackedInt(this.definitionStream);
            this.borderColor = AtheneCanvas.readPackedInt(this.definitionStream);
            this.backgroundColor = AtheneCanvas.readPackedInt(this.definitionStream);
            AtheneCanvas.accentColor = AtheneCanvas.readPackedInt(this.definitionStream);
            AtheneCanvas.backgroundImage = this.definitionStream.readShort();
            this.boxWidth = this.definitionStream.readByte();
            // Sizes are signed bytes; -1 is kept as the auto-size flag and lower values wrap by
            // adding 255, so -56 becomes 199.
            if (this.boxWidth < -1) {
                this.boxWidth = 255 + this.boxWidth;
            }
            this.boxHeight = this.definitionStream.readByte();
            if (this.boxHeight < -1) {
                this.boxHeight = 255 + this.boxHeight;
            }
            // The Icon reads its own fields from the same stream, so the order of these reads must
            // match the resource layout.
            overlay = new Icon(this.definitionStream, null);
            this.title = AtheneCanvas.readString(this.definitionStream);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        // The title size measured here is the popup size that paintPopup uses when boxWidth or
        // boxHeight is -1.
        Font defaultFont = Font.getDefaultFont();
        AtheneCanvas.getBaselineOffset(defaultFont);
        this.titleWidth = defaultFont.stringWidth(this.title);
        this.titleHeight = defaultFont.getHeight();
    }

    /**
     * Lets the current page run its item handlers, pushes a history snapshot unless something
     * suppresses it, then switches to state 2 so run plays the outgoing effect and opens the
     * target on tick 8.
     */
    public final void navigateTo(int targetPageIndex) {
        if (this.currentPage != null) {
            this.currentPage.runItemHandlers();
        }
        // Going to page 999 while the current page's title equals homeKey records no history for
        // this step.
        if (targetPageIndex == 999 && this.currentPage.title.equals(homeKey)) {
            AtheneCanvas.recordHistory = false;
        }
        // An active item whose extraData equals "NOBACK" also suppresses the history push for this
        // step.
        if (!(this.currentPage == null || this.currentPage.activeItem == null || this.currentPage.activeItem.extraData == null || !this.currentPage.activeItem.extraData.equals("NOBACK"))) {
            AtheneCanvas.recordHistory = false;
        }
        if (AtheneCanvas.recordHistory) {
            int pageIndex = this.currentPageIndex;
            // Leaving page 999 also saves its title and tag, so the back command can restore which
            // 999 page was shown.
            if (pageIndex == 999) {
                backKeys.addElement(this.currentPage.title);
                backKeyNames.addElement(this.currentPage.tag);
            }
            int[] historyState = new int[1];
            historyState[0] = pageIndex;
            if (this.currentPage != null) {
                // Snapshot layout: index 0 page, 1 scroll offset, 2 selected index, then one state
                // per item in page order.
                historyState = new int[this.currentPage.items.size() + 3];
                historyState[0] = pageIndex;
                historyState[1] = this.currentPage.scrollOffset;
                historyState[2] = this.currentPage.selectedIndex;
                int valueIndex = 3;
                Enumeration itemEnumeration = this.currentPage.items.elements();
                while (itemEnumeration.hasMoreElements()) {
                    TextItem textItem = (TextItem)itemEnumeration.nextElement();
                    historyState[valueIndex++] = textItem.state;
                }
            }
            backStack.addElement(historyState);
        } else {
            // A suppressed push re-enables recording, so each suppression lasts for exactly one
            // navigation.
            AtheneCanvas.recordHistory = true;
        }
        // Only state and target change here; the page itself is replaced later by openPage on the
        // run thread.
        this.state = 2;
        this.stateTicks = 0;
        this.targetPage = targetPageIndex;
    }

    /**
     * Non-negative codes are page indexes passed to navigateTo; negative codes are commands. -105
     * activates the selected item and acts on what it returns, -8 ends the application, -7 goes
     * back through the history, and other negative codes do nothing.
     */
    private void dispatchCommand(int commandCode) {
        if (commandCode == -105) {
            // -1 from activateSelected means the item did not request any action.
            int targetPageIndex = this.currentPage.activateSelected();
            if (targetPageIndex != -1) {
                if (targetPageIndex == -106 || targetPageIndex == -8 || targetPageIndex == -7) {
                    this.dispatchCommand(targetPageIndex);
                } else if (targetPageIndex == -12 || targetPageIndex == -15) {
                    // -12 and -15 hand the selected item to the MIDlet; the flag passed is true
                    // only for -15.
                    midlet.openItem(this.currentPage.getSelectedItem(), targetPageIndex == -15);
                } else if (targetPageIndex == -3) {
                    this.navigateTo(999);
                } else {
                    this.navigateTo(targetPageIndex);
                }
            }
            return;
        }
        if (commandCode == -8) {
            this.invalidFile = true;
        } else if (commandCode == -7) {
            AtheneCanvas.recordHistory = false;
            // backStack must not be empty here; elementAt(-1) would throw. History is suppressed
            // so returning does not push a new snapshot.
            this.restoreState = (int[])backStack.elementAt(backStack.size() - 1);
            backStack.removeElementAt(backStack.size() - 1);
            // A saved page 999 restores homeKey and restoreKey from the parallel stacks and sets
            // restoring for openPage.
            if (this.restoreState[0] == 999) {
                homeKey = (String)backKeys.lastElement();
                restoreKey = (String)backKeyNames.lastElement();
                backKeys.removeElementAt(backKeys.size() - 1);
                backKeyNames.removeElementAt(backKeyNames.size() - 1);
                AtheneCanvas.restoring = true;
            }
            // The popped page index replaces the command so the check below navigates to it.
            commandCode = this.restoreState[0];
        }
        if (commandCode >= 0) {
            this.navigateTo(commandCode);
        }
    }

    /**
     * The current page decides which command code a forward step means.
     */
    private void dispatchForward() {
        this.dispatchCommand(this.currentPage.getForwardCommand());
    }

    /**
     * The current page decides which command code a back step means.
     */
    private void dispatchBack() {
        this.dispatchCommand(this.currentPage.getBackCommand());
    }

    /**
     * Any key skips the splash. On a page, star and pound step forward and back; direction keys
     * and the number-pad keys 2, 4, 6, 8 and 5 act as up, left, right, down and fire.
     */
    public final void keyPressed(int keyCode) {
        if (this.state == 0) {
            this.navigateTo(this.defaultPage);
            return;
        }
        if (this.state == 1 && this.currentPage != null) {
            boolean select = false;
            boolean goBack = false;
            boolean goForward = false;
            if (keyCode == Canvas.KEY_STAR) {
                goForward = true;
            }
            if (keyCode == Canvas.KEY_POUND) {
                goBack = true;
            }
            int gameAction = 0;
            boolean menuKey = false;
            if (!goForward && !goBack) {
                gameAction = this.getGameAction(keyCode);
                // In picture mode each direction scrolls the item once now and stores 100 plus the
                // game action, so run keeps scrolling while the key is held; fire or 5 closes the
                // picture.
                if (pictureOpen) {
                    if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                        this.currentPage.activeItem.scroll(Canvas.DOWN);
                        this.pendingAction = 106;
                    } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                        this.currentPage.activeItem.scroll(Canvas.UP);
                        this.pendingAction = 101;
                    } else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                        this.currentPage.activeItem.scroll(Canvas.LEFT);
                        this.pendingAction = 102;
                    } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                        this.currentPage.activeItem.scroll(Canvas.RIGHT);
                        this.pendingAction = 105;
                    } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                        pictureOpen = false;
                    }
                    return;
                }
                // Left and right set select, so they step back or forward and the branches below
                // them do not run.
                if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                    goBack = true;
                    select = true;
                }
                if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                    goForward = true;
                    select = true;
                }
                if (!select) {
                    // Up and down only store a pending action; run performs the scrolling, and
                    // clearing both flags starts a new press handshake.
                    if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                        this.pendingAction = 1;
                        this.keyReleased = false;
                        this.keyLatched = false;
                    } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                        this.pendingAction = 2;
                        this.keyReleased = false;
                        this.keyLatched = false;
                    } else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                        this.currentPage.cycleOption(true);
                    } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                        this.currentPage.cycleOption(false);
                    } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                        menuKey = true;
                    }
                }
            }
            // lastDirection is set after dispatching but before the next repaint, which is when
            // paintPageEffect reads it to choose the effect.
            if (goForward) {
                this.dispatchForward();
                lastDirection = 2;
            }
            if (goBack) {
                this.dispatchBack();
                lastDirection = 1;
            }
            if (menuKey) {
                this.dispatchCommand(this.currentPage.getFireCommand());
                lastDirection = 3;
            }
        }
    }

    /**
     * If run has already acted on the press, releasing stops the repeat at once; otherwise the
     * release is recorded and run clears the action after performing one step.
     */
    public final void keyReleased(int keyCode) {
        if (this.keyLatched) {
            this.pendingAction = 0;
            this.inputDelay = 0;
            return;
        }
        this.keyReleased = true;
    }

    /**
     * Draws "Tp" in black on magenta and scans the pixels from both ends for the first pixel whose
     * blue channel is below 80, which gives the top and bottom rows of ink. The result is half of
     * (rows below the ink minus rows above it), or 0 when there is more space above; it is cached
     * per font.
     */
    public static int getBaselineOffset(Font font) {
        Integer baselineInt = (Integer)fontBaselines.get(font);
        if (baselineInt != null) {
            return baselineInt;
        }
        int textWidth = font.stringWidth("Tp");
        int textHeight = font.getHeight();
        Image buffer = Image.createImage(textWidth, textHeight);
        Graphics graphics = buffer.getGraphics();
        graphics.setColor(0xFF00FF);
        graphics.setFont(font);
        graphics.fillRect(0, 0, textWidth, textHeight);
        graphics.setColor(0);
        graphics.drawString("Tp", 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] pixels = new int[textWidth * textHeight];
        buffer.getRGB(pixels, 0, textWidth, 0, 0, textWidth, textHeight);
        int pixelIndex = textWidth * textHeight - 1;
        int topDarkIndex = -1;
        int bottomDarkIndex = -1;
        // Scanning forward and backward at once stops as soon as both ends have been found.
        for (int index = 0; index <= pixelIndex; ++index) {
            if (topDarkIndex == -1 && (pixels[index] & 255) < 80) {
                topDarkIndex = index;
            }
            if (bottomDarkIndex == -1 && (pixels[pixelIndex - index] & 255) < 80) {
                bottomDarkIndex = pixelIndex - index;
            }
            if (topDarkIndex == -1 || bottomDarkIndex == -1) continue;
            break;
        }
        // The pixel index divided by the row width gives the row number.
        int topY = topDarkIndex / textWidth;
        int bottomGap = textHeight - bottomDarkIndex / textWidth;
        // Subtraction binds tighter than the shift, so this is (bottomGap - topY) / 2. Example:
        // height 16 with ink on rows 2 to 10 gives topY 2 and bottomGap 6, so the result is 2.
        int centerY = bottomGap - topY >> 1;
        if (topY > bottomGap) {
            centerY = 0;
        }
        fontBaselines.put(font, new Integer(centerY));
        return centerY;
    }

    /**
     * Records the screen size, which run waits for, then draws according to state: hatching and
     * popup for 3, the splash for 0, the incoming effect or the plain page for 1, and the outgoing
     * effect for 2 or 4.
     */
    public final void paint(Graphics g) {
        this.setFullScreenMode(true);
        AtheneCanvas.screenWidth = this.getWidth();
        AtheneCanvas.screenHeight = this.getHeight();
        Graphics targetGraphics = g;
        // When the platform property starts with this prefix, all drawing goes to an off-screen
        // image that is copied to the screen at the end.
        if (System.getProperty("microedition.platform").startsWith("RIM")) {
            this.bufferedPaint = true;
            if (this.backBuffer == null || this.backBuffer.getWidth() != screenWidth || this.backBuffer.getHeight() != screenHeight) {
                this.backBuffer = Image.createImage(screenWidth, screenHeight);
            }
            g = this.backBuffer.getGraphics();
        }
        if (this.state == 3) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            // Diagonal lines two pixels apart start from both the top and the left edge of a
            // square as large as the longer side, so they cover the whole screen.
            int lineSpan = Math.max(screenWidth, screenHeight);
            int lineIndex = 0;
            while (lineIndex < lineSpan >> 1) {
                g.drawLine(lineIndex << 1, 0, (lineIndex << 1) + lineSpan, lineSpan);
                g.drawLine(0, lineIndex << 1, lineSpan, (lineIndex << 1) + lineSpan);
                ++lineIndex;
            }
            this.paintPopup(g, true);
        }
        if (this.state == 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (this.splashImageIndex > -1 && AtheneCanvas.images[imageIds[this.splashImageIndex]] != null) {
                g.drawImage(AtheneCanvas.images[imageIds[this.splashImageIndex]], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // The break below leaves only this labelled block, so the state 2 drawing and the
        // back-buffer copy still run.
        paintTransition : {
            if (this.state == 1 && this.currentPage != null) {
                int ticks = this.stateTicks;
                if (ticks < 5) {
                    MenuView menuView = this.currentPage;
                    Graphics graphics = g;
                    int tickStep = ticks;
                    if (menuView != null) {
                        // With effectMode -1 a random effect from 1 to 5 is drawn on tick 0 and
                        // kept for the remaining ticks; otherwise the effect chosen by the
                        // outgoing half is reused.
                        if (AtheneCanvas.effectMode == -1) {
                            if (tickStep == 0) {
                                AtheneCanvas.lastEffect = Math.abs(new Random().nextInt() % 5) + 1;
                            }
                        } else {
                            AtheneCanvas.lastEffect = AtheneCanvas.transitionEffect;
                        }
                        if (AtheneCanvas.lastEffect == 0) {
                            menuView.needsRepaint = true;
                            menuView.paint(graphics);
                        }
                        if (AtheneCanvas.lastEffect == 1) {
                            // Effect 1 needs a background image, so without one nothing is drawn
                            // for the incoming frames.
                            if (backgroundImage == -1) break paintTransition;
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            menuView.needsRepaint = true;
                            menuView.paint(graphics);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            Image image = AtheneCanvas.images[AtheneCanvas.loadImage(backgroundImage)];
                            int imageWidth = image.getWidth();
                            int imageHeight = image.getHeight();
                            // One extra tile covers the partial tile at each edge; 240 / 64 + 1 =
                            // 4 tiles span 256 pixels.
                            int horizontalTiles = screenWidth / imageWidth + 1;
                            int verticalTiles = screenHeight / imageHeight + 1;
                            for (int coordX = 0; coordX < horizontalTiles; ++coordX) {
                                for (int coordY = 0; coordY < verticalTiles; ++coordY) {
                                    int pass = 0;
                                    // The tile is drawn 4 - tickStep times at each place, from
                                    // four times on tick 0 down to none on tick 4, when the page
                                    // shows fully.
                                    while (pass < 4 - tickStep) {
                                        graphics.drawImage(image, coordX * imageWidth, coordY * imageHeight, Graphics.TOP | Graphics.LEFT);
                                        ++pass;
                                    }
                                }
                            }
                        }
                        if (AtheneCanvas.lastEffect == 2) {
                            graphics.setColor(accentColor);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            // The page starts off the left side and slides to rest; for width 240
                            // the offset is -192 on tick 0, -144 on tick 1, and 0 on tick 4.
                            int offsetX = -(screenWidth - (screenWidth * (tickStep + 1) / 5));
                            graphics.translate(offsetX, 0);
                            menuView.needsRepaint = true;
                            menuView.paint(graphics);
                            graphics.translate(-offsetX, 0);
                        }
                        // Effects 6, 8 and 9 move the page through MenuView's own offsets instead
                        // of translating Graphics; 8 reverses the slide when going back and 9
                        // reverses it otherwise.
                        if (AtheneCanvas.lastEffect == 6 || AtheneCanvas.lastEffect == 8 || AtheneCanvas.lastEffect == 9) {
                            int offsetX = -(screenWidth - (screenWidth * (tickStep + 1) / 5));
                            if (AtheneCanvas.lastEffect == 8) {
                                if (lastDirection == 1) {
                                    offsetX = -offsetX;
                                }
                            }
                            if (AtheneCanvas.lastEffect == 9 && lastDirection != 1) {
                                offsetX = -offsetX;
                            }
                            menuView.offsetX = offsetX;
                            menuView.needsRepaint = true;
                            menuView.paint(graphics);
                        }
                        // Effect 7 picks one of four diagonal directions on tick 0, and both
                        // offsets shrink to 0 by tick 4.
                        if (AtheneCanvas.lastEffect == 7) {
                            if (tickStep == 0) {
                                slideDirection = Math.abs(new Random().nextInt() % 4);
                            }
                            int offsetX = screenWidth - (screenWidth * (tickStep + 1) / 5);
                            int offsetY = screenHeight - (screenHeight * (tickStep + 1) / 5);
                            if (slideDirection == 1 || slideDirection == 3) {
                                offsetX = -offsetX;
                            }
                            if (slideDirection == 2 || slideDirection == 3) {
                                offsetY = -offsetY;
                            }
                            menuView.offsetX = offsetX;
                            menuView.offsetY = offsetY;
                            menuView.needsRepaint = true;
                            menuView.paint(graphics);
                        }
                        if (AtheneCanvas.lastEffect == 3) {
                            if (tickStep == 0) {
                                slideDirection = Math.abs(new Random().nextInt() % 4);
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(accentColor);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            int offsetX = screenWidth - (screenWidth * (tickStep + 1) / 5);
                            int offsetY = screenHeight - (screenHeight * (tickStep + 1) / 5);
                            if (slideDirection == 1 || slideDirection == 3) {
                                offsetX = -offsetX;
                            }
                            if (slideDirection == 2 || slideDirection == 3) {
                                offsetY = -offsetY;
                            }
                            graphics.translate(offsetX, offsetY);
                            menuView.needsRepaint = true;
                            menuView.paint(graphics);
                            graphics.translate(-offsetX, -offsetY);
                        }
                        // Effect 4 covers the page with an accent sector that shrinks by 72
                        // degrees per tick, from 288 degrees on tick 0 to none on tick 4.
                        if (AtheneCanvas.lastEffect == 4) {
                            int arcAngle = 0;
                            if (tickStep == 4) {
                                arcAngle = 0;
                            }
                            if (tickStep == 3) {
                                arcAngle = 72;
                            }
                            if (tickStep == 2) {
                                arcAngle = 144;
                            }
                            if (tickStep == 1) {
                                arcAngle = 216;
                            }
                            if (tickStep == 0) {
                                arcAngle = 288;
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            menuView.needsRepaint = true;
                            menuView.paint(graphics);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(accentColor);
                            // The ellipse spans three times the screen and is centred on it, so
                            // the sector reaches every corner.
                            graphics.fillArc(-screenWidth, -screenHeight, 3 * screenWidth, 3 * screenHeight, 0, arcAngle);
                        }
                        // Effect 5 draws the page, then covers it with accent blocks that shrink
                        // from the full screen on tick 0 to one small square on tick 4.
                        if (AtheneCanvas.lastEffect == 5) {
                            int halfWidth = screenWidth >> 1;
                            int halfHeight = screenHeight >> 1;
                            int quarterWidth = screenWidth >> 2;
                            int quarterHeight = screenHeight >> 2;
                            int eighthWidth = screenWidth >> 3;
                            int eighthHeight = screenHeight >> 3;
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            menuView.needsRepaint = true;
                            menuView.paint(graphics);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(accentColor);
                            if (tickStep == 0) {
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                            }
                            if (tickStep == 1) {
                                graphics.fillRect(0, 0, halfWidth, halfHeight);
                                graphics.fillRect(halfWidth, 0, halfWidth, halfHeight);
                                graphics.fillRect(0, halfHeight, halfWidth, halfHeight);
                                graphics.fillRect(halfWidth + quarterWidth - eighthWidth, halfHeight + quarterHeight - eighthHeight, quarterWidth, quarterHeight);
                            }
                            if (tickStep == 2) {
                                graphics.fillRect(0, 0, halfWidth, halfHeight);
                                graphics.fillRect(halfWidth, 0, halfWidth, halfHeight);
                                graphics.fillRect(quarterWidth - eighthWidth, halfHeight + quarterHeight - eighthHeight, quarterWidth, quarterHeight);
                            }
                            if (tickStep == 3) {
                                graphics.fillRect(0, 0, halfWidth, halfHeight);
                                graphics.fillRect(halfWidth + quarterWidth - eighthWidth, quarterHeight - eighthHeight, quarterWidth, quarterHeight);
                            }
                            if (tickStep == 4) {
                                graphics.fillRect(quarterWidth - eighthWidth, quarterHeight - eighthHeight, quarterWidth, quarterHeight);
                            }
                        }
                    }
                } else {
                    // After the five incoming ticks the page paints itself normally.
                    this.currentPage.paint(g);
                }
            }
        }
        if (this.state == 2 || this.state == 4) {
            // run increments stateTicks before it repaints, so the first outgoing frame is step 0;
            // steps 5 and 6 draw nothing before the page opens on tick 8.
            int mappedStep = this.stateTicks - 1;
            if (mappedStep < 5) {
                this.paintPageEffect(mappedStep, g, this.currentPage);
            }
        }
        if (this.bufferedPaint) {
            targetGraphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws outgoing step i (0 to 4) over the page being left, choosing the effect by effectMode
     * and lastDirection. Several effects end on step 4 with a full accent fill and the popup,
     * which stays on screen until the new page opens.
     */
    private void paintPageEffect(int i, Graphics g, MenuView sourceCanvas) {
        if (AtheneCanvas.effectMode == -1) {
            this.boxVisible = true;
            if (i == 0) {
                AtheneCanvas.lastEffect = Math.abs(new Random().nextInt() % 5) + 1;
            }
        } else {
            this.boxVisible = true;
            int backEffect = AtheneCanvas.effectMode;
            int forwardEffect = AtheneCanvas.effectMode;
            int selectEffect = AtheneCanvas.effectMode;
            boolean backBoxVisible = true;
            boolean forwardBoxVisible = true;
            boolean selectBoxVisible = true;
            // Above 10 the digits are read as: hundreds for back, tens for select, units for
            // forward, and thousands to hide the popup for some directions. Example: 4123 gives
            // back 1, select 2, forward 3, and hides the popup for back and forward only.
            if (AtheneCanvas.effectMode > 10) {
                backEffect = AtheneCanvas.effectMode / 100 % 10;
                selectEffect = AtheneCanvas.effectMode / 10 % 10;
                forwardEffect = AtheneCanvas.effectMode % 10;
                backBoxVisible = AtheneCanvas.effectMode / 1000 != 1 && AtheneCanvas.effectMode / 1000 != 4 && AtheneCanvas.effectMode / 1000 != 5 && AtheneCanvas.effectMode / 1000 != 7;
                forwardBoxVisible = AtheneCanvas.effectMode / 1000 != 2 && AtheneCanvas.effectMode / 1000 != 4 && AtheneCanvas.effectMode / 1000 != 6 && AtheneCanvas.effectMode / 1000 != 7;
                selectBoxVisible = AtheneCanvas.effectMode / 1000 != 3 && AtheneCanvas.effectMode / 1000 != 5 && AtheneCanvas.effectMode / 1000 != 6 && AtheneCanvas.effectMode / 1000 != 7;
            }
            if (lastDirection == 1) {
                AtheneCanvas.lastEffect = backEffect;
                this.boxVisible = backBoxVisible;
            }
            if (lastDirection == 2) {
                AtheneCanvas.lastEffect = forwardEffect;
                this.boxVisible = forwardBoxVisible;
            }
            if (lastDirection == 3) {
                AtheneCanvas.lastEffect = selectEffect;
                this.boxVisible = selectBoxVisible;
            }
            // Stored so the incoming half in paint plays the same effect.
            AtheneCanvas.transitionEffect = AtheneCanvas.lastEffect;
        }
        // Effect 0, or no page to animate, draws the hatching on steps 0 to 3 and the popup,
        // updating the overlay only on step 0.
        if (AtheneCanvas.lastEffect == 0 || sourceCanvas == null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (i < 4) {
                g.setColor(0);
                int lineSpan = Math.max(screenWidth, screenHeight);
                int offsetX = 0;
                while (offsetX < lineSpan >> 1) {
                    g.drawLine(offsetX << 1, 0, (offsetX << 1) + lineSpan, lineSpan);
                    g.drawLine(0, offsetX << 1, lineSpan, (offsetX << 1) + lineSpan);
                    ++offsetX;
                }
            }
            this.paintPopup(g, i == 0);
        }
        if (sourceCanvas == null) {
            return;
        }
        if (AtheneCanvas.lastEffect == 1) {
            if (backgroundImage == -1) {
                return;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // The background is tiled over the whole screen on every step, hiding the page at
            // once.
            Image image = AtheneCanvas.images[AtheneCanvas.loadImage(backgroundImage)];
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            int horizontalTiles = screenWidth / imageWidth + 1;
            int verticalTiles = screenHeight / imageHeight + 1;
            int x = 0;
            while (x < horizontalTiles) {
                for (int y = 0; y < verticalTiles; ++y) {
                    g.drawImage(image, x * imageWidth, y * imageHeight, Graphics.TOP | Graphics.LEFT);
                }
                ++x;
            }
            if (i == 4) {
                g.setColor(accentColor);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                this.paintPopup(g, true);
            }
        }
        if (AtheneCanvas.lastEffect == 2) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(accentColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The page slides right by a fifth of the width per step; for width 240 that is 48,
            // 96, 144, 192 and 240.
            int offsetX = screenWidth * (i + 1) / 5;
            g.translate(offsetX, 0);
            sourceCanvas.needsRepaint = true;
            sourceCanvas.paint(g);
            g.translate(-offsetX, 0);
            if (i == 4) {
                g.setColor(accentColor);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                this.paintPopup(g, true);
            }
        }
        // Same direction rules as the incoming effects 6, 8 and 9, but the offset grows from a
        // fifth to the full width so the page leaves the screen.
        if (AtheneCanvas.lastEffect == 6 || AtheneCanvas.lastEffect == 8 || AtheneCanvas.lastEffect == 9) {
            int offsetX = screenWidth * (i + 1) / 5;
            if (AtheneCanvas.lastEffect == 8) {
                if (lastDirection == 1) {
                    offsetX = -offsetX;
                }
            }
            if (AtheneCanvas.lastEffect == 9 && lastDirection != 1) {
                offsetX = -offsetX;
            }
            sourceCanvas.offsetX = offsetX;
            sourceCanvas.needsRepaint = true;
            sourceCanvas.paint(g);
            if (i == 4) {
                this.paintPopup(g, true);
            }
        }
        if (AtheneCanvas.lastEffect == 7) {
            if (i == 0) {
                slideDirection = Math.abs(new Random().nextInt() % 4);
            }
            // The direction is chosen on step 0 and the page moves diagonally off the screen by a
            // fifth per step.
            int offsetX = screenWidth * (i + 1) / 5;
            int offsetY = screenHeight * (i + 1) / 5;
            if (slideDirection == 1 || slideDirection == 3) {
                offsetX = -offsetX;
            }
            if (slideDirection == 2 || slideDirection == 3) {
                offsetY = -offsetY;
            }
            sourceCanvas.offsetX = offsetX;
            sourceCanvas.offsetY = offsetY;
            sourceCanvas.needsRepaint = true;
            sourceCanvas.paint(g);
            if (i == 4) {
                this.paintPopup(g, true);
            }
        }
        if (AtheneCanvas.lastEffect == 3) {
            if (i == 0) {
                slideDirection = Math.abs(new Random().nextInt() % 4);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(accentColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int offsetX = screenWidth * (i + 1) / 5;
            int offsetY = screenHeight * (i + 1) / 5;
            if (slideDirection == 1 || slideDirection == 3) {
                offsetX = -offsetX;
            }
            if (slideDirection == 2 || slideDirection == 3) {
                offsetY = -offsetY;
            }
            g.translate(offsetX, offsetY);
            sourceCanvas.needsRepaint = true;
            sourceCanvas.paint(g);
            g.translate(-offsetX, -offsetY);
            if (i == 4) {
                g.setColor(accentColor);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                this.paintPopup(g, true);
            }
        }
        if (AtheneCanvas.lastEffect == 4) {
            int arcAngle = 0;
            if (i == 0) {
                arcAngle = 72;
            }
            if (i == 1) {
                arcAngle = 144;
            }
            if (i == 2) {
                arcAngle = 216;
            }
            if (i == 3) {
                arcAngle = 288;
            }
            if (i == 4) {
                arcAngle = 360;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(accentColor);
            // A negative arc angle fills clockwise, so the accent sector grows by 72 degrees per
            // step until it covers the whole circle.
            g.fillArc(-screenWidth, -screenHeight, 3 * screenWidth, 3 * screenHeight, 0, -arcAngle);
            if (i == 4) {
                g.setColor(accentColor);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                this.paintPopup(g, true);
            }
        }
        if (AtheneCanvas.lastEffect == 5) {
            int halfWidth = screenWidth >> 1;
            int halfHeight = screenHeight >> 1;
            int quarterWidth = screenWidth >> 2;
            int quarterHeight = screenHeight >> 2;
            int eighthWidth = screenWidth >> 3;
            int eighthHeight = screenHeight >> 3;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(accentColor);
            // Each step draws only its own accent pieces and does not repaint earlier ones; step 4
            // fills the whole screen.
            if (i == 0) {
                g.fillRect(quarterWidth - eighthWidth, quarterHeight - eighthHeight, quarterWidth, quarterHeight);
            }
            if (i == 1) {
                g.fillRect(0, 0, halfWidth, halfHeight);
                g.fillRect(halfWidth + quarterWidth - eighthWidth, quarterHeight - eighthHeight, quarterWidth, quarterHeight);
            }
            if (i == 2) {
                g.fillRect(halfWidth, 0, halfWidth, halfHeight);
                g.fillRect(quarterWidth - eighthWidth, halfHeight + quarterHeight - eighthHeight, quarterWidth, quarterHeight);
            }
            if (i == 3) {
                g.fillRect(0, halfHeight, halfWidth, halfHeight);
                g.fillRect(halfWidth + quarterWidth - eighthWidth, halfHeight + quarterHeight - eighthHeight, quarterWidth, quarterHeight);
            }
            if (i == 4) {
                g.setColor(accentColor);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                this.paintPopup(g, true);
            }
        }
    }

    /**
     * Draws the centred title box over the current frame. When updateOverlay is true the overlay
     * is first given the current page and the box size, which lets repeated frames skip that work.
     */
    private void paintPopup(Graphics g, boolean updateOverlay) {
        if (!this.boxVisible) {
            return;
        }
        if (this.boxWidth == -1 || this.boxHeight == -1) {
            // Example: a title 80 pixels wide and 14 high gives a 90 by 24 box, centred at (75,
            // 148) on a 240 by 320 screen; the shift applies to the whole difference.
            int boxPadding = 10;
            int popupWidth = this.titleWidth + boxPadding;
            int popupHeight = this.titleHeight + boxPadding;
            int popupLeft = screenWidth - popupWidth >> 1;
            int popupTop = screenHeight - popupHeight >> 1;
            if (updateOverlay) {
                overlay.setPage(this.currentPage);
                overlay.setSize(popupWidth, popupHeight);
            }
            g.setFont(Font.getDefaultFont());
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(this.backgroundColor);
            g.fillRect(popupLeft, popupTop, popupWidth, popupHeight);
            // The overlay is painted once before the border and title and once after, with the
            // arguments 1 and 3.
            overlay.paint(g, popupLeft, popupTop, 1, false);
            g.setColor(this.borderColor);
            g.drawRect(popupLeft, popupTop, popupWidth - 1, popupHeight - 1);
            g.setColor(this.textColor);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString(this.title, popupLeft + 5, popupTop + 6, Graphics.TOP | Graphics.LEFT);
            overlay.paint(g, popupLeft, popupTop, 3, false);
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            if (updateOverlay) {
                overlay.setPage(this.currentPage);
                overlay.setSize(this.boxWidth, this.boxHeight);
            }
            int popupLeft = screenWidth - this.boxWidth >> 1;
            int popupTop = screenHeight - this.boxHeight >> 1;
            g.setClip(0, 0, screenWidth, screenHeight);
            overlay.paint(g, popupLeft, popupTop, 1, false);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Reports whether the device delivers pointer events to this canvas.
     */
    public final boolean supportsPointer() {
        return this.hasPointerEvents();
    }

    /**
     * A tap during the splash skips it; otherwise both anchors are set to the press point and a
     * tap is pending.
     */
    public final void pointerPressed(int pointerX, int pointerY) {
        if (this.state == 0) {
            this.navigateTo(this.defaultPage);
            return;
        }
        this.pressStartX = pointerX;
        this.pressStartY = pointerY;
        this.dragX = pointerX;
        this.dragY = pointerY;
        this.tapPending = true;
    }

    /**
     * Measures movement from two anchors: the scroll anchor, reset after each scroll step, and the
     * swipe anchor, reset only after a swipe. In picture mode the drag pans the active item
     * instead.
     */
    public final void pointerDragged(int pointerX, int pointerY) {
        int horizontalDelta = Math.abs(pointerX - this.pressStartX);
        int verticalDelta = Math.abs(pointerY - this.pressStartY);
        int dragDelta = Math.max(horizontalDelta, verticalDelta);
        int deltaX = Math.abs(pointerX - this.dragX);
        int deltaY = Math.abs(pointerY - this.dragY);
        int dragDistance = Math.max(deltaX, deltaY);
        if (pictureOpen) {
            // A picture drag cancels the tap after only 8 pixels, compared with 19 for a page.
            if (dragDelta > 8) {
                this.tapPending = false;
            }
            TextItem item = this.currentPage.activeItem;
            // Content moves opposite to the finger, and resetting the anchor below makes each
            // shift cover only the latest movement.
            int shiftX = -(pointerX - this.pressStartX);
            int shiftY = -(pointerY - this.pressStartY);
            item.scrollX += shiftX;
            item.scrollY += shiftY;
            item.scroll(-1);
            this.pressStartX = pointerX;
            this.pressStartY = pointerY;
            return;
        }
        if (dragDelta > 19) {
            this.tapPending = false;
        }
        // Past 40 pixels, mostly vertical motion scrolls by the vertical distance, downward motion
        // scrolling forward. The anchor resets even for horizontal motion, so horizontal drags
        // never build up toward this threshold.
        if (dragDelta > 40) {
            if (verticalDelta > horizontalDelta) {
                if (pointerY - this.pressStartY > 0) {
                    if (this.currentPage != null) {
                        this.currentPage.scrollForward(Math.abs(pointerY - this.pressStartY));
                    }
                } else if (this.currentPage != null) {
                    this.currentPage.scrollBackward(Math.abs(pointerY - this.pressStartY));
                }
            }
            this.pressStartX = pointerX;
            this.pressStartY = pointerY;
        }
        // A mostly horizontal movement longer than a third of the width, such as 80 pixels on a
        // 240-wide screen, counts as a swipe: rightward goes forward and leftward goes back.
        if (dragDistance > this.getWidth() / 3) {
            if (deltaX > deltaY) {
                if (pointerX - this.dragX > 0) {
                    if (this.currentPage != null) {
                        lastDirection = 2;
                        this.dispatchForward();
                    }
                } else if (this.currentPage != null) {
                    lastDirection = 1;
                    this.dispatchBack();
                }
            }
            this.dragX = pointerX;
            this.dragY = pointerY;
        }
    }

    /**
     * Acts only on a press that was not turned into a drag. In picture mode the tap closes the
     * picture; otherwise the page maps the point to a code: -2 back, -3 forward, -1 nothing, -12
     * or -15 open the item, and any other code goes to dispatchCommand.
     */
    public final void pointerReleased(int pointerX, int pointerY) {
        if (this.tapPending) {
            if (pictureOpen) {
                pictureOpen = false;
            } else if (this.currentPage != null) {
                int selectedIndex = this.currentPage.handlePointer(pointerX, pointerY, midlet);
                lastDirection = 3;
                if (selectedIndex == -2) {
                    lastDirection = 1;
                    this.dispatchBack();
                } else if (selectedIndex == -3) {
                    lastDirection = 2;
                    this.dispatchForward();
                } else if (selectedIndex != -1) {
                    if (selectedIndex == -12 || selectedIndex == -15) {
                        midlet.openItem(this.currentPage.getSelectedItem(), selectedIndex == -15);
                    } else {
                        this.dispatchCommand(selectedIndex);
                    }
                }
            }
        }
        // Cleared on every release so the next press starts fresh.
        this.tapPending = false;
    }

    /**
     * The first loop repaints about every 50 ms until paint has recorded a non-zero width. The
     * second runs the state machine once per frame until invalidFile is set, then destroys the
     * MIDlet.
     */
    public final void run() {
        this.state = 3;
        while (AtheneCanvas.screenWidth == 0) {
            long startTime = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            int waitMs = (int)(50 - (System.currentTimeMillis() - startTime));
            if (waitMs > 0) {
                try {
                    Thread.sleep(waitMs);
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }
            Thread.yield();
        }
        this.state = 0;
        while (!this.invalidFile) {
            long frameStart = System.currentTimeMillis();
            // While the delay is counting down, state updates are skipped but the frame is still
            // repainted.
            if (this.inputDelay > 0) {
                this.inputDelay--;
            } else {
                if (this.state == 0) {
                    this.stateTicks++;
                    // On the first splash frame, either go straight to the default page when there
                    // is no splash image, or start the 5000 ms timer.
                    if (this.stateTicks == 1) {
                        if (this.splashImageIndex == -1) {
                            this.navigateTo(this.defaultPage);
                        } else {
                            this.lastInputTime = System.currentTimeMillis();
                        }
                    }
                    // navigateTo switches to state 2, so this fires only once.
                    if (this.stateTicks > 1 && System.currentTimeMillis() - this.lastInputTime > 5000) {
                        this.navigateTo(this.defaultPage);
                    }
                }
                if (this.state == 1) {
                    // The incoming effect advances one step per frame for five frames, with an
                    // extra 15 ms pause each frame.
                    if (this.stateTicks < 5) {
                        try {
                            Thread.sleep(15);
                        }
                        catch (Exception exception) {
                            // empty catch block
                        }
                        ++this.stateTicks;
                    }
                    // Once set, a key release stops the pending action at once through
                    // keyReleased.
                    this.keyLatched = true;
                    // A scroll that moved the page waits repeatDelay frames before the next step;
                    // when nothing moved, it tries again on the next frame.
                    if (this.pendingAction == 1 && this.currentPage.scrollForward(10)) {
                        this.inputDelay = AtheneCanvas.repeatDelay;
                    }
                    if (this.pendingAction == 2 && this.currentPage.scrollBackward(10)) {
                        this.inputDelay = AtheneCanvas.repeatDelay;
                    }
                    // The stored game action is passed to the active item on every frame while
                    // picture scrolling is pending.
                    if (this.pendingAction > 100) {
                        this.currentPage.activeItem.scroll(this.pendingAction - 100);
                        this.inputDelay = 0;
                    }
                    // A release that came before the latch was set is honoured here, after one
                    // step has run.
                    if (this.keyReleased) {
                        this.keyLatched = false;
                        this.keyReleased = false;
                        this.pendingAction = 0;
                    }
                }
                if (this.state == 2) {
                    ++this.stateTicks;
                    try {
                        Thread.sleep(15L);
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                    // openPage also sets state 1; resetting stateTicks starts the incoming effect
                    // from tick 0.
                    if (this.stateTicks == 8) {
                        this.openPage(this.targetPage);
                        this.state = 1;
                        this.stateTicks = 0;
                    }
                }
            }
            this.repaint();
            this.serviceRepaints();
            int waitMs = (int)(50L - (System.currentTimeMillis() - frameStart));
            if (waitMs > 0) {
                try {
                    Thread.sleep(waitMs);
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }
            Thread.yield();
        }
        midlet.notifyDestroyed();
        midlet = null;
    }

    /**
     * Marks the page for a full repaint so it redraws completely when the canvas is shown again.
     */
    public final void hideNotify() {
        if (this.currentPage != null) {
            this.currentPage.needsRepaint = true;
            this.currentPage.requestRefresh();
        }
    }

    /**
     * Forces the page to redraw completely, because the screen contents may have been replaced
     * while the canvas was hidden.
     */
    public final void showNotify() {
        if (this.currentPage != null) {
            this.currentPage.needsRepaint = true;
            this.currentPage.requestRefresh();
        }
    }

    /**
     * Ignored unless this canvas is the displayed screen; the page is laid out again only when it
     * is not in the middle of navigating.
     */
    public final void sizeChanged(int newWidth, int newHeight) {
        if (Display.getDisplay(midlet).getCurrent() != this) {
            return;
        }
        AtheneCanvas.screenWidth = newWidth;
        AtheneCanvas.screenHeight = newHeight;
        if (this.currentPage != null) {
            this.currentPage.needsRepaint = true;
            if (!this.currentPage.navigating) {
                this.currentPage.initLayout(newWidth, newHeight, this);
                this.currentPage.requestRefresh();
            }
        }
    }

    /**
     * The unchecked cast to the type parameter lets a checked exception be thrown without a throws
     * clause; callers write "throw sneakyThrow(t)" so the compiler sees the statement end,
     * although the method itself always throws.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable)
    throws T {
        throw (T) throwable;
    }
}
