/*
 * Shows a 256-entry colour chooser for a paint screen and lets the user set a foreground and a
 * background colour. In grid mode both colours are cells of a 16 by 16 palette and are moved with
 * the digit keys or picked by touch. In slider mode each colour comes from a hue, brightness or
 * grey slider and is turned into an index through CanvasHelper.mapColor. Almost all state is
 * static and shared by the key handlers, the repeat timer and paint(): keyPressed changes indices
 * or slider values and then repaints. paint() sets frameReady, which lets the next repeat tick
 * run. Confirming copies the pair into PaintCanvas3.colorIndex and altColor and returns to the
 * paint screen.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Also acts as its own CommandListener so that setCommandListener has a target.
 */
public class ColorPickerCanvas extends Canvas implements CommandListener {
    /**
     * needsRedraw asks paint() for a full redraw of title and grid or gradients; paint clears it
     * once it has drawn them.
     */
    static boolean needsRedraw, suppressRepeat = false;
    static int spareValue = 0;
    /**
     * colIndex and rowIndex are shared loop counters for paint(); gridOriginX is the left pixel of
     * the grid, worked out again on each full redraw.
     */
    static int colIndex, rowIndex, gridOriginX;
    /**
     * prevFgCell and prevBgCell hold the cells whose highlight frames paint() must paint over in
     * grey after a move.
     */
    static int prevFgCell, prevBgCell, lastKeyCode, sliderWidth, gradientHeight;
    /**
     * Indices are palette positions 0..255, row-major with 16 per row, so 0x0 is the top-left cell
     * and 0xff the bottom-right; the saved pair is restored when slider mode is left.
     */
    static int foregroundIndex = 0x0, backgroundIndex = 0xff, savedForeground = 0x0, savedBackground = 0xff;
    static boolean foregroundActive;
    static String modeLabel = "";
    /**
     * One flag per palette index; it must hold at least 256 entries before showUsedColors is
     * turned on, because paint() indexes it by pixel value and by cell.
     */
    static boolean[] usedColors;
    /**
     * Amount each slider key changes a slider value: 1 for a single press, then 5 or 10 while the
     * key is held.
     */
    static int stepSize = 1;
    static boolean showUsedColors = false;
    /**
     * initialized set to false makes the next full grid redraw keep foregroundActive instead of
     * resetting it to true; gradientDirty asks for the two middle brightness rows to be drawn
     * again.
     */
    static boolean sliderMode, initialized = true, gradientDirty = false;
    static Image bgImage;
    /**
     * Slider values run 0..255. Slider 1 is the hue position, slider 2 the brightness and slider 3
     * a grey level; a group of 0 builds the colour from sliders 1 and 2 and a group of 1 from
     * slider 3 only.
     */
    static int fgSlider1 = 0, fgSlider2 = 0, fgSlider3 = 0, fgSliderGroup = 0, bgSlider1 = 0, bgSlider2 = 0, bgSlider3 = 0, bgSliderGroup = 0;
    /**
     * red, green and blue are the output of setRgbFromPosition and are read by callers right after
     * the call; the saved trio keeps the background hue while the foreground hue is computed.
     */
    static int red, green, blue, savedRed, savedGreen, savedBlue;
    /**
     * Displayable that was current when the editor was opened with keyNavUp.
     */
    static Displayable previousDisplay = null;
    /**
     * Components of the last paletteIndexToColor call, left behind as a side effect.
     */
    static int spareIndex, cellRow, cellCol, cellShade;
    /**
     * Exists only while a key is held; stopKeyRepeat cancels it and sets it to null.
     */
    Timer repeatTimer;
    KeyRepeatTask repeatTask;
    static int repeatKeyCode = 0;
    /**
     * frameReady is set at the end of each paint and cleared by each repeat tick, so held keys
     * never step faster than frames are drawn; keyHeld stops a second timer from being started.
     */
    static boolean frameReady = false, keyHeld = false;
    static int repeatCount;

    /**
     * Full-screen mode is optional, so a failure there is ignored and setup goes on.
     */
    public ColorPickerCanvas() {
        try { setFullScreenMode(true); } catch (Exception e1) { }
        try { initCanvas(); } catch (Exception e) { e.printStackTrace(); }
    }

    private void initCanvas() throws Exception {
        // Forces the first paint() to draw the title and the full grid.
        needsRedraw = true;
        setCommandListener(this);
    }

    /**
     * Commands are ignored; all input comes through the key and pointer callbacks.
     */
    public void commandAction(Command command, Displayable nextDisplay) { }

    /**
     * Moves the active cell one column right and wraps within the same row: index 15 gives 0,
     * index 31 gives 16.
     */
    public void moveRight() {
        if (foregroundActive) {
            if ((foregroundIndex + 1) % 16 == 0) foregroundIndex -= 15;
            else foregroundIndex++;
        } else {
            if ((backgroundIndex + 1) % 16 == 0) backgroundIndex -= 15;
            else backgroundIndex++;
        }
    }

    /**
     * Moves one column left and wraps within the row: index 16 gives 31, index 0 gives 15.
     */
    public void moveLeft() {
        if (foregroundActive) {
            if (foregroundIndex % 16 == 0) foregroundIndex += 15;
            else foregroundIndex--;
        } else {
            if (backgroundIndex % 16 == 0) backgroundIndex += 15;
            else backgroundIndex--;
        }
    }

    /**
     * Moves one row down and wraps to the top row in the same column: 250 + 16 = 266, minus 256
     * gives 10.
     */
    public void moveDown() {
        if (foregroundActive) {
            foregroundIndex += 16;
            if (foregroundIndex > 255) foregroundIndex -= 256;
        } else {
            backgroundIndex += 16;
            if (backgroundIndex > 255) backgroundIndex -= 256;
        }
    }

    /**
     * Moves one row up and wraps to the bottom row: 5 - 16 = -11, plus 256 gives 245.
     */
    public void moveUp() {
        if (foregroundActive) {
            foregroundIndex -= 16;
            if (foregroundIndex < 0) foregroundIndex += 256;
        } else {
            backgroundIndex -= 16;
            if (backgroundIndex < 0) backgroundIndex += 256;
        }
    }

    /**
     * Must be called before any move so that paint() knows which old highlight frame to erase.
     */
    public void savePreviousCell() {
        if (foregroundActive) prevFgCell = foregroundIndex;
        else prevBgCell = backgroundIndex;
    }

