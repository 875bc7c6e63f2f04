package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The options step of the effects and transforms: a choice between two options, chosen by mode
 * 0-16. enabled is the choice, true for the first option. Ok stores it where the effect reads it
 * and sends the effect's follow-up command; Cancel goes back to the editor without either.
 */
public class EffectSettings extends Canvas {
    /**
     * enabled is static and never reset here, so the screen opens with the choice made last time.
     */
    static boolean enabled;
    static int mode;
    /** GIF export (mode 11): bits per pixel that hold the colours used, and their count. */
    static int bitDepth;
    static int colorCount;

    /** For each mode the StringTable texts: title, question, first option, second option. */
    static final int[][] texts = {
        {214, 307, 308, 309}, // 0 bevel: outside / inside
        {216, 310, 311, 312}, // 1 gradient: left to right / top to bottom
        {223, 313, 314, 315}, // 2 glow: weak / strong
        {220, 307, 308, 309}, // 3 3D bevel: outside / inside
        {228, 316, 317, 318}, // 4 scanline: standard / mild
        {319, 316, 320, 321}, // 5 UNI-adaptation: simple / super
        {216, 322, 323, 324}, // 6 gradient: anywhere / on one colour
        {325, 326, 311, 312}, // 7 mirror: left-right / up-down
        {327, 328, 329, 330}, // 8 rotate: clockwise / counter-clockwise
        {47, 322, 323, 324},  // 9 tile: anywhere / on one colour
        {331, 332, 333, 334}, // 10 colour matching: UNI-palette / hyper-palette
        {473, 474, 475, 476}, // 11 GIF optimizer: keep 8 bpp / pack to bitDepth
        {219, 322, 323, 324}, // 12 stars: anywhere / on one colour
        {459, 322, 323, 324}, // 13 snow: anywhere / on one colour
        {216, 540, 541, 542}, // 14 gradient type: normal / flat
        {224, 316, 554, 555}, // 15 blur: 3x3 / 5x5
        {556, 558, 559, 560}  // 16 combustion: around / all surface
    };

    /**
     * Any failure to go full screen is ignored and the screen draws in the normal mode.
     */
    public EffectSettings() {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {
        }
    }

    static String option(int i) {
        // The GIF export's second option is built from the counts. For example, bitDepth 4 and
        // colorCount 13 give "4", text 476, " (13", text 477 and ")".
        if (mode == 11 & i == 1) {
            return Integer.toString(bitDepth) + StringTable.getString(476) + " (" + Integer.toString(colorCount) + StringTable.getString(477) + ")";
        }
        return StringTable.getString(texts[mode][2 + i]);
    }

    public void pointerReleased(int x, int y) {
        keyReleased(Draw.keyAt(x, y));
        // When keyAt gives 2000000 for the release point, the flag makes the next paint draw only
        // the background.
        if (Draw.keyAt(x, y) == 2000000) {
            KeyMapper.repaintRequested = true;
            repaint();
            serviceRepaints();
        }
    }

