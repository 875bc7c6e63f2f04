/*
 * Edits three Source objects held in statics, so the choice outlives the screen and is still there
 * for Board.applyColorFilter after it closes. A caller raises active, and the next paint resets
 * the sources to R, G, B and the cursor to the first row. Keys and touches then move the row and
 * step its source through the eight names. Ok posts a pending command and returns to
 * screenController; Cancel returns without posting it.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Exchange of channels ("Обмен каналов"): which source feeds each of the red, green and blue
 * channels. Ok sends "Обмен каналов2", where Board.applyColorFilter reads redSource, greenSource
 * and blueSource.
 */
public class ChannelMixer extends Canvas {
    /** The source of one channel: 0-2 red, green, blue; 3 zero; 4 full; 5-7 inverted red, green, blue. */
    static class Source {
        /**
         * Index into sourceNames, 0 to 7; step wraps it to stay in range.
         */
        int selectedIndex;

        Source(int index) {
            selectedIndex = index;
        }
    }

    /**
     * The first three names also label the channel on the left of each row.
     */
    static final String[] sourceNames = {"R", "G", "B", "0", "255", "255-R", "255-G", "255-B"};
    static Source redSource = new Source(0);
    static Source greenSource = new Source(1);
    static Source blueSource = new Source(2);
    /**
     * rows aliases the three sources, so stepping rows[row] changes the very object Board reads.
     */
    static Source[] rows = {redSource, greenSource, blueSource};
    /** Set by the caller: the next paint starts from the unchanged channels. */
    static boolean active;
    static int row;

    public ChannelMixer() {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {
        }
    }

    public void pointerReleased(int x, int y) {
        keyReleased(Draw.keyAt(x, y));
        // 2000000 is a release outside both the content area and the pad; the flag makes the next
        // paint redraw only the background.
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
            // The soft-key bar is split in three: the left two fifths cancel, the right fifth
            // accepts, and the middle sends keyFire, which also accepts.
            if (y >= footerTop & x < 2 * w / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
            } else if (y >= footerTop & x > 4 * w / 5) {
                keyPressed(PaintCanvas3.keyNavDown);
            } else if (y >= footerTop) {
                keyPressed(PaintCanvas3.keyFire);
            } else if (y >= EffectSettings.optionY(0) & y < EffectSettings.optionY(3)) {
                // A touch picks the row, and steps its source back or on in the left or right
                // half.
                row = (y - EffectSettings.optionY(0)) / (Draw.lineHeight() * 2);
                step(x < w / 2 ? -1 : 1);
            }
        }
    }

    void step(int d) {
        // Adding 8 before the modulo keeps a step back from 0 non-negative: (0 - 1 + 8) % 8 = 7,
        // the last name, so the list wraps both ways.
        rows[row].selectedIndex = (rows[row].selectedIndex + d + 8) % 8;
        repaint();
        serviceRepaints();
    }

    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public void keyPressed(int keyCode) {
        int action = Config.translateKey(keyCode);
        if (action == 1 | keyCode == Canvas.KEY_NUM2) {
            // Adding 2 modulo 3 steps up with a wrap: row 0 goes to 2.
            row = (row + 2) % 3;
            repaint();
            serviceRepaints();
        }
        if (action == 6 | keyCode == Canvas.KEY_NUM8) {
            row = (row + 1) % 3;
            repaint();
            serviceRepaints();
        }
        if (action == 2 | keyCode == Canvas.KEY_NUM4 | keyCode == PaintCanvas3.keyAltLeft) {
            step(-1);
        }
        if (action == 5 | keyCode == Canvas.KEY_NUM6 | keyCode == PaintCanvas3.keyAltRight) {
            step(1);
        }
        if (keyCode == PaintCanvas3.keyNavUp | keyCode == PaintCanvas3.keyCancel) {
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
            return;
        }
        if (keyCode == PaintCanvas3.keyNavDown | keyCode == PaintCanvas3.keyFire | keyCode == Canvas.KEY_NUM5) {
            // The command string alone carries the choice back; the sources are already stored in
            // the statics.
            PaintCanvas3.pendingCommand = "\u041e\u0431\u043c\u0435\u043d \u043a\u0430\u043d\u0430\u043b\u043e\u04322";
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
        // The reset runs once per activation, so later repaints keep the edits.
        if (active) {
            active = false;
            row = 0;
            redSource.selectedIndex = 0;
            greenSource.selectedIndex = 1;
            blueSource.selectedIndex = 2;
        }
        Draw.drawBackground(g);
        Draw.drawTitle(g, StringTable.getString(584), PaintCanvas3.canvasImage);
        for (int i = 0; i < 3; i++) {
            // A line reads the channel, then its source between arrows, e.g. "G <  255-R  >" when
            // green takes inverted red.
            Draw.drawItem(g, sourceNames[i] + " <  " + sourceNames[rows[i].selectedIndex] + "  >", 3, EffectSettings.optionY(i), row == i);
        }
        Draw.drawSoftKeys(g, StringTable.getString(14), true, StringTable.getString(15), true);
    }
}
