/*
 * Edits a working copy (radius, mask) of the brush shape, loaded from PaintCanvas3.brushRadius and
 * zoomStep on the first paint after a caller raises active. Every key and touch goes through
 * keyPressed, which moves the cell cursor, toggles bits, resizes or applies a template, then
 * repaints before checking for exit. Bit x + y * side of mask is the cell in column x, row y, so a
 * 5x5 shape uses the low 25 bits.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Cursor type ("Тип курсора"): the shape of the editor's cursor, a square of (2r + 1) cells whose
 * cells are the bits of PaintCanvas3.zoomStep, r being PaintCanvas3.brushRadius (0-2), in the
 * order fillBrushDots reads them. '*' and '#' change the size, '0' steps through the templates,
 * and in the editor the joystick moves and 5 turns a cell on or off. Ok keeps the shape (saved
 * with the settings), Cancel leaves the old one.
 */
public class CursorTypeCanvas extends Canvas {
    /** Set by the caller: the next paint starts editing the current shape. */
    static boolean active;
    /**
     * Half the side, 0 to 2, giving sides 1, 3 and 5.
     */
    static int radius;
    static int mask;
    /**
     * cellX and cellY count from the top-left corner, each from 0 to side - 1.
     */
    static int cellX;
    static int cellY;
    static int template;

    public CursorTypeCanvas() {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {
        }
    }

    static int side() {
        return radius * 2 + 1;
    }

    static boolean bit(int x, int y) {
        // The index depends on the current side, so mask must be read with the radius it was built
        // for.
        return ((mask >> (x + y * side())) & 1) == 1;
    }

    /** A new size keeps the cells that lie inside both the old and the new square. */
    static void resize(int newRadius) {
        // Coordinates run from -newRadius to newRadius about the centre; each one is looked up on
        // the old grid and written to the new one. Going from 5x5 to 3x3 drops the outer ring, and
        // going from 3x3 to 5x5 adds a blank one.
        int newMask = 0;
        int newSide = newRadius * 2 + 1;
        for (int y = -newRadius; y <= newRadius; y++) {
            for (int x = -newRadius; x <= newRadius; x++) {
                // bit() is consulted only for cells inside the old square, where the shifted
                // column and row are valid on the old grid.
                if (Math.abs(x) <= radius & Math.abs(y) <= radius && bit(x + radius, y + radius)) {
                    newMask |= 1 << (x + newRadius + (y + newRadius) * newSide);
                }
            }
        }
        radius = newRadius;
        mask = newMask;
        cellX = radius;
        cellY = radius;
    }

    /** Templates: 0 ring with a dot (the default 5x5 cursor), 1 full square, 2 cross, 3 diagonal cross, 4 dot. */
    static void applyTemplate() {
        mask = 0;
        int r = radius;
        for (int y = -r; y <= r; y++) {
            for (int x = -r; x <= r; x++) {
                // d is the squared distance from the centre. For r = 2, the range 4 to 6 lights
                // the 12 cells at distance 2 to about 2.4 plus the centre, leaving the corners (8)
                // and the inner ring (2) off. For r = 1 all 9 cells light up.
                int d = x * x + y * y;
                boolean on = d == 0;
                if (template == 0) {
                    on |= d >= r * r & d <= r * r + r;
                }
                if (template == 1) {
                    on = true;
                }
                if (template == 2) {
                    on |= x == 0 | y == 0;
                }
                if (template == 3) {
                    on |= x == y | x == -y;
                }
                if (on) {
                    mask |= 1 << (x + r + (y + r) * side());
                }
            }
        }
    }

    static int cellSize() {
        // The size fits a 5x5 grid whatever the current size: six line heights come off the height
        // and 10 pixels off the width, capped at 16. At 240x320 with 16-pixel lines: (320-96)/5 =
        // 44, (240-10)/5 = 46, so 16.
        int size = (PaintCanvas3.canvasHeight - Draw.lineHeight() * 6) / 5;
        if (size > (PaintCanvas3.canvasWidth - 10) / 5) {
            size = (PaintCanvas3.canvasWidth - 10) / 5;
        }
        if (size > 16) {
            size = 16;
        }
        return size;
    }

    static int gridLeft() {
        return PaintCanvas3.canvasWidth / 2 - side() * cellSize() / 2;
    }

