package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A notice screen that waits for any key. Mode 2 follows "Снять выд-е" (Deselect): it shows the
 * selection, which now covers the whole picture. Any key or touch goes back to the editor with
 * "Назад", which redraws the whole view.
 */
public class InfoCanvas extends Canvas {
    /**
     * Only mode 2 adds the selection lines. Every mode shows the three closing lines.
     */
    static int mode;

    public InfoCanvas() {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {
        }
    }

    public void pointerPressed(int x, int y) {
        // A touch anywhere acts as a key. The code is not looked at.
        keyPressed(0);
    }

    public void keyPressed(int keyCode) {
        // Must match, character for character, the editor's "Назад" command, which redraws the
        // whole view.
        PaintCanvas3.pendingCommand = "\u041d\u0430\u0437\u0430\u0434";
        PaintCanvas3.needRedraw = true;
        TallaVex.display.setCurrent(TallaVex.screenController);
    }

    protected void paint(Graphics g) {
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            CanvasHelper.resize(getWidth(), getHeight());
        }
        Draw.drawBackground(g);
        int w = PaintCanvas3.canvasWidth;
        int h = Draw.lineHeight();
        if (mode == 2) {
            // Corners as the selection screen shows them, with the coordinate origin added.
            int o = PaintCanvas3.originFlag;
            Draw.drawTitle(g, StringTable.getString(232), PaintCanvas3.canvasImage);
            // Anchor 24 is TOP|RIGHT, so the numbers end 5 px from the right edge.
            Draw.drawText(g, Integer.toString(o) + ":" + Integer.toString(o), w - 5, 6 + h, 24, 0, 0, 0, true);
            Draw.drawText(g, Integer.toString(PaintCanvas3.colCount - 1 + o) + ":" + Integer.toString(PaintCanvas3.gridCols - 1 + o), w - 5, 6 + h * 2, 24, 0, 0, 0, true);
            Draw.drawText(g, Integer.toString(PaintCanvas3.colCount) + "x" + Integer.toString(PaintCanvas3.gridCols), w - 5, 6 + h * 3, 24, 0, 0, 0, true);
        }
        Draw.drawText(g, StringTable.getString(453), w / 2, PaintCanvas3.canvasHeight - h * 4, 17, 0, 0, 0, true);
        Draw.drawText(g, StringTable.getString(454), w / 2, PaintCanvas3.canvasHeight - h * 3, 17, 0, 0, 0, true);
        Draw.drawText(g, StringTable.getString(455), w / 2, PaintCanvas3.canvasHeight - h * 2, 17, 0, 0, 0, true);
    }
}
