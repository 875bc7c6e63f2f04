/*
 * Lets the user step a selection through four 16x16 tiles of PaintCanvas3.mainImage with # (next)
 * and * (previous), wrapping within 0 to 3, and leave with the down key. A key press only marks
 * that key as held, so paint draws it pressed; the release makes the step and clears the mark.
 * Paint draws the frame of title, keys and arrows once while firstPaint is set. After that it
 * draws either the held key or the tile preview with its numbered label.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ToggleCanvas extends Canvas implements CommandListener {
    /**
     * True between the press and the release of * or #; while either is set, paint skips the
     * preview.
     */
    boolean starPressed, hashPressed;
    static int selected;
    static int screenWidth, screenHeight;
    /**
     * Cleared after the first full frame; since it is static, a later instance skips the title and
     * arrows unless it is set true again.
     */
    static boolean firstPaint = true;

    public ToggleCanvas() {
        try {
            setFullScreenMode(true);
        }
        catch (Exception e) {
        }
        // Each new instance starts again at the first tile.
        selected = 0;
        try {
            setupCommands();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void paint(Graphics gc) {
        if (KeyMapper.repaintRequested) {
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(gc);
            return;
        }
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            CanvasHelper.resize(getWidth(), getHeight());
        }
        Draw.drawBackground(gc);
        if (firstPaint) {
                Draw.drawTitle(gc, StringTable.getString(290), PaintCanvas3.canvasImage);
Draw.drawSoftKey(gc, "#", screenWidth - 4 - Draw.textWidth("*") * 2, Draw.lineHeight() + 10, screenWidth - 4, Draw.lineHeight() * 3 + 10, false, false);
Draw.drawSoftKey(gc, "*", 4, Draw.lineHeight() + 10, 4 + Draw.textWidth("*") * 2, Draw.lineHeight() * 3 + 10, false, false);
                Draw.drawButton(gc, "<<", 5, Draw.lineHeight() * 3 + 15, 20, 0, 0, 0, true);
                Draw.drawButton(gc, ">>", screenWidth - 5, Draw.lineHeight() * 3 + 15, 24, 0, 0, 0, true);
                Draw.drawSoftKeys(gc, "", true, StringTable.getString(2), true);
            firstPaint = false;
        }
        if (starPressed) {
Draw.drawSoftKey(gc, "*", 4, Draw.lineHeight() + 10, 4 + Draw.textWidth("*") * 2, Draw.lineHeight() * 3 + 10, true, false);
        }
        if (hashPressed) {
Draw.drawSoftKey(gc, "#", screenWidth - 4 - Draw.textWidth("*") * 2, Draw.lineHeight() + 10, screenWidth - 4, Draw.lineHeight() * 3 + 10, true, false);
        }
        if (!starPressed & !hashPressed) {
Draw.drawSoftKey(gc, "#", screenWidth - 4 - Draw.textWidth("*") * 2, Draw.lineHeight() + 10, screenWidth - 4, Draw.lineHeight() * 3 + 10, false, false);
Draw.drawSoftKey(gc, "*", 4, Draw.lineHeight() + 10, 4 + Draw.textWidth("*") * 2, Draw.lineHeight() * 3 + 10, false, false);
            // Centres a 16-pixel tile: height 320 gives startY 152, and width 240 gives startX
            // 112.
            int startY = (screenHeight - 16) / 2;
            int startX = screenWidth / 2 - 8;
            int cX = 0, cY = 0;
            // Tile offsets: 0 gives column 0 row 0, 1 gives column 0 row 1, 2 gives column 1 row
            // 0, and 3 gives column 1 row 1.
            if (selected == 0) {
                cX = 0;
                cY = 0;
            }
            if (selected == 1) {
                cX = 0;
                cY = 1;
            }
            if (selected == 2) {
                cX = 1;
                cY = 0;
            }
            if (selected == 3) {
                cX = 1;
                cY = 1;
            }
            // The clip limits drawing to one tile-sized box, and the image is shifted back by the
            // tile offset so only that tile shows. For selected 3 it is drawn at startX - 16 and
            // startY + 1 - 16. The clip is then widened to the whole screen.
            gc.clipRect(startX, startY, 16, 17);
            gc.drawImage(PaintCanvas3.mainImage, startX - cX * 16, startY + 1 - cY * 16, Graphics.TOP | Graphics.LEFT);
            gc.setClip(0, 0, screenWidth, screenHeight);
            gc.setColor(160, 255, 160);
            gc.drawRect(startX - 1, startY, 17, 17);
            gc.setColor(196, 196, 196);
            // A grey box first covers the label area, then the label is drawn with number selected
            // + 1, which runs from 1 to 4.
            gc.fillRect((screenWidth - Draw.textWidth(StringTable.getString(34) + (selected + 1))) / 2 - 1, Draw.lineHeight() + 10,
            Draw.textWidth(StringTable.getString(34) + (selected + 1)) + 2, Draw.lineHeight() * 2 + 10);
Draw.drawButton(gc, StringTable.getString(34) + (selected + 1), screenWidth / 2, Draw.lineHeight() + 10, 17, 0, 0, 0, true);
        }
    }

    private void setupCommands() throws Exception {
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
    }

    /**
     * Forwards the key code for the touched point; code 2000000 also forces an immediate
     * background-only repaint.
     */
    public void pointerReleased(int x, int y) {
        keyReleased(Draw.keyAt(x, y));
        if (Draw.keyAt(x, y) == 2000000) {
            KeyMapper.repaintRequested = true;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Bottom-line touches send keyNavUp, keyNavDown or keyFire; of these, only keyNavDown is
     * tested, in keyReleased, where it returns to the editor.
     */
    public void pointerPressed(int x, int y) {
        keyPressed(Draw.keyAt(x, y));
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
            int lbLy = PaintCanvas3.canvasHeight - Draw.lineHeight();
            if (y >= lbLy & x < 2 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
                keyReleased(PaintCanvas3.keyNavUp);
            }
            else if (y >= lbLy & x > 4 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavDown);
                keyReleased(PaintCanvas3.keyNavDown);
            }
            else if (y >= lbLy) {
                keyPressed(PaintCanvas3.keyFire);
                keyReleased(PaintCanvas3.keyFire);
            }
        }
    }

    /**
     * Marks the key as held and repaints so it is drawn pressed; the step itself waits for the
     * release.
     */
    public void keyPressed(int key) {
        if (key == Canvas.KEY_POUND) {
            hashPressed = true;
            repaint();
            serviceRepaints();
        }
        if (key == Canvas.KEY_STAR) {
            starPressed = true;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Down returns to the editor with needRedraw set; # steps forward, wrapping 3 to 0, and *
     * steps back, wrapping 0 to 3.
     */
    public void keyReleased(int key) {
        if (key == PaintCanvas3.keyNavDown) {
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
        if (key == Canvas.KEY_POUND) {
            selected++;
            hashPressed = false;
            if (selected > 3) {
                selected = 0;
            }
            repaint();
            serviceRepaints();
        }
        if (key == Canvas.KEY_STAR) {
            selected--;
            starPressed = false;
            if (selected < 0) selected = 3;
            repaint();
            serviceRepaints();
        }
    }
}