    /**
     * The first repeat event acts on the key once at once, then starts a timer that fires every
     * 150 ms; later repeat events are ignored while keyHeld is true, so only one timer runs per
     * hold.
     */
    public void keyRepeated(int keyCode) {
        if (!keyHeld) {
            repeatKeyCode = keyCode;
            repeatCount = 0;
            keyPressed(repeatKeyCode);
            keyHeld = true;
            repeatTimer = new Timer();
            repeatTask = new KeyRepeatTask(this);
            // repeatCount is zeroed before the first keyPressed, so in slider mode the first step
            // is 1. The first tick raises the count to 1 and keyPressed raises it to 2 (step 5);
            // the second tick gives 3 and then 4 (step 10).
            repeatTimer.schedule(repeatTask, 150L, 150L);
        }
    }

    /**
     * Timer task that replays the held key on each tick, tied to the canvas that started it.
     */
    static class KeyRepeatTask extends TimerTask {
        private final ColorPickerCanvas owner;
        KeyRepeatTask(ColorPickerCanvas canvas) { owner = canvas; }
        /**
         * A tick does nothing until paint() has set frameReady, so ticks that arrive during a slow
         * repaint are dropped, not queued.
         */
        public void run() { if (frameReady) {
            frameReady = false;
            repeatCount++;
            // With slow repeat on, ticks before PaintCanvas3.repeatLimit are skipped. frameReady is
            // set again so that the next tick is not blocked.
            if (PaintCanvas3.holdEnabled & repeatCount > 0 & repeatCount < PaintCanvas3.repeatLimit) frameReady = true;
            else owner.keyPressed(repeatKeyCode);
        } }
    }

    /**
     * Each release stops any running key repeat, since keyReleased always calls stopKeyRepeat.
     */
    public void pointerReleased(int x, int y) {
        keyReleased(Draw.keyAt(x, y));
        // When keyAt returns 2000000, the next paint only draws the background, through the
        // KeyMapper.repaintRequested branch at the top of paint().
        if (Draw.keyAt(x, y) == 2000000) {
            KeyMapper.repaintRequested = true;
            repaint();
            serviceRepaints();
        }
    }

