/*
 * Offers a two-way choice between the digit keys and the joystick, and writes it into
 * Flags.swapKeys when confirmed. The constructor reads the flag into selected, and keys and
 * touches change only selected. Only confirming writes the flag back, so cancel leaves it as it
 * was. The option rows are placed with EffectSettings.optionY.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Control setup ("Чем рисуем..."): whether the drawing cursor is moved with the digit keys or
 * with the joystick. Ok stores the choice in Flags.swapKeys (settings record 4); with the
 * joystick, the editor exchanges the digit keys 2, 4, 6, 8 with the joystick codes.
 */
public class ToolSelector extends Canvas {
    /** 0 digit keys, 1 joystick. */
    static int selected;

    public ToolSelector() {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {
        }
        // The flag maps to the choice and back by one rule, selected 0 exactly when swapKeys is
        // set, so opening and confirming without a change keeps the flag.
        if (Flags.swapKeys) {
            selected = 0;
        } else {
            selected = 1;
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
        int footerTop = PaintCanvas3.canvasHeight - Draw.lineHeight();
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
            if (y >= footerTop & x < 2 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
            } else if (y >= footerTop & x > 4 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavDown);
            } else if (y >= footerTop) {
                keyPressed(PaintCanvas3.keyFire);
            } else if (y >= EffectSettings.optionY(0) & y < EffectSettings.optionY(2)) {
                // The row is the touch's distance below optionY(0) divided by two line heights;
                // with a line height of 16, 40 pixels down gives 1, the joystick.
                selected = (y - EffectSettings.optionY(0)) / (Draw.lineHeight() * 2);
                repaint();
                serviceRepaints();
            }
        }
    }

    public void keyPressed(int keyCode) {
        int action = Config.translateKey(keyCode);
        // With two options, up and down both just flip between them.
        if (action == 1 | action == 6) {
            selected = 1 - selected;
            repaint();
            serviceRepaints();
        }
        // Joystick left also cancels and joystick right also confirms, since there is no value to
        // change sideways.
        if (keyCode == PaintCanvas3.keyNavUp | action == 2 | keyCode == PaintCanvas3.keyCancel) {
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
            return;
        }
        if (keyCode == PaintCanvas3.keyNavDown | action == 5 | keyCode == PaintCanvas3.keyFire) {
            // The flag is written only here, on confirm.
            Flags.swapKeys = selected == 0;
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
        Draw.drawTitle(g, StringTable.getString(25), PaintCanvas3.canvasImage);
        Draw.drawText(g, StringTable.getString(26), 4, 6 + Draw.lineHeight(), 20, 0, 0, 0, true);
        Draw.drawItem(g, StringTable.getString(27), 3, EffectSettings.optionY(0), selected == 0);
        Draw.drawItem(g, StringTable.getString(28), 3, EffectSettings.optionY(1), selected == 1);
        Draw.drawSoftKeys(g, StringTable.getString(14), true, StringTable.getString(15), true);
    }
}
