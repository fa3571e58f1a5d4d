import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuLayout {
    static char[] nameChars = new char[7]; // the name being edited (state 23)
    static boolean[] enabled; // one flag per menu; menu 6 (name entry) is set, nothing reads it
    static int cursorY; // y of the name row, set by MenuPainter when it draws the empty menu 6
    private static final String CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"; // up/down cycle
    // the characters of the phone keys 0-9, in the order repeated presses give them
    private static final String[] KEY_CHARS = {" 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6",
            "PQRS7", "TUV8", "WXYZ9"};
    private static int cursor; // position being edited, 0-6
    private static int lastKey; // phone key that typed the character at the cursor, 0 if none

    public static void initLayout(int menus) {
        MenuPainter.init(menus);
        enabled = new boolean[menus];
    }

    public static void refresh() {
        // Characters outside the set (NUL in a new save) become spaces; the cursor goes after
        // the last character, or on position 6.
        for (int i = 0; i < 7; i++) {
            if (CHARS.indexOf(nameChars[i]) < 0) {
                nameChars[i] = ' ';
            }
        }
        // The cursor goes after the last non-blank: "AB" plus five blanks gives 2, all blanks give
        // 0, seven characters give 7, cut to 6 below.
        for (cursor = 7; cursor > 0 && nameChars[cursor - 1] == ' '; cursor--) {
        }
        if (cursor > 6) {
            cursor = 6;
        }
        lastKey = 0;
    }

    public static boolean handleKey(int bits) {
        // The unsigned shift brings the code back as 48-57 with no sign bits.
        int key = bits >>> 25; // phone key code, put in bits 25-31 by buttonMask
        if (key >= '0' && key <= '9') {
            // The same key again gives its next character in place; another key first moves
            // the cursor on past the character typed before.
            String keys = KEY_CHARS[key - '0'];
            int i = 0;
            if (key == lastKey) {
                // This cycles within the key: after '2' on "ABC2" comes 'A'. A character not on
                // this key gives the key's first one.
                i = (keys.indexOf(nameChars[cursor]) + 1) % keys.length();
            } else if (lastKey != 0 && cursor < 6) {
                cursor++;
            }
            nameChars[cursor] = keys.charAt(i);
            lastKey = key;
            return true;
        }
        if ((bits & (2 | 64)) != 0) { // up: next character, down: previous one
            int n = CHARS.length();
            // Adding n - 1 instead of subtracting 1 keeps c non-negative: down from ' ' gives '9'.
            int c = CHARS.indexOf(nameChars[cursor]) + ((bits & 2) != 0 ? 1 : n - 1);
            nameChars[cursor] = CHARS.charAt(c % n);
        } else if ((bits & 4) != 0 && cursor > 0) { // left
            cursor--;
        } else if ((bits & 32) != 0 && cursor < 6) { // right
            cursor++;
        } else if ((bits & 128) != 0) {
            // clear: blanks the character at the cursor, or steps back over a blank first
            if (nameChars[cursor] == ' ' && cursor > 0) {
                cursor--;
            }
            nameChars[cursor] = ' ';
        } else {
            return false;
        }
        // Any other key ends multi-tap, so the next phone key types at the cursor without moving
        // first.
        lastKey = 0;
        return true;
    }

    public static int buttonMask(int keyCode, int action) {
        // Phone keys 0-9 type; their code goes in bits 25-31, which tick() passes on each press.
        if (keyCode >= '0' && keyCode <= '9') {
            // '9' << 25 is still below 2^31 and leaves bits 1-8 to the other keys.
            return keyCode << 25;
        }
        if (keyCode == '*' || keyCode == -8) { // star or the clear key
            return 128;
        }
        switch (action) {
            case Canvas.UP:
                return 2;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 32;
            case Canvas.DOWN:
                return 64;
            case Canvas.FIRE:
                return 256;
        }
        return 0;
    }

    public static void draw(Graphics g, Font f) {
        MenuPainter.paint(g, f);
        // Seven 20-pixel cells centred on the row; the cursor cell is yellow with dark text.
        int h = TextPainter.font.lineHeight((byte) 1);
        int x = 50;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // The black backing is 7 cells of 20 = 140 px from x 50, centred on the 240-px screen.
        g.fillRect(x, cursorY - 2, 140, h + 4);
        for (int i = 0; i < 7; i++, x += 20) {
            if (i == cursor) {
                g.setColor(16776960);
                g.fillRect(x + 1, cursorY - 2, 18, h + 4);
            }
            g.setColor(i == cursor ? 0 : 16777215);
            TextPainter.font.drawText(g, nameChars, i, 1, x + 10, cursorY, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
