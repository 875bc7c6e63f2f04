package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the parts every screen shares (title and soft-key bars, texts, buttons, bars, lists, menus
 * and the touch key pad) and maps a pointer position to the key the layout puts there.
 */
public class Draw {
    // Touch layout: the screen is split into a content half and a 4 x 4 key pad of cellW x cellH
    // cells; remainder is the height above the pad in portrait.
    static boolean touchLayout;
    static int cellW, cellH, remainder;
    // The content area (the whole screen, or its half in touch layout)
    static int viewW, viewH;
    // Device flags: a touch screen, and a platform that wants "hidemenu" after each command
    static boolean isTouchScreen;
    static boolean hideMenu;
    // "3D-interface" setting (settings record 14): bars and keys get bevelled edges
    static boolean threeDInterface;
    // x of the last pointer event passed to keyAt
    static int lastX;

    /**
     * Colours are written as 0xRRGGBB.
     */
    static final int BACK = 0xC4C4C4, DARK = 0x306FA0, LIGHT = 0x60DEFF, WHITE = 0xFFFFFF, GREY = 0x808080;
    // Pad keys in rows of four: digits, '*', '#' and the four direction keys
    static final String PAD = "123^456v789<*0#>";

    // Bounds of the text last placed by place()
    static int tx, ty, tw, th;
    // Clip saved by clip()
    static int cx, cy, cw, ch;

    // ---- fonts and sizes

    // The interface text uses the window font when the custom-font setting is on, else MIDP's
    static boolean bitmap() {
        // The setting alone is not enough; without a loaded PcfFont the MIDP font is used.
        return Config.useCustomFont & PcfFont.loaded;
    }

