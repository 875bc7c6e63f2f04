package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Width and height, for mode 1 a new picture, 2 the canvas size, 3 the raster size, 4 the size an
 * image takes when it is converted to a 24-bit BMP ("???->BMP24"), 6 the size of a photo. Ok
 * leaves the size in width and height: modes 1-3 set PaintCanvas3.fileActionPending, where the
 * editor makes the picture (createImage) or runs Board operation 26 or 27; mode 4 sends
 * "??? -> BMP4" and mode 6 "Фото(MIDP2)2". Modes 1-3 and 6 keep within the picture's size limit
 * (sizeLimitW x sizeLimitH, "Pic's MAX-size"). In modes 4 and 6 importMode (Auto) keeps the
 * image's or camera's own size instead.
 */
public class SizeForm extends Canvas {
    static int mode;
    static boolean importMode;
    static int width = 1;
    static int height = 1;
    /** Row with the cursor: 0 width, 1 height, 2 Auto or Try2set (modes 4 and 6). */
    static int row;
    /** A digit typed after moving to a row starts a new number. */
    static boolean typing;

    /**
     * Each opening starts on the width row with no number being typed. The start size is the
     * loaded image's in mode 4, the limit in mode 6, and colCount by gridCols otherwise.
     */
    public SizeForm() {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {
        }
        row = 0;
        typing = false;
        if (mode == 4) {
            width = PaintCanvas3.loadedImageWidth;
            height = PaintCanvas3.loadedImageHeight;
        } else if (mode == 6) {
            width = PaintCanvas3.sizeLimitW;
            height = PaintCanvas3.sizeLimitH;
        } else {
            width = PaintCanvas3.colCount;
            height = PaintCanvas3.gridCols;
        }
    }

    /**
     * Only modes 4 and 6 have the Auto/Try2set row.
     */
    static int rows() {
        if (mode == 4 | mode == 6) {
            return 3;
        }
        return 2;
    }

    /**
     * Mode 4 is held only to four digits, not to the picture's limit.
     */
    static int maxWidth() {
        if (mode == 4) {
            return 9999;
        }
        return PaintCanvas3.sizeLimitW;
    }

    static int maxHeight() {
        if (mode == 4) {
            return 9999;
        }
        return PaintCanvas3.sizeLimitH;
    }

    /**
     * Rows are two lines apart, starting two lines plus 6 below the top. With lineHeight 12, rows
     * 0 to 2 start at 30, 54 and 78.
     */
    static int rowY(int i) {
        return 6 + Draw.lineHeight() * (2 + 2 * i);
    }

    /** Adds d to the value of the cursor's row, within 1 and the limit. */
    static void step(int d) {
        // On row 2, any step, up or down, flips Auto/Try2set.
        typing = false;
        if (row == 2) {
            importMode = !importMode;
        }
        if (row == 0) {
            width = Math.min(Math.max(width + d, 1), maxWidth());
        }
        if (row == 1) {
            height = Math.min(Math.max(height + d, 1), maxHeight());
        }
    }

    /** Typing a digit appends it; a number over the limit starts again from the digit. */
    static int type(int value, int digit, int max) {
        if (!typing) {
            typing = true;
            return digit;
        }
        value = value * 10 + digit;
        if (value > max) {
            value = digit;
        }
        return value;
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
                keyPressed(PaintCanvas3.keyFire);
            } else if (y >= rowY(0) & y < rowY(rows())) {
                // A touch picks the row, and lowers or raises its value in the left or right half.
                row = (y - rowY(0)) / (Draw.lineHeight() * 2);
                step(x < w / 2 ? -1 : 1);
                repaint();
                serviceRepaints();
            }
        }
    }

    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public void keyPressed(int keyCode) {
        // Digits type the number, so they are not taken as joystick directions here.
        int action = 0;
        // MIDP digit key codes are the characters '0' to '9', so this range test finds them.
        if (keyCode < Canvas.KEY_NUM0 | keyCode > Canvas.KEY_NUM9) {
            action = Config.translateKey(keyCode);
        }
        if (action == 1) {
            // Moving up from the first row wraps to the last.
            row = (row + rows() - 1) % rows();
            typing = false;
        }
        if (action == 6) {
            row = (row + 1) % rows();
            typing = false;
        }
        if (action == 2 | keyCode == Canvas.KEY_STAR | keyCode == PaintCanvas3.keyAltLeft) {
            step(-1);
        }
        if (action == 5 | keyCode == Canvas.KEY_POUND | keyCode == PaintCanvas3.keyAltRight) {
            step(1);
        }
        if (keyCode >= Canvas.KEY_NUM0 & keyCode <= Canvas.KEY_NUM9) {
            // Digits on row 2 change nothing.
            if (row == 0) {
                width = type(width, keyCode - Canvas.KEY_NUM0, maxWidth());
            }
            if (row == 1) {
                height = type(height, keyCode - Canvas.KEY_NUM0, maxHeight());
            }
        }
        repaint();
        serviceRepaints();
        // Cancel leaves width, height and importMode as edited; only the pending action is
        // skipped.
        if (keyCode == PaintCanvas3.keyNavUp | keyCode == PaintCanvas3.keyCancel) {
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
            return;
        }
        if (keyCode == PaintCanvas3.keyNavDown | keyCode == PaintCanvas3.keyFire) {
            // A typed 0 counts as 1.
            width = Math.max(width, 1);
            height = Math.max(height, 1);
            // In mode 4, Auto discards the typed size. Mode 6 keeps it, and PhotoCanvas reads
            // importMode itself.
            if (mode == 4 & importMode) {
                width = PaintCanvas3.loadedImageWidth;
                height = PaintCanvas3.loadedImageHeight;
            }
            // Modes 1 to 3 only raise the flag; the size waits in width and height.
            if (mode < 4) {
                PaintCanvas3.fileActionPending = true;
            }
            if (mode == 4) {
                PaintCanvas3.pendingCommand = "??? -> BMP4";
            }
            if (mode == 6) {
                PaintCanvas3.pendingCommand = "\u0424\u043e\u0442\u043e(MIDP2)2";
            }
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
        String title = "";
        if (mode == 1) {
            title = StringTable.getString(16);
        }
        if (mode == 2) {
            title = StringTable.getString(17);
        }
        if (mode == 3) {
            title = StringTable.getString(18);
        }
        if (mode == 4) {
            title = StringTable.getString(401);
        }
        if (mode == 6) {
            title = StringTable.getString(576);
        }
        Draw.drawTitle(g, title, PaintCanvas3.canvasImage);
        Draw.drawItem(g, StringTable.getString(19) + ": " + Integer.toString(width), 3, rowY(0), row == 0);
        Draw.drawItem(g, StringTable.getString(20) + ": " + Integer.toString(height), 3, rowY(1), row == 1);
        if (rows() == 3) {
            Draw.drawItem(g, StringTable.getString(581) + ": " + StringTable.getString(importMode ? 577 : 578), 3, rowY(2), row == 2);
        }
        // The limit line is left out in mode 4, whose limit is only 9999.
        if (mode != 4) {
            Draw.drawText(g, StringTable.getString(566) + ": " + Integer.toString(maxWidth()) + "x" + Integer.toString(maxHeight()),
                    4, PaintCanvas3.canvasHeight - Draw.lineHeight() * 2 - 4, 20, 0, 0, 0, true);
        }
        Draw.drawSoftKeys(g, StringTable.getString(14), true, StringTable.getString(15), true);
    }
}
