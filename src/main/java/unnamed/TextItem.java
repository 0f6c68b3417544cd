/*
 * Holds one text element of a laid-out view. The constructor reads its style, text, colours and
 * flags from a binary stream, optionally from a shared template blob with per-instance overrides.
 * Layout wraps the text into lines and computes its box against the available width. Paint then
 * draws the fill, icon frames, borders, lines, side label and scroll arrows. Layout must run
 * before paint or getLine, because paint reads the line index arrays and box coordinates that
 * layout fills. The owning ViewLayoutManager supplies view sizes; alignToColumn can resize the
 * item to a shared column width, and scroll moves the offsets it shares with the Icon.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Box fields x, y, width and height are relative to the top passed into paint, which adds that top
 * to every vertical coordinate it draws.
 */
public final class TextItem {

    private int textColor;
    public String text;
    private Font font;
    /**
     * 0 left, 1 centre, 2 right; chooses both where layout puts the box and which anchor paint
     * uses for each line.
     */
    private byte alignment;
    /**
     * 0 sizes to the widest line, 1 fills the available width minus margins, 2 spans the whole
     * available width from x 0.
     */
    private byte widthMode;
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    boolean marked = false;
    private int textHeight;
    public boolean selectable = false;
    boolean choiceList = false;
    int state = 0;
    public int action = 0;
    public String actionData = null;
    public String extraData = null;
    private int focusBorderColor = 0;
    private int focusFillColor = 0;
    private int borderColor = 0;
    private int fillColor = 0;
    private boolean hasBorder = false;
    private boolean hasFill = false;
    private boolean hasFocusBorder = false;
    private boolean hasFocusFill = false;
    private int focusTextColor;
    /**
     * Decides whether the item's height counts in heightAbove or in heightBelow.
     */
    boolean placedBelow;
    public int targetIndex = -2;
    /**
     * When positive, it is both a floor for the text height and the whole box height, replacing
     * text plus padding.
     */
    private short fixedHeight;
    /**
     * Share of the available width the item uses; offsetPercent gives its left shift, and -2 there
     * instead shifts by the view's left margin.
     */
    private byte widthPercent = 100;
    byte offsetPercent = 0;
    private boolean hidden = false;
    private boolean firstLineOnly = false;
    /**
     * Selectable flag as read from the stream, kept so layout can restore selectability whenever
     * the item is not hidden.
     */
    private boolean wasSelectable = false;
    public String caption = null;
    public String description = null;
    String hint = null;
    public String valueText = null;
    String note = null;
    /**
     * 0 or 1, added to each frame code passed to the icon; set by the -20/-21 and -40/-41 action
     * pairs.
     */
    public byte frameOffset = 0;
    /**
     * -1 for none; otherwise the column whose shared width alignToColumn applies.
     */
    private byte columnIndex = -1;
    private int minWidth = 0;
    /**
     * -1 means no upper limit, and likewise for maxHeight.
     */
    private int maxWidth = 0;
    private int minHeight = 0;
    private int maxHeight = 0;
    private int heightPercent = 0;
    /**
     * Where the text sits when minHeight stretches the box: 0 top, 1 centre, 2 bottom.
     */
    private byte verticalAlign = 1;
    byte itemType = 0;
    private ViewLayoutManager manager = null;
    private Icon icon = null;
    private boolean hasInnerBorder = false;
    private boolean hasFocusInnerBorder = false;
    private boolean hasGradient = false;
    private boolean hasFocusGradient = false;
    private int innerBorderColor = 0;
    private int focusInnerBorderColor = 0;
    private int gradientColor = 0;
    private int focusGradientColor = 0;
    private byte gradientPercent = 0;
    private byte focusGradientPercent = 0;
    public int arrowColor = 0;
    public int contentWidth = 0;
    public int contentHeight = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * Each unit adds 3 percent to vertical padding on pointer devices, applied once on the first
     * layout.
     */
    private byte touchPaddingScale = 0;
    /**
     * -1 until lines are first wrapped, which forces the first wrap.
     */
    private int maxLineWidth = -1;
    /**
     * Anchor for line drawing inside the offsetX translation: the left edge, centre or right edge,
     * per alignment.
     */
    private int textX = 0;
    /**
     * Top of the first line, relative to the top passed into paint.
     */
    private int textY = 0;
    public int x;
    public int width;
    public int y;
    public int height;
    int selectedIndex = 0;
    private int baselineOffset = 0;
    /**
     * Horizontal translation that paint applies around all of its drawing.
     */
    int offsetX = 0;
    private String sideLabel = null;
    /**
     * Low 7 bits of the stream byte; counted into sideLabelWidth.
     */
    private int sideLabelGap = 10;
    private int sideLabelWidth = 0;
    private int sideLabelColor = 0;
    private int focusSideLabelColor = 0;
    /**
     * 0 places the side label left of the text, 2 at the right edge.
     */
    private int sideLabelAlign = 0;
    private int sideLabelY = 0;
    /**
     * Together with cachedText and cachedFont, these are the inputs of the last wrap; layout
     * rewraps when any of them differs.
     */
    private int cachedWrapWidth = -1;
    private String cachedText = "";
    private Font cachedFont = null;
    private boolean layoutValid = false;
    /**
     * Guards the once-only padding scaling, which would otherwise compound on each call.
     */
    private boolean firstLayout = true;
    /**
     * True until the first layout, which may seed the scroll position from the item's data.
     */
    private boolean initialScroll = true;
    /**
     * Working lists filled by addParagraph and addWord while wrapping; starts and ends are the
     * trimmed arrays built from them that getLine and paint read.
     */
    private Vector lineStarts = new Vector();
    private Vector lineEnds = new Vector();
    /**
     * Pixels still free on the line being filled; a value equal to the wrap width means that line
     * is empty.
     */
    private int remainingWidth = 0;
    /**
     * Index of the last line opened, -1 before any.
     */
    private int lastLine = -1;
    private int lineCount = 0;
    /**
     * Trimmed text as characters; all line indices refer to this array.
     */
    private char[] chars = null;
    private int[] starts = null;
    private int[] ends = null;
    private int[] lineWidths = null;

