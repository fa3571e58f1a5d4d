import javax.microedition.lcdui.Graphics;

public class TimerService {
    static String[][] lines; // the text pages, StringTable's own array
    static int messageIndex; // page shown
    static int scrollOffset; // pixels the page is scrolled up, 0 at the top
    static boolean scrollHeld; // a scroll key was held since the last paint
    static int scrollTicks; // ticks a scroll key has been held; paint zeroes it once released
    static int textColor = 16777215; // text colour
    static int timeout; // set on the way back to the title; nothing reads it

    // How far the page can scroll: its height past the room between header and soft keys.
    private static int maxScroll() {
        // Each line takes lineHeight + 1, plus 4 px padding above and below: 10 lines at height 12
        // give 10 * 13 + 8 = 138.
        int h = lines[messageIndex].length * (TextPainter.font.lineHeight((byte) 1) + 1) + 8;
        int room = 320 - MenuPainter.softKeyBar.getHeight() - MenuPainter.menuHeader.getHeight();
        // Never negative, so a page that fits cannot scroll.
        return h > room ? h - room : 0;
    }

    public static void drawPage(Graphics g) {
        // The full-screen clear happens only while redrawFrames counts down; each paint takes one
        // off at the end.
        if (MenuPainter.redrawFrames != 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        MenuPainter.drawY = 0;
        MenuPainter.drawHeader(g);
        MenuPainter.drawBorders(g);
        // The area between the borders is cleared every paint, as scrolling moves the lines.
        int top = MenuPainter.drawY;
        int bottom = 320 - MenuPainter.softKeyBar.getHeight();
        int left = MenuPainter.borderLeft.getWidth();
        int width = 240 - MenuPainter.borderRight.getWidth() - left;
        g.setClip(left, top, width, bottom - top);
        g.setColor(0);
        g.fillRect(left, top, width, bottom - top);
        g.setColor(textColor);
        String[] page = lines[messageIndex];
        int step = TextPainter.font.lineHeight((byte) 1) + 1;
        // The 4-px top padding matches the 8 counted in maxScroll.
        int y = top + 4 - scrollOffset;
        // Stops at the first line that starts at or below the soft keys.
        for (int i = 0; i < page.length && y < bottom; i++, y += step) {
            // "%C%" marks a centred line; the others start at x = 17, like the menu strips.
            if (y + step > top) {
                if (page[i].startsWith("%C%")) {
                    // Drawn without the three-character mark, centred on x 120.
                    TextPainter.font.drawText(g, page[i], 3, page[i].length() - 3, 120, y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    TextPainter.font.drawText(g, page[i], 17, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // The clip is reset because the soft keys lie outside the text area.
        g.setClip(0, 0, 240, 320);
        MenuPainter.drawSoftKeys(g);
        if (MenuPainter.redrawFrames != 0) {
            MenuPainter.redrawFrames--;
        }
    }

    public static void scrollPage(int held) {
        // While up (2) or down (64) is held the page scrolls 2 pixels a tick, one more for
        // every 8 ticks held, and stops at either end.
        if ((held & (2 | 64)) == 0) {
            return;
        }
        scrollHeld = true;
        // Post-increment, so ticks 0-7 move 2 px and ticks 8-15 move 3 px.
        int d = 2 + (scrollTicks++ >> 3);
        scrollOffset += (held & 2) != 0 ? -d : d;
        int max = maxScroll();
        // Clamped to max first, then to 0, so a page shorter than the room stays at 0.
        if (scrollOffset > max) {
            scrollOffset = max;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }
}
