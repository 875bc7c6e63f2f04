/*
 * Opens the device camera through the MIDP media API and shows its live picture on a full-screen
 * canvas with the usual title and soft keys. The constructor starts the player and video control
 * that the static fields share. A key or footer touch then either closes them and returns to the
 * editor, or takes one snapshot, closes them, and passes the bytes on through ImportBuffer and
 * PaintCanvas3.pendingCommand. Every exit calls close before switching the display back, so the
 * camera is released whichever way the screen is left.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera's viewfinder ("Фото"). '5', the joystick or the right soft key takes the picture:
 * at the size SizeForm mode 6 asked for (Try2set), or the camera's own size (Auto, or when the
 * camera refuses that size). The encoded picture goes to ImportBuffer.imageData and
 * "Фото(MIDP2)5" has PaintCanvas2 (action 12) load it into the editor. The left soft key cancels.
 */
public class PhotoCanvas extends Canvas {
    /**
     * Shared by the constructor, close and keyPressed; both are null once close has run.
     */
    static Player player;
    static VideoControl video;

    public PhotoCanvas() {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {
        }
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            // The picture fills the space between the title and the soft keys.
            video.setDisplayLocation(0, Draw.lineHeight() + 2);
            video.setDisplaySize(PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight - 2 * Draw.lineHeight() - 4);
            video.setVisible(true);
            player.start();
        } catch (Exception e) {
            // A failure at any step releases whatever was created and leaves video null, which
            // paint passes to drawSoftKeys and keyPressed checks before taking a picture.
            close();
        }
    }

    static void close() {
        if (player != null) {
            player.close();
        }
        player = null;
        video = null;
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
        Draw.drawTitle(g, StringTable.getString(431), PaintCanvas3.canvasImage);
        Draw.drawSoftKeys(g, StringTable.getString(14), true, StringTable.getString(513), video != null);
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
        // The footer is split in two: the left two fifths cancel, and everything to their right
        // takes the picture.
        if (x < PaintCanvas3.canvasWidth & y >= footerTop & y < PaintCanvas3.canvasHeight) {
            if (x < 2 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
            } else {
                keyPressed(PaintCanvas3.keyFire);
            }
        }
    }

    public void keyPressed(int keyCode) {
        if (keyCode == PaintCanvas3.keyNavUp | keyCode == PaintCanvas3.keyCancel) {
            close();
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
            return;
        }
        if ((keyCode == Canvas.KEY_NUM5 | keyCode == PaintCanvas3.keyFire | keyCode == PaintCanvas3.keyNavDown) & video != null) {
            byte[] data = null;
            // Try2set asks for a PNG at SizeForm's width and height; with Auto this attempt is
            // skipped.
            if (!SizeForm.importMode) {
                try {
                    data = video.getSnapshot("encoding=png&width=" + SizeForm.width + "&height=" + SizeForm.height);
                } catch (Exception e) {
                }
            }
            // If the sized request threw or gave null, the camera's default snapshot is tried
            // instead.
            if (data == null) {
                try {
                    data = video.getSnapshot(null);
                } catch (Exception e) {
                }
            }
            // The camera is closed before the editor is shown again, whether or not a picture came
            // out.
            close();
            PaintCanvas3.needRedraw = true;
            if (data != null) {
                ImportBuffer.imageData = data;
                PaintCanvas3.pendingCommand = "\u0424\u043e\u0442\u043e(MIDP2)5";
            } else {
                // When neither snapshot gave data, an error box built from six table strings is
                // shown over the canvas image, and no command is sent.
                MessageBox.show(PaintCanvas3.canvasImage, MessageBox.errorType, StringTable.getString(424), StringTable.getString(425), StringTable.getString(426), StringTable.getString(427), StringTable.getString(428), StringTable.getString(429));
            }
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
    }
}