    // Keys are game action codes: 1 up, 2 left, 5 right, 6 down
    public final void scroll(int key) {
        // Each key moves the view by 10 pixels; any other value, such as the -1 that layout
        // passes, moves nothing and only runs the clamping below.
        if (key == Canvas.DOWN) {
            this.scrollY += 10;
        }

        if (key == Canvas.UP) {
            this.scrollY -= 10;
        }

        if (key == Canvas.LEFT) {
            this.scrollX -= 10;
        }

        if (key == Canvas.RIGHT) {
            this.scrollX += 10;
        }

        // Offsets never stay below zero after this step.
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }

        if (this.scrollY < 0) {
            this.scrollY = 0;
        }

        // The far-edge clamp applies only once a content size is known. With contentHeight 120,
        // height 40 and scrollY 75, DOWN gives 85, and 85 + 40 > 120 pulls it back to 80.
        if (this.contentWidth > 0 && this.contentHeight > 0) {
            if (this.scrollX + this.width > this.contentWidth) {
                this.scrollX = this.contentWidth - this.width;
            }

            if (this.scrollY + this.height > this.contentHeight) {
                this.scrollY = this.contentHeight - this.height;
            }
        }

        // The icon receives the clamped offsets; direct writes to scrollX or scrollY reach it only
        // on the next call here.
        this.icon.scrollX = this.scrollX;
        this.icon.scrollY = this.scrollY;
    }

    /**
     * Field order in the stream is fixed: every read consumes the next bytes, so adding, removing
     * or reordering one misaligns all later fields. Any exception, including end of stream, is
     * rethrown unchanged through sneakyThrow.
     */
    public TextItem(DataInputStream stream, ViewLayoutManager manager) {
        try {
            this.manager = manager;
            // Override values are read first from the instance stream and applied only after the
            // template is fully parsed, so they win over the template's own values.
            byte overrideFlags = 0;
            String overrideText = null;
            String overrideCaption = null;
            String overrideActionData = null;
            String overrideExtraData = null;
            String overrideSideLabel = null;
            byte overrideStringIndex = -1;
            short overrideAction = -1;
            byte templateIndex = stream.readByte();
            // A template index reads the item from a shared blob; the flags select values to override
            if (templateIndex != -1) {
                // Each flag bit gates one value, read in bit order; bit 64 carries no data and
                // only hides the item.
                overrideFlags = stream.readByte();
                if ((overrideFlags & 1) == 1) {
                    overrideStringIndex = stream.readByte();
                }

                if ((overrideFlags & 2) == 2) {
                    overrideAction = stream.readShort();
                }

                if ((overrideFlags & 4) == 4) {
                    overrideCaption = AtheneCanvas.readString(stream);
                }

                if ((overrideFlags & 8) == 8) {
                    overrideActionData = AtheneCanvas.readString(stream);
                }

                if ((overrideFlags & 16) == 16) {
                    overrideExtraData = AtheneCanvas.readString(stream);
                }

                if ((overrideFlags & 32) == 32) {
                    overrideText = AtheneCanvas.readString(stream);
                }

                if ((overrideFlags & 128) == 128) {
                    overrideSideLabel = AtheneCanvas.readString(stream);
                }

                // From here on all reads come from the template blob; its leading byte is skipped,
                // so the blob is read from the same point as an inline item after its first byte.
                stream = new DataInputStream(new ByteArrayInputStream(AtheneCanvas.blobs[templateIndex]));
                stream.readByte();
            }

            // The icon consumes its own part of the stream before the item's fields, so its format
            // is part of this sequence.
            this.icon = new Icon(stream, manager);
            byte fontBits = stream.readByte();
            byte layoutBits = stream.readByte();
            byte styleBits = stream.readByte();
            this.itemType = stream.readByte();
            this.touchPaddingScale = stream.readByte();
            this.placedBelow = stream.readByte() == 1;
            this.hidden = stream.readByte() == 1;
            this.widthPercent = stream.readByte();
            this.offsetPercent = stream.readByte();
            this.columnIndex = stream.readByte();
            this.minWidth = stream.readShort();
            this.maxWidth = stream.readShort();
            this.minHeight = stream.readShort();
            this.maxHeight = stream.readShort();
            this.heightPercent = stream.readByte();
            this.verticalAlign = stream.readByte();
            // A byte of 1 announces an optional string; any other value means none.
            if (stream.readByte() == 1) {
                this.extraData = AtheneCanvas.readString(stream);
            }

            // One flag bit per optional string, read in the order caption, description, hint,
            // value text, note.
            byte textFlags = stream.readByte();
            if ((textFlags & 1) == 1) {
                this.caption = AtheneCanvas.readString(stream);
            }

            if ((textFlags & 2) == 2) {
                this.description = AtheneCanvas.readString(stream);
            }

            if ((textFlags & 4) == 4) {
                this.hint = AtheneCanvas.readString(stream);
            }

            if ((textFlags & 8) == 8) {
                this.valueText = AtheneCanvas.readString(stream);
            }

            if ((textFlags & 16) == 16) {
                this.note = AtheneCanvas.readString(stream);
            }

            // The low four bits enable inner borders and gradients; each enabled colour follows in
            // the same order, and each gradient colour is followed by its split percent.
            byte colorFlags = stream.readByte();
            this.hasInnerBorder = (colorFlags & 1) == 1;
            this.hasFocusInnerBorder = (colorFlags & 2) == 2;
            this.hasGradient = (colorFlags & 4) == 4;
            this.hasFocusGradient = (colorFlags & 8) == 8;
            if (this.hasInnerBorder) {
                this.innerBorderColor = AtheneCanvas.readPackedInt(stream);
            }

            if (this.hasFocusInnerBorder) {
                this.focusInnerBorderColor = AtheneCanvas.readPackedInt(stream);
            }

            if (this.hasGradient) {
                this.gradientColor = AtheneCanvas.readPackedInt(stream);
                this.gradientPercent = stream.readByte();
            }

            if (this.hasFocusGradient) {
                this.focusGradientColor = AtheneCanvas.readPackedInt(stream);
                this.focusGradientPercent = stream.readByte();
            }

            this.fixedHeight = stream.readShort();
            this.firstLineOnly = stream.readByte() == 1;
            byte imageIndex = stream.readByte();
            // An image index sizes the item to that image
            if (imageIndex > -1) {
                // The index selects an entry of the icon's image id table, whose image dimensions
                // replace the minWidth and fixedHeight read above.
                int imageWidth = AtheneCanvas.images[this.icon.imageIds[imageIndex]].getWidth();
                int imageHeight = AtheneCanvas.images[this.icon.imageIds[imageIndex]].getHeight();
                this.minWidth = imageWidth;
                this.fixedHeight = (short) imageHeight;
            }

            // Packed font byte: bits 7-6 size, 5-3 style, 2-1 alignment, bit 0 selectable; 0x4B
            // gives size 1, style 1, alignment 1 and selectable. The masks discard the sign
            // extension of a negative byte.
            byte fontSize = (byte) (fontBits >> 6 & 3);
            byte fontStyle = (byte) (fontBits >> 3 & 7);
            this.alignment = (byte) (fontBits >> 1 & 3);
            this.selectable = (fontBits & 1) == 1;
            // Layout byte: bit 6 fill width, bits 5-2 enable margins in left, right, top, bottom
            // order, bit 1 text present, bit 0 full width.
            boolean fillWidth = (layoutBits & 64) == 64;
            boolean hasMarginLeft = (layoutBits & 32) == 32;
            boolean hasMarginRight = (layoutBits & 16) == 16;
            boolean hasMarginTop = (layoutBits & 8) == 8;
            boolean hasMarginBottom = (layoutBits & 4) == 4;
            boolean hasText = (layoutBits & 2) == 2;
            boolean fullWidth = (layoutBits & 1) == 1;
            // Style byte: bit 7 choice list, bits 4-1 focus border, focus fill, border and fill;
            // enabled colours are read later in border, fill, focus border, focus fill order.
            this.choiceList = (styleBits & 128) == 128;
            this.hasFocusBorder = (styleBits & 16) == 16;
            this.hasFocusFill = (styleBits & 8) == 8;
            this.hasBorder = (styleBits & 4) == 4;
            this.hasFill = (styleBits & 2) == 2;
            this.widthMode = 0;
            // Fill width wins when both width bits are set.
            if (fillWidth) {
                this.widthMode = 1;
            } else if (fullWidth) {
                this.widthMode = 2;
            }

            this.textColor = AtheneCanvas.readPackedInt(stream);
            // Absent margins stay 0, while all four paddings are always present.
            if (hasMarginLeft) {
                this.marginLeft = stream.readShort();
            }

            if (hasMarginRight) {
                this.marginRight = stream.readShort();
            }

            if (hasMarginTop) {
                this.marginTop = stream.readShort();
            }

            if (hasMarginBottom) {
                this.marginBottom = stream.readShort();
            }

            this.paddingLeft = stream.readShort();
            this.paddingRight = stream.readShort();
            this.paddingTop = stream.readShort();
            this.paddingBottom = stream.readShort();
            if (this.hasBorder) {
                this.borderColor = AtheneCanvas.readPackedInt(stream);
            }

            if (this.hasFill) {
                this.fillColor = AtheneCanvas.readPackedInt(stream);
            }

            if (this.hasFocusBorder) {
                this.focusBorderColor = AtheneCanvas.readPackedInt(stream);
            }

            if (this.hasFocusFill) {
                this.focusFillColor = AtheneCanvas.readPackedInt(stream);
            }

            // Action and focus text colour exist only for selectable items; other items keep
            // action 0 and a focus colour of 0.
            if (this.selectable) {
                this.action = stream.readShort();
                this.focusTextColor = AtheneCanvas.readPackedInt(stream);
            }

            if (stream.readByte() == 1) {
                this.actionData = AtheneCanvas.readString(stream);
            }

            // The high bit of the gap byte puts the side label on the right
            this.sideLabelGap = stream.readByte();
            // Example: byte 0x85 reads as -123; AND 128 is non-zero, so the label goes right, and
            // AND 127 leaves a gap of 5.
            this.sideLabelAlign = (this.sideLabelGap & 128) == 128 ? 2 : 0;
            this.sideLabelGap &= 127;
            // Side label colours are full four-byte ints, unlike the packed colours read
            // elsewhere.
            this.sideLabelColor = stream.readInt();
            this.focusSideLabelColor = stream.readInt();
            if (stream.readByte() == 1) {
                this.sideLabel = AtheneCanvas.readString(stream);
            }

            // With a string index, the text is passed through ViewLayoutManager.replaceAll with
            // the shared string at that index; without text, the item starts with an empty string.
            if (hasText) {
                byte stringIndex = stream.readByte();
                this.text = AtheneCanvas.readString(stream);
                if (stringIndex != -1) {
                    this.text = ViewLayoutManager.replaceAll(this.text, "\\$", AtheneCanvas.strings[stringIndex]);
                }
            } else {
                this.text = "";
            }

            // Size 0 is small, 2 is large and anything else is medium; style bit 0 is bold, 1
            // italic and 2 underlined, combined. The face is the platform default font's.
            int size = Font.SIZE_MEDIUM;
            if (fontSize == 0) {
                size = Font.SIZE_SMALL;
            }

            if (fontSize == 2) {
                size = Font.SIZE_LARGE;
            }

            int style = Font.STYLE_PLAIN;
            if ((fontStyle & 1) == 1) {
                style = Font.STYLE_BOLD;
            }

            if ((fontStyle & 2) == 2) {
                style |= Font.STYLE_ITALIC;
            }

            if ((fontStyle & 4) == 4) {
                style |= Font.STYLE_UNDERLINED;
            }

            this.font = Font.getFont(Font.getDefaultFont().getFace(), style, size);
            this.font.stringWidth(this.text);
            // One line high until layout counts the wrapped lines.
            this.textHeight = this.font.getHeight();
            // Remember selectability before hiding clears it; layout recomputes the flag from
            // hidden and this copy.
            this.wasSelectable = this.selectable;
            if (this.hidden) {
                this.selectable = false;
            }

            // Each pair collapses to one code, with its second member recorded as frame offset 1;
            // -21 becomes action -20 with frameOffset 1.
            if (this.action == -20 || this.action == -21) {
                this.frameOffset = (byte) (this.action == -20 ? 0 : 1);
                this.action = -20;
            }

            if (this.action == -40 || this.action == -41) {
                this.frameOffset = (byte) (this.action == -40 ? 0 : 1);
                this.action = -40;
            }

            // Overrides land after that normalisation, so an overriding action is stored as given,
            // and a hidden override reaches selectable only at the next layout.
            if (templateIndex != -1) {
                if ((overrideFlags & 2) == 2) {
                    this.action = overrideAction;
                }

                if ((overrideFlags & 4) == 4) {
                    this.caption = overrideCaption;
                }

                if ((overrideFlags & 8) == 8) {
                    this.actionData = overrideActionData;
                }

                if ((overrideFlags & 16) == 16) {
                    this.extraData = overrideExtraData;
                }

                if ((overrideFlags & 32) == 32) {
                    this.text = overrideText;
                }

                if ((overrideFlags & 64) == 64) {
                    this.hidden = true;
                }

                if ((overrideFlags & 128) == 128) {
                    this.sideLabel = overrideSideLabel;
                }

                // Substitution with the override index runs last, on whichever text is final.
                if ((overrideFlags & 1) == 1 && overrideStringIndex != -1) {
                    this.text = ViewLayoutManager.replaceAll(this.text, "\\$", AtheneCanvas.strings[overrideStringIndex]);
                }
            }
        } catch (Throwable e) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler.
            throw sneakyThrow(e);
        }
    }

    /**
     * Left-pads to two characters: 7 gives "07", 12 stays "12", and -5 stays "-5" because it is
     * already two characters long.
     */
    public static String padTwoDigits(int value) {
        String result = String.valueOf(value);
        if (result.length() < 2) {
            result = new StringBuffer().append("0").append(value).toString();
        }

        return result;
    }

    /**
     * Re-runs layout with the view width and canvas of the manager given at construction.
     */
    public final void relayout() {
        this.layout(this.manager.viewWidth, this.manager, this.manager.canvas);
    }

    /**
     * Draws in this order: fill and gradient, first icon call, border, text lines, side label,
     * scroll arrows, second icon call. Frame codes are 10 and 30 when unselected and 20 and 40
     * when selected, each plus frameOffset.
     */
    public final void paint(Graphics g, int top, boolean selected, ViewLayoutManager view, boolean clipped) {
        // Returning before the translate keeps the two translate calls balanced.
        if (this.hidden) {
            return;
        }

        g.translate(this.offsetX, 0);
        // Clipped mode limits drawing to the view's visible band; otherwise the whole screen is
        // available.
        if (clipped) {
            g.setClip(0, view.viewTop, view.viewWidth, view.viewHeight);
        } else {
            g.setClip(0, 0, view.screenWidth, view.screenHeight);
        }

        if (selected) {
            // Focus fill takes precedence; without it, a selected item falls back to its normal
            // fill.
            if (this.hasFocusFill) {
                g.setColor(this.focusFillColor);
                g.fillRect(this.x, top + this.y, this.width, this.height);
                if (this.hasFocusGradient) {
                    // The gradient covers the lower part from the split: height 40 at 25 percent
                    // gives split 10, so the second colour fills the bottom 30 rows.
                    int split = this.height * this.focusGradientPercent / 100;
                    g.setColor(this.focusGradientColor);
                    g.fillRect(this.x, top + this.y + split, this.width, this.height - split);
                }
            } else if (this.hasFill) {
                g.setColor(this.fillColor);
                g.fillRect(this.x, top + this.y, this.width, this.height);
                if (this.hasGradient) {
                    int split = this.height * this.gradientPercent / 100;
                    g.setColor(this.gradientColor);
                    g.fillRect(this.x, top + this.y + split, this.width, this.height - split);
                }
            }

            this.icon.paint(g, this.x, top + this.y, 20 + this.frameOffset, clipped);
            // Unclipped painting restores the full-screen clip after the icon call, so borders and
            // text are not limited by whatever clip that call leaves.
            if (!clipped) {
                g.setClip(0, 0, view.screenWidth, view.screenHeight);
            }

            if (this.hasFocusBorder) {
                g.setColor(this.focusBorderColor);
                // width - 1 keeps the outline inside the box: width 50 covers x to x + 49, and the
                // inner ring, inset one pixel, covers x + 1 to x + 48.
                g.drawRect(this.x, top + this.y, this.width - 1, this.height - 1);
                if (this.hasFocusInnerBorder) {
                    g.setColor(this.focusInnerBorderColor);
                    g.drawRect(this.x + 1, top + this.y + 1, this.width - 3, this.height - 3);
                }
            } else if (this.hasBorder) {
                g.setColor(this.borderColor);
                g.drawRect(this.x, top + this.y, this.width - 1, this.height - 1);
                if (this.hasInnerBorder) {
                    g.setColor(this.innerBorderColor);
                    g.drawRect(this.x + 1, top + this.y + 1, this.width - 3, this.height - 3);
                }
            }
        } else {
            if (this.hasFill) {
                g.setColor(this.fillColor);
                g.fillRect(this.x, top + this.y, this.width, this.height);
                if (this.hasGradient) {
                    int split = this.height * this.gradientPercent / 100;
                    g.setColor(this.gradientColor);
                    g.fillRect(this.x, top + this.y + split, this.width, this.height - split);
                }
            }

            this.icon.paint(g, this.x, top + this.y, 10 + this.frameOffset, clipped);
            if (!clipped) {
                g.setClip(0, 0, view.screenWidth, view.screenHeight);
            }

            if (this.hasBorder) {
                g.setColor(this.borderColor);
                g.drawRect(this.x, top + this.y, this.width - 1, this.height - 1);
                if (this.hasInnerBorder) {
                    g.setColor(this.innerBorderColor);
                    g.drawRect(this.x + 1, top + this.y + 1, this.width - 3, this.height - 3);
                }
            }
        }

        if (selected) {
            g.setColor(this.focusTextColor);
        } else {
            g.setColor(this.textColor);
        }

        g.setFont(this.font);
        // lineY walks line tops down from textY; baselineOffset, from
        // AtheneCanvas.getBaselineOffset, shifts each string vertically.
        int lineY = top + this.textY;
        int lineHeight = this.font.getHeight();

        for (int line = 0; line < this.lineCount; ++line) {
            boolean visible = true;
            // In clipped mode, a line below the view ends the loop, and lines wholly above it are
            // skipped but still advance lineY.
            if (clipped) {
                if (lineY > view.viewTop + view.viewHeight) {
                    break;
                }

                if (lineY + lineHeight < view.viewTop) {
                    visible = false;
                }
            }

            if (visible) {
                String lineText = this.getLine(line);
                // Layout set textX to the left edge, right edge or centre to match these anchors.
                if (this.alignment == 0) {
                    g.drawString(lineText, this.textX, lineY + this.baselineOffset, Graphics.TOP | Graphics.LEFT);
                }

                if (this.alignment == 2) {
                    g.drawString(lineText, this.textX, lineY + this.baselineOffset, Graphics.TOP | Graphics.RIGHT);
                }

                if (this.alignment == 1) {
                    g.drawString(lineText, this.textX, lineY + this.baselineOffset, Graphics.TOP | Graphics.HCENTER);
                }
            }

            lineY += lineHeight;
        }

        if (this.sideLabel != null) {
            if (!selected) {
                g.setColor(this.sideLabelColor);
            } else {
                g.setColor(this.focusSideLabelColor);
            }

            // For right-hand labels, sideLabelWidth includes the gap, so adding the gap back
            // starts the label gap pixels past the text area. Width 100, paddingRight 4 and a
            // label of 30 plus gap 10 start it at x + 66, ending at x + 96.
            if (this.sideLabelAlign == 0) {
                g.drawString(this.sideLabel, this.x + this.paddingLeft, top + this.textY + this.sideLabelY, Graphics.TOP | Graphics.LEFT);
            }

            if (this.sideLabelAlign == 2) {
                g.drawString(this.sideLabel, this.x + this.width - this.paddingRight - this.sideLabelWidth + this.sideLabelGap, top + this.textY + this.sideLabelY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Scroll arrows on the active item while the picture is open
        if (AtheneCanvas.pictureOpen && this == view.activeItem) {
            g.setColor(this.arrowColor);
            // Each arrow is six one-pixel lines, widening from a tip 3 pixels inside the edge to
            // an 11-pixel base 8 pixels in; an arrow shows only where more content lies beyond
            // that side.
            int centerX = this.x + (this.width >> 1);
            int centerY = top + this.y + (this.height >> 1);
            int boxTop = top + this.y;
            if (this.scrollX > 0) {
                g.drawLine(this.x + 3, centerY, this.x + 3, centerY);
                g.drawLine(this.x + 4, centerY - 1, this.x + 4, centerY + 1);
                g.drawLine(this.x + 5, centerY - 2, this.x + 5, centerY + 2);
                g.drawLine(this.x + 6, centerY - 3, this.x + 6, centerY + 3);
                g.drawLine(this.x + 7, centerY - 4, this.x + 7, centerY + 4);
                g.drawLine(this.x + 8, centerY - 5, this.x + 8, centerY + 5);
            }

            if (this.scrollX + this.width < this.contentWidth) {
                g.drawLine(this.x + this.width - 3, centerY, this.x + this.width - 3, centerY);
                g.drawLine(this.x + this.width - 4, centerY - 1, this.x + this.width - 4, centerY + 1);
                g.drawLine(this.x + this.width - 5, centerY - 2, this.x + this.width - 5, centerY + 2);
                g.drawLine(this.x + this.width - 6, centerY - 3, this.x + this.width - 6, centerY + 3);
                g.drawLine(this.x + this.width - 7, centerY - 4, this.x + this.width - 7, centerY + 4);
                g.drawLine(this.x + this.width - 8, centerY - 5, this.x + this.width - 8, centerY + 5);
            }

            if (this.scrollY > 0) {
                g.drawLine(centerX, boxTop + 3, centerX, boxTop + 3);
                g.drawLine(centerX - 1, boxTop + 4, centerX + 1, boxTop + 4);
                g.drawLine(centerX - 2, boxTop + 5, centerX + 2, boxTop + 5);
                g.drawLine(centerX - 3, boxTop + 6, centerX + 3, boxTop + 6);
                g.drawLine(centerX - 4, boxTop + 7, centerX + 4, boxTop + 7);
                g.drawLine(centerX - 5, boxTop + 8, centerX + 5, boxTop + 8);
            }

            if (this.scrollY + this.height < this.contentHeight) {
                g.drawLine(centerX, boxTop + this.height - 3, centerX, boxTop + this.height - 3);
                g.drawLine(centerX - 1, boxTop + this.height - 4, centerX + 1, boxTop + this.height - 4);
                g.drawLine(centerX - 2, boxTop + this.height - 5, centerX + 2, boxTop + this.height - 5);
                g.drawLine(centerX - 3, boxTop + this.height - 6, centerX + 3, boxTop + this.height - 6);
                g.drawLine(centerX - 4, boxTop + this.height - 7, centerX + 4, boxTop + this.height - 7);
                g.drawLine(centerX - 5, boxTop + this.height - 8, centerX + 5, boxTop + this.height - 8);
            }
        }

        // The second icon call draws after the text and arrows, with code 40 or 30 plus
        // frameOffset.
        if (selected) {
            this.icon.paint(g, this.x, top + this.y, 40 + this.frameOffset, clipped);
            if (!clipped) {
                g.setClip(0, 0, view.screenWidth, view.screenHeight);
            }
        } else {
            this.icon.paint(g, this.x, top + this.y, 30 + this.frameOffset, clipped);
            if (!clipped) {
                g.setClip(0, 0, view.screenWidth, view.screenHeight);
            }
        }

        // Undoes the translation applied at the start.
        g.translate(-this.offsetX, 0);
    }

    /**
     * Each visible item adds its height plus vertical margins to exactly one of heightAbove or
     * heightBelow, chosen by placedBelow; hidden items count in neither.
     */
    public final int heightAbove() {
        if (this.hidden) {
            return 0;
        }

        if (this.placedBelow) {
            return 0;
        }

        return this.height + this.marginTop + this.marginBottom;
    }

    /**
     * Mirror of heightAbove for items placed below.
     */
    public final int heightBelow() {
        if (this.hidden) {
            return 0;
        }

        if (this.placedBelow) {
            return this.height + this.marginTop + this.marginBottom;
        }

        return 0;
    }

    /**
     * Computes the wrapped lines (cached), box size, position and text anchor, then updates the
     * icon size and scroll. availableWidth is narrowed by offset, percent and the choice strip
     * before use.
     */
    public final void layout(int availableWidth, ViewLayoutManager view, AtheneCanvas canvas) {
        if (this.firstLayout) {
            // Padding grows once by 3 percent per scale unit on pointer devices: paddingTop 10
            // with scale 5 becomes 10 * 115 / 100 = 11.
            if (this.touchPaddingScale != 0 && canvas.supportsPointer()) {
                this.paddingTop = this.paddingTop * (100 + 3 * this.touchPaddingScale) / 100;
                this.paddingBottom = this.paddingBottom * (100 + 3 * this.touchPaddingScale) / 100;
            }

            this.firstLayout = false;
        }

        // -2 offsets the item by the view's left margin and narrows the width by the same amount.
        if (this.offsetPercent == -2) {
            this.offsetX = view.leftMargin;
            availableWidth -= this.offsetX;
        }

        // The offset is taken from the width before scaling: 200 pixels at widthPercent 50 and
        // offsetPercent 25 give offsetX 50 and width 100.
        if (this.widthPercent != 100 || this.offsetPercent > 0) {
            this.offsetX = availableWidth * this.offsetPercent / 100;
            availableWidth = availableWidth * this.widthPercent / 100;
        }

        boolean visible = true;
        if (this.hidden) {
            visible = false;
        }

        // Selectability follows visibility on every layout, restoring the constructor's flag when
        // visible.
        if (!visible) {
            this.selectable = false;
        } else {
            this.selectable = this.wasSelectable;
        }

        this.baselineOffset = AtheneCanvas.getBaselineOffset(this.font);
        // A choice list reserves a 12-pixel strip, which is added back to width further down.
        if (this.choiceList) {
            availableWidth -= 12;
        }

        if (this.sideLabel != null) {
            this.sideLabelWidth = this.font.stringWidth(this.sideLabel) + this.sideLabelGap;
        }

        // Text wraps inside the width left after margins, padding and side label: 240 minus
        // margins 10 and 10 and padding 4 and 4, with no label, gives 208.
        int wrapWidth = availableWidth - this.marginLeft - this.marginRight - this.paddingLeft - this.paddingRight - this.sideLabelWidth;
        // Lines are wrapped again only when the text, font or width changed
        if (!this.hidden && (this.offsetPercent == -2 || this.cachedText != this.text || this.cachedFont != this.font || this.cachedWrapWidth != wrapWidth || !this.layoutValid || this.maxLineWidth == -1)) {
            this.lineStarts = new Vector();
            this.lineEnds = new Vector();
            this.remainingWidth = 0;
            this.lastLine = -1;
            this.lineCount = 0;
            this.starts = null;
            this.ends = null;
            // The trimmed text is stored back and then cached, so the next cache check compares
            // against this same reference.
            this.text = this.text.trim();
            this.chars = this.text.toCharArray();
            int paragraphStart = 0;

            // Each '|' ends a paragraph that starts on a new line: "Hi|there" wraps the ranges 0-1
            // and 3-7 separately.
            for (int pos = 0; pos < this.chars.length; ++pos) {
                if (this.chars[pos] == '|') {
                    this.addParagraph(this.chars, paragraphStart, pos - 1, wrapWidth);
                    paragraphStart = pos + 1;
                }
            }

            this.addParagraph(this.chars, paragraphStart, this.chars.length - 1, wrapWidth);
            // lastLine is the last opened index, so the count is one more.
            this.lineCount = this.lastLine + 1;
            // Only the first wrapped line is kept; the rest of the text is not shown.
            if (this.firstLineOnly) {
                int firstStart = ((Integer) this.lineStarts.elementAt(0)).intValue();
                int firstEnd = ((Integer) this.lineEnds.elementAt(0)).intValue();
                this.lineStarts.removeAllElements();
                this.lineEnds.removeAllElements();
                this.lineStarts.addElement(new Integer(firstStart));
                this.lineEnds.addElement(new Integer(firstEnd));
                this.lineCount = 1;
            }

            this.starts = new int[this.lineCount];
            this.ends = new int[this.lineCount];
            this.lineWidths = new int[this.lineCount];
            this.maxLineWidth = 0;

            // Spaces left at line ends by the wrap, where words carry their trailing space, are
            // stripped; empty-paragraph markers of -1 are left as they are.
            for (int line = 0; line < this.lineCount; ++line) {
                int start = ((Integer) this.lineStarts.elementAt(line)).intValue();
                int end = ((Integer) this.lineEnds.elementAt(line)).intValue();
                if (start > -1 && end > -1) {
                    for (; start <= end && this.chars[start] == ' '; ++start) {
                    }

                    for (; start <= end && this.chars[end] == ' '; --end) {
                    }
                }

                this.starts[line] = start;
                this.ends[line] = end;
                // getLine reads starts and ends, so both must be stored before measuring.
                this.lineWidths[line] = this.font.stringWidth(this.getLine(line).trim());
                if (this.lineWidths[line] > this.maxLineWidth) {
                    this.maxLineWidth = this.lineWidths[line];
                }
            }

            // Text height is the line count times the font height, raised to fixedHeight if that
            // is larger.
            this.textHeight = this.font.getHeight() * this.lineCount;
            if (this.textHeight < this.fixedHeight) {
                this.textHeight = this.fixedHeight;
            }

            this.cachedText = this.text;
            this.cachedFont = this.font;
            this.cachedWrapWidth = wrapWidth;
            this.layoutValid = true;
        }

        // Natural width is the widest line plus padding and side label; fill mode, minWidth and
        // maxWidth then apply in that order, so maxWidth wins over minWidth.
        this.width = this.maxLineWidth + this.paddingLeft + this.paddingRight + this.sideLabelWidth;
        if (this.widthMode == 1) {
            this.width = availableWidth - this.marginLeft - this.marginRight;
        }

        if (this.width < this.minWidth) {
            this.width = this.minWidth;
        }

        if (this.maxWidth != -1 && this.width > this.maxWidth) {
            this.width = this.maxWidth;
        }

        // A positive fixedHeight replaces text height plus padding as the box height.
        this.height = this.textHeight + this.paddingTop + this.paddingBottom;
        if (this.fixedHeight > 0) {
            this.height = this.fixedHeight;
        }

        // -999 centres the item vertically in the view
        if (this.marginTop == -999) {
            // The shift binds after the subtraction: viewHeight 300 and height 60 give 120. The
            // result is stored in marginTop, so later layouts keep it rather than recentring.
            int centeredTop = view.viewHeight - this.height >> 1;
            if (centeredTop < 0) {
                centeredTop = 0;
            }

            this.marginTop = centeredTop;
        }

        this.y = this.marginTop;
        this.textY = this.y + this.paddingTop;
        // When set, heightPercent of the view height replaces minHeight.
        if (this.heightPercent > 0) {
            this.minHeight = view.viewHeight * this.heightPercent / 100;
        }

        // A shorter box grows to minHeight, and the text moves down by half the difference (align
        // 1) or all of it (align 2); minHeight 80 over height 50 shifts centred text by 15.
        if (this.minHeight > this.height) {
            if (this.verticalAlign == 1) {
                this.textY += this.minHeight - this.height >> 1;
            }

            if (this.verticalAlign == 2) {
                this.textY += this.minHeight - this.height;
            }

            this.height = this.minHeight;
        }

        // A maxHeight of -1 means no cap; the cap applies after the minHeight stretch.
        if (this.maxHeight != -1 && this.height > this.maxHeight) {
            this.height = this.maxHeight;
        }

        if (this.alignment == 0) {
            this.x = this.marginLeft;
            this.textX = this.x + this.paddingLeft;
        }

        if (this.alignment == 2) {
            // Right alignment anchors the text at the inner right edge, matching the RIGHT anchor
            // in paint.
            this.x = availableWidth - this.width - this.marginRight;
            this.textX = this.x + this.width - this.paddingRight;
        }

        if (this.alignment == 1) {
            // Centred box: available 240, margins 10 and 10 and width 100 give x = 10 + 60 = 70,
            // with textX at the middle of the padded area.
            this.x = this.marginLeft + (availableWidth - this.marginLeft - this.width - this.marginRight >> 1);
            this.textX = this.x + this.paddingLeft + (this.width - this.paddingLeft - this.paddingRight >> 1);
        }

        // Vertical offset from textY that centres one font line within the padded height.
        this.sideLabelY = this.height - this.paddingTop - this.paddingBottom - this.font.getHeight() >> 1;
        if (this.sideLabelAlign == 0) {
            this.textX += this.sideLabelWidth;
        }

        // Full-width mode overrides position and width after textX was computed from the narrower
        // box.
        if (this.widthMode == 2) {
            this.x = 0;
            this.width = availableWidth;
        }

        // Columned items report their width and column index to the view through layoutColumn;
        // alignToColumn applies a shared column width.
        if (this.columnIndex > -1) {
            view.layoutColumn(this.width, this.columnIndex);
        }

        if (this.choiceList) {
            this.width += 12;
            // Starts the selection on the middle line: 5 lines give index 2.
            this.selectedIndex = this.lineCount >> 1;
        }

        this.icon.setSize(this.width, this.height);
        // The first layout clamps only for action -17 and returns early; later layouts always
        // clamp through scroll.
        if (this.initialScroll) {
            // Action -17 starts scrolled to the point in extraData within the size in actionData
            if (this.action == -17) {
                // extraData holds the point as x|y, and actionData holds the content size in its
                // third and fourth fields; a missing or non-numeric field throws.
                String[] position = ViewLayoutManager.split(this.extraData, "|");
                this.scrollX = Integer.parseInt(position[0]);
                this.scrollY = Integer.parseInt(position[1]);
                String[] bounds = ViewLayoutManager.split(this.actionData, "|");
                this.contentWidth = Integer.parseInt(bounds[2]);
                this.contentHeight = Integer.parseInt(bounds[3]);
                // Subtracting half the item size centres the point, then scroll(-1) clamps the
                // result.
                this.scrollX -= this.width >> 1;
                this.scrollY -= this.height >> 1;
                this.scroll(-1);
            }

            this.initialScroll = false;
            return;
        }

        this.scroll(-1);
    }

    /**
     * Greedy wrapping of one word, given as an inclusive range that includes its trailing space. A
     * word opens a new line when the current line is empty or the word is at least as wide as the
     * space left, so a word that exactly fills the rest still moves down.
     */
    private void addWord(char[] text, int start, int end, int maxWidth) {
        String word = new String(text, start, end - start + 1);
        int wordWidth = this.font.stringWidth(word);
        // A single character is placed even when wider than the line; it gets its own line and
        // leaves remainingWidth at the full width, so the next word opens another line.
        if (wordWidth <= maxWidth || start == end) {
            if (this.remainingWidth == maxWidth || wordWidth >= this.remainingWidth) {
                this.lineStarts.addElement(new Integer(start));
                this.lineEnds.addElement(new Integer(end));
                this.remainingWidth = maxWidth;
                ++this.lastLine;
            }

            if (wordWidth <= this.remainingWidth) {
                this.lineEnds.setElementAt(new Integer(end), this.lastLine);
                this.remainingWidth -= wordWidth;
                return;
            }
        } else {
            // The word is wider than a line: split it where the remaining width runs out
            int length = word.length();

            // On an empty line the search starts at two characters, so at least one character is
            // placed. With wrap width 30 and 7-pixel characters it stops at count 5 (35 pixels),
            // placing four characters (28 pixels); resetting remainingWidth forces the rest onto a
            // new line.
            for (int count = this.remainingWidth == maxWidth ? 2 : 0; count <= length; ++count) {
                if (this.font.stringWidth(word.substring(0, count)) >= this.remainingWidth) {
                    this.addWord(text, start, start + count - 2, maxWidth);
                    this.remainingWidth = maxWidth;
                    this.addWord(text, start + count - 1, end, maxWidth);
                    return;
                }
            }
        }
    }

    /**
     * Wraps one '|'-separated range with inclusive ends into lines; resetting remainingWidth to
     * the full width makes its first word open a new line.
     */
    private void addParagraph(char[] text, int start, int end, int maxWidth) {
        this.remainingWidth = maxWidth;

        for (; start <= end && text[start] == ' '; ++start) {
        }

        for (; start <= end && text[end] == ' '; --end) {
        }

        // An empty or all-space paragraph becomes a marker line of -1 indices, which getLine turns
        // into an empty string.
        if (end < start) {
            this.lineStarts.addElement(new Integer(-1));
            this.lineEnds.addElement(new Integer(-1));
            ++this.lastLine;
            if (this.choiceList) {
                return;
            }
        } else {
            int firstLine = this.lastLine + 1;
            int wordStart = start;

            for (int pos = start; pos <= end; ++pos) {
                // Words end at each space, which stays part of the word, or at the last character;
                // two spaces in a row make a one-space word.
                if (text[pos] == ' ' || pos == end) {
                    this.addWord(text, wordStart, pos, maxWidth);
                    wordStart = pos + 1;
                    // A choice list keeps one line per option
                    if (this.choiceList && this.lastLine != firstLine) {
                        // Removes every line after the option's first and ignores its remaining
                        // words; lastLine 4 over firstLine 3 removes one entry.
                        for (int extra = 0; extra < this.lastLine - firstLine; ++extra) {
                            this.lineStarts.removeElementAt(firstLine + 1);
                            this.lineEnds.removeElementAt(firstLine + 1);
                        }

                        this.lastLine = firstLine;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Needs layout to have filled starts and ends; a start of -1 marks an empty line.
     */
    public final String getLine(int line) {
        if (this.starts[line] == -1) {
            return "";
        }

        return new String(this.chars, this.starts[line], this.ends[line] - this.starts[line] + 1);
    }

    /**
     * Gives a columned item the shared column width plus any choice strip, centres it in
     * availableWidth and recomputes textX as layout does; height is unchanged. Available 240 with
     * column width 100 gives x 70.
     */
    public final void alignToColumn(int availableWidth, int[] columnWidths) {
        if (this.hidden) {
            return;
        }

        if (this.columnIndex > -1) {
            int columnWidth = columnWidths[this.columnIndex];
            if (this.choiceList) {
                columnWidth += 12;
            }

            this.width = columnWidth;
            this.x = availableWidth - columnWidth >> 1;
            if (this.alignment == 0) {
                this.textX = this.x + this.paddingLeft;
            }

            if (this.alignment == 2) {
                this.textX = this.x + this.width - this.paddingRight;
            }

            if (this.alignment == 1) {
                this.textX = this.x + this.paddingLeft + (this.width - this.paddingLeft - this.paddingRight >> 1);
            }

            if (this.sideLabelAlign == 0) {
                this.textX += this.sideLabelWidth;
            }

            if (this.widthMode == 2) {
                this.x = 0;
                this.width = availableWidth;
            }
        }

        // Runs for every visible item, columned or not.
        this.icon.setSize(this.width, this.height);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged. At
        // the call site T is inferred as RuntimeException, so no checked exception needs
        // declaring.
        throw (T) thrown;
    }
}
