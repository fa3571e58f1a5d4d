/*
 * Draws a full-screen 240 by 320 menu from static per-menu tables and moves its selection. paint
 * lays the screen out top to bottom by advancing the shared drawY through header, title band,
 * scroll arrows, side borders, item rows and soft key bar, so each part starts where the previous
 * one ended. Static parts are drawn only while redrawFrames is non-zero, and each paint decrements
 * it, while item rows are drawn on every paint. handleKey changes currentItem, and drawItems keeps
 * that item visible by adjusting scrollOffset, which persists between frames. init sizes the
 * tables, so it must run before paint or handleKey.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPainter {
    /**
     * Used only for title text in drawTitle; 16777215 is 0xFFFFFF, white.
     */
    private static int textColor = 16777215; // unselected text color
    static int shadowColor = -2237184;
    /**
     * 16776960 is 0xFFFF00, yellow; drawItems uses it for every icon-menu label, selected or not,
     * so selection shows through the strip state rather than the text color.
     */
    private static int highlightColor = 16776960; // selected text color
    /**
     * Indexed by menu number; each entry holds the title lines drawn by drawTitle, and these lines
     * become the list itself when the menu has no items.
     */
    static String[][] labels; // menu labels (title lines)
    /**
     * A null slot hides its row and cannot be selected; a String row can get a special icon, while
     * a char[] row is drawn only outside game state 23.
     */
    static Object[][] items; // menu contents (String or char[] entries)
    /**
     * A null row means every item of that menu is enabled; otherwise it is indexed by the same
     * slot index as items and must be at least as long.
     */
    static boolean[][] disabledItems; // disabled items

    static int currentMenu = 0; // current menu
    /**
     * Index into items[currentMenu] counting null and disabled slots, so it is not a row number on
     * screen.
     */
    static int currentItem = 0; // current item

    /**
     * Value 1 makes the selected item use the third strip band (state 2) instead of the second.
     */
    static int selectMode = 0; // item selection mode
    public static boolean iconMenu = true; // is this a simple label menu or an icon label menu
    private static int[] textOffsets;
    private static int[] reverseCounts;
    public static boolean fromMainMenu = true;
    public static Image selectorStrip; // menu selector strip, three states stacked vertically
    public static Image titleBand; // band behind the menu title
    public static Image borderLeft; // border left
    public static Image borderRight; // border right
    public static Image softKeyBar; // soft key bar
    public static Image menuHeader; // menu header
    public static Image scrollArrows; // up/down arrows for scrolling menus

    public static Image titleImage;
    public static Image logoImage;

    /**
     * Negative values move rows up; drawItems changes it in whole row steps, and paint zeroes it
     * for label-only menus.
     */
    public static int scrollOffset = 0; // offset for scrolling menus
    public static boolean needsScroll = false; // does this menu need scrolling?
    public static int drawY = 0; // y position to draw the next part of the menu
    public static int redrawFrames = 0; // frames left in which the whole menu is repainted
    public static int titleHeight = 0; // height of the title area
    /**
     * Pixel widths of the left cap, repeating middle tile and right cap inside selectorStrip;
     * drawItemStrip clips each part out of the same image.
     */
    private static int stripLeftWidth = 8;
    private static int stripTileWidth = 16;
    private static int stripRightWidth = 8;

    /**
     * Gives every table one slot per menu; all rows stay null except labels[0], which starts with
     * one null line that drawTitle treats as no title.
     */
    public static void init(int numMenus) {
        labels = new String[numMenus][];
        items = new Object[numMenus][];
        disabledItems = new boolean[numMenus][];
        textOffsets = new int[numMenus];
        reverseCounts = new int[numMenus];
        labels[0] = new String[1];
    }

    /**
     * Returns true only on fire, after flashing the selection; up and down wrap at the ends and
     * skip null or disabled slots. Example: three items, currentItem 0, up gives 2, or 1 if slot 2
     * is disabled. The do-while loops end only on a selectable slot, so the menu must hold at
     * least one. Bits are tested in order, so fire wins when several are set.
     */
    public static boolean handleKey(int key) {
        boolean cancel = false;
        if (items[currentMenu] != null && items[currentMenu].length > 0) {
            if ((key & 0x100) != 0) { // fire
                Pacman.instance.flashSelection();
                cancel = true;
            } else if ((key & 2) != 0) { // up
                do {
                    if (currentItem > 0) {
                        currentItem--;
                    } else {
                        currentItem = items[currentMenu].length - 1;
                    }
                } while (items[currentMenu][currentItem] == null || ((disabledItems[currentMenu] != null) && (disabledItems[currentMenu][currentItem])));
            } else if ((key & 0x40) != 0) { // down
                do {
                    if (currentItem < items[currentMenu].length - 1) {
                        currentItem++;
                    } else {
                        currentItem = 0;
                    }
                } while (items[currentMenu][currentItem] == null || ((disabledItems[currentMenu] != null) && (disabledItems[currentMenu][currentItem])));
            }
        }
        return cancel;
    }

    /**
     * The null checks let this run before init.
     */
    public static void resetCounters() {
        int i;
        if (reverseCounts != null) {
            for (i = 0; i < reverseCounts.length; i++) {
                reverseCounts[i] = 0;
            }
        }
        if (textOffsets != null) {
            for (i = 0; i < textOffsets.length; i++) {
                textOffsets[i] = 0;
            }
        }
    }

    /**
     * Walks menus from last to first, replacing each non-null title with StringTable.wrap at a
     * fixed width of 206, and repaints synchronously after each one.
     */
    public static void wrapLabels(Font font, int maxWidth, int maxHeight) {
        for (int i = labels.length - 1; i >= 0; i--) {
            if (labels[i] != null) {
                labels[i] = StringTable.wrap(labels[i], 206);
                Pacman.instance.repaint();
                Pacman.instance.serviceRepaints();
            }
        }
    }

    /**
     * Returns the first slot of the current menu whose entry equals string itemID of the string
     * table, or -1; a char[] entry never equals a String, so it cannot match.
     */
    public static int indexOfItem(int itemID) {
        int len = MenuPainter.items[MenuPainter.currentMenu].length;
        String menuLabel = StringTable.strings[itemID];
        for (int i = 0; i < len; i++) {
            if (menuLabel.equals(MenuPainter.items[MenuPainter.currentMenu][i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * drawY advances even when nothing is drawn, so later parts keep the same layout on partial
     * repaints.
     */
    public static void drawHeader(Graphics g) {
        if (redrawFrames != 0) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(menuHeader, 0, 0, 0);
        }

        drawY += menuHeader.getHeight();
    }

    public static void drawTitle(Graphics g, String[] label) {
        // h is the height of each end cap of titleBand, which stacks a top cap of h rows, an 8-row
        // middle section and a bottom cap of h rows; a 40-pixel band gives h = 16.
        int h = titleBand.getHeight() - 8 >> 1;
        int fontHeight = TextPainter.font.lineHeight((byte) 1);
        int lines = label == null ? 0 : label.length;
        int textY;
        int lenHeight;
        int noLines;

        // An absent title, or one empty line, draws nothing and leaves drawY unchanged.
        if (lines == 0) {
            return;
        }

        if (label.length == 1) {
            if (label[0] == null || label[0].length() == 0) {
                return;
            }
        }

        // Text height is rounded down to a multiple of h after adding 16. Example: fontHeight 12,
        // two lines and h 16 give 25, then 41, then 32, and titleHeight = 32 + 32 - 8 = 56.
        lenHeight = lines * (fontHeight + 1) - 1;
        noLines = lenHeight + 16;
        lenHeight = noLines / h * h;
        // Text starts 8 pixels below the end of the top cap.
        textY = drawY + 8 + h;

        titleHeight = lenHeight + (h << 1) - (h >> 1);
        // fill a background for the menu
        if (redrawFrames != 0) {
            g.setClip(0, drawY, 240, h); // create the clipping space
            g.drawImage(titleBand, 0, drawY, 0);
        }
        drawY += h;

        if (redrawFrames != 0) {
            int extra = 0;
            // Repeats the 8-row middle section: drawing the band h rows higher puts its rows h to
            // h+7 inside each 8-row clip, and the last clip shrinks when lenHeight is not a
            // multiple of 8.
            for (int i = 0; i < lenHeight; i += 8) {
                if (i > lenHeight - 8) {
                    extra = lenHeight - i - 8;
                }
                g.setClip(0, drawY + i, 240, extra + 8); // create the clipping space
                g.drawImage(titleBand, 0, drawY + i - h, 0);
            }
        }
        drawY += lenHeight;
        if (redrawFrames != 0) {
            g.setClip(0, drawY, 240, h); // create the clipping space
            // Shifting the band up by h + 8 exposes its bottom cap in the h-row clip.
            g.drawImage(titleBand, 0, drawY - 8 - h, 0);
        }
        drawY += h;

        if (redrawFrames != 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(textColor);
            for (int i = 0; i < lines; i++) {
                // Each line is centred horizontally on x = 120, half the 240-pixel screen.
                TextPainter.font.drawText(g, label[i], 120, textY,
                        Graphics.TOP | Graphics.HCENTER);
                textY += fontHeight + 1;
            }
        }
    }

    /**
     * Moves the strip image up by selectState thirds, 0 to 2, so only that band falls in each
     * clip, then centres icon sprite labelNum vertically on the row.
     */
    private static void drawItemStrip(Graphics g, int y, int selectState, int labelNum) {
        int height = selectorStrip.getHeight() / 3;
        g.setClip(17, y, stripLeftWidth, height); // create the clipping space
        int i, width;
        g.drawImage(selectorStrip, 17, y - selectState * height, 0);
        // With default widths maxR is 191 and endX 216; the loop runs i = 8, 24 ... 184, and at
        // 184 the width becomes 183 - 184 = -1, so the last 15-pixel clip ends exactly at endX.
        int maxR = 207 - stripLeftWidth - stripRightWidth;

        int endX = 17 + maxR + stripRightWidth;
        for (i = stripLeftWidth; i < maxR + stripRightWidth; i += stripTileWidth) {
            width = 0;
            if (i > maxR - stripRightWidth) {
                width = maxR - stripRightWidth - i;
            }

            // Drawing the image stripRightWidth pixels left of the clip shows its columns 8 to 23,
            // the middle tile.
            g.setClip(i + 17, y, stripTileWidth + width, height); // create the clipping
            // space
            g.drawImage(selectorStrip, i + 17 - stripRightWidth, y - selectState * height, 0);
        }
        g.setClip(endX, y, stripRightWidth, height); // create the clipping space
        // Drawing the image 24 pixels left of endX shows its columns 24 to 31 as the right cap.
        g.drawImage(selectorStrip, endX - stripTileWidth - stripRightWidth, y - selectState * height, 0);
        // draw label icon
        int index = labelNum << 2;
        // spriteRects holds four shorts per sprite, with width and height at offsets 2 and 3.
        short iconWidth = GameState.spriteRects[index + 2];
        short iconHeight = GameState.spriteRects[index + 3];
        g.setClip(0, 0, 240, 320);
        Pacman.instance.drawSprite(g, labelNum, 18 + iconWidth / 2, y + (height - iconHeight)
                / 2);
    }

    /**
     * Draws rows starting 4 pixels below drawY; null or disabled entries take no space, and
     * drawing stops at the first row that would pass the top of the soft key bar.
     */
    private static void drawItems(Graphics g, Object[] labels) {
        boolean disabled;
        char[] chars = null;
        String label;
        int y = drawY += 4;
        // get dimensions of images
        int height = selectorStrip.getHeight() / 3;

        int selectState;
        int selectLabel;

        int fontHeight = TextPainter.font.lineHeight((byte) 1);
        int lines = labels == null ? 0 : labels.length;
        // maxY is the height left for rows between the list top and the soft key bar.
        int maxY = 320
                - softKeyBar.getHeight()
                - y;
        int stepY = height + 4;

        // scroll so that the selected item is visible; disabled and null entries take no row
        int selectedY = y;
        // selectedY counts only rows that take space, then scrollOffset moves by whole rows until
        // the selected row fits. Example: y 100, maxY 180, strip height 30, stepY 34 and six rows
        // before it give selectedY 304; its bottom 334 exceeds 280, so scrollOffset goes to -34,
        // then -68, where the bottom is 266.
        for (int i = 0; i < currentItem && i < lines; i++) {
            if (labels[i] != null && (disabledItems[currentMenu] == null || !disabledItems[currentMenu][i])) {
                selectedY += stepY;
            }
        }
        while (selectedY + scrollOffset < y) {
            scrollOffset += stepY;
        }
        while (selectedY + scrollOffset + height > y + maxY) {
            scrollOffset -= stepY;
        }
        drawY += scrollOffset;

        // An empty list only places MenuLayout.cursorY, centred in the first row.
        if (lines == 0) {
            MenuLayout.cursorY = drawY + (height - fontHeight >> 1);
            return;
        }

        for (int i = 0; i < lines; i++) {
            disabled = false;
            if (disabledItems[currentMenu] != null) {
                disabled = disabledItems[currentMenu][i];
            }
            if (disabled || labels[i] == null) {
                continue;
            }

            // check for drawing out of bounds, draw only the ones we can see
            if (drawY < y) {
                // Rows scrolled above the list top still advance drawY, so later rows keep their
                // place.
                drawY += height + 4;
                continue;
            } else {
                if (drawY + height > y + maxY) {
                    return;
                }
            }

            if (labels[i] instanceof char[]) {
                chars = (char[]) labels[i];
                label = null;
            } else {
                chars = null;
                label = (String) labels[i];
            }

            // The default icon cycles through sprites 75 to 82 by slot index; some string-table
            // labels override it.
            selectLabel = 75 + (i % 8);

            if (iconMenu && label != null) {
                // special icons for some labels
                if (label != null && StringTable.strings != null) {
                    if (label.equals(StringTable.strings[118])) {
                        selectLabel = 4;
                    } else if (label.equals(StringTable.strings[101])) {
                        selectLabel = 82;
                    } else if (label.equals(StringTable.strings[104]) || label.equals(StringTable.strings[105])) {
                        selectLabel = 81;
                    } else if (label.equals(StringTable.strings[91])) {
                        selectLabel = 22;
                    } else if (label.equals(StringTable.strings[99])) {
                        selectLabel = 73;
                    } else if (label.equals(StringTable.strings[100])) {
                        selectLabel = 71;
                    }
                }
                // 0 is unselected, 1 selected, 2 selected while selectMode is 1.
                selectState = 0;
                if (currentItem == i) {
                    selectState = 1;
                    if (selectMode == 1) {
                        selectState = 2;
                    }
                }

                drawItemStrip(g, drawY, selectState, selectLabel);
            }

            int textY = drawY + (height - fontHeight >> 1) + 1;
            if (label != null) {
                if (iconMenu) {
                    // draw title text - left edge remains constant
                    g.setColor(highlightColor); // selected
                    // String 117 is drawn in red instead.
                    if (StringTable.strings != null && label.equals(StringTable.strings[117])) {
                        g.setColor(0x00ff0000);
                    }
                    TextPainter.font.drawText(g, label, 42,
                            textY,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    // Label-only menus get white centred text and no strip.
                    g.setColor(16777215);
                    TextPainter.font.drawText(g, label, 120, textY, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                if (GameState.gameVars[3] != 23) // name entry also uses these lists
                {
                    if (chars != null) {
                        selectState = 0;
                        if (currentItem == i) {
                            selectState = 1;
                            if (selectMode == 1) {
                                selectState = 2;
                            }
                        }

                        drawItemStrip(g, drawY, selectState, selectLabel);

                        g.setColor(highlightColor); // selected
                        TextPainter.font.drawText(g, chars, 0, chars.length, 42, textY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // In icon mode the step equals stepY, keeping rows in line with the scroll
            // calculation.
            if (iconMenu) {
                drawY += height + 4;
            } else {
                drawY += fontHeight + 4;
            }
        }
    }

    /**
     * Draws only on full repaints; the first and last commands in commandList give the left and
     * right labels, centred at x 68 and 172, and a label that is the one-space literal is left
     * blank.
     */
    public static void drawSoftKeys(Graphics g) {
        int yTop = 320 - softKeyBar.getHeight();

        if (redrawFrames != 0) {
            g.setClip(0, 0, 240, 320); // create the clipping space
            g.drawImage(softKeyBar, 0, yTop, 0);

            g.setColor(16777215);

            if (((Command) Pacman.instance.commandList.firstElement()).getLabel() != " ") {
                String leftText = ((Command) Pacman.instance.commandList.firstElement())
                        .getLabel();
                TextPainter.font.drawText(g, leftText, 68, 292, Graphics.TOP | Graphics.HCENTER);
            }

            if (((Command) Pacman.instance.commandList.lastElement()).getLabel() != " ") {
                String rightText = ((Command) Pacman.instance.commandList.lastElement())
                        .getLabel();
                TextPainter.font.drawText(g, rightText, 172, 292, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * The order matters because every part starts from the drawY left by the previous one.
     */
    public static void paint(Graphics g, Font tmpFont) {
        // scrolling menus and state 59 always repaint the whole screen
        if (needsScroll || GameState.gameVars[3] == 59) {
            // needsScroll here is the value from the previous paint, since it is recomputed after
            // the title.
            redrawFrames = 1;
        }

        if (redrawFrames != 0) {
            g.setClip(0, 0, 240, 320); // create the clipping space
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }

        drawY = 0;

        drawHeader(g);

        // The title appears only when the menu has items, or in game state 23 even with none.
        if (items[currentMenu] != null && (items[currentMenu].length != 0 || GameState.gameVars[3] == 23)) {
            drawTitle(g, labels[currentMenu]);
        }

        int arrowX, arrowY;
        int lines = items[currentMenu] != null ? items[currentMenu].length
                : 0;
        // Rows need one strip third plus 4 pixels each; label-only menus never scroll.
        needsScroll = 320 - softKeyBar.getHeight() - drawY - 4 < lines * (selectorStrip.getHeight() / 3 + 4)
                && iconMenu;

        if (needsScroll) {
            int width = scrollArrows.getWidth();
            int height = scrollArrows.getHeight();

            int cursorbuf = titleBand.getHeight() - 8 >> 1;
            arrowX = 217 - width;
            // Centres the arrows in a titleHeight span ending h/2 above drawY.
            arrowY = drawY - (cursorbuf >> 1) - titleHeight + (titleHeight - height >> 1);

            g.setClip(arrowX, arrowY, width, height);

            // dim the arrow that points past the end of the list
            g.setColor((currentItem == 0) ? 8947712 : 16776960);
            // 8947712 is 0x888800, dimmed yellow; the top half dims on the first slot and the
            // bottom half on the last slot index.
            g.fillRect(arrowX, arrowY, width, height >> 1);
            g.setColor((currentItem == lines - 1) ? 8947712 : 16776960);
            g.fillRect(arrowX, arrowY + (height >> 1) + 1, width, height >> 1);
            g.drawImage(scrollArrows, arrowX, arrowY, 0);
        }

        // drawY here is the bottom of the title area, where the borders start.
        drawBorders(g);

        if (items[currentMenu] != null && (items[currentMenu].length != 0 || GameState.gameVars[3] == 23)) {
            drawItems(g, items[currentMenu]);
        } else {
            // With no items the title lines are drawn as a centred list, with selection and scroll
            // reset; iconMenu is restored afterwards.
            iconMenu = false;
            scrollOffset = 0;
            currentItem = 0;
            drawItems(g, labels[currentMenu]);
            iconMenu = true;
        }

        drawSoftKeys(g);

        // A count of N gives N full repaints before only rows are drawn over the previous frame.
        if (redrawFrames != 0) {
            redrawFrames--;
        }
    }

    public static void drawBorders(Graphics g) {
        if (redrawFrames == 0) {
            return;
        }

        int h = 16;
        int yTop = 320 - softKeyBar.getHeight();
        int y = drawY;
        int x = 240 - borderRight.getWidth();

        g.setClip(0, 0, 240, 320); // create the clipping space

        // The last tile may pass yTop; paint draws the soft key bar afterwards, covering it.
        while (y < yTop) {
            g.drawImage(borderLeft, 0, y, 0);
            g.drawImage(borderRight, x, y, 0);
            y += h;
        }
    }
}
