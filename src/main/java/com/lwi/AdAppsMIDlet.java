/*
 * Runs the application lifecycle. The constructor publishes itself in the static instance. The
 * first startApp builds the canvas, shows it full screen and only then loads its definition; later
 * starts just show the same canvas again. openItem hands an item's action data to the platform.
 */
package com.lwi;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AtheneCanvas;
import unnamed.TextItem;

public class AdAppsMIDlet extends MIDlet {

    public static AdAppsMIDlet instance = null;

    private AtheneCanvas canvas = null;

    public AdAppsMIDlet() {
        AdAppsMIDlet.instance = this;
    }

    protected void startApp() {
        // A resume after pause lands here, so the definition is not loaded a second time.
        if (this.canvas != null) {
            Display.getDisplay(this).setCurrent(this.canvas);
            return;
        }

        this.canvas = new AtheneCanvas(this);
        // MicroEmulator lays the screen out right only when this comes before the canvas is shown
        this.canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.loadDefinition();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // Record 1 of the record store of that name, or null
    public static byte[] getSetting(String name) {
        try {
            // Opening with false never creates a store, so a missing store, like a missing record
            // 1, ends in the catch and yields null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] value = store.getRecord(1);
            store.closeRecordStore();
            return value;
        } catch (Exception exception) {
            return null;
        }
    }

    public final void openItem(TextItem item, boolean quit) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served; quit forces the exit either way.
            if (this.platformRequest(item.actionData) || quit) {
                this.notifyDestroyed();
            }
        } catch (Exception exception) {
            // On failure the application stays open and shows the exception text in an alert.
            Display.getDisplay(this).setCurrent(new Alert("EO: " + exception.toString()));
        }
    }
}
