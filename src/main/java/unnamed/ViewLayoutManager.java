/*
 * Holds the screen and view geometry and the active item for the canvas, and collects the widest
 * width seen for each column through layoutColumn. Two static string helpers split text on a
 * literal separator and replace every match of a backslash-escaped pattern, the second built on
 * the first.
 */
package unnamed;

import java.util.Vector;

public class ViewLayoutManager {

    public AtheneCanvas canvas = null;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int viewTop = 0;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public int leftMargin = 0;
    public TextItem activeItem = null;
    int[] columnWidths = new int[0];

    // Keeps the widest width of each column for alignToColumn
    public final void layoutColumn(int width, int column) {
        // The array grows to column + 1 and keeps the old widths; new slots start at zero, so
        // widths {40} and layoutColumn(30, 2) give {40, 0, 30}.
        if (column >= this.columnWidths.length) {
            int[] widths = new int[column + 1];
            System.arraycopy(this.columnWidths, 0, widths, 0, this.columnWidths.length);
            this.columnWidths = widths;
        }

        if (width > this.columnWidths[column]) {
            this.columnWidths[column] = width;
        }
    }

    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int found;
        // Empty parts are kept: "a,,b" split on "," gives "a", "", "b", and text without the
        // separator gives a single element.
        while ((found = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, found));
            start = found + separator.length();
        }

        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // The pattern is plain text in which a backslash escapes the next character
    public static String replaceAll(String text, String pattern, String replacement) {
        StringBuffer plain = new StringBuffer();
        for (int index = 0; index < pattern.length(); ++index) {
            char c = pattern.charAt(index);
            // A backslash at the very end has nothing to escape and is kept as itself.
            if (c == '\\' && index + 1 < pattern.length()) {
                c = pattern.charAt(++index);
            }

            plain.append(c);
        }

        String[] parts = ViewLayoutManager.split(text, plain.toString());
        // split always returns at least one part, so parts[0] exists; "a.b" with pattern \. and
        // replacement "-" gives "a-b".
        StringBuffer result = new StringBuffer(parts[0]);
        for (int index = 1; index < parts.length; ++index) {
            result.append(replacement).append(parts[index]);
        }

        return result.toString();
    }
}