    public void pointerPressed(int x, int y) {
        keyPressed(Draw.keyAt(x, y));
        int footerTop = PaintCanvas3.canvasHeight - Draw.lineHeight();
        // Touches outside the canvas area are ignored. On the bottom line, the left two fifths
        // cancel, the right fifth confirms, and the middle acts as fire, which also confirms.
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
            if (y >= footerTop & x < 2 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
            } else if (y >= footerTop & x > 4 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavDown);
            } else if (y >= footerTop) {
                keyPressed(PaintCanvas3.keyFire);
            } else if (y >= optionY(0) & y < optionY(2)) {
                // A touch on an option row picks that option.
                enabled = y < optionY(1);
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * The option rows are two lines apart. With a line height of 16, option 0 starts at 54 and
     * option 1 at 86, and optionY(2) = 118 ends the touch area.
     */
    static int optionY(int i) {
        return 6 + Draw.lineHeight() * (3 + 2 * i);
    }

    /**
     * Holding up or down keeps flipping the choice.
     */
    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public void keyPressed(int keyCode) {
        // Up and down switch between the two options, left leaves and right confirms, as in the
        // other menus.
        int action = Config.translateKey(keyCode);
        // Canvas.UP (1) and Canvas.DOWN (6) both just flip the choice, since there are only two
        // options.
        if (action == 1 | action == 6) {
            enabled = !enabled;
            repaint();
            serviceRepaints();
        }
        // Leaving returns before apply, so nothing is stored and no command is queued, though
        // enabled keeps any flip made.
        if (keyCode == PaintCanvas3.keyNavUp | action == 2 | keyCode == PaintCanvas3.keyCancel) {
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
            return;
        }
        // apply stores the choice and queues the command before control goes back to the editor.
        if (keyCode == PaintCanvas3.keyNavDown | action == 5 | keyCode == PaintCanvas3.keyFire) {
            apply();
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
    }

    /** Stores the choice where the effect of this mode reads it, and queues its follow-up. */
    static void apply() {
        if (mode == 0) {
            // Board.shadeBorders reads enabled itself, as do drawOutlines (3),
            // applyEdgeSpread (2), drawScaledPreview (4) and rotateRegion (8).
            PaintCanvas3.pendingCommand = "\u041e\u0433\u0440\u0430\u043d\u043a\u04302";
        }
        if (mode == 1) {
            PaintCanvas3.horizontalGradient = enabled;
            PaintCanvas3.pendingCommand = "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04422";
        }
        if (mode == 2) {
            PaintCanvas3.pendingCommand = "\u0421\u0432\u0435\u0447\u0435\u043d\u0438\u04352";
        }
        if (mode == 3) {
            PaintCanvas3.pendingCommand = "3D2";
        }
        if (mode == 4) {
            PaintCanvas3.pendingCommand = "\u0421\u043a\u0430\u043d\u043b\u0430\u0439\u043d2";
        }
        // Modes 5 and 10 only store the choice and queue no command.
        if (mode == 5) {
            PaintCanvas3.adaptPalette = enabled;
        }
        // "Anywhere" (true) runs the effect on every pixel; otherwise the colour it works on is
        // picked first (PaintCanvas4).
        if (mode == 6 | mode == 9 | mode == 12 | mode == 13 | mode == 16) {
            PaintCanvas3.bundleInstalled = enabled;
        }
        if (mode == 6) {
            PaintCanvas3.pendingCommand = "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04423";
        }
        // Mode 7 stores nothing; the choice picks which of two commands is queued.
        if (mode == 7) {
            if (enabled) {
                PaintCanvas3.pendingCommand = "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c \u041b-\u041f";
            } else {
                PaintCanvas3.pendingCommand = "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c \u0412-\u041d";
            }
        }
        if (mode == 8) {
            PaintCanvas3.pendingCommand = "\u041f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u044c2";
        }
        if (mode == 9) {
            PaintCanvas3.pendingCommand = "\u041c\u043e\u0437\u0430\u0438\u043a\u04302";
        }
        if (mode == 10) {
            PaintCanvas3.colorPickFlag = enabled;
        }
        // Mode 11 queues no command string; it only sets the GIF export step.
        if (mode == 11) {
            // GIF export goes on with step 3, which packs the palette unless enabled is set.
            PaintCanvas3.menuCmdJ = 3;
        }
        if (mode == 12) {
            PaintCanvas3.pendingCommand = "\u0417\u0432\u0435\u0437\u0434\u044b25";
        }
        if (mode == 13) {
            PaintCanvas3.pendingCommand = "\u0421\u043d\u0435\u043318";
        }
        if (mode == 14) {
            PaintCanvas3.gradientNeedsSelection = enabled;
            PaintCanvas3.pendingCommand = "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u044215";
        }
        if (mode == 15) {
            PaintCanvas3.strongSmoothing = enabled;
            PaintCanvas3.pendingCommand = "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u04352";
        }
        if (mode == 16) {
            PaintCanvas3.pendingCommand = "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04354";
        }
    }

    protected void paint(Graphics g) {
        // This is a background-only paint requested from pointerReleased. The flag is cleared so
        // the next paint draws the whole screen.
        if (KeyMapper.repaintRequested) {
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(g);
            return;
        }
        // Layout values are recomputed whenever the canvas size differs from the last one seen.
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            CanvasHelper.resize(getWidth(), getHeight());
        }
        Draw.drawBackground(g);
        // mode must be 0-16. texts has one row per mode, and a larger mode throws
        // ArrayIndexOutOfBoundsException.
        Draw.drawTitle(g, StringTable.getString(texts[mode][0]), PaintCanvas3.canvasImage);
        Draw.drawText(g, StringTable.getString(texts[mode][1]), 4, 6 + Draw.lineHeight(), 20, 0, 0, 0, true);
        // The chosen option is drawn highlighted: the first while enabled is true, otherwise the
        // second.
        Draw.drawItem(g, option(0), 3, optionY(0), enabled);
        Draw.drawItem(g, option(1), 3, optionY(1), !enabled);
        Draw.drawSoftKeys(g, StringTable.getString(14), true, StringTable.getString(15), true);
    }
}
