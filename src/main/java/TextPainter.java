import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one text renderer. It draws with MIDP's own Font, as no font art exists, always in the
 * Graphics' current colour. Anchors are MIDP's; 0 means TOP|LEFT. The byte argument picks a face;
 * only face 1 is ever used, so it is ignored.
 */
final class TextPainter {
    /**
     * The one shared instance. step(1) and step(2) must run before any measure or draw, as face
     * and height are unset until then.
     */
    static final TextPainter font = new TextPainter();

    private Font face; // the font every text is drawn with
    private int height; // line height: font height plus 1 px

    /** Staged start-up, stages 1 to 3 (GameState.run paints between them); ready after 3. */
    void step(int stage) {
        switch (stage) {
            case 1:
                face = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                break;
            case 2:
                // The bottom strip is this high and its labels start 1 px below its top.
                height = face.getHeight() + 1;
                break;
            default:
                break; // stage 3: nothing left to load for a system font
        }
    }

    int lineHeight(byte faceId) {
        return height;
    }

    int measureWidth(String s, byte faceId) {
        return face.stringWidth(s);
    }

    void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(face);
        g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    void drawText(Graphics g, String s, int off, int len, int x, int y, int anchor) {
        g.setFont(face);
        g.drawSubstring(s, off, len, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    void drawText(Graphics g, char[] s, int off, int len, int x, int y, int anchor) {
        g.setFont(face);
        g.drawChars(s, off, len, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Glyphs 0-9 are the digits, 52 a dash (no player); each sits in the 8x9 cell at x, y. */
    void drawGlyph(Graphics g, int x, int y, int glyph) {
        // The caller's colour is kept across the black fill and restored for the glyph.
        int colour = g.getColor();
        g.setColor(0); // the cell is cleared first: digits are redrawn in place over older ones
        g.fillRect(x, y, 8, 9);
        g.setColor(colour);
        g.setFont(face);
        // The baseline at y + 8, centred on x + 4, keeps the character inside the 8x9 cell.
        g.drawChar(glyph == 52 ? '-' : (char) ('0' + glyph), x + 4, y + 8,
                Graphics.BASELINE | Graphics.HCENTER);
    }
}
