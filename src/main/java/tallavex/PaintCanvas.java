/*
 * Lets the user mark a rectangle on PaintCanvas3.mainImage by moving a cursor with keys or taps
 * and fixing two corners. The cursor is held in view coordinates and scrollX/scrollY shift the
 * view over the image, so an image position is cursor plus scroll. keyPressed moves the cursor
 * without bounds, and paint then wraps or scrolls it back into range. Held keys are replayed by a
 * Timer whose task acts only after paint sets repeatPending, so each repeat waits for the previous
 * frame, and the step grows the longer the key is held. Leaving the canvas stores the ordered
 * rectangle in PaintCanvas3's mask fields.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class PaintCanvas extends Canvas implements CommandListener {
    /**
     * One-shot flag: paint draws the marker once and then clears it.
     */
    static boolean showCrosshair = false;
    static int repeatCount = 0;
    static boolean keyHeld = false;
    /**
     * Pixels moved per key press: 1 normally, and from 1 to 20 while repeating.
     */
    static int moveStep;
    /**
     * Cursor in view coordinates, within 0..visibleWidth-1 and 0..visibleHeight-1 once paint has
     * wrapped it; keyPressed may leave it out of range until then.
     */
    static int cursorX;
    static int cursorY;
    /**
     * Offset of the view into the image; cursor plus scroll gives the image pixel.
     */
    static int scrollX;
    static int scrollY;
    /**
     * 0 when no corner is pending, and 1 after the first corner is fixed and before the second.
     */
    static int selectionState;
    /**
     * Selection corners in image coordinates, inclusive, and not necessarily ordered until
     * normalizeSelection runs.
     */
    static int selStartX;
    static int selEndX;
    static int selStartY;
    static int selEndY;
    /**
     * Size of the image window on screen: the smaller of the image dimension and the canvas
     * dimension.
     */
    static int visibleHeight;
    static int visibleWidth;
    /**
     * Static, so shared by every instance; in this file, only a size change sets it again after
     * the first paint has cleared it.
     */
    static boolean layoutDirty = true;
    static boolean showInfo = true;
    Timer repeatTimer;
    KeyRepeatTask repeatTask;
    static int repeatKey = 0;
    /**
     * Set at the end of each paint and cleared by the timer task, so the task moves the cursor at
     * most once per painted frame.
     */
    static boolean repeatPending = false;
    /**
     * True while a repeat timer is scheduled; it stops keyRepeated from starting a second one.
     */
    static boolean repeating = false;
    /**
     * Counts the timer ticks that found a newly painted frame; it drives the hold delay in the
     * task and the speed-up in keyPressed.
     */
    static int repeatTicks;

    public PaintCanvas() {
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
     * Orders the corners and writes them to PaintCanvas3 as an origin plus an inclusive size:
     * start (10,4) and end (3,8) give origin (3,4) and size 8x5. paint's layout pass turns these
     * fields back into corners.
     */
    public void normalizeSelection() {
        if (selEndX < selStartX) {
            int tmp = selEndX;
            selEndX = selStartX;
            selStartX = tmp;
        }
        if (selEndY < selStartY) {
            int tmp = selEndY;
            selEndY = selStartY;
            selStartY = tmp;
        }
        PaintCanvas3.maskOriginX = selStartX;
        PaintCanvas3.maskOriginY = selStartY;
        PaintCanvas3.maskWidth = (selEndX - selStartX) + 1;
        PaintCanvas3.maskHeight = (selEndY - selStartY) + 1;
    }

    /**
     * Starts auto-repeat for a key if none is running: the press takes effect at once, and a 100
     * ms timer then replays it. keyPressed may stop the repeat itself (the navigation keys call
     * keyReleased), which cancels the timer and sets it to null, so scheduling is skipped in that
     * case.
     */
    public void keyRepeated(int keyCode) {
        if (!repeating) {
            repeatKey = keyCode;
            repeating = true;
            repeatTimer = new Timer();
            repeatTask = new KeyRepeatTask(this);
            repeatTicks = 0;
            keyPressed(repeatKey);
            if (repeating) {
                repeatTimer.schedule(repeatTask, 100L, 100L);
            }
        }
    }

    /**
     * Runs on the timer thread every 100 ms but acts only on ticks after paint has set
     * repeatPending. With holdEnabled, ticks 1 to repeatLimit-1 only re-arm the flag and do not
     * move the cursor, which gives a delay: with repeatLimit 5, the first move comes on tick 5.
     * Otherwise each armed tick replays the key, and the paint that follows re-arms the flag.
     */
    static class KeyRepeatTask extends TimerTask {
        private final PaintCanvas outer;

        KeyRepeatTask(PaintCanvas owner) {
            this.outer = owner;
        }

        public void run() {
            if (PaintCanvas.repeatPending) {
                PaintCanvas.repeatPending = false;
                PaintCanvas.repeatTicks++;
                if (PaintCanvas3.holdEnabled & PaintCanvas.repeatTicks > 0 & PaintCanvas.repeatTicks < PaintCanvas3.repeatLimit) {
                    PaintCanvas.repeatPending = true;
                } else {
                    this.outer.keyPressed(PaintCanvas.repeatKey);
                }
            }
        }
    }

    /**
     * Touches the timer only while a repeat is running; exceptions from cancel are ignored, and
     * the timer is dropped so that a later keyRepeated builds a new one.
     */
    public void stopRepeat() {
        keyHeld = false;
        if (repeating) {
            try {
                repeatTimer.cancel();
            } catch (Exception e) {
            }
            repeatTimer = null;
            repeating = false;
        }
    }

    /**
     * Any release, whatever the key, ends auto-repeat.
     */
    public void keyReleased(int keyCode) {
        stopRepeat();
    }

    /**
     * When keyAt reports 2000000, the next paint draws only the background.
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
     * Keys other than the two navigation keys go through keyRepeated, so holding the touch key
     * keeps the cursor moving until pointerReleased; the navigation keys are pressed only once.
     * The footer then maps the left two fifths, the right fifth and the middle to keyNavUp,
     * keyNavDown and keyFire.
     */
    public void pointerPressed(int x, int y) {
        int key = Draw.keyAt(x, y);
        if (key != PaintCanvas3.keyNavUp & key != PaintCanvas3.keyNavDown) {
            keyRepeated(key);
        } else {
            keyPressed(key);
        }
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
            int footerTop = PaintCanvas3.canvasHeight - Draw.lineHeight();
            if (y >= footerTop & x < (2 * PaintCanvas3.canvasWidth) / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
                keyReleased(PaintCanvas3.keyNavUp);
            } else if (y >= footerTop & x > (4 * PaintCanvas3.canvasWidth) / 5) {
                keyPressed(PaintCanvas3.keyNavDown);
                keyReleased(PaintCanvas3.keyNavDown);
            } else if (y >= footerTop) {
                keyPressed(PaintCanvas3.keyFire);
                keyReleased(PaintCanvas3.keyFire);
            }
        }
    }

    public void keyPressed(int keyCode) {
        if (keyHeld) {
            repeatCount++;
        } else {
            repeatCount = 0;
        }
        if (repeating) {
            // While repeating, the step rises by one every three ticks past repeatLimit and is
            // clamped to 1..20. With repeatLimit 10, tick 16 gives 6/3+1 = 3, and tick 8 gives 0+1
            // = 1 because integer division truncates toward zero; at the cap the ticks drop to 60,
            // so the next step is (61-10)/3+1 = 18.
            moveStep = ((repeatTicks - PaintCanvas3.repeatLimit) / 3) + 1;
            if (moveStep < 1) {
                moveStep = 1;
            }
            if (moveStep > 20) {
                moveStep = 20;
                repeatTicks = 60;
            }
        } else {
            moveStep = 1;
        }
        if (keyCode == PaintCanvas3.keyToggleStroke) {
            showInfo = !showInfo;
            repaint();
            serviceRepaints();
        }
        // Translated codes 5 and 2 move the cursor right and left, and 6 and 1 move it down and
        // up; no bounds are checked here because paint wraps and scrolls the cursor.
        if (Config.translateKey(keyCode) == 5) {
            cursorX += moveStep;
            repaint();
            serviceRepaints();
        }
        if (Config.translateKey(keyCode) == 2) {
            cursorX -= moveStep;
            repaint();
            serviceRepaints();
        }
        if (Config.translateKey(keyCode) == 6) {
            cursorY += moveStep;
            repaint();
            serviceRepaints();
        }
        if (Config.translateKey(keyCode) == 1) {
            cursorY -= moveStep;
            repaint();
            serviceRepaints();
        }
        // Digit keys 1, 3, 7 and 9 move the cursor diagonally
        if (keyCode == Canvas.KEY_NUM1) {
            cursorX -= moveStep;
            cursorY -= moveStep;
            repaint();
            serviceRepaints();
        }
        if (keyCode == Canvas.KEY_NUM3) {
            cursorX += moveStep;
            cursorY -= moveStep;
            repaint();
            serviceRepaints();
        }
        if (keyCode == Canvas.KEY_NUM7) {
            cursorX -= moveStep;
            cursorY += moveStep;
            repaint();
            serviceRepaints();
        }
        if (keyCode == Canvas.KEY_NUM9) {
            cursorX += moveStep;
            cursorY += moveStep;
            repaint();
            serviceRepaints();
        }
        // Key 5 alternately fixes the first and the second selection corner
        if (keyCode == Canvas.KEY_NUM5) {
            if (selectionState == 0) {
                selectionState = 1;
                // Corners are stored in image coordinates so they stay in place when the view
                // scrolls.
                selStartX = cursorX + scrollX;
                selStartY = cursorY + scrollY;
                repaint();
                serviceRepaints();
            } else {
                selectionState = 0;
                selEndX = cursorX + scrollX;
                selEndY = cursorY + scrollY;
                repaint();
                serviceRepaints();
            }
        }
        if (keyCode == PaintCanvas3.keyNavUp) {
            // Stops any repeat first; a pending first corner is closed at the cursor, so leaving
            // always gives a complete rectangle.
            keyReleased(0);
            if (selectionState == 1) {
                selEndX = cursorX + scrollX;
                selEndY = cursorY + scrollY;
            }
            normalizeSelection();
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
        if (keyCode == PaintCanvas3.keyNavDown) {
            keyReleased(0);
            if (selectionState == 1) {
                selEndX = cursorX + scrollX;
                selEndY = cursorY + scrollY;
            }
            normalizeSelection();
            // Opens the editor on tab 2 and returns at once, skipping the remaining key checks.
            PaintEditorCanvas.tabIndex = 2;
            PaintCanvas3.showScreen(new PaintEditorCanvas());
            return;
        }
        // '#' briefly marks the cursor position
        if (keyCode == Canvas.KEY_POUND) {
            showCrosshair = true;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Formats the top-left corner of the rectangle spanned by the two points, adding
     * PaintCanvas3.originFlag to each coordinate.
     */
    public String formatMinCorner(int sx, int sy, int ex, int ey) {
        int x1, x2, y1, y2;
        if (sx <= ex) {
            x1 = sx;
            x2 = ex;
        } else {
            x1 = ex;
            x2 = sx;
        }
        if (sy <= ey) {
            y1 = sy;
            y2 = ey;
        } else {
            y1 = ey;
            y2 = sy;
        }
        return Integer.toString(x1 + PaintCanvas3.originFlag) + "," + Integer.toString(y1 + PaintCanvas3.originFlag);
    }

    /**
     * Same ordering as formatMinCorner, but formats the bottom-right corner.
     */
    public String formatMaxCorner(int sx, int sy, int ex, int ey) {
        int x1, x2, y1, y2;
        if (sx <= ex) {
            x1 = sx;
            x2 = ex;
        } else {
            x1 = ex;
            x2 = sx;
        }
        if (sy <= ey) {
            y1 = sy;
            y2 = ey;
        } else {
            y1 = ey;
            y2 = sy;
        }
        return Integer.toString(x2 + PaintCanvas3.originFlag) + "," + Integer.toString(y2 + PaintCanvas3.originFlag);
    }

    /**
     * Inclusive width and height: corners (3,4) and (10,8) give "8x5".
     */
    public String formatSize(int sx, int sy, int ex, int ey) {
        int x1, x2, y1, y2;
        if (sx <= ex) {
            x1 = sx;
            x2 = ex;
        } else {
            x1 = ex;
            x2 = sx;
        }
        if (sy <= ey) {
            y1 = sy;
            y2 = ey;
        } else {
            y1 = ey;
            y2 = sy;
        }
        return Integer.toString((x2 - x1) + 1) + "x" + Integer.toString((y2 - y1) + 1);
    }

    /**
     * Outlines the inclusive rectangle one pixel outside it, in view coordinates found by
     * subtracting the scroll. drawRect covers width+1 pixels, so a width of (x2-x1)+2 starting at
     * x1-1 ends at x2+1. A solid yellow pass is overdrawn by a dotted blue one, and the stroke is
     * then set back to solid.
     */
    public void drawSelection(Graphics gg, int sx, int sy, int ex, int ey) {
        int x1, x2, y1, y2;
        if (sx <= ex) {
            x1 = sx;
            x2 = ex;
        } else {
            x1 = ex;
            x2 = sx;
        }
        if (sy <= ey) {
            y1 = sy;
            y2 = ey;
        } else {
            y1 = ey;
            y2 = sy;
        }
        gg.setColor(255, 255, 0);
        gg.drawRect((x1 - 1) - scrollX, (y1 - 1) - scrollY, (x2 - x1) + 2, (y2 - y1) + 2);
        gg.setColor(0, 0, 255);
        gg.setStrokeStyle(1);
        gg.drawRect((x1 - 1) - scrollX, (y1 - 1) - scrollY, (x2 - x1) + 2, (y2 - y1) + 2);
        gg.setStrokeStyle(0);
    }

    protected void paint(Graphics g) {
        if (KeyMapper.repaintRequested) {
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(g);
            return;
        }
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            CanvasHelper.resize(getWidth(), getHeight());
            layoutDirty = true;
        }
        // Layout pass: cancels any repeat, places the cursor at PaintCanvas3's cursorCol/cursorRow
        // plus originX/originY with no scroll, and rebuilds the corners from the mask fields,
        // reversing normalizeSelection.
        if (layoutDirty) {
            layoutDirty = false;
            stopRepeat();
            cursorX = PaintCanvas3.cursorCol + PaintCanvas3.originX;
            cursorY = PaintCanvas3.cursorRow + PaintCanvas3.originY;
            scrollX = 0;
            scrollY = 0;
            selectionState = 0;
            selStartX = PaintCanvas3.maskOriginX;
            selStartY = PaintCanvas3.maskOriginY;
            selEndX = (PaintCanvas3.maskWidth + selStartX) - 1;
            selEndY = (PaintCanvas3.maskHeight + selStartY) - 1;
            // colCount below canvasWidth + 1 means the image fits, so the window takes the image
            // width; otherwise it takes the canvas width.
            if (PaintCanvas3.colCount < PaintCanvas3.canvasWidth + 1) {
                visibleWidth = PaintCanvas3.colCount;
            } else {
                visibleWidth = PaintCanvas3.canvasWidth;
            }
            if (PaintCanvas3.gridCols < PaintCanvas3.canvasHeight + 1) {
                visibleHeight = PaintCanvas3.gridCols;
            } else {
                visibleHeight = PaintCanvas3.canvasHeight;
            }
        }
        // Moving left past image column 0 wraps to the last column: colCount 200 and visibleWidth
        // 120 give cursorX 119 and scrollX 80, which is image column 199. Otherwise the view
        // scrolls left by the overshoot.
        if (cursorX < 0) {
            if (scrollX + cursorX < 0) {
                cursorX = visibleWidth - 1;
                scrollX = (PaintCanvas3.colCount - cursorX) - 1;
            } else {
                scrollX += cursorX;
                cursorX = 0;
            }
        }
        // Moving right past the last image column wraps to 0 with no scroll; otherwise the view
        // scrolls so the cursor sits on the last visible column, e.g. visibleWidth 120, scrollX 0
        // and cursorX 121 give scrollX 2 and cursorX 119.
        if (cursorX > visibleWidth - 1) {
            if (cursorX > (PaintCanvas3.colCount - 1) - scrollX) {
                cursorX = 0;
                scrollX = 0;
            } else {
                scrollX = (scrollX + cursorX) - (visibleWidth - 1);
                cursorX = visibleWidth - 1;
            }
        }
        // Vertical handling mirrors the horizontal one, with gridCols as the image height and
        // visibleHeight as the window.
        if (cursorY < 0) {
            if (scrollY + cursorY < 0) {
                cursorY = visibleHeight - 1;
                scrollY = (PaintCanvas3.gridCols - cursorY) - 1;
            } else {
                scrollY += cursorY;
                cursorY = 0;
            }
        }
        if (cursorY > visibleHeight - 1) {
            if (cursorY > (PaintCanvas3.gridCols - 1) - scrollY) {
                cursorY = 0;
                scrollY = 0;
            } else {
                scrollY = (scrollY + cursorY) - (visibleHeight - 1);
                cursorY = visibleHeight - 1;
            }
        }
        g.setColor(196, 196, 196);
        g.fillRect(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
        // The image and the guides are clipped to the window; the clip is widened again before the
        // selection and the overlay are drawn.
        g.clipRect(0, 0, visibleWidth, visibleHeight);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; drawing at minus the scroll puts image pixel
        // (scrollX, scrollY) at the window's corner.
        g.drawImage(PaintCanvas3.mainImage, 0 - scrollX, 0 - scrollY, 20);
        CanvasHelper.drawGuides(g, 0, 0, visibleWidth, visibleHeight, scrollX, scrollY, 1);
        g.setClip(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
        // With no corner pending, the stored rectangle is drawn along with a cursor dot whose
        // colour is chosen from the pixel under the cursor; while a corner is pending, the
        // rectangle stretches to the cursor's image position.
        if (selectionState == 0) {
            drawSelection(g, selStartX, selStartY, selEndX, selEndY);
            g.setColor(PaintCanvas3.contrastColor(PaintCanvas3.getPixel(cursorX, cursorY)));
            PaintCanvas3.fillBrushDots(g, cursorX, cursorY, 1);
        } else {
            drawSelection(g, selStartX, selStartY, cursorX + scrollX, cursorY + scrollY);
        }
        // Under a centred title (anchor 17, HCENTER | TOP), right-aligned lines (anchor 24, RIGHT
        // | TOP) show the min corner, the max corner, the size and the cursor position; while a
        // corner is pending, they follow the cursor.
        if (showInfo) {
            Draw.drawText(g, StringTable.getString(232), PaintCanvas3.canvasWidth / 2, 2, 17, 0, 0, 0, true);
            int endX;
            int endY;
            if (selectionState == 0) {
                endX = selEndX;
                endY = selEndY;
            } else {
                endX = cursorX + scrollX;
                endY = cursorY + scrollY;
            }
            Draw.drawText(g, formatMinCorner(selStartX, selStartY, endX, endY), PaintCanvas3.canvasWidth - 5, 2 + Draw.lineHeight(), 24, 0, 0, 0, true);
            Draw.drawText(g, formatMaxCorner(selStartX, selStartY, endX, endY), PaintCanvas3.canvasWidth - 5, 2 + (Draw.lineHeight() * 2), 24, 0, 0, 0, true);
            Draw.drawText(g, formatSize(selStartX, selStartY, endX, endY), PaintCanvas3.canvasWidth - 5, 2 + (Draw.lineHeight() * 3), 24, 0, 0, 0, true);
            Draw.drawText(g, Integer.toString((cursorX + scrollX) + PaintCanvas3.originFlag) + ":" + Integer.toString((cursorY + scrollY) + PaintCanvas3.originFlag), PaintCanvas3.canvasWidth - 5, 2 + (Draw.lineHeight() * 4), 24, 0, 0, 0, true);
            Draw.drawSoftKeys(g, StringTable.getString(190), true, StringTable.getString(15), true);
        }
        // Concentric squares around the cursor, from 1 to 6 pixels out, drawn for one frame only.
        if (showCrosshair) {
            showCrosshair = false;
            g.setColor(255, 0, 0);
            g.drawRect(cursorX - 2, cursorY - 2, 4, 4);
            g.setColor(0, 255, 0);
            g.drawRect(cursorX - 4, cursorY - 4, 8, 8);
            g.setColor(0, 0, 255);
            g.drawRect(cursorX - 6, cursorY - 6, 12, 12);
            g.setColor(0, 0, 0);
            g.drawRect(cursorX - 1, cursorY - 1, 2, 2);
            g.drawRect(cursorX - 3, cursorY - 3, 6, 6);
            g.drawRect(cursorX - 5, cursorY - 5, 10, 10);
        }
        Draw.drawBackground(g);
        // Arms the repeat task for its next tick; until a frame has been painted, timer ticks do
        // nothing.
        repeatPending = true;
    }
}
