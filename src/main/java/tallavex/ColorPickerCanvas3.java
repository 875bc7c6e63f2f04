/*
 * A full-screen MIDP canvas for editing one RGB colour against a second reference colour. The pair
 * comes either from two palette entries (slotA and slotB, when PaintCanvas3.colorByGrid is set) or
 * from the packed colours PaintCanvas3.colorIndex and altColor. A paint with firstPaint set loads
 * both colours and keeps a snapshot of them. Digit, star, pound and alt keys then change the
 * working values. The up nav key restores the snapshot, and the down nav key writes the working
 * values back; both then hand control to TallaVex.screenController. Holding a digit runs a Timer
 * whose RepeatTask replays the key once per finished paint. All state is static, and it shares
 * ColorPickerCanvas.foregroundActive, which decides which of the two colours is being edited.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ColorPickerCanvas3 extends Canvas implements CommandListener {
    /**
     * When true, the next paint reloads both colours from PaintCanvas3 and takes the snapshot used
     * by the cancel path. paint clears it, so fresh values are loaded only if it is true again
     * when the screen is next drawn.
     */
    static boolean firstPaint = true;
    static boolean unusedFlag = false;
    /**
     * Toggled by the pound key. In this mode 2, 5 and 8 clear every channel, and 1/4/7 or 3/6/9
     * scale all channels together instead of stepping one. Swapping roles or pressing star turns
     * it off.
     */
    static boolean relativeMode = false;
    /**
     * Toggled by the 0 key: single presses step by 5 instead of 1, and the label shows "x5".
     */
    static boolean fineMode = false;
    /**
     * Holds pixel (0,0) while that pixel is borrowed to pass a packed colour through the image and
     * back.
     */
    static int tempBuffer;
    /**
     * Together with savedGreen and savedBlue, holds the value the dominant channel had before a
     * proportional step, so the others can shrink by the same fraction. keyAltLeft also uses these
     * three as swap space.
     */
    static int tempValue = 0;
    static int savedGreen = 0;
    static int savedBlue = 0;
    /**
     * Amount taken from a non-dominant channel in a proportional step; forced to at least 1.
     */
    static int delta = 0;
    /**
     * Which channel leads a proportional step: -1 when all are zero, 0 for red, 1 for green, 2 for
     * blue.
     */
    static int adjustMode = -1;
    /**
     * 10 while a held key repeats, otherwise 5 in fine mode, otherwise 1.
     */
    static int stepSize = 0;
    /**
     * Ten times the RGB distance between the two colours, truncated, so paint can show one decimal
     * place with integer maths.
     */
    static int distance = 0;

    // Edited colour, its palette slots and the values it had when the screen was opened
    static boolean useFirstSlot = true;
    /**
     * slotA and slotB are palette entry numbers; entry n occupies bytes n*3 to n*3+2 (red, green,
     * blue) of PaintCanvas3.palette. red, green and blue are the colour being edited, as 0..255.
     */
    static int slotA, red, green, blue;
    /**
     * Edited colour as it was when firstPaint loaded it; the up key writes it back.
     */
    static int savedRed, savedGreenSlot, savedBlueSlot;
    /**
     * otherRed, otherGreen and otherBlue are the reference colour, shown in the lower swatch and
     * used by star, keyAltLeft and keyAltDown.
     */
    static int slotB, otherRed, otherGreen, otherBlue;
    /**
     * Reference colour as loaded at firstPaint, restored by the up key.
     */
    static int savedOtherRed, savedOtherGreen, savedOtherBlue;
    static String modeLabel = "";
    static String stepLabel = "";

    /**
     * A new Timer is made for each held key; stopRepeat cancels it and drops the reference.
     */
    Timer repeatTimer;
    RepeatTask repeatTask;
    /**
     * Key code that RepeatTask replays on each tick.
     */
    static int heldKey = 0;
    /**
     * Handshake with RepeatTask. paint sets it at its end, and the task clears it before replaying
     * a key, so at most one replay happens per finished paint and steps never queue up faster than
     * the screen is drawn.
     */
    static boolean painted = false;
    /**
     * True from the start of a timer repeat until stopRepeat; keyPressed also reads it to pick the
     * step of 10.
     */
    static boolean repeating = false;
    /**
     * Ticks that got past the painted check since the repeat started; RepeatTask compares it with
     * PaintCanvas3.repeatLimit.
     */
    static int repeatCount;

    /**
     * Failure to enter full-screen mode is ignored; the screen is still built.
     */
    public ColorPickerCanvas3() {
        try { this.setFullScreenMode(true); } catch (Exception e) {}
        try { this.initCommands(); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Only registers this canvas as its own listener, and commandAction ignores every command, so
     * input reaches this screen only through the key and pointer callbacks.
     */
    private void initCommands() throws Exception {
        this.setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable d) {}

    /**
     * Acts only when no repeat is running; platform repeat events after the first are ignored
     * because the Timer drives repetition from then on. The key is replayed once at once, before
     * repeating is set, so that first step is 1 or 5 and only timer-driven steps use 10. Ticks
     * then start after 150 ms and follow every 150 ms.
     */
    public void keyRepeated(int key) {
        if (!repeating) {
            heldKey = key;
            repeatCount = 0;
            this.keyPressed(heldKey);
            repeating = true;
            this.repeatTimer = new Timer();
            this.repeatTask = new RepeatTask(this);
            this.repeatTimer.schedule(this.repeatTask, 150L, 150L);
        }
    }

    /**
     * Does nothing when no repeat is running. Both the nav keys and the first paint call it, so no
     * timer keeps replaying keys after the screen changes.
     */
    public void stopRepeat() {
        if (repeating) {
            try { this.repeatTimer.cancel(); } catch (Exception e) {}
            this.repeatTimer = null;
            repeating = false;
        }
    }

    /**
     * Any key release ends the repeat, whichever key was held.
     */
    public void keyReleased(int key) { this.stopRepeat(); }

    /**
     * The release is mapped to a key code the same way as the press, which stops any repeat the
     * press started.
     */
    public void pointerReleased(int x, int y) {
        this.keyReleased(Draw.keyAt(x, y));
        // special code returned for a pointer release outside the key areas
        if (Draw.keyAt(x, y) == 2000000) {
            // The next paint sees this flag, draws only the background and returns at once, and
            // the repaint is forced straight away.
            KeyMapper.repaintRequested = true;
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Digits 1 to 9 go through keyRepeated, so a held touch keeps stepping the colour. 0, which is
     * excluded because the test is key > KEY_NUM0, and every other code are pressed once.
     */
    public void pointerPressed(int x, int y) {
        int key = Draw.keyAt(x, y);
        if ((key > Canvas.KEY_NUM0) & (key <= Canvas.KEY_NUM9)) {
            this.keyRepeated(key);
        } else {
            this.keyPressed(key);
        }
        // The bottom strip, one text line high, acts as three soft keys. Below 2/5 of the width it
        // is up (cancel), above 4/5 it is down (accept), and in between it is fire (swap roles).
        // With a width of 240, x < 96 is up, x > 192 is down, and 96..192 is fire. Each is sent as
        // a press followed by an immediate release.
        if ((x < PaintCanvas3.canvasWidth) & (y < PaintCanvas3.canvasHeight)) {
            int ftoTop = PaintCanvas3.canvasHeight - Draw.lineHeight();
            if ((y >= ftoTop) & (x < 2 * PaintCanvas3.canvasWidth / 5)) {
                this.keyPressed(PaintCanvas3.keyNavUp);
                this.keyReleased(PaintCanvas3.keyNavUp);
            } else if ((y >= ftoTop) & (x > 4 * PaintCanvas3.canvasWidth / 5)) {
                this.keyPressed(PaintCanvas3.keyNavDown);
                this.keyReleased(PaintCanvas3.keyNavDown);
            } else if (y >= ftoTop) {
                this.keyPressed(PaintCanvas3.keyFire);
                this.keyReleased(PaintCanvas3.keyFire);
            }
        }
    }

    /**
     * The nav keys return early after leaving the screen. Every other test below is a separate if
     * rather than an else-if, so each one whose condition holds runs in turn, in the order
     * written.
     */
    public void keyPressed(int key) {
        // Cancel. useFirstSlot, recorded at firstPaint, decides which slot gets the saved edited
        // values. The snapshot therefore goes back to the slots it came from even if
        // foregroundActive has flipped since.
        if (key == PaintCanvas3.keyNavUp) {
            if (PaintCanvas3.colorByGrid) {
                if (useFirstSlot) {
                    PaintCanvas3.palette[slotA * 3]     = (byte) savedRed;
                    PaintCanvas3.palette[slotA * 3 + 1] = (byte) savedGreenSlot;
                    PaintCanvas3.palette[slotA * 3 + 2] = (byte) savedBlueSlot;
                    PaintCanvas3.palette[slotB * 3]     = (byte) savedOtherRed;
                    PaintCanvas3.palette[slotB * 3 + 1] = (byte) savedOtherGreen;
                    PaintCanvas3.palette[slotB * 3 + 2] = (byte) savedOtherBlue;
                } else {
                    PaintCanvas3.palette[slotB * 3]     = (byte) savedRed;
                    PaintCanvas3.palette[slotB * 3 + 1] = (byte) savedGreenSlot;
                    PaintCanvas3.palette[slotB * 3 + 2] = (byte) savedBlueSlot;
                    PaintCanvas3.palette[slotA * 3]     = (byte) savedOtherRed;
                    PaintCanvas3.palette[slotA * 3 + 1] = (byte) savedOtherGreen;
                    PaintCanvas3.palette[slotA * 3 + 2] = (byte) savedOtherBlue;
                }
            } else if (useFirstSlot) {
                PaintCanvas3.colorIndex = PaintCanvas3.packArgb(0xFF, savedRed, savedGreenSlot, savedBlueSlot);
                PaintCanvas3.altColor = PaintCanvas3.packArgb(0xFF, savedOtherRed, savedOtherGreen, savedOtherBlue);
                tempBuffer = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, PaintCanvas3.colorIndex);
                PaintCanvas3.colorIndex = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, PaintCanvas3.altColor);
                PaintCanvas3.altColor = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, tempBuffer);
            } else {
                PaintCanvas3.altColor = PaintCanvas3.packArgb(0xFF, savedRed, savedGreenSlot, savedBlueSlot);
                PaintCanvas3.colorIndex = PaintCanvas3.packArgb(0xFF, savedOtherRed, savedOtherGreen, savedOtherBlue);
                tempBuffer = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, PaintCanvas3.altColor);
                PaintCanvas3.altColor = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, PaintCanvas3.colorIndex);
                PaintCanvas3.colorIndex = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, tempBuffer);
            }
            // A pending command string is left for PaintCanvas3, and the repeat is stopped so the
            // timer cannot keep calling keyPressed after the screen switch.
            PaintCanvas3.pendingCommand = "cedcomp";
            this.stopRepeat();
            PaintCanvas3.showScreen(TallaVex.screenController);
            return;
        }
        // Accept. The edited colour goes to the slot or packed field that matches the current
        // foregroundActive role, and the reference colour goes to the other one.
        if (key == PaintCanvas3.keyNavDown) {
            if (PaintCanvas3.colorByGrid) {
                if (ColorPickerCanvas.foregroundActive) {
                    PaintCanvas3.palette[slotA * 3]     = (byte) red;
                    PaintCanvas3.palette[slotA * 3 + 1] = (byte) green;
                    PaintCanvas3.palette[slotA * 3 + 2] = (byte) blue;
                    PaintCanvas3.palette[slotB * 3]     = (byte) otherRed;
                    PaintCanvas3.palette[slotB * 3 + 1] = (byte) otherGreen;
                    PaintCanvas3.palette[slotB * 3 + 2] = (byte) otherBlue;
                    // The non-short-circuit | checks all six channels. The picture is re-rendered
                    // only when at least one differs from the snapshot, and the thumbnail is
                    // rebuilt first only when PaintCanvas3.hasClip is set.
                    if ((savedRed != red) | (savedGreenSlot != green) | (savedBlueSlot != blue)
                            | (savedOtherRed != otherRed) | (savedOtherGreen != otherGreen)
                            | (savedOtherBlue != otherBlue)) {
                        if (PaintCanvas3.hasClip) CanvasHelper.rebuildThumbnail();
                        CanvasHelper.renderPixels();
                    }
                } else {
                    PaintCanvas3.palette[slotB * 3]     = (byte) red;
                    PaintCanvas3.palette[slotB * 3 + 1] = (byte) green;
                    PaintCanvas3.palette[slotB * 3 + 2] = (byte) blue;
                    PaintCanvas3.palette[slotA * 3]     = (byte) otherRed;
                    PaintCanvas3.palette[slotA * 3 + 1] = (byte) otherGreen;
                    PaintCanvas3.palette[slotA * 3 + 2] = (byte) otherBlue;
                    if ((savedRed != red) | (savedGreenSlot != green) | (savedBlueSlot != blue)
                            | (savedOtherRed != otherRed) | (savedOtherGreen != otherGreen)
                            | (savedOtherBlue != otherBlue)) {
                        if (PaintCanvas3.hasClip) CanvasHelper.rebuildThumbnail();
                        CanvasHelper.renderPixels();
                    }
                }
                PaintCanvas3.pendingCommand = "cedcomp";
                this.stopRepeat();
                PaintCanvas3.showScreen(TallaVex.screenController);
                return;
            }
            // When the foreground is active, the edited colour becomes colorIndex and the other
            // becomes altColor; otherwise the roles swap.
            if (ColorPickerCanvas.foregroundActive) {
                PaintCanvas3.colorIndex = PaintCanvas3.packArgb(0xFF, red, green, blue);
                PaintCanvas3.altColor = PaintCanvas3.packArgb(0xFF, otherRed, otherGreen, otherBlue);
                tempBuffer = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, PaintCanvas3.colorIndex);
                PaintCanvas3.colorIndex = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, PaintCanvas3.altColor);
                PaintCanvas3.altColor = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, tempBuffer);
            } else {
                PaintCanvas3.altColor = PaintCanvas3.packArgb(0xFF, red, green, blue);
                PaintCanvas3.colorIndex = PaintCanvas3.packArgb(0xFF, otherRed, otherGreen, otherBlue);
                tempBuffer = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, PaintCanvas3.altColor);
                PaintCanvas3.altColor = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, PaintCanvas3.colorIndex);
                PaintCanvas3.colorIndex = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, tempBuffer);
            }
            // Packed mode leaves redrawing to PaintCanvas3 through needRedraw rather than
            // rendering here.
            PaintCanvas3.needRedraw = true;
            this.stopRepeat();
            PaintCanvas3.showScreen(TallaVex.screenController);
            return;
        }
        // Swap roles in palette mode. The working values are first stored into the slots under the
        // current role. Then foregroundActive flips and both colours are re-read under the new
        // role, so the reference colour becomes the edited one. Exactly one of this block and the
        // next runs, since their colorByGrid tests are opposite.
        if (PaintCanvas3.colorByGrid & ((key == PaintCanvas3.keyAltUp) | (key == PaintCanvas3.keyFire))) {
            relativeMode = false;
            if (ColorPickerCanvas.foregroundActive) {
                PaintCanvas3.palette[slotA * 3]     = (byte) red;
                PaintCanvas3.palette[slotA * 3 + 1] = (byte) green;
                PaintCanvas3.palette[slotA * 3 + 2] = (byte) blue;
                PaintCanvas3.palette[slotB * 3]     = (byte) otherRed;
                PaintCanvas3.palette[slotB * 3 + 1] = (byte) otherGreen;
                PaintCanvas3.palette[slotB * 3 + 2] = (byte) otherBlue;
            } else {
                PaintCanvas3.palette[slotB * 3]     = (byte) red;
                PaintCanvas3.palette[slotB * 3 + 1] = (byte) green;
                PaintCanvas3.palette[slotB * 3 + 2] = (byte) blue;
                PaintCanvas3.palette[slotA * 3]     = (byte) otherRed;
                PaintCanvas3.palette[slotA * 3 + 1] = (byte) otherGreen;
                PaintCanvas3.palette[slotA * 3 + 2] = (byte) otherBlue;
            }
            ColorPickerCanvas.foregroundActive = !ColorPickerCanvas.foregroundActive;
            if (ColorPickerCanvas.foregroundActive) {
                red      = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotA * 3]);
                green    = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotA * 3 + 1]);
                blue     = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotA * 3 + 2]);
                otherRed   = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotB * 3]);
                otherGreen = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotB * 3 + 1]);
                otherBlue  = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotB * 3 + 2]);
            } else {
                red      = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotB * 3]);
                green    = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotB * 3 + 1]);
                blue     = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotB * 3 + 2]);
                otherRed   = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotA * 3]);
                otherGreen = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotA * 3 + 1]);
                otherBlue  = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotA * 3 + 2]);
            }
            this.repaint();
            this.serviceRepaints();
        }

        // Same role swap for packed colours. The values are rounded through pixel (0,0) before
        // being split back into channels, so the working values after the swap match what the
        // image stores.
        if (!PaintCanvas3.colorByGrid & ((key == PaintCanvas3.keyAltUp) | (key == PaintCanvas3.keyFire))) {
            relativeMode = false;
            if (ColorPickerCanvas.foregroundActive) {
                PaintCanvas3.colorIndex = PaintCanvas3.packArgb(0xFF, red, green, blue);
                PaintCanvas3.altColor = PaintCanvas3.packArgb(0xFF, otherRed, otherGreen, otherBlue);
                tempBuffer = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, PaintCanvas3.colorIndex);
                PaintCanvas3.colorIndex = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, PaintCanvas3.altColor);
                PaintCanvas3.altColor = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, tempBuffer);
            } else {
                PaintCanvas3.altColor = PaintCanvas3.packArgb(0xFF, red, green, blue);
                PaintCanvas3.colorIndex = PaintCanvas3.packArgb(0xFF, otherRed, otherGreen, otherBlue);
                tempBuffer = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, PaintCanvas3.altColor);
                PaintCanvas3.altColor = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, PaintCanvas3.colorIndex);
                PaintCanvas3.colorIndex = PaintCanvas3.getPixel(0, 0);
                PaintCanvas3.setPixel(0, 0, tempBuffer);
            }
            ColorPickerCanvas.foregroundActive = !ColorPickerCanvas.foregroundActive;
            if (ColorPickerCanvas.foregroundActive) {
                red      = PaintCanvas3.redOf(PaintCanvas3.colorIndex);
                green    = PaintCanvas3.greenOf(PaintCanvas3.colorIndex);
                blue     = PaintCanvas3.blueOf(PaintCanvas3.colorIndex);
                otherRed   = PaintCanvas3.redOf(PaintCanvas3.altColor);
                otherGreen = PaintCanvas3.greenOf(PaintCanvas3.altColor);
                otherBlue  = PaintCanvas3.blueOf(PaintCanvas3.altColor);
            } else {
                red      = PaintCanvas3.redOf(PaintCanvas3.altColor);
                green    = PaintCanvas3.greenOf(PaintCanvas3.altColor);
                blue     = PaintCanvas3.blueOf(PaintCanvas3.altColor);
                otherRed   = PaintCanvas3.redOf(PaintCanvas3.colorIndex);
                otherGreen = PaintCanvas3.greenOf(PaintCanvas3.colorIndex);
                otherBlue  = PaintCanvas3.blueOf(PaintCanvas3.colorIndex);
            }
            this.repaint();
            this.serviceRepaints();
        }

        // 0 switches between steps of 1 and 5 for single presses.
        if (key == Canvas.KEY_NUM0) {
            fineMode = !fineMode;
            this.repaint();
            this.serviceRepaints();
        }
        // 2, 5 and 8 clear red, green and blue respectively; in relative mode any of them clears
        // all three, giving black.
        if (key == Canvas.KEY_NUM2) {
            red = 0;
            if (relativeMode) { green = 0; blue = 0; }
            this.repaint();
            this.serviceRepaints();
        }
        if (key == Canvas.KEY_NUM5) {
            green = 0;
            if (relativeMode) { red = 0; blue = 0; }
            this.repaint();
            this.serviceRepaints();
        }
        if (key == Canvas.KEY_NUM8) {
            blue = 0;
            if (relativeMode) { red = 0; green = 0; }
            this.repaint();
            this.serviceRepaints();
        }
        // 1, 4 and 7 lower red, green and blue. In absolute mode a result below 0 becomes 255
        // instead of wrapping by the step: red 3 minus 5 gives 255, not 254.
        if ((key == Canvas.KEY_NUM1) | (key == Canvas.KEY_NUM4) | (key == Canvas.KEY_NUM7)) {
            if (repeating) stepSize = 10;
            else if (fineMode) stepSize = 5;
            else stepSize = 1;

            if (!relativeMode) {
                if (key == Canvas.KEY_NUM1) { red   -= stepSize; if (red   < 0) red   = 255; }
                if (key == Canvas.KEY_NUM4) { green -= stepSize; if (green < 0) green = 255; }
                if (key == Canvas.KEY_NUM7) { blue  -= stepSize; if (blue  < 0) blue  = 255; }
            } else {
                // The leading channel is the largest value. On a tie red wins over green, because
                // green must be strictly greater, and blue must beat both. With all channels at
                // zero, adjustMode stays -1 and nothing changes.
                adjustMode = -1;
                if (red != 0) adjustMode = 0;
                if ((green > red) & (green != 0)) adjustMode = 1;
                if ((blue > green) & (blue > red) & (blue != 0)) adjustMode = 2;

                // Each other channel drops by the same fraction the leading one lost, with at
                // least 1 per step and a floor of 0. For red 200, green 100, blue 50 and step 10:
                // red becomes 190, green loses 100*10/200=5 to 95, and blue loses 50*10/200=2 to
                // 48. The leading channel stops at 0 and never wraps.
                if (adjustMode == 0) {
                    tempValue = red;
                    if (red > stepSize - 1) red -= stepSize; else red = 0;
                    if (tempValue != 0) { delta = green * (tempValue - red) / tempValue; if (delta == 0) delta = 1; green -= delta; if (green < 0) green = 0; }
                    if (tempValue != 0) { delta = blue  * (tempValue - red) / tempValue; if (delta == 0) delta = 1; blue -= delta; if (blue < 0) blue = 0; }
                }
                if (adjustMode == 1) {
                    savedGreen = green;
                    if (green > stepSize - 1) green -= stepSize; else green = 0;
                    if (savedGreen != 0) { delta = red * (savedGreen - green) / savedGreen; if (delta == 0) delta = 1; red -= delta; if (red < 0) red = 0; }
                    if (savedGreen != 0) { delta = blue * (savedGreen - green) / savedGreen; if (delta == 0) delta = 1; blue -= delta; if (blue < 0) blue = 0; }
                }
                if (adjustMode == 2) {
                    savedBlue = blue;
                    if (blue > stepSize - 1) blue -= stepSize; else blue = 0;
                    if (savedBlue != 0) { delta = red   * (savedBlue - blue) / savedBlue; if (delta == 0) delta = 1; red   -= delta; if (red   < 0) red   = 0; }
                    if (savedBlue != 0) { delta = green * (savedBlue - blue) / savedBlue; if (delta == 0) delta = 1; green -= delta; if (green < 0) green = 0; }
                }
            }
            this.repaint();
            this.serviceRepaints();
        }

        // 3, 6 and 9 raise red, green and blue. In absolute mode a result above 255 becomes 0: 253
        // plus 5 gives 0.
        if ((key == Canvas.KEY_NUM3) | (key == Canvas.KEY_NUM6) | (key == Canvas.KEY_NUM9)) {
            if (repeating) stepSize = 10;
            else if (fineMode) stepSize = 5;
            else stepSize = 1;

            if (!relativeMode) {
                if (key == Canvas.KEY_NUM3) { red   += stepSize; if (red   > 255) red   = 0; }
                if (key == Canvas.KEY_NUM6) { green += stepSize; if (green > 255) green = 0; }
                if (key == Canvas.KEY_NUM9) { blue  += stepSize; if (blue  > 255) blue  = 0; }
            } else {
                // Relative brightening runs the darkening step on the complements and inverts
                // back, so channels move toward 255 in proportion to their distance from it, led
                // by the darkest one. For 55, 155, 255 and step 10, the complements 200, 100, 0
                // become 190, 95, 0, which gives 65, 160, 255.
                red   = 255 - red;
                green = 255 - green;
                blue  = 255 - blue;

                adjustMode = -1;
                if (red != 0) adjustMode = 0;
                if ((green > red) & (green != 0)) adjustMode = 1;
                if ((blue > green) & (blue > red) & (blue != 0)) adjustMode = 2;

                if (adjustMode == 0) {
                    tempValue = red;
                    if (red > stepSize - 1) red -= stepSize; else red = 0;
                    if (tempValue != 0) { delta = green * (tempValue - red) / tempValue; if (delta == 0) delta = 1; green -= delta; if (green < 0) green = 0; }
                    if (tempValue != 0) { delta = blue  * (tempValue - red) / tempValue; if (delta == 0) delta = 1; blue -= delta; if (blue < 0) blue = 0; }
                }
                if (adjustMode == 1) {
                    savedGreen = green;
                    if (green > stepSize - 1) green -= stepSize; else green = 0;
                    if (savedGreen != 0) { delta = red * (savedGreen - green) / savedGreen; if (delta == 0) delta = 1; red -= delta; if (red < 0) red = 0; }
                    if (savedGreen != 0) { delta = blue * (savedGreen - green) / savedGreen; if (delta == 0) delta = 1; blue -= delta; if (blue < 0) blue = 0; }
                }
                if (adjustMode == 2) {
                    savedBlue = blue;
                    if (blue > stepSize - 1) blue -= stepSize; else blue = 0;
                    if (savedBlue != 0) { delta = red   * (savedBlue - blue) / savedBlue; if (delta == 0) delta = 1; red   -= delta; if (red   < 0) red   = 0; }
                    if (savedBlue != 0) { delta = green * (savedBlue - blue) / savedBlue; if (delta == 0) delta = 1; green -= delta; if (green < 0) green = 0; }
                }

                red   = 255 - red;
                green = 255 - green;
                blue  = 255 - blue;
            }
            this.repaint();
            this.serviceRepaints();
        }

        // Star moves the edited colour halfway toward the reference colour, using integer
        // division: 100 and 51 give 75.
        if (key == Canvas.KEY_STAR) {
            relativeMode = false;
            red   = (red + otherRed)   / 2;
            green = (green + otherGreen) / 2;
            blue  = (blue + otherBlue)  / 2;
            this.repaint();
            this.serviceRepaints();
        }

        if (key == Canvas.KEY_POUND) {
            relativeMode = !relativeMode;
            this.repaint();
            this.serviceRepaints();
        }

        // keyAltLeft swaps the working and reference colours without touching the palette or
        // packed fields; they change only on accept or a role swap.
        if (key == PaintCanvas3.keyAltLeft) {
            tempValue  = red;
            savedGreen = green;
            savedBlue  = blue;
            red   = otherRed;
            green = otherGreen;
            blue  = otherBlue;
            otherRed   = tempValue;
            otherGreen = savedGreen;
            otherBlue  = savedBlue;
            this.repaint();
            this.serviceRepaints();
        }

        // keyAltDown copies the reference colour over the edited one.
        if (key == PaintCanvas3.keyAltDown) {
            red   = otherRed;
            green = otherGreen;
            blue  = otherBlue;
            this.repaint();
            this.serviceRepaints();
        }

        // keyAltRight turns the edited colour grey using the truncated mean: 10, 20, 31 give 61/3
        // = 20 on every channel.
        if (key == PaintCanvas3.keyAltRight) {
            red   = (red + green + blue) / 3;
            green = red;
            blue  = red;
            this.repaint();
            this.serviceRepaints();
        }
    }

    protected void paint(Graphics g) {
        // A paint requested by pointerReleased draws only the background and skips everything
        // else, including the firstPaint load.
        if (KeyMapper.repaintRequested) { KeyMapper.repaintRequested = false; Draw.drawBackground(g); return; }
        // A size change since PaintCanvas3 last recorded it runs CanvasHelper.resize before
        // anything is laid out from canvasWidth and canvasHeight.
        if ((PaintCanvas3.prevWidth != this.getWidth()) | (PaintCanvas3.prevHeight != this.getHeight())) {
            CanvasHelper.resize(this.getWidth(), this.getHeight());
        }
        Draw.drawBackground(g);
        if (firstPaint) {
            firstPaint = false;
            // Any repeat left running is stopped before the working values are replaced by fresh
            // ones.
            this.stopRepeat();

            if (PaintCanvas3.colorByGrid) {
                if (ColorPickerCanvas.foregroundActive) {
                    red      = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotA * 3]);
                    green    = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotA * 3 + 1]);
                    blue     = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotA * 3 + 2]);
                    otherRed   = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotB * 3]);
                    otherGreen = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotB * 3 + 1]);
                    otherBlue  = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotB * 3 + 2]);
                } else {
                    red      = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotB * 3]);
                    green    = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotB * 3 + 1]);
                    blue     = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotB * 3 + 2]);
                    otherRed   = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotA * 3]);
                    otherGreen = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotA * 3 + 1]);
                    otherBlue  = PaintCanvas3.toUnsigned(PaintCanvas3.palette[slotA * 3 + 2]);
                }
            } else if (ColorPickerCanvas.foregroundActive) {
                red      = PaintCanvas3.redOf(PaintCanvas3.colorIndex);
                green    = PaintCanvas3.greenOf(PaintCanvas3.colorIndex);
                blue     = PaintCanvas3.blueOf(PaintCanvas3.colorIndex);
                otherRed   = PaintCanvas3.redOf(PaintCanvas3.altColor);
                otherGreen = PaintCanvas3.greenOf(PaintCanvas3.altColor);
                otherBlue  = PaintCanvas3.blueOf(PaintCanvas3.altColor);
            } else {
                red      = PaintCanvas3.redOf(PaintCanvas3.altColor);
                green    = PaintCanvas3.greenOf(PaintCanvas3.altColor);
                blue     = PaintCanvas3.blueOf(PaintCanvas3.altColor);
                otherRed   = PaintCanvas3.redOf(PaintCanvas3.colorIndex);
                otherGreen = PaintCanvas3.greenOf(PaintCanvas3.colorIndex);
                otherBlue  = PaintCanvas3.blueOf(PaintCanvas3.colorIndex);
            }
            // The snapshot is taken after loading, so cancel restores exactly what was shown on
            // entry.
            savedRed       = red;
            savedGreenSlot = green;
            savedBlueSlot  = blue;
            savedOtherRed   = otherRed;
            savedOtherGreen = otherGreen;
            savedOtherBlue  = otherBlue;
            // Records the role at entry, so cancel can put each saved colour back in its own slot
            // after later role swaps.
            useFirstSlot    = ColorPickerCanvas.foregroundActive;
        }

        // The title text shows whether relative mode is on.
        if (!relativeMode) {
            Draw.drawTitle(g, StringTable.getString(345), ColorPickerCanvas.bgImage);
        } else {
            Draw.drawTitle(g, StringTable.getString(641), ColorPickerCanvas.bgImage);
        }

        // The edited colour fills a tall swatch in the left third just below the title, and the
        // reference colour fills a one-line strip further down. Each has a grey frame one pixel
        // outside it.
        g.setColor(red, green, blue);
        g.fillRect(5, Draw.lineHeight() + 7, PaintCanvas3.canvasWidth / 3 - 5, PaintCanvas3.canvasHeight - 11 - Draw.lineHeight() * 7 / 2);
        g.setColor(120, 120, 120);
        g.drawRect(4, Draw.lineHeight() + 6, 1 + PaintCanvas3.canvasWidth / 3 - 5, PaintCanvas3.canvasHeight - 10 - Draw.lineHeight() * 7 / 2);

        g.setColor(otherRed, otherGreen, otherBlue);
        g.fillRect(5, Draw.lineHeight() + 7 + PaintCanvas3.canvasHeight - 11 - Draw.lineHeight() * 13 / 4, PaintCanvas3.canvasWidth / 3 - 5, Draw.lineHeight());
        g.setColor(120, 120, 120);
        g.drawRect(4, Draw.lineHeight() + 6 + PaintCanvas3.canvasHeight - 11 - Draw.lineHeight() * 13 / 4, 1 + PaintCanvas3.canvasWidth / 3 - 5, Draw.lineHeight() + 1);

        // The label reflects only fineMode; the step of 10 used while a key repeats is not shown.
        stepLabel = "x1";
        if (fineMode) stepLabel = "x5";

        // The RGB distance is stored in tenths. A difference of 3, 4, 0 gives sqrt(25)=5, so 50 is
        // stored and "5.0" shown; black against white gives 4416, shown as "441.6".
        distance = (int) (10.0 * Math.sqrt(
            (double) (Math.abs(red - otherRed) * Math.abs(red - otherRed)
                    + Math.abs(green - otherGreen) * Math.abs(green - otherGreen)
                    + Math.abs(blue - otherBlue) * Math.abs(blue - otherBlue))));

        Draw.drawText(g, "R: " + Integer.toString(red),   5 + PaintCanvas3.canvasWidth / 3, Draw.lineHeight() + 7,        20, 0, 0, 0, true);
        Draw.drawText(g, "G: " + Integer.toString(green), 5 + PaintCanvas3.canvasWidth / 3, Draw.lineHeight() * 2 + 7,    20, 0, 0, 0, true);
        Draw.drawText(g, "B: " + Integer.toString(blue),  5 + PaintCanvas3.canvasWidth / 3, Draw.lineHeight() * 3 + 7,    20, 0, 0, 0, true);

        Draw.drawText(g, stepLabel + "; D=" + distance / 10 + "." + distance % 10,
                5 + PaintCanvas3.canvasWidth / 3, PaintCanvas3.canvasHeight - 5 - Draw.lineHeight() * 5 / 2,
                36, 0, 0, 0, true);

        Draw.drawText(g,
                Integer.toString(otherRed) + ";" + Integer.toString(otherGreen)
                        + ";" + Integer.toString(otherBlue),
                5 + PaintCanvas3.canvasWidth / 3,
                Draw.lineHeight() + 8 + PaintCanvas3.canvasHeight - 11 - Draw.lineHeight() * 13 / 4,
                20, 0, 0, 0, true);

        // The middle soft key label is chosen by which role is being edited.
        if (PaintCanvas3.colorByGrid) {
            if (ColorPickerCanvas.foregroundActive) modeLabel = StringTable.getString(198);
            else modeLabel = StringTable.getString(199);
            Draw.drawSoftKeys(g, StringTable.getString(190), true, modeLabel, true, StringTable.getString(15), true);
        } else {
            if (ColorPickerCanvas.foregroundActive) modeLabel = StringTable.getString(198);
            else modeLabel = StringTable.getString(199);
            Draw.drawSoftKeys(g, StringTable.getString(190), true, modeLabel, true, StringTable.getString(15), true);
        }
        // Marks the paint as finished, which allows RepeatTask's next tick to replay the held key.
        painted = true;
    }

    /**
     * Timer task that replays heldKey on the Timer's thread, not the UI thread, calling keyPressed
     * directly on its owning canvas.
     */
    static class RepeatTask extends TimerTask {
        private final ColorPickerCanvas3 owner;

        RepeatTask(ColorPickerCanvas3 owner) { this.owner = owner; }

        /**
         * A tick does nothing until a paint has finished since the last replay. repeatCount is
         * incremented before the test, so with holdEnabled the ticks numbered 1 to repeatLimit-1
         * are skipped, and painted is set back so the next tick checks again. With repeatLimit 4,
         * ticks 1 to 3 are skipped, roughly 450 ms of extra delay, and replays begin on tick 4.
         * Without holdEnabled every tick after a paint replays the key.
         */
        public void run() {
            if (ColorPickerCanvas3.painted) {
                ColorPickerCanvas3.painted = false;
                repeatCount++;
                if (PaintCanvas3.holdEnabled & repeatCount > 0 & repeatCount < PaintCanvas3.repeatLimit) {
                    ColorPickerCanvas3.painted = true;
                    return;
                }
                this.owner.keyPressed(heldKey);
            }
        }
    }
}
