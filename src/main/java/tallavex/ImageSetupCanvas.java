/*
 * Lets the user pick the session's maximum picture size from a list and allocates the working
 * buffers for it. The list is built on the first paint while needsInit is set, with the previous
 * selectedItem preselected. Keys and touches move through the list by way of Draw, and Down or
 * Fire accepts the choice. Accepting sets the size limits, runs CanvasHelper.initCanvas and
 * allocates the row and column buffers. If memory runs out, the screen stays and shows a red
 * warning; otherwise the import carousel opens.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Session options, second step after the picture type (BitDepthCanvas): the picture's maximum
 * size ("Pic's MAX-size"), the screen's or a square in 16 px steps (item n is n*16 px). Ok sets up
 * the buffers of that size and goes on to the "What do you want?" carousel (ImportMenuCanvas),
 * whose "Create file" asks the new picture's size within it and whose Cancel opens the editor.
 */
public class ImageSetupCanvas extends Canvas {
    /**
     * The list is built only while this is true, and being static it is kept between visits.
     */
    static boolean needsInit = true;
    /** Selected item: 0 is the screen size, n is n*16 x n*16. */
    static int selectedItem;
    static ListMenu selection;
    /**
     * Set when the buffers for the chosen size did not fit; it is cleared only when the list is
     * rebuilt.
     */
    static boolean outOfMemory;

    public ImageSetupCanvas() {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {
        }
    }

    public void keyRepeated(int keyCode) {
        if (Draw.handleMenuKey(selection, Config.translateKey(keyCode))) {
            repaint();
            serviceRepaints();
        }
    }

    public void pointerReleased(int x, int y) {
        keyReleased(Draw.keyAt(x, y));
        // Draw.keyAt gives 2000000 for a release off the touch keys; the flag makes the next paint
        // redraw only the background.
        if (Draw.keyAt(x, y) == 2000000) {
            KeyMapper.repaintRequested = true;
            repaint();
            serviceRepaints();
        }
    }

    public void pointerPressed(int x, int y) {
        keyPressed(Draw.keyAt(x, y));
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
            int menuTop = PaintCanvas3.canvasHeight - Draw.lineHeight();
            // The bottom line acts as the soft-key bar: its left two fifths are Up, its right
            // fifth is Down (accept) and the rest is Fire. At width 240, x < 96 is Up and x > 192
            // is Down.
            if (y >= menuTop & x < 2 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
                keyReleased(PaintCanvas3.keyNavUp);
            } else if (y >= menuTop & x > 4 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavDown);
                keyReleased(PaintCanvas3.keyNavDown);
            } else if (y >= menuTop) {
                keyPressed(PaintCanvas3.keyFire);
                keyReleased(PaintCanvas3.keyFire);
            }
        }
        // Touches above the bottom line go to the list itself.
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight - Draw.lineHeight()) {
            Draw.touchMenu(selection);
            repaint();
            serviceRepaints();
        }
    }

    public void keyPressed(int keyCode) {
        if (Draw.handleMenuKey(selection, Config.translateKey(keyCode))) {
            repaint();
            serviceRepaints();
        }
        // Down accepts the current item just as Fire does.
        if (keyCode == PaintCanvas3.keyNavDown | keyCode == PaintCanvas3.keyFire) {
            selectedItem = selection.selected;
            // Item n gives an n*16 square, e.g. item 5 gives 80x80; item 0 takes the screen's size
            // instead.
            int w = selectedItem * 16;
            int h = w;
            if (selectedItem == 0) {
                w = PaintCanvas3.canvasWidth;
                h = PaintCanvas3.canvasHeight;
            }
            // The same set-up BitDepthCanvas does for a conversion session, at this size.
            PaintCanvas3.sizeLimitW = w;
            PaintCanvas3.sizeLimitH = h;
            try {
                CanvasHelper.initCanvas();
                // The buffers are one row wide and one column tall for the chosen size; initCanvas
                // or any of these allocations can run out of memory.
                PaintCanvas3.rowCache = new int[w];
                PaintCanvas3.palette2 = new int[w];
                PaintCanvas3.pixelBuffer = new int[h];
            } catch (OutOfMemoryError e) {
                // The error is caught so the user can pick a smaller size; the screen stays and
                // paint shows the warning.
                outOfMemory = true;
                repaint();
                serviceRepaints();
                return;
            }
            PaintCanvas3.showScreen(new ImportMenuCanvas());
        }
    }

    protected void paint(Graphics g) {
        if (KeyMapper.repaintRequested) {
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(g);
            return;
        }
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            CanvasHelper.resize(getWidth(), getHeight());
        }
        Draw.drawBackground(g);

        if (needsInit) {
            needsInit = false;
            outOfMemory = false;
            // 41 items: the screen size, then 16x16 up to 640x640.
            String[] items = new String[41];
            items[0] = StringTable.getString(567) + " " + PaintCanvas3.canvasWidth + "x" + PaintCanvas3.canvasHeight;
            for (int i = 1; i < items.length; i++) {
                items[i] = i * 16 + "x" + i * 16;
            }
            selection = new ListMenu();
            Draw.setMenuItems(selection, items);
            // The last choice is preselected when the list is rebuilt.
            selection.selected = selectedItem;
        }

        Draw.drawTitle(g, StringTable.getString(561), PaintCanvas3.canvasImage);
        Draw.drawText(g, StringTable.getString(566), 4, Draw.lineHeight() + 2 + 3, 20, 0, 0, 0, true);
        Draw.drawMenu(g, selection, Draw.lineHeight() * 2 + 6 + 3);
        if (outOfMemory) {
            Draw.drawText(g, StringTable.getString(569), PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight - Draw.lineHeight() * 2 - 4, 17, 255, 0, 0, true);
        }
        Draw.drawSoftKeys(g, "", true, StringTable.getString(15), true);
    }
}
