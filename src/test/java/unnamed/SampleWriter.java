/*
 * Builds a definition in memory and writes def.adapps, map.adapps and one PNG per image into a
 * folder. def.adapps holds a header (colours, background, overlay icon, title, strings, templates,
 * image and entry tables, default page) followed by the page records. map.adapps holds each page's
 * index and its byte offset in def.adapps. Item.bytes serialises an item record and write()
 * serialises everything else. sample() builds the eight-page sample whose page indices are the
 * constants below; tests can change the returned writer before writing it out.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes an Athene definition (def.adapps, map.adapps and the image files) in the format that
 * AtheneCanvas, MenuView and TextItem read. main() writes the shipped sample (see the README).
 */
public class SampleWriter {
    /**
     * Page indices, valid only while sample() adds its pages in this order.
     */
    public static final int HOME = 0, NEWS = 1, ABOUT = 2, DETAILS = 3, OPTIONS = 4, PICTURE = 5, LAYOUT = 6, LINKS = 7;

    public String title = "AdApps sample";
    public String identification = "Athene definition file";
    /**
     * Entry index of the splash image, or -1 for none.
     */
    public int splash = -1;
    public int background = -1;
    public int defaultPage = HOME;
    public final List<String> strings = new ArrayList<>();
    public final List<Item> templates = new ArrayList<>();
    public final List<BufferedImage> images = new ArrayList<>();
    /**
     * Each entry is {image index, x, y}.
     */
    public final List<int[]> entries = new ArrayList<>();
    public final List<Page> pages = new ArrayList<>();
    /**
     * Written into the header without its first (template) byte, leaving only the icon list.
     */
    public Item overlay = new Item(null);

    /** One item record; the fields are what the TextItem constructor reads. */
    public static class Item {
        /**
         * A template reference writes only the override flags and the fields they select: bit 1 a
         * string index, bit 2 an action, bit 32 a text.
         */
        int template = -1, overrides, overrideString = -1, overrideAction;
        String overrideText;
        int fontSize = 1, fontStyle, align, action = -1, focusText = 0xFFFFFF;
        boolean selectable, choiceList, fillWidth, fullWidth, below;
        int border = -1, fill = -1, focusBorder = -1, focusFill = -1, innerBorder = -1, focusInnerBorder = -1;
        int gradient = -1, gradientPercent = 50, focusGradient = -1, focusGradientPercent = 50;
        int widthPercent = 100, offsetPercent, column = -1, minWidth, maxWidth = -1, fixedHeight, sizeImage = -1;
        /**
         * With margins null, neither the margin flag bits nor any margins are written.
         */
        int[] margins, padding = {4, 4, 2, 2};
        int textColor = 0x202020, stringIndex = -1, labelColor = 0x606060, focusLabelColor = 0xFFFFFF;
        String text, extraData, actionData, sideLabel;
        boolean labelRight;
        List<int[]> icon = new ArrayList<>();

        public Item(String text) {
            this.text = text;
        }

        public Item link(int action) {
            this.selectable = true;
            this.action = action;
            this.fill = 0xE0E8F0;
            this.focusFill = 0x3060A0;
            this.focusBorder = 0x102040;
            this.fillWidth = true;
            this.margins = new int[] {6, 6, 3, 3};
            return this;
        }

