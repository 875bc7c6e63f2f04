package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * "BMX Плеер": plays the picture as a BMX animation, four frames stacked from top to bottom (the
 * quarters "Копия" fills from the first one), one after another while active. The 16x64 player
 * (ToggleCanvas) is its relative for the 16x16 frames of a 32x32 picture.
 */
public class BmxPlayer extends Canvas {
    static boolean active;
    static int frame;
    Timer timer = new Timer();

    public BmxPlayer() {
        try {
            setFullScreenMode(true);
        }
        catch (Exception e) {
        }
        frame = 0;
        // Every 200 ms, while active, advances through the four frames 0, 1, 2, 3, 0 and so on;
        // while inactive the frame stays as it is.
        timer.schedule(new TimerTask() {
            public void run() {
                if (active) {
                    frame = (frame + 1) % 4;
                    repaint();
                }
            }
        }, 200, 200);
    }

    protected void paint(Graphics gc) {
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            CanvasHelper.resize(getWidth(), getHeight());
        }
        Draw.drawBackground(gc);
        Draw.drawTitle(gc, StringTable.getString(289), PaintCanvas3.canvasImage);
        // One frame is a quarter of the picture's rows; the picture is moved up by the frames
        // before it and clipped to one frame.
        int w = PaintCanvas3.colCount;
        // For example, 64 gives 16-row frames, and frame 2 draws the image 32 rows higher so its
        // third quarter shows in the clip.
        int h = PaintCanvas3.gridCols / 4;
        int x = (PaintCanvas3.canvasWidth - w) / 2;
        int y = (PaintCanvas3.canvasHeight - h) / 2;
        gc.clipRect(x, y, w, h);
        gc.drawImage(PaintCanvas3.mainImage, x, y - frame * h, Graphics.TOP | Graphics.LEFT);
        // Restores the full clip so the border, frame label and soft keys are not cut off.
        gc.setClip(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
        gc.setColor(160, 255, 160);
        // The border lies one pixel outside the frame on every side.
        gc.drawRect(x - 1, y - 1, w + 1, h + 1);
        Draw.drawButton(gc, StringTable.getString(34) + (frame + 1), PaintCanvas3.canvasWidth / 2, Draw.lineHeight() + 10, 17, 0, 0, 0, true);
        Draw.drawSoftKeys(gc, "", true, StringTable.getString(2), true);
    }

    public void pointerPressed(int x, int y) {
        keyPressed(Draw.keyAt(x, y));
        // A touch on the right fifth of the soft-key bar also acts as the exit key.
        if (y >= PaintCanvas3.canvasHeight - Draw.lineHeight() & x > 4 * PaintCanvas3.canvasWidth / 5) {
            keyPressed(PaintCanvas3.keyNavDown);
        }
    }

    public void keyPressed(int key) {
        if (key == PaintCanvas3.keyNavDown) {
            active = false;
            // A cancelled Timer cannot schedule again, so every showing needs a new BmxPlayer.
            timer.cancel();
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
    }
}
