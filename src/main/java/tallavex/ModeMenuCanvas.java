/*
 * Shows a three-item menu for picking a mode and, on confirm, stores the choice in
 * PaintCanvas3.selectedCount before returning to TallaVex.screenController. Key presses and taps
 * both change the static selectedMode, and paint reads it to highlight one row. Taps are turned
 * into the same key codes that keyPressed handles, so in the footer the left two fifths cancel and
 * the rest confirm. The first paint, and the first after a size change, lays out the rows and
 * loads selectedMode from the stored count, so the menu opens on the current mode.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ModeMenuCanvas extends Canvas implements CommandListener {
    /**
     * Starts true on each new instance so its first paint lays out the rows and loads the stored
     * mode; a size change sets it again.
     */
    boolean layoutDirty = true;
    /**
     * Per-paint highlight flags, recomputed from selectedMode so that exactly one is true for the
     * values 0, 1 and 2.
     */
    boolean mode0Active;
    boolean mode1Active;
    boolean mode2Active;
    /**
     * Top edges of the three rows: two line heights apart, starting one line below a 6-pixel
     * margin.
     */
    static int item0Y;
    static int item1Y;
    static int item2Y;
    /**
     * Highlighted row, 0 to 2; static, so it is shared by every instance and is overwritten by the
     * next layout pass.
     */
    static int selectedMode;

    public ModeMenuCanvas() {
        try {
            setFullScreenMode(true);
        } catch (Exception ex) {
        }
        try {
            initListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initListener() throws Exception {
        this.setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable disp) {
    }

    /**
     * When keyAt reports 2000000, KeyMapper.repaintRequested makes the next paint draw only the
     * background.
     */
    public void pointerReleased(int x, int y) {
        keyReleased(Draw.keyAt(x, y));
        if (Draw.keyAt(x, y) == 2000000) {
            KeyMapper.repaintRequested = true;
            repaint();
            serviceRepaints();
        }
    }

    public void pointerPressed(int x, int y) {
        keyPressed(Draw.keyAt(x, y));
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
            int width = PaintCanvas3.canvasWidth;
            int height = PaintCanvas3.canvasHeight;
            // The footer is one line high at the bottom: taps left of 2/5 of the width send
            // keyNavUp, taps right of 4/5 send keyNavDown, and taps in between send keyFire.
            int zoneL = (2 * width) / 5;
            int zoneR = (4 * width) / 5;
            int footerTop = height - Draw.lineHeight();
            if (y >= footerTop & x < zoneL) {
                keyPressed(PaintCanvas3.keyNavUp);
                keyReleased(PaintCanvas3.keyNavUp);
            } else if (y >= footerTop & x > zoneR) {
                keyPressed(PaintCanvas3.keyNavDown);
                keyReleased(PaintCanvas3.keyNavDown);
            } else if (y >= footerTop) {
                keyPressed(PaintCanvas3.keyFire);
                keyReleased(PaintCanvas3.keyFire);
            }
        }
        // Taps above the footer pick a row, and each row spans two line heights: with lineHeight
        // 12 the bands are 18-41, 42-65 and 66-89, so a tap at y=50 selects mode 1, while a tap
        // outside every band changes nothing but still repaints.
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight - Draw.lineHeight()) {
            int m0top = 6 + Draw.lineHeight();
            int m1top = 6 + (Draw.lineHeight() * 3);
            int m2top = 6 + (Draw.lineHeight() * 5);
            int m2bot = 6 + (Draw.lineHeight() * 7);
            if (y >= m0top & y < m1top) {
                selectedMode = 0;
            }
            if (y >= m1top & y < m2top) {
                selectedMode = 1;
            }
            if (y >= m2top & y < m2bot) {
                selectedMode = 2;
            }
            repaint();
            serviceRepaints();
        }
    }

    public void keyPressed(int keyCode) {
        if (Config.translateKey(keyCode) == 1) {
            // Translated code 1 moves the highlight up and code 6 moves it down, wrapping between
            // 0 and 2.
            selectedMode--;
            if (selectedMode < 0) {
                selectedMode = 2;
            }
            repaint();
            serviceRepaints();
        }
        if (Config.translateKey(keyCode) == 6) {
            selectedMode++;
            if (selectedMode > 2) {
                selectedMode = 0;
            }
            repaint();
            serviceRepaints();
        }
        // Cancel path: returns without touching PaintCanvas3.selectedCount.
        if (keyCode == PaintCanvas3.keyNavUp | Config.translateKey(keyCode) == 2 | keyCode == PaintCanvas3.keyCancel) {
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
        if (keyCode == PaintCanvas3.keyNavDown | Config.translateKey(keyCode) == 5 | keyCode == PaintCanvas3.keyFire) {
            PaintCanvas3.needRedraw = true;
            // Both checks compare against the old count, so they must run before the assignment
            // below; dithering happens only when leaving mode 0 for mode 1 or 2.
            if (PaintCanvas3.selectedCount == 0 & selectedMode > 0) {
                CanvasHelper.ditherGrid();
            }
            // A changed mode rebuilds the palette, resets the colour choice to colorIndex 0 and
            // altColor -1, and flags the content for redraw and clearing; confirming the same mode
            // skips all of this.
            if (PaintCanvas3.selectedCount != selectedMode) {
                PaintCanvas3.buildPalette();
                PaintCanvas3.colorIndex = 0;
                PaintCanvas3.altColor = -1;
                PaintCanvas3.contentDirty = true;
                PaintCanvas3.clearRequested = true;
            }
            PaintCanvas3.selectedCount = selectedMode;
            if (PaintCanvas3.selectedCount == 0) {
                PaintCanvas3.compactMode2 = false;
            }
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
    }

    protected void paint(Graphics g) {
        // A request set by pointerReleased is consumed here, and the frame is just the background.
        if (KeyMapper.repaintRequested) {
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(g);
            return;
        }
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            CanvasHelper.resize(getWidth(), getHeight());
            layoutDirty = true;
        }
        Draw.drawBackground(g);
        // The title, the unhighlighted rows and the soft keys are drawn only on this layout pass;
        // later paints redraw just the rows.
        if (layoutDirty) {
            layoutDirty = false;
            item0Y = 6 + Draw.lineHeight();
            item1Y = 6 + (Draw.lineHeight() * 3);
            item2Y = 6 + (Draw.lineHeight() * 5);
            Draw.drawTitle(g, StringTable.getString(21), PaintCanvas3.canvasImage);
            Draw.drawItem(g, StringTable.getString(22), 3, item0Y, false);
            Draw.drawItem(g, StringTable.getString(23), 3, item1Y, false);
            Draw.drawItem(g, StringTable.getString(24), 3, item2Y, false);
            Draw.drawSoftKeys(g, StringTable.getString(14), true, StringTable.getString(15), true);
            // Opening the menu starts on the stored mode and discards any earlier choice left in
            // the static field.
            selectedMode = PaintCanvas3.selectedCount;
        }
        // For this one system type, the title and soft keys are redrawn on every paint rather than
        // only on the layout pass.
        if (Config.systemType == "-=Sony Ericsson=-") {
            item0Y = 6 + Draw.lineHeight();
            item1Y = 6 + (Draw.lineHeight() * 3);
            item2Y = 6 + (Draw.lineHeight() * 5);
            Draw.drawTitle(g, StringTable.getString(21), PaintCanvas3.canvasImage);
            Draw.drawSoftKeys(g, StringTable.getString(14), true, StringTable.getString(15), true);
        }
        // Rows are redrawn on every paint with only the selected one highlighted, over whatever
        // the layout pass drew.
        this.mode0Active = false;
        this.mode1Active = false;
        this.mode2Active = false;
        if (selectedMode == 0) {
            this.mode0Active = true;
        }
        if (selectedMode == 1) {
            this.mode1Active = true;
        }
        if (selectedMode == 2) {
            this.mode2Active = true;
        }
        Draw.drawItem(g, StringTable.getString(22), 3, item0Y, this.mode0Active);
        Draw.drawItem(g, StringTable.getString(23), 3, item1Y, this.mode1Active);
        Draw.drawItem(g, StringTable.getString(24), 3, item2Y, this.mode2Active);
    }
}