        /**
         * Adds one icon entry per layer, all showing the same image entry.
         */
        public Item image(int entry, int... layers) {
            for (int layer : layers) {
                this.icon.add(new int[] {entry, layer});
            }
            return this;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(this.template);
            if (this.template != -1) {
                out.writeByte(this.overrides);
                if ((this.overrides & 1) != 0) {
                    out.writeByte(this.overrideString);
                }
                if ((this.overrides & 2) != 0) {
                    out.writeShort(this.overrideAction);
                }
                if ((this.overrides & 32) != 0) {
                    writeString(out, this.overrideText);
                }
                return bytes.toByteArray();
            }
            // A count byte, then a short entry and a byte layer for each, the order Icon's
            // constructor reads.
            out.writeByte(this.icon.size());
            for (int[] image : this.icon) {
                out.writeShort(image[0]);
                out.writeByte(image[1]);
            }
            // A record with no text ends after its icon list, as the overlay's does.
            if (this.text == null) {
                return bytes.toByteArray();
            }
            // Font size in bits 6 and 7, style in bits 3 to 5, alignment in bits 1 and 2,
            // selectable in bit 0; for example, the header item (size 2, style 1, align 1) gives
            // 128 + 8 + 2 = 138.
            out.writeByte(this.fontSize << 6 | this.fontStyle << 3 | this.align << 1 | (this.selectable ? 1 : 0));
            int[] m = this.margins;
            // 64 marks fill width, 60 marks margins present, 2 is always set and 1 marks full
            // width.
            out.writeByte((this.fillWidth ? 64 : 0) | (m != null ? 60 : 0) | 2 | (this.fullWidth ? 1 : 0));
            // Each colour flag is set exactly when that colour is 0 or more, which is also exactly
            // when writeColors writes it, so the flags and the colour bytes that follow stay in
            // step.
            out.writeByte((this.choiceList ? 128 : 0) | (this.focusBorder >= 0 ? 16 : 0) | (this.focusFill >= 0 ? 8 : 0)
                    | (this.border >= 0 ? 4 : 0) | (this.fill >= 0 ? 2 : 0));
            // -1 for column is written as the byte 0xFF.
            out.write(new byte[] {0, 0, (byte) (this.below ? 1 : 0), 0, (byte) this.widthPercent, (byte) this.offsetPercent, (byte) this.column});
            out.writeShort(this.minWidth);
            out.writeShort(this.maxWidth);
            out.writeShort(0);
            out.writeShort(-1);
            out.writeByte(0);
            out.writeByte(1);
            writeOptional(out, this.extraData);
            out.writeByte(0);
            // Bits 1, 2, 4 and 8 flag the inner border, the focus inner border, the gradient and
            // the focus gradient, which follow in that order when set.
            out.writeByte((this.innerBorder >= 0 ? 1 : 0) | (this.focusInnerBorder >= 0 ? 2 : 0) | (this.gradient >= 0 ? 4 : 0) | (this.focusGradient >= 0 ? 8 : 0));
            writeColors(out, this.innerBorder, this.focusInnerBorder);
            if (this.gradient >= 0) {
                writeColors(out, this.gradient);
                out.writeByte(this.gradientPercent);
            }
            if (this.focusGradient >= 0) {
                writeColors(out, this.focusGradient);
                out.writeByte(this.focusGradientPercent);
            }
            out.writeShort(this.fixedHeight);
            out.writeByte(0);
            out.writeByte(this.sizeImage);
            writeColors(out, this.textColor);
            for (int index = 0; m != null && index < 4; ++index) {
                out.writeShort(m[index]);
            }
            for (int index = 0; index < 4; ++index) {
                out.writeShort(this.padding[index]);
            }
            writeColors(out, this.border, this.fill, this.focusBorder, this.focusFill);
            // The action code and the focus text colour exist only in selectable records.
            if (this.selectable) {
                out.writeShort(this.action);
                writeColors(out, this.focusText);
            }
            writeOptional(out, this.actionData);
            // Bit 128 marks a side label placed on the right.
            out.writeByte(10 | (this.labelRight ? 128 : 0));
            // Label colours are full 4-byte ints, unlike the 3-byte colours from writeColors.
            out.writeInt(this.labelColor);
            out.writeInt(this.focusLabelColor);
            writeOptional(out, this.sideLabel);
            out.writeByte(this.stringIndex);
            writeString(out, this.text);
            return bytes.toByteArray();
        }
    }

    /** One page record: its title, commands, effect, colours, left margin and items. */
    public static class Page {
        String title;
        int back = -7, forward = -1, fire = -105, effect, background = 0xFFFFFF, arrows = 0x3060A0, leftMargin = 8;
        List<Item> items = new ArrayList<>();

        public Page(String title, int forward, int effect, Item... items) {
            this.title = title;
            this.forward = forward;
            this.effect = effect;
            for (Item item : items) {
                this.items.add(item);
            }
        }
    }