    static Font font(boolean bold) {
        return Font.getFont(Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    static Font bigFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    // Height of one line of interface text; the bars, rows and items are one line high
    static int lineHeight() {
        // Two pixels of spacing are added to the bitmap glyph height.
        return bitmap() ? PcfFont.glyphHeight + 2 : font(true).getHeight();
    }

    static int bigFontHeight() {
        return bigFont().getHeight();
    }

    static int textWidth(String s) {
        return bitmap() ? PcfFont.measureWidth(s, false, true) : font(true).stringWidth(s);
    }

    static int rgb(int r, int g, int b) {
        // Each component must be 0-255; for example, rgb(48, 111, 160) is 0x306FA0, the DARK
        // colour.
        return (r << 16) | (g << 8) | b;
    }

    // ---- text

    // Works out the top-left corner and size of s drawn at x, y with a MIDP anchor; a null font
    // means the interface font
    static void place(String s, int x, int y, int anchor, Font f, boolean bold) {
        // After this, a null f means the bitmap font, which PcfFont measures.
        if (f == null & !bitmap()) f = font(true);
        tw = f == null ? PcfFont.measureWidth(s, bold, true) : f.stringWidth(s);
        th = f == null ? PcfFont.glyphHeight : f.getHeight();
        // For example, a 40-pixel text centred at x = 100 starts at 80.
        if ((anchor & Graphics.HCENTER) != 0) x -= tw / 2;
        if ((anchor & Graphics.RIGHT) != 0) x -= tw;
        if ((anchor & Graphics.VCENTER) != 0) y -= th / 2;
        // BASELINE is handled as BOTTOM: the text's top is placed th above y.
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= th;
        tx = x;
        ty = y;
    }

    // Draws s in colour c
    static void text(Graphics g, String s, int x, int y, int anchor, int c, boolean bold, Font f) {
        if (f == null & !bitmap()) f = font(bold);
        place(s, x, y, anchor, f, bold);
        g.setColor(c);
        if (f == null) {
            PcfFont.drawText(g, s, tx, ty, bold, 0, 0, false, true);
        } else {
            g.setFont(f);
            g.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void drawText(Graphics g, String s, int x, int y, int anchor, int r, int gr, int b, boolean bold) {
        text(g, s, x, y, anchor, rgb(r, gr, b), bold, null);
    }

    // Text in the large font (the splash title)
    static void drawTextEffect(Graphics g, String s, int x, int y, int anchor, int r, int gr, int b, boolean bold) {
        text(g, s, x, y, anchor, rgb(r, gr, b), bold, bigFont());
    }

    // Text in the first colour, edged all round in the second
    static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int r, int gr, int b, int r2, int g2, int b2) {
        // The four copies offset by one pixel form the edge, and the main text is drawn last so it
        // stays on top.
        text(g, s, x - 1, y, anchor, rgb(r2, g2, b2), true, null);
        text(g, s, x + 1, y, anchor, rgb(r2, g2, b2), true, null);
        text(g, s, x, y - 1, anchor, rgb(r2, g2, b2), true, null);
        text(g, s, x, y + 1, anchor, rgb(r2, g2, b2), true, null);
        text(g, s, x, y, anchor, rgb(r, gr, b), true, null);
    }

    // Text in the first colour over a shadow in the second, one pixel down and right
    static void drawTextShadowed(Graphics g, String s, int x, int y, int anchor, int r, int gr, int b, int r2, int g2, int b2) {
        text(g, s, x + 1, y + 1, anchor, rgb(r2, g2, b2), true, null);
        text(g, s, x, y, anchor, rgb(r, gr, b), true, null);
    }

    // Text in the first colour on a box of the second, which covers an older text there
    static void drawBoxedText(Graphics g, String s, int x, int y, int anchor, int r, int gr, int b, int r2, int g2, int b2) {
        place(s, x, y, anchor, null, true);
        g.setColor(r2, g2, b2);
        // The box reaches 2 pixels beyond the text on each side.
        g.fillRect(tx - 2, ty, tw + 4, th);
        text(g, s, tx, ty, Graphics.TOP | Graphics.LEFT, rgb(r, gr, b), true, null);
    }

    // Text in a rounded frame of its colour
    static void drawButton(Graphics g, String s, int x, int y, int anchor, int r, int gr, int b, boolean bold) {
        text(g, s, x, y, anchor, rgb(r, gr, b), bold, null);
        // The frame uses the bounds that text() has just left in tx, ty, tw and th.
        g.drawRoundRect(tx - 2, ty - 1, tw + 3, th + 1, 4, 4);
    }

    // A button on a white face with a light outer edge
    static void drawOutlinedButton(Graphics g, String s, int x, int y, int anchor, int r, int gr, int b, boolean bold) {
        place(s, x, y, anchor, null, bold);
        g.setColor(WHITE);
        g.fillRoundRect(tx - 2, ty - 1, tw + 3, th + 1, 4, 4);
        g.setColor(LIGHT);
        g.drawRoundRect(tx - 3, ty - 2, tw + 5, th + 3, 6, 6);
        // The text is re-anchored at the placed top-left corner, so the frame lines up with the
        // white face.
        drawButton(g, s, tx, ty, Graphics.TOP | Graphics.LEFT, r, gr, b, bold);
    }

    // Lines of s, split at '\n' and wrapped at spaces to the width left beside x
    static void drawTextBlock(Graphics g, String s, int x, int y, int anchor, int r, int gr, int b, boolean bold) {
        // Right-anchored text gets the space left of x less two lines, centred text the view less
        // 6, and other text the width from x to 3 pixels short of the edge.
        int maxW = (anchor & Graphics.RIGHT) != 0 ? x - 2 * lineHeight() : (anchor & Graphics.HCENTER) != 0 ? viewW - 6 : viewW - x - 3;
        while (s.length() > 0) {
            int end = s.indexOf('\n');
            if (end < 0) end = s.length();
            // This cuts back to the last space, or else by one character; end > 1 keeps at least
            // one character on each line, so the loop always moves on.
            while (end > 1 && textWidth(s.substring(0, end)) > maxW) {
                int space = s.lastIndexOf(' ', end - 1);
                end = space > 0 ? space : end - 1;
            }
            drawText(g, s.substring(0, end), x, y, anchor, r, gr, b, bold);
            y += lineHeight();
            s = s.substring(end);
            // Drops the single newline or space that ended the line.
            if (s.length() > 0 && (s.charAt(0) == '\n' || s.charAt(0) == ' ')) s = s.substring(1);
        }
    }

    // ---- bars and frames

    static void clip(Graphics g, int x, int y, int w, int h) {
        // Only one clip is saved: a second clip() before unclip() overwrites the first.
        cx = g.getClipX();
        cy = g.getClipY();
        cw = g.getClipWidth();
        ch = g.getClipHeight();
        // clipRect intersects with the current clip and never widens it.
        g.clipRect(x, y, w, h);
    }

    static void unclip(Graphics g) {
        g.setClip(cx, cy, cw, ch);
    }

    // A filled face, with a light top-left and a dark bottom-right edge in the 3D interface
    static void face(Graphics g, int x, int y, int w, int h, int c) {
        g.setColor(c);
        g.fillRect(x, y, w, h);
        if (threeDInterface) {
            g.setColor(WHITE);
            g.drawLine(x, y, x + w - 1, y);
            g.drawLine(x, y, x, y + h - 1);
            g.setColor(0x404040);
            // The dark edges start one pixel in, so the white corners stay white.
            g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
            g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
        }
    }

    // Clears the content area and draws the title bar
    static void drawTitle(Graphics g, String s, Image icon) {
        g.setColor(BACK);
        g.fillRect(0, 0, viewW, viewH);
        drawValueLine(g, s, icon);
    }

    // Draws only the title bar: the icon, then the text
    static void drawValueLine(Graphics g, String s, Image icon) {
        // The title bar is 3 pixels taller than a line.
        int h = lineHeight() + 3, x = 3;
        face(g, 0, 0, viewW, h, DARK);
        if (icon != null) {
            clip(g, 0, 0, viewW, h);
            g.drawImage(icon, 2, h / 2, Graphics.LEFT | Graphics.VCENTER);
            unclip(g);
            x += icon.getWidth() + 1;
        }
        text(g, s, x, h / 2, Graphics.LEFT | Graphics.VCENTER, WHITE, true, null);
    }

    // The soft-key bar at the bottom: labels at the corners, grey when the key does nothing
    static void drawSoftKeys(Graphics g, String left, boolean leftOn, String right, boolean rightOn) {
        drawSoftKeys(g, left, leftOn, "", true, right, rightOn);
    }

    static void drawSoftKeys(Graphics g, String left, boolean leftOn, String mid, boolean midOn, String right, boolean rightOn) {
        int y = viewH - lineHeight();
        face(g, 0, y, viewW, lineHeight(), WHITE);
        g.setColor(DARK);
        g.drawLine(0, y, viewW, y);
        // Labels are anchored to the bottom of the view so they sit inside the bar.
        text(g, left, 3, viewH, Graphics.BOTTOM | Graphics.LEFT, leftOn ? DARK : GREY, true, null);
        text(g, mid, viewW / 2, viewH, Graphics.BOTTOM | Graphics.HCENTER, midOn ? DARK : GREY, true, null);
        text(g, right, viewW - 3, viewH, Graphics.BOTTOM | Graphics.RIGHT, rightOn ? DARK : GREY, true, null);
    }

    // A key drawn in the rectangle x1,y1-x2,y2, dark while pressed (the last flag is not used)
    static void drawSoftKey(Graphics g, String s, int x1, int y1, int x2, int y2, boolean pressed, boolean unused) {
        face(g, x1, y1, x2 - x1, y2 - y1, pressed ? DARK : WHITE);
        g.setColor(DARK);
        g.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
        text(g, s, (x1 + x2) / 2, (y1 + y2) / 2, Graphics.HCENTER | Graphics.VCENTER, pressed ? WHITE : DARK, true, null);
    }

    // A menu item two lines high across the content area, dark when selected
    static void drawItem(Graphics g, String s, int x, int y, boolean selected) {
        // Items are two lines high less 2 pixels, which leaves a gap when they are stacked two
        // lines apart.
        int h = 2 * lineHeight() - 2;
        face(g, x, y, viewW - 2 * x, h, selected ? DARK : WHITE);
        g.setColor(DARK);
        g.drawRect(x, y, viewW - 2 * x - 1, h - 1);
        text(g, s, x + 4, y + h / 2, Graphics.LEFT | Graphics.VCENTER, selected ? WHITE : 0, true, null);
    }

    // A bar filled to value out of max
    static void drawProgressBar(Graphics g, int x1, int y1, int x2, int y2, int max, int value) {
        g.setColor(WHITE);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        // When max is 0 the fill is empty instead of dividing by zero.
        face(g, x1, y1, max > 0 ? (x2 - x1) * value / max : 0, y2 - y1, LIGHT);
        g.setColor(DARK);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    // A value bar: the filled bar with the value, as a percentage of max, in its middle
    static void drawBar(Graphics g, int x1, int y1, int x2, int y2, int max, int value) {
        drawProgressBar(g, x1, y1, x2, y2, max, value);
        text(g, percent(max, value), (x1 + x2) / 2, (y1 + y2) / 2, Graphics.HCENTER | Graphics.VCENTER, 0, true, null);
    }

    static String percent(int max, int value) {
        // For example, 30 out of 120 gives "25".
        return Integer.toString(max > 0 ? value * 100 / max : 0);
    }

    // A slider: a groove with a knob at value out of max, and the percentage above it
    static void drawSlider(Graphics g, int x1, int y1, int x2, int y2, int max, int value) {
        // The knob's half-width k is half the height, so its centre runs from x1 + k to x2 - k and
        // it stays inside the groove.
        int k = (y2 - y1) / 2, x = x1 + k + (max > 0 ? (x2 - x1 - 2 * k) * value / max : 0);
        g.setColor(BACK);
        g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
        g.setColor(DARK);
        g.drawRect(x1, (y1 + y2) / 2 - 1, x2 - x1, 2);
        face(g, x - k, y1, 2 * k, y2 - y1, LIGHT);
        g.setColor(DARK);
        g.drawRect(x - k, y1, 2 * k, y2 - y1);
        text(g, percent(max, value), (x1 + x2) / 2, y1, Graphics.HCENTER | Graphics.BOTTOM, 0, true, null);
    }

    // Scroll bars in the rectangle x1,y1-x2,y2: the thumb is visible/total long and centred on
    // pos out of range
    static void drawHorizontalScrollBar(Graphics g, int x1, int y1, int x2, int y2, int total, int pos, int visible, int range) {
        scrollBar(g, x1, y1, x2, y2, total, pos, visible, range, true);
    }

    static void drawVerticalScrollBar(Graphics g, int x1, int y1, int x2, int y2, int total, int pos, int visible, int range) {
        scrollBar(g, x1, y1, x2, y2, total, pos, visible, range, false);
    }

    static void scrollBar(Graphics g, int x1, int y1, int x2, int y2, int total, int pos, int visible, int range, boolean horizontal) {
        int len = horizontal ? x2 - x1 + 1 : y2 - y1 + 1;
        // The thumb is proportional and at least 2 pixels: in a 100-pixel track, 10 visible of 40
        // gives 25.
        int t = total > visible ? len * visible / total : len;
        if (t < 2) t = 2;
        // The thumb is centred on pos, then clamped inside the track.
        int p = range > 0 ? len * pos / range - t / 2 : 0;
        if (p > len - t) p = len - t;
        if (p < 0) p = 0;
        g.setColor(WHITE);
        g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
        g.setColor(DARK);
        if (horizontal) g.fillRect(x1 + p, y1, t, y2 - y1 + 1);
        else g.fillRect(x1, y1 + p, x2 - x1 + 1, t);
    }

    // ---- lists (ListView: selectedRow is the first row shown, selectedCol the cursor's row on
    // the page) and menus (ListMenu: one line showing the selected item between arrows)

    static void setListItems(ListView l, String[] items, int rows) {
        setList(l, items, null, rows, null);
    }

    static void setListItems(ListView l, String[] items, int rows, boolean[] enabled) {
        setList(l, items, null, rows, enabled);
    }

    static void setListItems(ListView l, String[] items, Image[] icons, int rows) {
        setList(l, items, icons, rows, null);
    }

    static void setList(ListView l, String[] items, Image[] icons, int rows, boolean[] enabled) {
        if (enabled == null) {
            // A null enabled array means every item is enabled.
            enabled = new boolean[items.length];
            for (int i = 0; i < items.length; i++) enabled[i] = true;
        }
        l.items = items;
        l.itemIcons = icons;
        l.enabledCells = enabled;
        // At least one row, so the page arithmetic in handleListKey always has a row to place the
        // cursor in.
        l.rows = rows < 1 ? 1 : rows;
        l.selectedRow = 0;
        l.selectedCol = 0;
    }

    // Index of the selected item
    static int cellIndex(ListView l) {
        return l.selectedRow + l.selectedCol;
    }

    // Up and down move the cursor, wrapping at the ends and scrolling the page with it
    static boolean handleListKey(ListView l, int action) {
        int n = l.items.length, i = cellIndex(l);
        // & binds tighter than |, so an empty list, or any key other than up or down, is left
        // unhandled.
        if (n == 0 | action != Canvas.UP & action != Canvas.DOWN) return false;
        i = action == Canvas.UP ? (i + n - 1) % n : (i + 1) % n;
        if (i < l.selectedRow) l.selectedRow = i;
        // This scrolls just enough to keep i on the page; with 5 rows, moving from 4 to 5 makes
        // selectedRow 1.
        if (i >= l.selectedRow + l.rows) l.selectedRow = i - l.rows + 1;
        l.selectedCol = i - l.selectedRow;
        return true;
    }

    // Draws the page of the list below the title bar, or from y
    static void drawListView(Graphics g, ListView l) {
        drawListView(g, l, lineHeight() + 3);
    }

    static void drawListView(Graphics g, ListView l, int y) {
        // Rows with icons are at least 18 pixels high, as the file browser counts them
        int h = lineHeight(), w = viewW - 8;
        // Rows with icons are at least 18 pixels high.
        if (l.itemIcons != null && h < 18) h = 18;
        for (int i = 0; i < l.rows; i++) {
            int n = l.selectedRow + i, ry = y + i * h;
            boolean sel = i == l.selectedCol;
            g.setColor(sel ? DARK : WHITE);
            g.fillRect(2, ry, w, h);
            // Rows past the end of the list are drawn empty.
            if (n < l.items.length) {
                int x = 4;
                clip(g, 2, ry, w, h);
                if (l.itemIcons != null && l.itemIcons[n] != null) {
                    g.drawImage(l.itemIcons[n], x, ry + h / 2, Graphics.LEFT | Graphics.VCENTER);
                    x += l.itemIcons[n].getWidth() + 2;
                }
                // Disabled items stay grey even when selected.
                text(g, l.items[n], x, ry + h / 2, Graphics.LEFT | Graphics.VCENTER, !l.enabledCells[n] ? GREY : sel ? WHITE : 0, true, null);
                unclip(g);
            }
        }
        // The thumb is centred on the middle row of the page.
        drawVerticalScrollBar(g, viewW - 5, y, viewW - 3, y + l.rows * h - 1, l.items.length, l.selectedRow + l.rows / 2, l.rows, l.items.length);
    }

    static void setMenuItems(ListMenu m, String[] items) {
        m.items = items;
        m.selected = 0;
    }

    static void drawMenu(Graphics g, ListMenu m, int y) {
        int h = lineHeight() + 2;
        face(g, 2, y, viewW - 4, h, WHITE);
        g.setColor(DARK);
        g.drawRect(2, y, viewW - 5, h - 1);
        text(g, "<", 5, y + h / 2, Graphics.LEFT | Graphics.VCENTER, DARK, true, null);
        text(g, ">", viewW - 5, y + h / 2, Graphics.RIGHT | Graphics.VCENTER, DARK, true, null);
        text(g, m.items[m.selected], viewW / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER, 0, true, null);
    }

    // Left/up choose the previous item, right/down the next, wrapping round
    static boolean handleMenuKey(ListMenu m, int action) {
        int n = m.items.length;
        // m.items must not be empty, because % n with n = 0 throws ArithmeticException.
        if (action == Canvas.LEFT | action == Canvas.UP) m.selected = (m.selected + n - 1) % n;
        else if (action == Canvas.RIGHT | action == Canvas.DOWN) m.selected = (m.selected + 1) % n;
        else return false;
        return true;
    }

    // A tap on the left third of the screen chooses the previous item, on the right third the next
    static void touchMenu(ListMenu m) {
        // A tap on the middle third changes nothing.
        if (lastX < viewW / 3) handleMenuKey(m, Canvas.LEFT);
        else if (lastX > viewW * 2 / 3) handleMenuKey(m, Canvas.RIGHT);
    }

    // ---- touch key pad

    // The pad takes the bottom half (from remainder down) in portrait, the right half in landscape
    static int padX() {
        // Portrait means height >= width, with the pad at x 0; in landscape the pad sits against
        // the right edge.
        return PaintCanvas3.canvasH >= PaintCanvas3.canvasW ? 0 : PaintCanvas3.canvasW - 4 * cellW;
    }

    static int padY() {
        return PaintCanvas3.canvasH >= PaintCanvas3.canvasW ? remainder : 0;
    }

    // Redraws what lies outside the content area: the key pad in touch layout, else nothing
    static void drawBackground(Graphics g) {
        if (!touchLayout) return;
        int w = PaintCanvas3.canvasW, h = PaintCanvas3.canvasH;
        // Resets the clip so everything outside the content area is repainted.
        g.setClip(0, 0, w, h);
        g.setColor(BACK);
        g.fillRect(0, viewH, w, h - viewH);
        g.fillRect(viewW, 0, w - viewW, h);
        for (int i = 0; i < 16; i++) {
            // i % 4 is the column and i / 4 the row, in the order of PAD.
            int x = padX() + i % 4 * cellW, y = padY() + i / 4 * cellH;
            face(g, x + 1, y + 1, cellW - 2, cellH - 2, WHITE);
            g.setColor(DARK);
            g.drawRect(x + 1, y + 1, cellW - 3, cellH - 3);
            text(g, PAD.substring(i, i + 1), x + cellW / 2, y + cellH / 2, Graphics.HCENTER | Graphics.VCENTER, DARK, true, null);
        }
    }

    /**
     * The key the layout puts at x, y: 1000000 inside the content area, the key code of a pad key
     * in touch layout, and 2000000 anywhere else (a release there redraws the pad only).
     */
    static int keyAt(int x, int y) {
        // Kept for touchMenu, which reads the position of the last touch.
        lastX = x;
        // The content area is tested first, so it wins wherever the pad overlaps it.
        if (x < viewW & y < viewH) return 1000000;
        if (touchLayout & x >= padX() & y >= padY()) {
            int col = (x - padX()) / cellW, row = (y - padY()) / cellH;
            // A touch beyond the pad's four columns or rows falls through to 2000000.
            if (col < 4 & row < 4) {
                char c = PAD.charAt(row * 4 + col);
                if (c == '^') return PaintCanvas3.keyAltUp;
                if (c == 'v') return PaintCanvas3.keyAltDown;
                if (c == '<') return PaintCanvas3.keyAltLeft;
                if (c == '>') return PaintCanvas3.keyAltRight;
                // Digits, '*' and '#' return their character codes, which are the MIDP
                // KEY_NUM0-KEY_NUM9, KEY_STAR and KEY_POUND codes.
                return c;
            }
        }
        return 2000000;
    }
}