    public void pointerPressed(int x, int y) {
        int mappedKey = Draw.keyAt(x, y);
        // Digits '1' to '9' apart from '5' go through keyRepeated so that holding a touch starts
        // the repeat timer; '5', '0' and all other codes are handled once.
        if (mappedKey > '0' & mappedKey <= '9' & mappedKey != '5') keyRepeated(mappedKey); else keyPressed(mappedKey);
        // The bottom text line acts as three soft keys: the left two fifths send keyNavUp, the
        // right fifth sends keyNavDown and the middle sends keyFire, each as a press followed by a
        // release.
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
            int topLimit = PaintCanvas3.canvasHeight - Draw.lineHeight();
            if (y >= topLimit & x < 2 * PaintCanvas3.canvasWidth / 5) { keyPressed(PaintCanvas3.keyNavUp); keyReleased(PaintCanvas3.keyNavUp); }
            else if (y >= topLimit & x > 4 * PaintCanvas3.canvasWidth / 5) { keyPressed(PaintCanvas3.keyNavDown); keyReleased(PaintCanvas3.keyNavDown); }
            else if (y >= topLimit) { keyPressed(PaintCanvas3.keyFire); keyReleased(PaintCanvas3.keyFire); }
        }
        // Same layout sums as paint(): cell width is (canvasWidth - 5) / 16 and the grid is
        // centred. With a width of 240 the cell is 14 pixels and leftBound is (240 - 224 + 1) / 2
        // = 8.
        int leftBound = (PaintCanvas3.canvasWidth - 5) / 16;
        leftBound = (PaintCanvas3.canvasWidth - leftBound * 16 + 1) / 2;
        int topBound = Draw.lineHeight() + 6, bottomBound = Draw.lineHeight() + 1, row, col, unusedX = 0, unusedY = 0;
        // The y limit leaves out the bottom soft-key line, so a tap there does not also pick a
        // cell; touches are ignored in slider mode.
        if (!sliderMode & x > leftBound & x < leftBound + PaintCanvas3.canvasWidth - 5 & y < PaintCanvas3.canvasHeight - Draw.lineHeight()) {
            savePreviousCell();
            if (foregroundActive) {
                // The x range can go past the last column: at width 240, x = 232 gives (232 - 8) /
                // 14 = 16, which the clamp turns into 15.
                col = (x - leftBound) / ((PaintCanvas3.canvasWidth - 5) / 16);
                if (col < 0) col = 0;
                if (col > 15) col = 15;
                // Row height is (canvasHeight - topBound - bottomBound) / 16. With lineHeight 16
                // and a height of 320 it is 281 / 16 = 17, so y = 40 gives (40 - 23) / 17 = row 1.
                row = (y - topBound - 1) / ((PaintCanvas3.canvasHeight - topBound - bottomBound) / 16);
                if (row < 0) row = 0;
                if (row > 15) row = 15;
                foregroundIndex = col + row * 16;
                if (foregroundIndex < 0) foregroundIndex = 0;
                if (foregroundIndex > 255) foregroundIndex = 255;
            } else {
                col = (x - leftBound) / ((PaintCanvas3.canvasWidth - 5) / 16);
                if (col < 0) col = 0;
                if (col > 15) col = 15;
                row = (y - topBound - 1) / ((PaintCanvas3.canvasHeight - topBound - bottomBound) / 16);
                if (row < 0) row = 0;
                if (row > 15) row = 15;
                backgroundIndex = col + row * 16;
                if (backgroundIndex < 0) backgroundIndex = 0;
                if (backgroundIndex > 255) backgroundIndex = 255;
            }
            // The frame is drawn at once so the new highlight shows before the next input.
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Safe to call when no key is held; it also clears suppressRepeat every time.
     */
    public void stopKeyRepeat() {
        suppressRepeat = false;
        if (keyHeld) {
            try { repeatTimer.cancel(); } catch (Exception e) { }
            repeatTimer = null;
            keyHeld = false;
        }
    }

    /**
     * Every release ends repeating, whatever key is given.
     */
    public void keyReleased(int keyCode) { stopKeyRepeat(); }

    public void keyPressed(int keyCode) {
        // Slider mode can only be toggled while CanvasHelper reports the default palette. Entering
        // it saves both indices; leaving it restores them unless colorByGrid is set.
        if (keyCode == PaintCanvas3.keyAltLeft & CanvasHelper.isPaletteDefault()) {
            keyReleased(2000000);
            if (sliderMode) { if (!PaintCanvas3.colorByGrid) { foregroundIndex = savedForeground; backgroundIndex = savedBackground; } }
            else { savedForeground = foregroundIndex; savedBackground = backgroundIndex; }
            // gradientDirty and needsRedraw together make the next paint draw the other mode from
            // scratch.
            sliderMode = !sliderMode;
            gradientDirty = true;
            needsRedraw = true;
            repaint();
            serviceRepaints();
        }
        // Fire or Alt-Up switches editing between the foreground and background colour; in slider
        // mode the brightness rows are redrawn for the new side.
        if (keyCode == PaintCanvas3.keyFire | keyCode == PaintCanvas3.keyAltUp) {
            foregroundActive = !foregroundActive;
            gradientDirty = true;
        }
        // Confirms the choice and returns to the paint screen; the return skips the repaint at the
        // end of this method.
        if (keyCode == PaintCanvas3.keyNavDown | keyCode == '5') {
            // In colorByGrid mode the indices are already the values the paint screen uses, so
            // they are copied as they are.
            if (PaintCanvas3.colorByGrid) {
                PaintCanvas3.colorIndex = foregroundIndex;
                PaintCanvas3.altColor = backgroundIndex;
            } else {
                int temp = 0;
                if (sliderMode) {
                    // Pixel (0,0) serves as scratch space: a value is written with setPixel and
                    // read back with getPixel to get the form the picture stores, and the saved
                    // pixel is put back so the picture does not change. In slider mode the index
                    // is written; in grid mode the RGB colour of the cell.
                    temp = PaintCanvas3.getPixel(0, 0);
                    PaintCanvas3.setPixel(0,0,foregroundIndex);
                    foregroundIndex = PaintCanvas3.getPixel(0,0);
                    PaintCanvas3.setPixel(0,0,backgroundIndex);
                    backgroundIndex = PaintCanvas3.getPixel(0,0);
                    PaintCanvas3.setPixel(0, 0, temp);
                    PaintCanvas3.colorIndex = foregroundIndex;
                    PaintCanvas3.altColor = backgroundIndex;
                } else {
                    // Keeps the grid cells so that slider mode can restore them later.
                    savedForeground = foregroundIndex;
                    savedBackground = backgroundIndex;
                    temp = PaintCanvas3.getPixel(0,0);
                    PaintCanvas3.setPixel(0,0,paletteIndexToColor(foregroundIndex));
                    foregroundIndex = PaintCanvas3.getPixel(0,0);
                    PaintCanvas3.setPixel(0,0,paletteIndexToColor(backgroundIndex));
                    backgroundIndex = PaintCanvas3.getPixel(0,0);
                    PaintCanvas3.setPixel(0,0,temp);
                    PaintCanvas3.colorIndex = foregroundIndex;
                    PaintCanvas3.altColor = backgroundIndex;
                }
            }
            PaintCanvas3.needRedraw = true;
            keyReleased(2000000);
            // keyReleased(2000000) above has already stopped any key repeat, so no timer keeps
            // firing after the screen changes.
            PaintCanvas3.showScreen(TallaVex.screenController);
            return;
        }
        // Grid mode: digits move the active cell. '1', '3', '7' and '9' move diagonally and '2',
        // '4', '6' and '8' move one step, each storing the old cell first for highlight erasing.
        if (!sliderMode) {
            lastKeyCode = keyCode;
            // Alt-Right turns the used-colour marks on or off; it needs a full redraw because the
            // marks are drawn only with the grid.
            if (keyCode == PaintCanvas3.keyAltRight & PaintCanvas3.colorByGrid) { showUsedColors = !showUsedColors; needsRedraw = true; repaint(); serviceRepaints(); }
            if (keyCode == '1') { savePreviousCell(); moveLeft(); moveUp(); }
            if (keyCode == '7') { savePreviousCell(); moveLeft(); moveDown(); }
            if (keyCode == '3') { savePreviousCell(); moveRight(); moveUp(); }
            if (keyCode == '9') { savePreviousCell(); moveRight(); moveDown(); }
            if (keyCode == '6') { savePreviousCell(); moveRight(); }
            if (keyCode == '4') { savePreviousCell(); moveLeft(); }
            if (keyCode == '8') { savePreviousCell(); moveDown(); }
            if (keyCode == '2') { savePreviousCell(); moveUp(); }
            // Nav-Up hands both indices to ColorPickerCanvas3 through slotA and slotB, remembers
            // the current display and queues the "ced" command for the paint screen before
            // switching to it.
            if (keyCode == PaintCanvas3.keyNavUp) {
                savedForeground = foregroundIndex;
                savedBackground = backgroundIndex;
                ColorPickerCanvas3.slotA = foregroundIndex;
                ColorPickerCanvas3.slotB = backgroundIndex;
                previousDisplay = Display.getDisplay(TallaVex.instance).getCurrent();
                PaintCanvas3.pendingCommand = "ced";
                keyReleased(2000000);
                PaintCanvas3.showScreen(TallaVex.screenController);
                return;
            }
        } else {
            // A held key speeds up the step. gradientDirty is cleared here, so only keys '1' and
            // '3', which set it again, redraw the brightness rows during a hold.
            if (keyHeld) {
                repeatCount++;
                if (repeatCount < 3) stepSize = 5;
                else stepSize = 10;
                suppressRepeat = false;
                gradientDirty = false;
            } else {
                // A single press resets the count, so the next hold starts again at step 5.
                stepSize = 1;
                repeatCount = 0;
            }
            // Keys '1' and '3' move the hue slider. They mark the gradients dirty because both
            // brightness rows are built from the hue. Values wrap instead of stopping: 250 + 10
            // gives 260, which becomes 0.
            if (keyCode == '1') { gradientDirty = true; if (foregroundActive) {
                    fgSliderGroup = 0; fgSlider1 -= stepSize; if (fgSlider1 < 0) fgSlider1 = 255; } else { bgSliderGroup = 0; bgSlider1 -= stepSize; if (bgSlider1 < 0) bgSlider1 = 255; } }
            if (keyCode == '3') { gradientDirty = true; if (foregroundActive) {
                    fgSliderGroup = 0; fgSlider1 += stepSize; if (fgSlider1 > 255) fgSlider1 = 0; } else { bgSliderGroup = 0; bgSlider1 += stepSize; if (bgSlider1 > 255) bgSlider1 = 0; } }
            // Keys '4' and '6' move the brightness slider and select group 0, so the colour comes
            // from hue and brightness again.
            if (keyCode == '4') { if (foregroundActive) { fgSliderGroup = 0; fgSlider2 -= stepSize; if (fgSlider2 < 0) fgSlider2 = 255; } else { bgSliderGroup = 0; bgSlider2 -= stepSize; if (bgSlider2 < 0) bgSlider2 = 255; } }
            if (keyCode == '6') { if (foregroundActive) { fgSliderGroup = 0; fgSlider2 += stepSize; if (fgSlider2 > 255) fgSlider2 = 0; } else { bgSliderGroup = 0; bgSlider2 += stepSize; if (bgSlider2 > 255) bgSlider2 = 0; } }
            // Keys '7' and '9' move the grey slider and select group 1, so the colour becomes the
            // grey of slider 3 only.
            if (keyCode == '7') { if (foregroundActive) { fgSliderGroup = 1; fgSlider3 -= stepSize; if (fgSlider3 < 0) fgSlider3 = 255; } else { bgSliderGroup = 1; bgSlider3 -= stepSize; if (bgSlider3 < 0) bgSlider3 = 255; } }
            if (keyCode == '9') { if (foregroundActive) { fgSliderGroup = 1; fgSlider3 += stepSize; if (fgSlider3 > 255) fgSlider3 = 0; } else { bgSliderGroup = 1; bgSlider3 += stepSize; if (bgSlider3 > 255) bgSlider3 = 0; } }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Formats a colour as six upper-case hex digits, red first. Each part is padded to two digits,
     * so a red of 10 gives "0A".
     */
    static String hexColor(int c) {
        String hexR = "", hexG = "", hexB = "";
        hexR = Integer.toHexString(PaintCanvas3.redOf(c)).toUpperCase();
        hexG = Integer.toHexString(PaintCanvas3.greenOf(c)).toUpperCase();
        hexB = Integer.toHexString(PaintCanvas3.blueOf(c)).toUpperCase();
        if (hexR.length() == 1) hexR = "0" + hexR;
        if (hexG.length() == 1) hexG = "0" + hexG;
        if (hexB.length() == 1) hexB = "0" + hexB;
        return hexR + hexG + hexB;
    }

    /**
     * Maps a position 0..width onto a hue ramp of six equal segments: red to yellow, to green, to
     * cyan, to blue, to magenta and back to red. The result is left in red, green and blue. width
     * must be at least 6, or width / 6 is zero and the divisions throw ArithmeticException.
     */
    static void setRgbFromPosition(int pos, int width) {
        // With width 255 each segment is 42 wide, so pos 21 gives green = 21 * 255 / 42 = 127 with
        // red at 255.
        if (pos < width/6) {
            red = 255;
            green = (pos * 255) / (width / 6);
            blue = 0;
        }
        if (pos >= width / 6 & pos < width / 3) {
            red = ((width / 6 - (pos - width / 6)) * 255) / (width / 6);
            green = 255;
            blue = 0;
        }
        if (pos >= width / 3 & pos < width / 2) {
            red = 0;
            green = 255;
            blue = ((pos - width / 3) * 255) / (width / 6);
        }
        if (pos >= width / 2 & pos < width * 2 / 3) {
            red = 0;
            green = ((width / 6 - (pos - width / 2)) * 255) / (width / 6);
            blue = 255;
        }
        if (pos >= width * 2 / 3 & pos < width * 5 / 6) {
            red = ((pos - width * 2 / 3) * 255) / (width / 6);
            green = 0;
            blue = 255;
        }
        // The last segment can run past 0 because integer division leaves a remainder: pos 255
        // gives blue = (42 - 43) * 255 / 42 = -6, which the clamps below raise to 0.
        if (pos >= width * 5 / 6) {
            red = 255;
            green = 0;
            blue = ((width / 6 - (pos - width * 5 / 6)) * 255) / (width / 6);
        }
        if (red < 0) red = 0;
        if (green < 0) green = 0;
        if (blue < 0) blue = 0;
        if (red > 255) red = 255;
        if (green > 255) green = 255;
        if (blue > 255) blue = 255;
    }

    // Expands a 3-3-2 bit palette index into an opaque colour.
    static int paletteIndexToColor(int index) {
        // Index 37 gives row 1, column 5 / 4 = 1 and shade 1, so the colour is (36, 36, 85); 3643
        // / 100 scales 7 up to 255.
        cellRow = index / 32;
        cellCol = index % 32 / 4;
        cellShade = index % 4;
        return PaintCanvas3.packArgb(255, cellRow * 3643 / 100, cellCol * 3643 / 100, cellShade * 85);
    }

    /**
     * Paints either the palette grid or the slider screen and then sets frameReady so the next
     * key-repeat tick can run.
     */
    protected void paint(Graphics g) {
        // A background-only frame, asked for by a touch release; the flag is cleared so the next
        // paint is a normal one.
        if (KeyMapper.repaintRequested) {
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(g);
            return;
        }
        // After a size change CanvasHelper.resize is called and a full redraw is forced, since all
        // layout comes from canvasWidth and canvasHeight.
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            CanvasHelper.resize(getWidth(), getHeight());
            needsRedraw = true;
        }
        Draw.drawBackground(g);
        // Slider mode is left on a full redraw when colorByGrid is set and the palette is not the
        // default, the same condition keyPressed uses to block entering it.
        if (needsRedraw & sliderMode && PaintCanvas3.colorByGrid && !CanvasHelper.isPaletteDefault()) sliderMode = false;
        if (!sliderMode) {
            int topLimit = Draw.lineHeight() + 6;
            // Cell size matches the pointer code: width (canvasWidth - 5) / 16 and height of the
            // free area / 16. border is the gap between swatches, and halfBorder + 1 is how thick
            // the highlight frames are.
            int bottomLimit = Draw.lineHeight() + 1, width = (PaintCanvas3.canvasWidth - 5) / 16, height = (PaintCanvas3.canvasHeight - topLimit - bottomLimit) / 16, border = PaintCanvas3.canvasWidth / 80, halfBorder = border / 2;
            if (needsRedraw) {
                needsRedraw = false;
                stopKeyRepeat();
                // Each full redraw resets editing to the foreground, except the first one after
                // initialized was set to false.
                if (!initialized) { initialized = true; } else { foregroundActive = true; }
                Draw.drawTitle(g, StringTable.getString(197), bgImage);
                gridOriginX = (PaintCanvas3.canvasWidth - 5) / 16;
                gridOriginX = (PaintCanvas3.canvasWidth - gridOriginX * 16 + 1) / 2;
                prevFgCell = foregroundIndex;
                prevBgCell = backgroundIndex;
                // colorWidth is the height of a used-colour mark, about a third of a cell and at
                // least 1 pixel.
                int colorWidth = ((PaintCanvas3.canvasHeight - Draw.lineHeight() * 2 - 6) / 16 - 1) / 3;
                if (colorWidth < 1) colorWidth = 1;
                // Marks every palette index that appears in PaintCanvas3.pixelGrid; the array is
                // cleared first so marks from earlier redraws do not linger.
                if (showUsedColors) {
                    for (colIndex = 0; colIndex < 256; colIndex++) usedColors[colIndex] = false;
                    for (rowIndex = 0; rowIndex < PaintCanvas3.gridCols; rowIndex++) {
                        for (colIndex = 0; colIndex < PaintCanvas3.colCount; colIndex++) {
                            int idx = PaintCanvas3.toUnsigned(PaintCanvas3.pixelGrid[colIndex][rowIndex]);
                            usedColors[idx] = true;
                        }
                    }
                }
                for (rowIndex = 0; rowIndex < 16; rowIndex++) {
                    for (colIndex = 0; colIndex < 16; colIndex++) {
                        // In colorByGrid mode each cell shows the paint screen's palette entry;
                        // otherwise it shows the fixed 3-3-2 colour of its index.
                        if (PaintCanvas3.colorByGrid) g.setColor(PaintCanvas3.paletteColor(rowIndex * 16 + colIndex));
                        else g.setColor(paletteIndexToColor(rowIndex * 16 + colIndex));
                        g.fillRect(gridOriginX + halfBorder + width * colIndex, topLimit + 1 + halfBorder + rowIndex * height, width - border, height - border);
                        // A used colour gets a grey bar with black ends along the top of its cell.
                        if (showUsedColors & usedColors[rowIndex * 16 + colIndex]) {
                            g.setColor(196, 196, 196);
                            g.fillRect(gridOriginX + width * colIndex, topLimit + 1 + rowIndex * height, width - 1, colorWidth);
                            g.setColor(0, 0, 0);
                            g.fillRect(gridOriginX + width * colIndex, topLimit + 1 + rowIndex * height, 1, colorWidth);
                            g.fillRect(gridOriginX + width * colIndex + width - 2, topLimit + 1 + rowIndex * height, 1, colorWidth);
                        }
                    }
                }
            }
            // When Config.systemType is this value, the title, marks and grid are painted again on
            // every call. This block skips the repeat stop, the foreground reset and the
            // highlight-history reset that the needsRedraw block does.
            if (Config.systemType == "-=Sony Ericsson=-") {
                Draw.drawTitle(g, StringTable.getString(197), bgImage);
                gridOriginX = (PaintCanvas3.canvasWidth - 5) / 16;
                gridOriginX = (PaintCanvas3.canvasWidth - gridOriginX * 16 + 1) / 2;
                int colorWidth = ((PaintCanvas3.canvasHeight - Draw.lineHeight() * 2 - 6) / 16 - 1) / 3;
                if (colorWidth < 1) colorWidth = 1;
                if (showUsedColors) {
                    for (colIndex = 0; colIndex < 256; colIndex++) usedColors[colIndex] = false;
                    for (rowIndex = 0; rowIndex < PaintCanvas3.gridCols; rowIndex++) {
                        for (colIndex = 0; colIndex < PaintCanvas3.colCount; colIndex++) {
                            int idx = PaintCanvas3.toUnsigned(PaintCanvas3.pixelGrid[colIndex][rowIndex]);
                            usedColors[idx] = true;
                        }
                    }
                }
                for (rowIndex = 0; rowIndex < 16; rowIndex++) {
                    for (colIndex = 0; colIndex < 16; colIndex++) {
                        if (PaintCanvas3.colorByGrid) g.setColor(PaintCanvas3.paletteColor(rowIndex * 16 + colIndex));
                        else g.setColor(paletteIndexToColor(rowIndex * 16 + colIndex));
                        g.fillRect(gridOriginX + halfBorder + width * colIndex, topLimit + 1 + halfBorder + rowIndex * height, width - border, height - border);
                        if (showUsedColors & usedColors[rowIndex * 16 + colIndex]) {
                            g.setColor(196, 196, 196);
                            g.fillRect(gridOriginX + width * colIndex, topLimit + 1 + rowIndex * height, width - 1, colorWidth);
                            g.setColor(0, 0, 0);
                            g.fillRect(gridOriginX + width * colIndex, topLimit + 1 + rowIndex * height, 1, colorWidth);
                            g.fillRect(gridOriginX + width * colIndex + width - 2, topLimit + 1 + rowIndex * height, 1, colorWidth);
                        }
                    }
                }
            }
            String s;
            // In colorByGrid mode the line shows the index and hexColor of the index itself;
            // otherwise it shows the hex of the cell's RGB colour.
            if (PaintCanvas3.colorByGrid) {
                if (foregroundActive) s = Integer.toString(foregroundIndex) + " " + hexColor(foregroundIndex);
                else s = Integer.toString(backgroundIndex) + " " + hexColor(backgroundIndex);
            } else if (foregroundActive) s = hexColor(paletteIndexToColor(foregroundIndex));
            else s = hexColor(paletteIndexToColor(backgroundIndex));
            Draw.drawValueLine(g, s, bgImage);
            if (foregroundActive) modeLabel = StringTable.getString(198); else modeLabel = StringTable.getString(199);
            if (PaintCanvas3.colorByGrid) Draw.drawSoftKeys(g, StringTable.getString(200), true, modeLabel, true, StringTable.getString(15), true); else Draw.drawSoftKeys(g, StringTable.getString(565), true, modeLabel, true, StringTable.getString(15), true); /* Main bottom bar */
            // Grey frames are painted over the previous cells first, to erase old highlights,
            // because the grid itself is only redrawn on a full redraw.
            g.setColor(196, 196, 196);
            for (colIndex = 0; colIndex <= halfBorder; colIndex++) g.drawRect(gridOriginX - 1 + width * (prevFgCell % 16) + colIndex, topLimit + height * (prevFgCell / 16) + colIndex, width - colIndex * 2, height - colIndex * 2);
            for (colIndex = 0; colIndex <= halfBorder; colIndex++) g.drawRect(gridOriginX - 1 + width * (prevBgCell % 16) + colIndex, topLimit + height * (prevBgCell / 16) + colIndex, width - colIndex * 2, height - colIndex * 2);
            // The foreground frame is red and is drawn as halfBorder + 1 nested rectangles, each
            // one pixel further in.
            g.setColor(255, 0, 0);
            for (colIndex = 0; colIndex <= halfBorder; colIndex++) {
                g.drawRect(gridOriginX - 1 + width * (foregroundIndex % 16) + colIndex, topLimit + height * (foregroundIndex / 16) + colIndex, width - colIndex * 2, height - colIndex * 2);
            }
            // When both colours are the same cell, the blue background frame is dotted so the red
            // frame under it still shows.
            if (foregroundIndex == backgroundIndex) g.setStrokeStyle(Graphics.DOTTED);
            g.setColor(0, 0, 255);
            for (colIndex = 0; colIndex <= halfBorder; colIndex++) {
                g.drawRect(gridOriginX - 1 + width * (backgroundIndex % 16) + colIndex, topLimit + height * (backgroundIndex / 16) + colIndex, width - colIndex * 2, height - colIndex * 2);
            }
            // The stroke is set back to solid so later drawing is not dotted.
            g.setStrokeStyle(Graphics.SOLID);
        } else {
            // Slider screen: four rows are stacked between gradientTop and gradientTop +
            // gradientHeight: hue, foreground brightness, background brightness and grey. Cursors
            // sit on the row edges and a value panel w pixels wide sits on the right.
            int gradientTop = Draw.lineHeight() + 10;
            int bottomLimit = Draw.lineHeight() + 1;
            // height is the size of a cursor triangle, one thirtieth of the free height and at
            // least 2; cursorHalfWidth is half of it and at least 1.
            int height = (PaintCanvas3.canvasHeight - bottomLimit - gradientTop - 5) / 30;
            if (height < 2) height = 2;
            int cursorHalfWidth = height / 2;
            if (cursorHalfWidth == 0) cursorHalfWidth = 1;
            int cursorSpacing = cursorHalfWidth / 2;
            if (cursorSpacing == 0) cursorSpacing = 1;
            int border = 5;
            // The panel is as wide as the text "255" plus 5 pixels, so the largest slider value
            // fits.
            int w = Draw.textWidth("255") + border;
            // The hue row and the grey row never change, so they are drawn only on a full redraw.
            if (needsRedraw) {
                needsRedraw = false;
                foregroundActive = true;
                gradientDirty = true;
                Draw.drawTitle(g, StringTable.getString(197), bgImage);
                // This wider sliderWidth is used only for the two fixed rows; it is replaced
                // further down before the brightness rows and cursors use it.
                sliderWidth = PaintCanvas3.canvasWidth - w;
                red = 0; green = 0; blue = 0;
                gradientHeight = PaintCanvas3.canvasHeight - bottomLimit - gradientTop - 5;
                for (colIndex = 4; colIndex <= sliderWidth + 4; colIndex++) {
                    int pos = colIndex - 4;
                    setRgbFromPosition(pos, sliderWidth);
                    g.setColor(PaintCanvas3.paletteColor(CanvasHelper.mapColor(red, green, blue)));
                    g.drawLine(colIndex, gradientTop, colIndex, gradientTop + gradientHeight / 3);
                    // The grey row fades from black to mid grey over the first half and from 128
                    // to white over the second half.
                    red = 128; green = 128; blue = 128;
                    if (pos < sliderWidth / 2) { g.setColor(PaintCanvas3.paletteColor(CanvasHelper.mapColor(red * pos / (sliderWidth / 2), green * pos / (sliderWidth / 2), blue * pos / (sliderWidth / 2)))); } else {
                        g.setColor(PaintCanvas3.paletteColor(CanvasHelper.mapColor(red + ((pos - sliderWidth / 2) * (255 - red)) / (sliderWidth / 2), green + ((pos - sliderWidth / 2) * (255 - green)) / (sliderWidth / 2), blue + ((pos - sliderWidth / 2) * (255 - blue)) / (sliderWidth / 2))));
                    }
                    g.drawLine(colIndex, gradientTop + 2 * gradientHeight / 3, colIndex, gradientTop + gradientHeight);
                }
            }
            if (foregroundActive) modeLabel = StringTable.getString(198); else modeLabel = StringTable.getString(199);

            Draw.drawSoftKeys(g, "", true, modeLabel, true, StringTable.getString(15), true);

            // The background hue is computed first and kept in the saved trio; the foreground hue
            // is computed after it, so red, green and blue hold the foreground hue for the row
            // below.
            setRgbFromPosition(bgSlider1, 255);
            savedRed = red;
            savedGreen = green;
            savedBlue = blue;
            setRgbFromPosition(fgSlider1, 255);
            // The narrower width used from here on for the brightness rows and for all cursor x
            // positions.
            sliderWidth = PaintCanvas3.canvasWidth - 4 - w - 3;
            // Each brightness row fades from black to its hue over the first half and from the hue
            // to white over the second half.
            if (gradientDirty) {
                for (colIndex = 4; colIndex <= sliderWidth + 4; colIndex++) {
                    int pos = colIndex - 4;
                    if (pos < sliderWidth / 2) { g.setColor(PaintCanvas3.paletteColor(CanvasHelper.mapColor(red * pos / (sliderWidth / 2), green * pos / (sliderWidth / 2), blue * pos / (sliderWidth / 2)))); } else {
                        // The second half divides by sliderWidth - sliderWidth / 2, so an odd
                        // width still ends at white: with 201, half is 100 and the divisor 101, so
                        // pos 201 adds 101 * (255 - r) / 101.
                        g.setColor(PaintCanvas3.paletteColor(CanvasHelper.mapColor(red + ((pos - sliderWidth / 2) * (255 - red)) / ((sliderWidth - sliderWidth / 2)), green + ((pos - sliderWidth / 2) * (255 - green)) / ((sliderWidth - sliderWidth / 2)), blue + ((pos - sliderWidth / 2) * (255 - blue)) / ((sliderWidth - sliderWidth / 2)))));
                    }
                    g.drawLine(colIndex, gradientTop + gradientHeight / 3, colIndex, gradientTop + gradientHeight / 2);
                    // The same ramp for the background hue, drawn as the third row.
                    if (pos < sliderWidth / 2) { g.setColor(PaintCanvas3.paletteColor(CanvasHelper.mapColor(savedRed * pos / (sliderWidth / 2), savedGreen * pos / (sliderWidth / 2), savedBlue * pos / (sliderWidth / 2)))); } else {
                        g.setColor(PaintCanvas3.paletteColor(CanvasHelper.mapColor(savedRed + ((pos - sliderWidth / 2) * (255 - savedRed)) / ((sliderWidth - sliderWidth / 2)), savedGreen + ((pos - sliderWidth / 2) * (255 - savedGreen)) / ((sliderWidth - sliderWidth / 2)), savedBlue + ((pos - sliderWidth / 2) * (255 - savedBlue)) / ((sliderWidth - sliderWidth / 2)))));
                    }
                    g.drawLine(colIndex, gradientTop + gradientHeight / 2, colIndex, gradientTop + 2 * gradientHeight / 3);
                }
            }
            // Cleared here whether or not the rows were drawn, so the next paint reuses them
            // unless a key marks them dirty again.
            gradientDirty = false;
            // Group 0: slider 2 below 128 scales the hue toward black and from 128 up blends it
            // toward white. Hue red with slider 2 at 64 gives (127, 0, 0); at 192 it gives (255,
            // 127, 127).
            if (fgSliderGroup == 0) {
                setRgbFromPosition(fgSlider1, 255);
                if (fgSlider2 < 128) { foregroundIndex = PaintCanvas3.toUnsigned(CanvasHelper.mapColor(red * fgSlider2 / 128, green * fgSlider2 / 128, blue * fgSlider2 / 128)); } else {
                    foregroundIndex = PaintCanvas3.toUnsigned(CanvasHelper.mapColor(red + ((fgSlider2 - 128) * (255 - red)) / 128, green + ((fgSlider2 - 128) * (255 - green)) / 128, blue + ((fgSlider2 - 128) * (255 - blue)) / 128));
                }
            } else {
                // Group 1 ignores hue and brightness and uses an equal-component grey.
                foregroundIndex = PaintCanvas3.toUnsigned(CanvasHelper.mapColor(fgSlider3, fgSlider3, fgSlider3));
            }
            // The background colour is built from its own sliders with the same rules.
            if (bgSliderGroup == 0) {
                setRgbFromPosition(bgSlider1, 255);
                if (bgSlider2 < 128) { backgroundIndex = PaintCanvas3.toUnsigned(CanvasHelper.mapColor(red * bgSlider2 / 128, green * bgSlider2 / 128, blue * bgSlider2 / 128)); } else {
                    backgroundIndex = PaintCanvas3.toUnsigned(CanvasHelper.mapColor(red + ((bgSlider2 - 128) * (255 - red)) / 128, green + ((bgSlider2 - 128) * (255 - green)) / 128, blue + ((bgSlider2 - 128) * (255 - blue)) / 128));
                }
            } else {
                backgroundIndex = PaintCanvas3.toUnsigned(CanvasHelper.mapColor(bgSlider3, bgSlider3, bgSlider3));
            }
            // Grey panel behind the swatches and slider values.
            g.setColor(196, 196, 196);
            g.fillRect(PaintCanvas3.canvasWidth - w - 2, gradientTop, w, PaintCanvas3.canvasHeight - gradientTop - bottomLimit);
            // Background swatch on the second line up from the bottom, foreground swatch on the
            // line above it, each with a light blue outline.
            g.setColor(PaintCanvas3.paletteColor(backgroundIndex));
            g.fillRect(PaintCanvas3.canvasWidth - w + cursorHalfWidth + 1, PaintCanvas3.canvasHeight - bottomLimit * 2, w - 4 - cursorHalfWidth, bottomLimit - 2);
            g.setColor(160, 160, 255);
            g.drawRect(PaintCanvas3.canvasWidth - w + cursorHalfWidth, PaintCanvas3.canvasHeight - bottomLimit * 2 - 1, w - 2 - cursorHalfWidth, bottomLimit - 1);

            g.setColor(PaintCanvas3.paletteColor(foregroundIndex));
            g.fillRect(PaintCanvas3.canvasWidth - w + cursorHalfWidth + 1, PaintCanvas3.canvasHeight - bottomLimit * 3, w - 4 - cursorHalfWidth, bottomLimit - 2);
            g.setColor(160, 160, 255);
            g.drawRect(PaintCanvas3.canvasWidth - w + cursorHalfWidth, PaintCanvas3.canvasHeight - bottomLimit * 3 - 1, w - 2 - cursorHalfWidth, bottomLimit - 1);

            // In colorByGrid mode both indices are shown in decimal; otherwise both are shown as
            // hex through hexColor.
            if (PaintCanvas3.colorByGrid) Draw.drawValueLine(g, StringTable.getString(198) + ":" + Integer.toString(PaintCanvas3.toUnsigned(foregroundIndex)) + " " + StringTable.getString(199) + ":" + Integer.toString(PaintCanvas3.toUnsigned(backgroundIndex)), bgImage); else Draw.drawValueLine(g, hexColor(foregroundIndex) + "/" + hexColor(backgroundIndex), bgImage);
            // Grey bands are painted over the edges between rows, where the cursors sit, so the
            // old triangles are gone before the new ones are drawn.
            g.setColor(196, 196, 196);
            g.fillRect(4 - cursorHalfWidth, gradientTop, sliderWidth + height + 1, height + 1);
            g.setColor(196, 196, 196);
            g.fillRect(4 - cursorHalfWidth, gradientTop - height + 1 + gradientHeight / 3, sliderWidth + height + 1, height * 2);
            g.setColor(196, 196, 196);
            g.fillRect(4 - cursorHalfWidth, gradientTop - height + 1 + 2 * gradientHeight / 3, sliderWidth + height + 1, height * 2);
            g.setColor(196, 196, 196);
            g.fillRect(4 - cursorHalfWidth, gradientTop - height + 1 + gradientHeight, sliderWidth + height + 1, height + 1);
            g.setColor(255, 255, 255);
            g.drawLine(1, 1, 1, gradientTop + gradientHeight + 1);
            // Foreground cursors are orange triangles above a row edge with their tips pointing
            // down. Each is filled with lines fanned from the top edge to the tip and then
            // outlined in a darker shade.
            if (fgSliderGroup == 0) {
                // Cursor x is 4 + value * sliderWidth / 255; with sliderWidth 200 a value of 128
                // sits at x = 104.
                int x1 = 4 + ((fgSlider1 * sliderWidth) / 255) - cursorHalfWidth, y1 = height + gradientTop - height;
                int x2 = 4 + ((fgSlider1 * sliderWidth) / 255) + cursorHalfWidth;
                int x3 = 4 + ((fgSlider1 * sliderWidth) / 255), y3 = height + gradientTop;
                g.setColor(255, 100, 50);
                for (colIndex = x1 + 1; colIndex <= x2 - 1; colIndex++)
                    g.drawLine(colIndex, y1, x3, y3);
                g.setColor(127, 50, 25);
                g.drawLine(x1, y1, x3, y3);
                g.drawLine(x2, y1, x3, y3);
                g.drawLine(x1, y1, x2, y1);
                // The brightness cursor sits on the edge above the foreground brightness row.
                x1 = 4 + ((fgSlider2 * sliderWidth) / 255) - cursorHalfWidth;
                y1 = height + gradientTop + gradientHeight / 3 - height;
                x2 = 4 + ((fgSlider2 * sliderWidth) / 255) + cursorHalfWidth;
                x3 = 4 + ((fgSlider2 * sliderWidth) / 255);
                y3 = height + gradientTop + gradientHeight / 3;
                g.setColor(255, 100, 50);
                for (colIndex = x1 + 1; colIndex <= x2 - 1; colIndex++)
                    g.drawLine(colIndex, y1, x3, y3);
                g.setColor(127, 50, 25);
                g.drawLine(x1, y1, x3, y3);
                g.drawLine(x2, y1, x3, y3);
                g.drawLine(x1, y1, x2, y1);
            } else {
                // In group 1 only the grey cursor is shown, on the edge above the grey row.
                int x1 = 4 + ((fgSlider3 * sliderWidth) / 255) - cursorHalfWidth, y1 = height + gradientTop + 2 * gradientHeight / 3 - height;
                int x2 = 4 + ((fgSlider3 * sliderWidth) / 255) + cursorHalfWidth;
                int x3 = 4 + ((fgSlider3 * sliderWidth) / 255), y3 = height + gradientTop + 2 * gradientHeight / 3;
                g.setColor(255, 100, 50);
                for (colIndex = x1 + 1; colIndex <= x2 - 1; colIndex++)
                    g.drawLine(colIndex, y1, x3, y3);
                g.setColor(127, 50, 25);
                g.drawLine(x1, y1, x3, y3);
                g.drawLine(x2, y1, x3, y3);
                g.drawLine(x1, y1, x2, y1);
            }
            // Background cursors are blue triangles below the same edges, with their tips pointing
            // up; in group 0 they sit under the hue and foreground brightness rows, where the
            // background brightness row starts.
            if (bgSliderGroup == 0) {
                int x1 = 4 + ((bgSlider1 * sliderWidth) / 255) - cursorHalfWidth, y1 = gradientHeight / 3 + gradientTop + 1;
                int x2 = 4 + ((bgSlider1 * sliderWidth) / 255) + cursorHalfWidth;
                int x3 = 4 + ((bgSlider1 * sliderWidth) / 255), y3 = gradientHeight / 3 + gradientTop - height + 1;
                g.setColor(50, 100, 255);
                for (colIndex = x1 + 1; colIndex <= x2 - 1; colIndex++)
                    g.drawLine(colIndex, y1, x3, y3);
                g.setColor(25, 50, 127);
                g.drawLine(x1, y1, x3, y3);
                g.drawLine(x2, y1, x3, y3);
                g.drawLine(x1, y1, x2, y1);
                x1 = 4 + ((bgSlider2 * sliderWidth) / 255) - cursorHalfWidth;
                y1 = 2 * gradientHeight / 3 + gradientTop + 1;
                x2 = 4 + ((bgSlider2 * sliderWidth) / 255) + cursorHalfWidth;
                x3 = 4 + ((bgSlider2 * sliderWidth) / 255);
                y3 = 2 * gradientHeight / 3 + gradientTop - height + 1;
                g.setColor(50, 100, 255);
                for (colIndex = x1 + 1; colIndex <= x2 - 1; colIndex++)
                    g.drawLine(colIndex, y1, x3, y3);
                g.setColor(25, 50, 127);
                g.drawLine(x1, y1, x3, y3);
                g.drawLine(x2, y1, x3, y3);
                g.drawLine(x1, y1, x2, y1);
            } else {
                int x1 = 4 + ((bgSlider3 * sliderWidth) / 255) - cursorHalfWidth, y1 = gradientHeight + gradientTop + 1;
                int x2 = 4 + ((bgSlider3 * sliderWidth) / 255) + cursorHalfWidth;
                int x3 = 4 + ((bgSlider3 * sliderWidth) / 255), y3 = gradientHeight + gradientTop - height + 1;
                g.setColor(50, 100, 255);
                for (colIndex = x1 + 1; colIndex <= x2 - 1; colIndex++)
                    g.drawLine(colIndex, y1, x3, y3);
                g.setColor(25, 50, 127);
                g.drawLine(x1, y1, x3, y3);
                g.drawLine(x2, y1, x3, y3);
                g.drawLine(x1, y1, x2, y1);
            }
            // The panel shows only the values of the active side, in dark red for the foreground
            // and dark blue for the background: two values in group 0, one in group 1.
            if (foregroundActive) {
                if (fgSliderGroup == 0) {
                    Draw.drawText(g, Integer.toString(fgSlider1), PaintCanvas3.canvasWidth - 4, gradientTop + 2, 24, 128, 0, 0, false);
                    Draw.drawText(g, Integer.toString(fgSlider2), PaintCanvas3.canvasWidth - 4, gradientTop + 2 + Draw.lineHeight(), 24, 128, 0, 0, false);
                } else Draw.drawText(g, Integer.toString(fgSlider3), PaintCanvas3.canvasWidth - 4, gradientTop + 2, 24, 128, 0, 0, false);
            } else {
                if (bgSliderGroup == 0) {
                    Draw.drawText(g, Integer.toString(bgSlider1), PaintCanvas3.canvasWidth - 4, gradientTop + 2, 24, 0, 0, 128, false);
                    Draw.drawText(g, Integer.toString(bgSlider2), PaintCanvas3.canvasWidth - 4, gradientTop + 2 + Draw.lineHeight(), 24, 0, 0, 128, false);
                } else Draw.drawText(g, Integer.toString(bgSlider3), PaintCanvas3.canvasWidth - 4, gradientTop + 2, 24, 0, 0, 128, false);
            }
        }
        // Lets the next repeat tick go ahead.
        frameReady = true;
    }
}
