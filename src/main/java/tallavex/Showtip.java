/*
 * Shows a single tip screen with an icon before start-up goes on. The only way onward is the right
 * soft key or fire, which opens a new BitDepthCanvas through PaintCanvas3.showScreen. The left
 * soft key has an empty label and no action.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tip-of-the-day screen that Config shows after loading while tips are on ("Советы при
 * старте"). It shows the tip icon under its title; "Next" (soft key or fire) goes on to the
 * picture type screen, BitDepthCanvas.
 */
public class Showtip extends Canvas {
    static boolean firstShow = true;
    /**
     * Drawn centred by paint, so it has to be set before the screen is shown; Graphics.drawImage
     * rejects null.
     */
    static Image tipIcon;
    static int tipIndex;

    public Showtip() {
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
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
            int menuTop = PaintCanvas3.canvasHeight - Draw.lineHeight();
            // Each footer touch sends a press and then a release. The left two fifths send
            // keyNavUp, which keyPressed ignores.
            if (y >= menuTop & x < 2 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
                keyReleased(PaintCanvas3.keyNavUp);
            } else if (y >= menuTop & x > 4 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavDown);
                keyReleased(PaintCanvas3.keyNavDown);
            } else if (y >= menuTop) {
                keyPressed(PaintCanvas3.keyFire);
                keyReleased(PaintCanvas3.keyFire);
            }
        }
    }

    public void keyPressed(int keyCode) {
        // Only these two keys move on; any other key leaves the tip on screen.
        if (keyCode == PaintCanvas3.keyNavDown | keyCode == PaintCanvas3.keyFire) {
            PaintCanvas3.showScreen(new BitDepthCanvas());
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
        Draw.drawTitle(g, StringTable.getString(618), PaintCanvas3.canvasImage);
        // VCENTER with HCENTER anchors the icon's middle at the screen's middle, whatever size it
        // has.
        g.drawImage(tipIcon, PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        // The empty left label matches the absence of any back action.
        Draw.drawSoftKeys(g, "", true, StringTable.getString(619), true);
    }
}
