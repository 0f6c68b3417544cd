/*
 * MenuView reads one page record: title, three command codes, an effect mode, two colours, a left
 * margin and a list of TextItems. It then lays the items out as a scrolling view with footer items
 * pinned under it. initLayout first measures the footer items to fix viewHeight, then lays out the
 * flowing items and sums their heights into contentHeight, which updateScrollThumb uses to clamp
 * scrollOffset and size the scroll bar. Keys (scrollForward, scrollBackward) and taps
 * (handlePointer) move selectedIndex and activeItem together. activateSelected either handles the
 * focused item's action in place or hands its command code back to the caller.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MenuView extends ViewLayoutManager {

    public int storeIndex;
    public String title;
    public boolean skipRestore = false;
    public String tag = "";
    public Vector items = new Vector();
    /**
     * -1 means no item has the focus; getSelectedItem then returns null.
     */
    public int selectedIndex = -1;
    public int scrollOffset = 0;
    public boolean needsRepaint = true;
    public boolean navigating = false;
    public int offsetX = 0;
    public int offsetY = 0;
    private int backCommand;
    private int forwardCommand;
    private int fireCommand;
    private int backgroundColor;
    private int arrowColor;
    /**
     * Sum of heightAbove for the flowing items, set by initLayout; scrolling is measured against
     * it.
     */
    private int contentHeight = 0;
    /**
     * Scroll bar geometry in screen coordinates; a thumbHeight of 0 means no bar is drawn.
     */
    private int thumbTop = 0;
    private int thumbHeight = 0;

    public MenuView(DataInputStream stream, int fromPage, int pageIndex) {
        try {
            this.storeIndex = pageIndex;
            this.title = AtheneCanvas.readString(stream);
            this.backCommand = stream.readShort();
            this.forwardCommand = stream.readShort();
            this.fireCommand = stream.readShort();
            // The effect mode goes into a static on AtheneCanvas, so each page that is read
            // overwrites the value for the whole canvas.
            AtheneCanvas.effectMode = stream.readShort();
            this.backgroundColor = AtheneCanvas.readPackedInt(stream);
            this.arrowColor = AtheneCanvas.readPackedInt(stream);
            this.leftMargin = stream.readShort();
            // Signed byte: a count above 127 reads as negative and the loop reads no items.
            byte count = stream.readByte();
            for (int index = 0; index < count; ++index) {
                TextItem item = new TextItem(stream, this);
                item.arrowColor = this.arrowColor;
                // An item's state starts as the frame offset read from its record.
                item.state = item.frameOffset;
                this.items.addElement(item);
                // The first selectable flowing item gets the initial focus; footer items never do,
                // and with no selectable item selectedIndex stays -1.
                if (this.selectedIndex == -1 && item.selectable && !item.placedBelow) {
                    this.selectedIndex = index;
                }
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }

        // Null when no item could take the focus.
        this.activeItem = this.getSelectedItem();
    }

    public final void initLayout(int width, int height, AtheneCanvas canvas) {
        this.canvas = canvas;
        this.screenWidth = width;
        this.screenHeight = height;
        this.viewWidth = width;
        // Reset on every layout, so laying out again after a size change starts from nothing;
        // every item's alignToColumn receives it only after all items are laid out.
        this.columnWidths = new int[0];
        int footerHeight = 0;
        for (int index = 0; index < this.items.size(); ++index) {
            TextItem item = (TextItem) this.items.elementAt(index);
            // Footer items go first because their total height decides viewHeight, which must be
            // known before the flowing items are laid out against this page.
            if (item.placedBelow) {
                item.layout(width, this, canvas);
                footerHeight += item.heightBelow();
            }
        }

        // For example, height 320, viewTop 20 and footers totalling 30 give viewHeight 270.
        this.viewHeight = height - this.viewTop - footerHeight;
        this.contentHeight = 0;
        for (int index = 0; index < this.items.size(); ++index) {
            TextItem item = (TextItem) this.items.elementAt(index);
            if (!item.placedBelow) {
                item.layout(this.viewWidth, this, canvas);
                this.contentHeight += item.heightAbove();
            }
        }

        // A third pass, run only after every item has been laid out, so each item sees the widths
        // gathered from all of them.
        for (int index = 0; index < this.items.size(); ++index) {
            ((TextItem) this.items.elementAt(index)).alignToColumn(this.viewWidth, this.columnWidths);
        }

        // Also clamps a scroll offset kept from an earlier layout, such as before a resize.
        this.updateScrollThumb();
    }

    // Top of a flowing item within the content, or of a footer item below the view
    private int itemTop(int itemIndex) {
        // Sums every earlier item, using heightBelow when the target is a footer and heightAbove
        // otherwise. A flowing item's top is in content coordinates, where 0 is the top of the
        // content before viewTop and scrolling; a footer's top is already a screen y.
        TextItem target = (TextItem) this.items.elementAt(itemIndex);
        int top = target.placedBelow ? this.viewTop + this.viewHeight : 0;
        for (int index = 0; index < itemIndex; ++index) {
            TextItem item = (TextItem) this.items.elementAt(index);
            top += target.placedBelow ? item.heightBelow() : item.heightAbove();
        }

        return top;
    }

    public final void paint(Graphics g) {
        // Everything is painted shifted by offsetX and offsetY; the matching translate at the end
        // puts the Graphics back for the caller.
        g.translate(this.offsetX, this.offsetY);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Screen y of the first flowing item, moved up by the scroll.
        int top = this.viewTop - this.scrollOffset;
        int footerTop = this.viewTop + this.viewHeight;
        for (int index = 0; index < this.items.size(); ++index) {
            TextItem item = (TextItem) this.items.elementAt(index);
            if (item.placedBelow) {
                item.paint(g, footerTop, index == this.selectedIndex, this, false);
                footerTop += item.heightBelow();
            } else {
                // Flowing items are painted clipped to the view rectangle, footers without that
                // clip.
                item.paint(g, top, index == this.selectedIndex, this, true);
                top += item.heightAbove();
            }
        }

        // Item painting can leave a narrower clip (Icon leaves the view rectangle), so the bar
        // gets the full screen clip back.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.thumbHeight > 0) {
            g.setColor(this.arrowColor);
            // A bar 3 pixels wide against the right edge of the view.
            g.fillRect(this.viewWidth - 3, this.thumbTop, 3, this.thumbHeight);
        }

        g.translate(-this.offsetX, -this.offsetY);
        this.needsRepaint = false;
    }

    public final void requestRefresh() {
        if (this.canvas != null) {
            this.canvas.repaint();
        }
    }

    public final void updateScrollThumb() {
        // For example, contentHeight 600, viewHeight 200 and scrollOffset 100 give maxScroll 400,
        // thumbHeight 200*200/600 = 66 and thumbTop viewTop + 100*200/600 = viewTop + 33. When the
        // content fits, the offset is forced to 0 and no bar is drawn.
        int maxScroll = Math.max(0, this.contentHeight - this.viewHeight);
        this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, maxScroll));
        this.thumbHeight = 0;
        if (maxScroll > 0) {
            this.thumbHeight = this.viewHeight * this.viewHeight / this.contentHeight;
            this.thumbTop = this.viewTop + this.scrollOffset * this.viewHeight / this.contentHeight;
        }
    }

    /**
     * Refreshes activeItem and copies each item's state into frameOffset, truncated to a byte;
     * runItemHandlers makes the opposite copy.
     */
    public final void updateFocus() {
        this.activeItem = this.getSelectedItem();
        for (int index = 0; index < this.items.size(); ++index) {
            TextItem item = (TextItem) this.items.elementAt(index);
            item.frameOffset = (byte) item.state;
        }
    }

    public final void runItemHandlers() {
        for (int index = 0; index < this.items.size(); ++index) {
            TextItem item = (TextItem) this.items.elementAt(index);
            item.state = item.frameOffset;
        }
    }

    public final TextItem getSelectedItem() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.items.size()) {
            return null;
        }

        return (TextItem) this.items.elementAt(this.selectedIndex);
    }

    public final int getBackCommand() {
        return this.backCommand;
    }

    public final int getForwardCommand() {
        return this.forwardCommand;
    }

    public final int getFireCommand() {
        return this.fireCommand;
    }

    /**
     * step is the number of pixels the view scrolls when the focus cannot move.
     */
    public final boolean scrollForward(int step) {
        return this.moveFocus(1, step);
    }

    public final boolean scrollBackward(int step) {
        return this.moveFocus(-1, step);
    }

    // Focus moves to the next selectable flowing item once it is wholly in view, else the view scrolls
    private boolean moveFocus(int direction, int step) {
        // From no focus, a forward search starts at item 0. A backward search is forced to -1, so
        // nothing is found and the view just scrolls.
        int next = this.selectedIndex + direction;
        if (this.selectedIndex == -1 && direction == -1) {
            next = -1;
        }

        // Skips items that are not selectable and all footer items.
        for (; next >= 0 && next < this.items.size(); next += direction) {
            TextItem item = (TextItem) this.items.elementAt(next);
            if (item.selectable && !item.placedBelow) {
                break;
            }
        }

        boolean found = next >= 0 && next < this.items.size();
        if (found) {
            TextItem item = (TextItem) this.items.elementAt(next);
            // The candidate takes the focus only if it lies wholly inside the visible band; for
            // example, scrollOffset 100 and viewHeight 200 accept a top of 250 with height 40
            // (ends at 290 ≤ 300) but not height 60.
            int top = this.itemTop(next) + item.y;
            if (top >= this.scrollOffset && top + item.height <= this.scrollOffset + this.viewHeight) {
                this.selectFocus(next);
                return true;
            }
        }

        int previousOffset = this.scrollOffset;
        // updateScrollThumb clamps the new offset, so at either end of the content the offset
        // comes back unchanged and the code falls through.
        this.scrollOffset += direction * step;
        this.updateScrollThumb();
        if (this.scrollOffset != previousOffset) {
            this.requestRefresh();
            return true;
        }

        // An item taller than the view takes the focus once the content can scroll no further
        if (found) {
            this.selectFocus(next);
            return true;
        }

        // False means neither the focus nor the scroll changed, for example past the last item
        // with the content fully scrolled.
        return false;
    }

    private void selectFocus(int itemIndex) {
        this.selectedIndex = itemIndex;
        this.activeItem = this.getSelectedItem();
        this.requestRefresh();
    }

    /**
     * Returns a command code for the caller, or -1 when the action was handled here, there is no
     * focused item, or the code is not one passed on.
     */
    public final int activateSelected() {
        TextItem item = this.getSelectedItem();
        if (item == null) {
            return -1;
        }

        int command = item.action;
        // A choice list always cycles forward, whatever its action code.
        if (item.choiceList) {
            this.cycleOption(true);
            return -1;
        }

        if (command == -17) {
            this.activeItem = item;
            AtheneCanvas.pictureOpen = true;
            return -1;
        }

        // Flips frameOffset between 0 and 1, for example 0 becomes 1; any other value v becomes 1
        // - v.
        if (command == -20) {
            item.frameOffset = (byte) (1 - item.frameOffset);
            return -1;
        }

        // All items on the page with action -40 are cleared before this one is set, so at most one
        // of them is on afterwards.
        if (command == -40) {
            for (int index = 0; index < this.items.size(); ++index) {
                TextItem other = (TextItem) this.items.elementAt(index);
                if (other.action == -40) {
                    other.frameOffset = 0;
                }
            }

            item.frameOffset = 1;
            return -1;
        }

        // Sets the flag and then falls through, so -3 is also returned to the caller.
        if (command == -3) {
            AtheneCanvas.restoring = true;
        }

        // navigating is set only for non-negative codes, -3 and -7; the other listed codes are
        // returned without it.
        if (command >= 0 || command == -3 || command == -7 || command == -8 || command == -12 || command == -15 || command == -106) {
            this.navigating = command >= 0 || command == -3 || command == -7;
            return command;
        }

        return -1;
    }

    // The chosen option of a choice list is its middle line
    public final void cycleOption(boolean forward) {
        TextItem item = this.getSelectedItem();
        if (item == null || !item.choiceList) {
            return;
        }

        // Rotates the options by one place, so the chosen middle line changes. Forward,
        // "Red|Green|Blue" becomes "Green|Blue|Red" with Blue chosen; backward, option index - 1 +
        // 3 gives "Blue|Red|Green" with Red chosen. A single option stays as it is.
        String[] options = ViewLayoutManager.split(item.text, "|");
        StringBuffer text = new StringBuffer();
        for (int index = 0; index < options.length; ++index) {
            int option = forward ? index + 1 : index - 1 + options.length;
            if (index > 0) {
                text.append('|');
            }

            text.append(options[option % options.length]);
        }

        item.text = text.toString();
        // The text changed, so its lines must be wrapped again before the repaint.
        item.relayout();
        this.requestRefresh();
    }

    /**
     * Hit-tests in screen coordinates: a flowing item's content top is moved by viewTop and the
     * scroll, while a footer's top is already on screen. The first selectable item hit takes the
     * focus and the page's fire command is returned.
     */
    public final int handlePointer(int x, int y, MIDlet midlet) {
        for (int index = 0; index < this.items.size(); ++index) {
            TextItem item = (TextItem) this.items.elementAt(index);
            int itemTop = item.placedBelow ? this.itemTop(index) : this.viewTop - this.scrollOffset + this.itemTop(index);
            // A tap outside the view rectangle never hits a flowing item, even where that item
            // extends past the view.
            boolean inView = item.placedBelow || y >= this.viewTop && y < this.viewTop + this.viewHeight;
            // The item's box starts at x + offsetX and item.y below its top.
            if (item.selectable && inView && x >= item.x + item.offsetX && x < item.x + item.offsetX + item.width
                    && y >= itemTop + item.y && y < itemTop + item.y + item.height) {
                this.selectFocus(index);
                return this.fireCommand;
            }
        }

        if (y >= this.viewTop + this.viewHeight) {
            // A tap under the view that hits no footer item returns -2 on the left half and -3 on
            // the right; for example, with screen width 240, x 119 gives -2 and x 120 gives -3.
            return x < this.screenWidth >> 1 ? -2 : -3;
        }

        return -1;
    }
}
