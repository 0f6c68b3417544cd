/*
 * Icon reads a list of image entries, each tagged with a layer number, and draws only the entries
 * of the layer asked for. Each entry is mapped through AtheneCanvas.imageIds to an image slot, so
 * images are loaded when the icon is built if that table already exists, or else on its first
 * paint. Every draw is clipped to the size given by setSize and, when asked, also to the manager's
 * view rectangle, and is shifted by scrollX and scrollY. Until setSize is called the width and
 * height are 0, so nothing drawn shows.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Icon {

    /**
     * Supplies viewTop, viewWidth and viewHeight for clipped painting; setPage swaps in the page
     * that now owns the icon.
     */
    private ViewLayoutManager manager;
    private short[] entries;
    private byte[] layers;
    public byte[] imageIds = null;
    private int width = 0;
    private int height = 0;
    public int scrollX = 0;
    public int scrollY = 0;

    public Icon(DataInputStream stream, ViewLayoutManager manager) {
        try {
            this.manager = manager;
            // The count is a signed byte, so a value above 127 reads as negative and the array
            // allocation throws, which ends in the RuntimeException below.
            byte count = stream.readByte();
            this.entries = new short[count];
            this.layers = new byte[count];
            for (int index = 0; index < count; ++index) {
                this.entries[index] = stream.readShort();
                this.layers[index] = stream.readByte();
            }
        } catch (Exception exception) {
            // Any read failure, including running off the end of the stream, becomes an unchecked
            // exception that keeps only the message text.
            throw new RuntimeException(exception.toString());
        }

        // The loading box's Icon is read before the image table exists
        if (AtheneCanvas.imageIds != null) {
            this.loadImages();
        }
    }

    private void loadImages() {
        // imageIds runs parallel to entries: slot index for entry index.
        this.imageIds = new byte[this.entries.length];
        for (int index = 0; index < this.entries.length; ++index) {
            this.imageIds[index] = AtheneCanvas.imageIds[this.entries[index]];
            AtheneCanvas.loadImage(this.entries[index]);
        }
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setPage(MenuView page) {
        this.manager = page;
    }

    public final void paint(Graphics g, int x, int y, int layer, boolean clipped) {
        if (AtheneCanvas.imageIds == null) {
            return;
        }

        // Covers icons built before the image table was loaded.
        if (this.imageIds == null) {
            this.loadImages();
        }

        for (int index = 0; index < this.entries.length; ++index) {
            if (this.layers[index] != layer) {
                continue;
            }

            Image image = AtheneCanvas.images[this.imageIds[index]];
            // If the slot is still empty, the entry is loaded again and the slot read a second
            // time before drawing.
            if (image == null) {
                AtheneCanvas.loadImage(this.entries[index]);
                image = AtheneCanvas.images[this.imageIds[index]];
            }

            // The clip is set afresh for each entry, so each draw starts from the icon's own box
            // instead of narrowing the clip left by the previous draw.
            g.setClip(x, y, this.width, this.height);
            if (clipped) {
                g.clipRect(0, this.manager.viewTop, this.manager.viewWidth, this.manager.viewHeight);
            }

            // The image lands at x plus the entry's imageX minus scrollX; for example x 10, imageX
            // 4 and scrollX 0 draw at 14, and scrollX 6 draws at 8.
            g.drawImage(image, x + AtheneCanvas.imageX[this.entries[index]] - this.scrollX, y + AtheneCanvas.imageY[this.entries[index]] - this.scrollY, Graphics.TOP | Graphics.LEFT);
        }

        // After a clipped paint the clip is put back to the view rectangle for the items painted
        // next; after an unclipped paint it stays at the icon's box.
        if (clipped) {
            g.setClip(0, this.manager.viewTop, this.manager.viewWidth, this.manager.viewHeight);
        }
    }
}