    /**
     * writeUTF adds its own 2-byte length, so the outer short counts that too. For example, "AB"
     * gives the short 4 and then 4 bytes, each XORed with 0xAA.
     */
    static void writeString(DataOutputStream out, String text) throws IOException {
        ByteArrayOutputStream utf = new ByteArrayOutputStream();
        new DataOutputStream(utf).writeUTF(text);
        out.writeShort(utf.size());
        for (byte b : utf.toByteArray()) {
            out.writeByte(b ^ 0xAA);
        }
    }

    static void writeOptional(DataOutputStream out, String text) throws IOException {
        // A 0 or 1 presence byte comes first, so a null string takes one byte.
        out.writeByte(text == null ? 0 : 1);
        if (text != null) {
            writeString(out, text);
        }
    }

    /**
     * Each colour takes 3 bytes, the low byte and then the upper 16 bits as a short; for example,
     * 0x3060A0 gives 0xA0 then 0x3060. Negative colours are skipped entirely, so -1 means absent.
     */
    static void writeColors(DataOutputStream out, int... colors) throws IOException {
        for (int color : colors) {
            if (color >= 0) {
                out.writeByte(color);
                out.writeShort(color >> 8);
            }
        }
    }

    /** Adds an image file and an entry for it at (x, y); returns the entry. */
    public int image(BufferedImage image, int x, int y) {
        this.images.add(image);
        this.entries.add(new int[] {this.images.size() - 1, x, y});
        // The entry index is returned, not the image index, though the two match while each image
        // gets one entry.
        return this.entries.size() - 1;
    }

