/*
 * Lets the user set a shadow offset on a full-screen canvas and previews it before returning to
 * the editor. The offset lives in static fields, so it lasts between openings. Keys, held keys and
 * touches all change it, then repaint. Ok sets the shadow command as pending, while cancel sends
 * nothing but keeps whatever offset was reached.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The shadow offset for "Тень" (Shadow): the joystick or 2/4/6/8 move the shadow, and Ok sends
 * "Тень2", where Board.shiftLayer casts it by shiftX, shiftY pixels.
 */
public class ShadowForm extends Canvas {
    /**
     * Both start at 2 and have no bounds: each step adds or takes one, so they can go negative or
     * grow without limit.
     */
    static int shiftX = 2;
    static int shiftY = 2;

    public ShadowForm() {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {
        }
    }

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
        int w = PaintCanvas3.canvasWidth;
        int footerTop = PaintCanvas3.canvasHeight - Draw.lineHeight();
        if (x < w & y < PaintCanvas3.canvasHeight) {
            // In the footer, the left two fifths cancel, while the right fifth and the middle both
            // confirm.
            if (y >= footerTop & x < 2 * w / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
            } else if (y >= footerTop & x > 4 * w / 5) {
                keyPressed(PaintCanvas3.keyNavDown);
            } else if (y >= footerTop) {
                keyPressed(PaintCanvas3.keyFire);
            } else {
                // Above the soft keys, a touch moves the shadow one step toward it from the
                // middle of the screen.
                int dx = x - w / 2;
                int dy = y - PaintCanvas3.canvasHeight / 2;
                // Ties go to the vertical axis. A touch 30 pixels right of and 10 below the middle
                // gives shiftX one more.
                if (Math.abs(dx) > Math.abs(dy)) {
                    shiftX += dx > 0 ? 1 : -1;
                } else {
                    shiftY += dy > 0 ? 1 : -1;
                }
                repaint();
                serviceRepaints();
            }
        }
    }

    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public void keyPressed(int keyCode) {
        int action = Config.translateKey(keyCode);
        // Joystick actions 1, 6, 2 and 5, the digits 2, 8, 4 and 6, and the alternate direction
        // keys each move the shadow one pixel.
        if (action == 1 | keyCode == Canvas.KEY_NUM2 | keyCode == PaintCanvas3.keyAltUp) {
            shiftY--;
        }
        if (action == 6 | keyCode == Canvas.KEY_NUM8 | keyCode == PaintCanvas3.keyAltDown) {
            shiftY++;
        }
        if (action == 2 | keyCode == Canvas.KEY_NUM4 | keyCode == PaintCanvas3.keyAltLeft) {
            shiftX--;
        }
        if (action == 5 | keyCode == Canvas.KEY_NUM6 | keyCode == PaintCanvas3.keyAltRight) {
            shiftX++;
        }
        repaint();
        serviceRepaints();
        // Cancel returns without a command, but any offset changed so far stays in the fields for
        // the next opening.
        if (keyCode == PaintCanvas3.keyNavUp | keyCode == PaintCanvas3.keyCancel) {
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
            return;
        }
        // Ok leaves the offset as it stands and sets the shadow command as pending.
        if (keyCode == PaintCanvas3.keyNavDown | keyCode == PaintCanvas3.keyFire | keyCode == Canvas.KEY_NUM5) {
            PaintCanvas3.pendingCommand = "\u0422\u0435\u043d\u044c2";
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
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
        Draw.drawTitle(g, StringTable.getString(222), PaintCanvas3.canvasImage);
        Draw.drawText(g, StringTable.getString(233), 4, 6 + Draw.lineHeight(), 20, 0, 0, 0, true);
        Draw.drawText(g, "X: " + Integer.toString(shiftX) + "  Y: " + Integer.toString(shiftY), 4, 6 + Draw.lineHeight() * 2, 20, 0, 0, 0, true);
        // A sample square with its shadow, four screen pixels for each pixel of offset.
        int size = Draw.lineHeight() * 2;
        int cx = PaintCanvas3.canvasWidth / 2 - size / 2;
        int cy = PaintCanvas3.canvasHeight / 2 - size / 2;
        // The grey shadow is drawn first and the white square over it, so only the offset part of
        // the shadow shows. An offset of 2 moves it 8 screen pixels.
        g.setColor(96, 96, 96);
        g.fillRect(cx + shiftX * 4, cy + shiftY * 4, size, size);
        g.setColor(255, 255, 255);
        g.fillRect(cx, cy, size, size);
        g.setColor(0, 0, 0);
        g.drawRect(cx, cy, size, size);
        Draw.drawSoftKeys(g, StringTable.getString(14), true, StringTable.getString(15), true);
    }
}
