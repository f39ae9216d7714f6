/*
 * Draws shapes, images and outlined text for the game, and lays out text into lines and pages. The
 * static shape helpers set the colour before each call. Every text call goes through drawChars,
 * which places characters at fixed advances with a white one-pixel halo. wrap splits text and
 * records how many lines it made, which countPages then uses. The curtain works in three steps:
 * initEffect stores the screen size, runEffect resets the curtain to full height, and each
 * paintEffect draws it and shrinks it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the game's images and its fixed-width text (6 px a character in font 0, 8 px in font 1).
public final class SpriteRenderer {
    /**
     * Slot 0 must be the plain font, because wrap compares its font argument against fonts[0] to
     * pick the 6 px advance.
     */
    public SpriteRenderer() {
        fonts[0] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * A null image draws nothing, so slots cleared by freeImages can still be passed here.
     */
    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Colour 0 is black, so this text is black inside the white halo.
     */
    public final void drawText(Graphics g, byte[] text, int x, int y, int anchor, int font) {
        drawChars(g, text, x, y, anchor, font, 0);
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor, int font, int color) {
        drawChars(g, text.getBytes(), x, y, anchor, font, color);
    }

    // one character of a line that is being typed out, at its place in the line
    public final void drawTypedChar(Graphics g, byte c, int x, int y, int anchor, int font, int index) {
        // The index sets the offset from x, so index 3 in font 1 lands at x + 24.
        drawChars(g, new byte[] {c}, x + index * ADVANCE[font], y, anchor, font, 0);
    }

    /**
     * Anchoring is worked out by hand from the fixed advance and lineHeights, and each character
     * is then drawn with anchor 20 (TOP|LEFT).
     */
    private void drawChars(Graphics g, byte[] text, int x, int y, int anchor, int font, int color) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // For example, 5 characters in font 0 centred at x = 100 start at 100 - 15 = 85.
            x -= text.length * ADVANCE[font] / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= text.length * ADVANCE[font];
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeights[font] / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeights[font];
        }
        g.setFont(fonts[font]);
        for (int i = 0; i < text.length; i++) {
            // Masking with 0xff keeps bytes above 127 as chars 128 to 255 instead of negative
            // values.
            char c = (char) (text[i] & 0xff);
            int cx = x + i * ADVANCE[font];
            // Four white copies shifted by one pixel form the outline, and the coloured character
            // is drawn over them.
            g.setColor(16777215);
            g.drawChar(c, cx - 1, y, 20);
            g.drawChar(c, cx + 1, y, 20);
            g.drawChar(c, cx, y - 1, 20);
            g.drawChar(c, cx, y + 1, 20);
            g.setColor(color);
            g.drawChar(c, cx, y, 20);
        }
    }

    public final void setDelimiter(char delimiter) {
        this.delimiter = (byte) delimiter;
    }

    // Breaks a text into lines at the delimiter and where a line grows wider than width.
    public final byte[][] wrap(byte[] text, int width, int height, Font font, int lineHeight, int spacing) {
        // This is the character limit per line: width 120 in font 0 allows 20 characters. Any font
        // other than fonts[0] counts as 8 px.
        int max = width / ADVANCE[font == fonts[0] ? 0 : 1];
        Vector lines = new Vector();
        int start = 0;
        // Running i up to text.length makes the end of the text act as one more delimiter, so the
        // last segment is flushed.
        for (int i = 0; i <= text.length; i++) {
            if (i < text.length && text[i] != delimiter) {
                continue;
            }
            // An overlong segment breaks at the last space at or before start + max. For max 5,
            // "ab cdefg" gives "ab" and then "cdefg". With no space, it cuts hard at max
            // characters, and leading spaces of the next piece are skipped.
            while (i - start > max) {
                int end = start + max;
                while (end > start && text[end] != ' ') {
                    end--;
                }
                if (end == start) {
                    end = start + max;
                }
                lines.addElement(copy(text, start, end));
                start = end;
                while (start < i && text[start] == ' ') {
                    start++;
                }
            }
            // Adjacent delimiters, or one at the very end, produce empty lines.
            lines.addElement(copy(text, start, i));
            start = i + 1;
        }
        byte[][] result = new byte[lines.size()][];
        lines.copyInto(result);
        // countPages reads this count, so it reflects the most recent wrap call.
        wrappedLines = result.length;
        return result;
    }

    private static byte[] copy(byte[] text, int start, int end) {
        byte[] line = new byte[end - start];
        System.arraycopy(text, start, line, 0, line.length);
        return line;
    }

    /**
     * Rounds up: 7 lines at 3 per page give 3 pages. No wrapped lines give 0.
     */
    public final int countPages(int linesPerPage) {
        if (linesPerPage <= 0) {
            return 1;
        }
        return (wrappedLines + linesPerPage - 1) / linesPerPage;
    }

    // softkey words: one list, read once
    public final void loadLabel(int id, int slot) {
        // The softkey list is read and split only on the first call and then kept.
        if (softkeys == null) {
            softkeys = GameCanvas.split(GameCanvas.readResource("/txt/softkeys.txt"));
        }
        // Only slots 0 and 1 exist.
        labelSlots[slot] = softkeys[id];
    }

    public final byte[] getLabel(int slot) {
        return labelSlots[slot];
    }

    public final void freeImages(int start, int count) {
        for (int i = start; i < start + count; i++) {
            images[i] = null;
        }
    }

    // a black curtain over the screen that draws back in steps
    public final void initEffect(int width, int height, int step, int start) {
        effectWidth = width;
        effectHeight = height;
    }

    public final void runEffect(int from, int to, int speed) {
        curtain = effectHeight;
    }

    public final void paintEffect(Graphics g) {
        // Each frame shrinks the curtain by a quarter of the height, so 320 draws at 320, 240, 160
        // and 80 and then stops.
        if (curtain > 0) {
            fillRect(g, 0, 0, effectWidth, curtain, 0);
            curtain -= effectHeight / 4;
        }
    }

    /**
     * Indexed by font number, as are fonts and lineHeights.
     */
    private static final int[] ADVANCE = {6, 8};
    public Image[] images = new Image[159];
    public Font[] fonts = new Font[2];
    /**
     * Used only to shift text for VCENTER and BOTTOM anchors.
     */
    public int[] lineHeights = {10, 12};
    private byte delimiter = ';';
    private int wrappedLines;
    private byte[][] softkeys;
    private byte[][] labelSlots = new byte[2][];
    private int effectWidth;
    private int effectHeight;
    private int curtain;
}