    public static BufferedImage flat(int width, int height, int color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                // A 1-pixel grey border round a flat fill.
                image.setRGB(x, y, (x == 0 || y == 0 || x == width - 1 || y == height - 1) ? 0x404040 : color);
            }
        }
        return image;
    }

    public void write(File folder) throws IOException {
        folder.mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(this.images.size());
        writeColors(out, 0x202020, 0x3060A0, 0xFFFFFF, 0x3060A0);
        out.writeShort(this.background);
        out.writeByte(-1);
        out.writeByte(-1);
        byte[] overlay = this.overlay.bytes();
        // Skips the overlay's template byte.
        out.write(overlay, 1, overlay.length - 1);
        writeString(out, this.title);
        // Counts are single bytes, so lists longer than 255 would wrap.
        out.writeByte(this.strings.size());
        for (String text : this.strings) {
            writeString(out, text);
        }
        out.writeByte(this.templates.size());
        for (Item template : this.templates) {
            byte[] record = template.bytes();
            // Each template is prefixed with its length as a short.
            out.writeShort(record.length);
            out.write(record);
        }
        out.writeShort(this.splash);
        out.writeShort(0);
        // These two strings use plain writeUTF, without writeString's XOR.
        out.writeUTF(this.identification);
        out.writeUTF("Copyright (c) 2009 Example Studio Ltd.");
        writeString(out, "");
        for (int index = 0; index < this.images.size(); ++index) {
            // One flag per image, false only for the splash entry's image; with no splash, entry 0
            // is used.
            out.writeBoolean(index != this.entries.get(Math.max(this.splash, 0))[0]);
        }
        out.writeShort(this.entries.size());
        // Per entry: image byte, x and y as shorts, then a -1 byte.
        for (int[] entry : this.entries) {
            out.writeByte(entry[0]);
            out.writeShort(entry[1]);
            out.writeShort(entry[2]);
            out.writeByte(-1);
        }
        out.writeByte(0);
        out.writeShort(this.defaultPage);
        out.writeShort(this.pages.size());
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream mapOut = new DataOutputStream(map);
        for (int index = 0; index < this.pages.size(); ++index) {
            Page page = this.pages.get(index);
            mapOut.writeShort(index);
            // out.size() before the page is written is the page's byte offset in def.adapps, since
            // the buffer is written to the file unchanged; each map record is a short index and an
            // int offset.
            mapOut.writeInt(out.size());
            // The page fields are written in the order MenuView's constructor reads them.
            writeString(out, page.title);
            out.writeShort(page.back);
            out.writeShort(page.forward);
            out.writeShort(page.fire);
            out.writeShort(page.effect);
            writeColors(out, page.background, page.arrows);
            out.writeShort(page.leftMargin);
            out.writeByte(page.items.size());
            for (Item item : page.items) {
                out.write(item.bytes());
            }
        }
        try (FileOutputStream file = new FileOutputStream(new File(folder, "def.adapps"))) {
            bytes.writeTo(file);
        }
        try (FileOutputStream file = new FileOutputStream(new File(folder, "map.adapps"))) {
            map.writeTo(file);
        }
        for (int index = 0; index < this.images.size(); ++index) {
            // Each PNG is named by its image index, with no extension.
            ImageIO.write(this.images.get(index), "png", new File(folder, String.valueOf(index)));
        }
    }

    /** The shipped sample: a page for every job. */
    public static SampleWriter sample() {
        SampleWriter sample = new SampleWriter();
        sample.strings.add("AdApps");
        // Images and entries are created together here, so entry indices run 0 to 5 in this order.
        sample.splash = sample.image(flat(120, 60, 0x3060A0), 0, 0);
        sample.background = sample.image(flat(16, 16, 0xC8D8E8), 0, 0);
        int boxStrip = sample.image(flat(200, 4, 0xF0A020), 0, 0);
        int off = sample.image(flat(12, 12, 0xFFFFFF), 4, 4);
        int on = sample.image(flat(12, 12, 0x30A030), 4, 4);
        BufferedImage grid = flat(240, 240, 0xFFFFFF);
        for (int a = 0; a < 240; ++a) {
            for (int b = 0; b < 240; b += 20) {
                grid.setRGB(a, b, 0x808080);
                grid.setRGB(b, a, 0x808080);
            }
        }
        int picture = sample.image(grid, 0, 0);
        // The overlay draws the strip entry on layer 1.
        sample.overlay.image(boxStrip, 1);

        Item template = new Item("About $").link(ABOUT);
        template.sideLabel = ">";
        template.labelRight = true;
        sample.templates.add(template);
        Item about = new Item(null);
        about.template = 0;
        // Override flag 1 replaces the string index with string 0.
        about.overrides = 1;
        about.overrideString = 0;
        Item links = new Item(null);
        links.template = 0;
        // 34 is 2 + 32: the action and the text are overridden.
        links.overrides = 34;
        links.overrideText = "Links";
        links.overrideAction = LINKS;

        sample.pages.add(new Page("Home", NEWS, 70, header("AdApps"), new Item("News (a long page)").link(NEWS), about,
                new Item("Options").link(OPTIONS), new Item("Picture").link(PICTURE), new Item("Layout").link(LAYOUT),
                links, new Item("Exit").link(-8), footer()));
        sample.pages.get(HOME).back = -1;
        Page news = new Page("News", ABOUT, 912, header("News"));
        for (int index = 1; index <= 12; ++index) {
            news.items.add(new Item("Story " + index + ": a short paragraph of news text that wraps over more than one line.").link(DETAILS));
        }
        news.items.add(footer());
        sample.pages.add(news);
        sample.pages.add(new Page("About", DETAILS, 6, header("About"),
                new Item("AdApps plays an app from its definition file.|Left goes back, right goes forward."),
                new Item("Details").link(DETAILS), footer()));
        Item centred = new Item("Two pages deep, centred in the view");
        centred.align = 1;
        centred.margins = new int[] {0, 0, -999, 0};
        sample.pages.add(new Page("Details", -1, -1, centred, new Item("Home").link(HOME), footer()));

        // The off image is drawn on layers 10 and 20 and the on image on layers 11 and 21.
        Item check = new Item("Check box").link(-20).image(off, 10, 20).image(on, 11, 21);
        check.padding = new int[] {22, 4, 4, 4};
        Item[] radios = new Item[3];
        for (int index = 0; index < 3; ++index) {
            // The first radio uses action -41 and the other two -40.
            radios[index] = new Item("Radio " + (index + 1)).link(index == 0 ? -41 : -40).image(off, 10, 20).image(on, 11, 21);
            // All three radios share the same padding array object as the check box.
            radios[index].padding = check.padding;
        }
        Item choice = new Item("Red|Green|Blue").link(-1);
        choice.choiceList = true;
        choice.align = 1;
        sample.pages.add(new Page("Options", PICTURE, 3, header("Options"), check, radios[0], radios[1], radios[2],
                choice, new Item("Reopen as defined").link(-3), footer()));

        // The picture item shows the 240 by 240 grid entry. Its extraData gives the start point
        // and its actionData the bounds that PictureTest checks the panning against.
        Item grid240 = new Item("").link(-17).image(picture, 10, 20);
        grid240.fixedHeight = 120;
        grid240.padding = new int[4];
        grid240.extraData = "120|120";
        grid240.actionData = "0|0|240|240";
        sample.pages.add(new Page("Picture", LAYOUT, 4, header("Picture"),
                new Item("Fire opens the picture; the keys or a drag pan it; fire or a tap closes it."), grid240, footer()));

        Item left = new Item("Left aligned, side label").link(HOME);
        left.sideLabel = "*";
        Item right = new Item("Right aligned").link(HOME);
        right.align = 2;
        right.fillWidth = false;
        Item columnA = new Item("Column");
        Item columnB = new Item("Column cell, wider");
        columnA.column = columnB.column = 0;
        columnA.border = columnB.border = 0x3060A0;
        Item gradient = new Item("Gradient fill, inner border").link(HOME);
        gradient.gradient = 0xB0C8E0;
        gradient.focusGradient = 0x204880;
        gradient.border = 0x3060A0;
        gradient.innerBorder = 0xFFFFFF;
        gradient.focusInnerBorder = 0xF0A020;
        Item half = new Item("Half width, offset a quarter");
        half.widthPercent = 50;
        half.offsetPercent = 25;
        half.fill = 0xF0E0C0;
        half.fillWidth = true;
        Item indented = new Item("Indented by the page's left margin, small italic");
        indented.offsetPercent = -2;
        indented.fontSize = 0;
        indented.fontStyle = 2;
        Item longWord = new Item("A word wider than a line: Pneumonoultramicroscopicsilicovolcanoconiosis-and-more");
        longWord.border = 0x808080;
        sample.pages.add(new Page("Layout", DETAILS, 5, header("Layout"), left, right, columnA, columnB, gradient, half,
                indented, longWord, footer()));

        Item open = new Item("Open example.com").link(-12);
        open.actionData = "http://example.com/";
        Item quit = new Item("Open example.com and quit").link(-15);
        quit.actionData = "http://example.com/";
        Item noBack = new Item("Details, leaving no history").link(DETAILS);
        // NoBackTest relies on this marker.
        noBack.extraData = "NOBACK";
        sample.pages.add(new Page("Links", HOME, 8, header("Links"), open, quit, noBack, footer()));
        return sample;
    }

    static Item header(String text) {
        Item header = new Item(text);
        header.fontSize = 2;
        header.fontStyle = 1;
        header.align = 1;
        // The header spans the full width with a solid fill, a focus-free gradient and white bold
        // text.
        header.fullWidth = true;
        header.fill = 0x3060A0;
        header.gradient = 0x204880;
        header.textColor = 0xFFFFFF;
        header.padding = new int[] {4, 4, 6, 6};
        return header;
    }

    static Item footer() {
        Item footer = new Item("< Back");
        // The below flag places the footer under the view, where MenuView pins it.
        footer.below = true;
        footer.fillWidth = true;
        footer.fill = 0x204880;
        footer.textColor = 0xFFFFFF;
        footer.sideLabel = "Forward >";
        footer.labelRight = true;
        footer.labelColor = 0xFFFFFF;
        return footer;
    }

    public static void main(String[] args) throws IOException {
        // Without an argument, the sample is written to the resources folder.
        sample().write(new File(args.length > 0 ? args[0] : "src/main/resources/adapps"));
    }
}