    static int gridTop() {
        return 6 + Draw.lineHeight() * 4;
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
            if (y >= footerTop & x < 2 * w / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
            } else if (y >= footerTop & x > 4 * w / 5) {
                keyPressed(PaintCanvas3.keyNavDown);
            } else if (y >= footerTop) {
                // The middle of the bar sends keyFire, which here toggles the cursor cell instead
                // of accepting.
                keyPressed(PaintCanvas3.keyFire);
            } else if (x >= gridLeft() & y >= gridTop() & x < gridLeft() + side() * cellSize() & y < gridTop() + side() * cellSize()) {
                // A touch on a cell moves there and turns it on or off.
                cellX = (x - gridLeft()) / cellSize();
                cellY = (y - gridTop()) / cellSize();
                // 53 is the code of KEY_NUM5, which toggles the cell just moved to.
                keyPressed(53);
            } else if (y < gridTop()) {
                // Above the grid: the size line steps the size, the template line the template.
                keyPressed(y < 6 + Draw.lineHeight() * 2 ? 35 : 48);
            }
        }
    }

    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public void keyPressed(int keyCode) {
        int action = Config.translateKey(keyCode);
        if (action == 1 | keyCode == Canvas.KEY_NUM2) {
            // Adding side() - 1 before the modulo steps back with a wrap, so 0 goes to side - 1.
            cellY = (cellY + side() - 1) % side();
        }
        if (action == 6 | keyCode == Canvas.KEY_NUM8) {
            cellY = (cellY + 1) % side();
        }
        if (action == 2 | keyCode == Canvas.KEY_NUM4) {
            cellX = (cellX + side() - 1) % side();
        }
        if (action == 5 | keyCode == Canvas.KEY_NUM6) {
            cellX = (cellX + 1) % side();
        }
        if (action == 8 | keyCode == Canvas.KEY_NUM5 | keyCode == PaintCanvas3.keyFire) {
            mask ^= 1 << (cellX + cellY * side());
        }
        if (keyCode == Canvas.KEY_STAR) {
            // (radius + 2) % 3 shrinks with a wrap, so 0 goes to 2; '#' grows the same way, 2
            // going to 0.
            resize((radius + 2) % 3);
        }
        if (keyCode == Canvas.KEY_POUND) {
            resize((radius + 1) % 3);
        }
        if (keyCode == Canvas.KEY_NUM0) {
            template = (template + 1) % 5;
            // A template replaces the whole mask at the current size, so hand edits are lost.
            applyTemplate();
        }
        // The repaint comes before the exit checks, so every key's change is drawn, even on the
        // key that leaves.
        repaint();
        serviceRepaints();
        if (keyCode == PaintCanvas3.keyNavUp | keyCode == PaintCanvas3.keyCancel) {
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
            return;
        }
        if (keyCode == PaintCanvas3.keyNavDown) {
            // The radius always fits the byte, since it is 0 to 2.
            PaintCanvas3.brushRadius = (byte) radius;
            PaintCanvas3.zoomStep = mask;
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
        if (active) {
            active = false;
            radius = PaintCanvas3.brushRadius;
            mask = PaintCanvas3.zoomStep;
            cellX = radius;
            cellY = radius;
        }
        Draw.drawBackground(g);
        int h = Draw.lineHeight();
        Draw.drawTitle(g, StringTable.getString(580), PaintCanvas3.canvasImage);
        Draw.drawText(g, StringTable.getString(581) + ": " + Integer.toString(side()) + "x" + Integer.toString(side()), 4, 6 + h, 20, 0, 0, 0, true);
        Draw.drawText(g, StringTable.getString(583), 4, 6 + h * 2, 20, 0, 0, 0, true);
        Draw.drawText(g, StringTable.getString(582) + ":", 4, 6 + h * 3, 20, 0, 0, 0, true);
        int c = cellSize();
        int left = gridLeft();
        int top = gridTop();
        for (int y = 0; y < side(); y++) {
            for (int x = 0; x < side(); x++) {
                // Set cells are black and clear ones white, each framed in light blue; the red
                // frame sits one pixel outside the cursor cell.
                if (bit(x, y)) {
                    g.setColor(0, 0, 0);
                } else {
                    g.setColor(255, 255, 255);
                }
                g.fillRect(left + x * c, top + y * c, c, c);
                g.setColor(160, 160, 255);
                g.drawRect(left + x * c, top + y * c, c, c);
            }
        }
        g.setColor(255, 0, 0);
        g.drawRect(left + cellX * c - 1, top + cellY * c - 1, c + 2, c + 2);
        Draw.drawSoftKeys(g, StringTable.getString(14), true, StringTable.getString(15), true);
    }
}
