/*
 * Video frames are grabbed through static state that the rest of the program sets. The caller puts
 * the video path in FileBrowserCanvas.pendingPath and sets active. The next paint opens the player
 * once, and the key handlers then act on that shared player and VideoControl. A grab takes a
 * snapshot, decodes it to an Image and passes it to saveBmp, which writes it through FileOps.
 * Leaving by key, or after any failure, closes the player and shows TallaVex.screenController
 * again.
 */
package tallavex;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * "Снять 3GP/MP4 кадр": plays the video picked in the file browser (mode 17) and saves frames of
 * it as 24-bit BMPs 1.bmp, 2.bmp … in the video's folder, the numbering that BMPs->GIFs and the
 * animated GIF assembly read. Keys as the "Управление" box before it tells: '5' or the joystick a
 * frame, '*' play/pause, '#' back to the start, '1' numbering from 1 again, left soft key leave.
 */
public class VideoFrameGrabber extends Canvas {
    /** Set by the caller: the video is opened and started on the next paint. */
    static boolean active;
    /** Number of the next frame file. */
    static int counter = 1;
    /**
     * Holds the path of the last frame written; it is empty after open or a failed grab, and paint
     * shows the saved note only while it is non-empty.
     */
    static String savedName = "";
    /**
     * Tracks whether the player runs, so '*' knows whether to stop or start it; open sets it and
     * close clears it.
     */
    static boolean playing;
    static Player player;
    /**
     * Stays null when opening failed; keyPressed then ignores every key but leaving, and the right
     * soft key is drawn disabled.
     */
    static VideoControl video;

    /**
     * A device that refuses full-screen mode throws here; the exception is dropped so the canvas
     * still works at its normal size.
     */
    public VideoFrameGrabber() {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {
        }
    }

    /**
     * The counter is not reset here, so numbering carries on from the previous video until '1' is
     * pressed.
     */
    void open() {
        savedName = "";
        try {
            player = Manager.createPlayer(FileOps.url(FileBrowserCanvas.pendingPath));
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            // The video starts one text line plus 2 pixels down, below the title, and its height
            // leaves two lines plus 4 pixels for the title and the soft-key bar.
            video.setDisplayLocation(0, Draw.lineHeight() + 2);
            video.setDisplaySize(PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight - 2 * Draw.lineHeight() - 4);
            video.setVisible(true);
            player.start();
            playing = true;
        } catch (Exception e) {
            // Any failure in creating, realizing or starting the player leaves player and video
            // null, so the screen stays up with only the leave key working.
            close();
        }
    }

    /**
     * Calls player.close only when a player exists, but always clears video and playing, so it can
     * be called after a failed open.
     */
    static void close() {
        if (player != null) {
            player.close();
        }
        player = null;
        video = null;
        playing = false;
    }

    protected void paint(Graphics g) {
        // A requested background-only repaint returns early, without opening the player or drawing
        // the title.
        if (KeyMapper.repaintRequested) {
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(g);
            return;
        }
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            CanvasHelper.resize(getWidth(), getHeight());
        }
        // Clearing active before open makes the player open on one paint only, not on every
        // repaint.
        if (active) {
            active = false;
            open();
        }
        Draw.drawBackground(g);
        String path = FileBrowserCanvas.pendingPath;
        // Only the part after the last '/' is shown: "c/video/clip.3gp" gives "clip.3gp".
        Draw.drawTitle(g, path.substring(path.lastIndexOf('/') + 1), PaintCanvas3.canvasImage);
        Draw.drawButton(g, StringTable.getString(34) + counter, PaintCanvas3.canvasWidth / 2, Draw.lineHeight() + 10, 17, 0, 0, 0, true);
        if (savedName.length() > 0) {
            int y = PaintCanvas3.canvasHeight - 6 * Draw.lineHeight();
            Draw.drawText(g, StringTable.getString(514) + " " + StringTable.getString(515), 4, y, 20, 0, 0, 0, true);
            Draw.drawText(g, StringTable.getString(516), 4, y + Draw.lineHeight(), 20, 0, 0, 0, true);
            Draw.drawText(g, savedName, 4, y + 2 * Draw.lineHeight(), 20, 0, 0, 0, true);
        }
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
        // A tap on the bottom text line is mapped to a soft key. On a 176-pixel-wide canvas, x
        // below 2*176/5 = 70 leaves, and the rest of the row grabs a frame.
        if (x < PaintCanvas3.canvasWidth & y >= footerTop & y < PaintCanvas3.canvasHeight) {
            if (x < 2 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
            } else {
                keyPressed(PaintCanvas3.keyFire);
            }
        }
    }

    public void keyPressed(int keyCode) {
        // Leaving is checked before the null test on video, so it works even when the player never
        // opened.
        if (keyCode == PaintCanvas3.keyNavUp | keyCode == PaintCanvas3.keyCancel) {
            close();
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
            return;
        }
        if (video == null) {
            return;
        }
        try {
            if (keyCode == Canvas.KEY_STAR) {
                if (playing) {
                    player.stop();
                } else {
                    player.start();
                }
                playing = !playing;
            }
            if (keyCode == Canvas.KEY_POUND) {
                player.setMediaTime(0);
            }
            if (keyCode == Canvas.KEY_NUM1) {
                counter = 1;
            }
            // '5', fire and the right soft key all grab. The frame goes next to the video, e.g.
            // "c/video/" + 3 + ".bmp" = "c/video/3.bmp", and counter moves on only after the write
            // succeeded.
            if (keyCode == Canvas.KEY_NUM5 | keyCode == PaintCanvas3.keyFire | keyCode == PaintCanvas3.keyNavDown) {
                byte[] data = video.getSnapshot(null);
                String path = FileBrowserCanvas.pendingPath;
                String name = path.substring(0, path.lastIndexOf('/') + 1) + counter + ".bmp";
                saveBmp(Image.createImage(data, 0, data.length), name);
                savedName = name;
                counter++;
            }
        } catch (Exception e) {
            savedName = "";
            MessageBox.show(PaintCanvas3.canvasImage, MessageBox.errorType, StringTable.getString(424), StringTable.getString(425), StringTable.getString(426), StringTable.getString(427), StringTable.getString(428), StringTable.getString(429));
            close();
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
            return;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Stores v in 4 bytes, least significant first, the byte order of BMP header fields.
     */
    static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    /** Writes the frame as a 24-bit BMP: rows bottom-up, blue-green-red, each padded to 4 bytes. */
    static void saveBmp(Image frame, String path) throws IOException {
        int w = frame.getWidth();
        int h = frame.getHeight();
        // Each row takes 3 bytes a pixel, rounded up to a multiple of 4: w = 5 gives (15 + 3) / 4
        // * 4 = 16, i.e. 15 bytes of colour and 1 of padding.
        int rowSize = (w * 3 + 3) / 4 * 4;
        byte[] header = new byte[54];
        // These are the standard BMP fields: signature, file size at 2, pixel-data offset 54 at
        // 10, header size 40 at 14, width and height at 18 and 22, 1 plane, 24 bits a pixel and
        // the image size at 34.
        header[0] = 66;
        header[1] = 77;
        putInt(header, 2, 54 + rowSize * h);
        header[10] = 54;
        header[14] = 40;
        putInt(header, 18, w);
        putInt(header, 22, h);
        header[26] = 1;
        header[28] = 24;
        putInt(header, 34, rowSize * h);
        // An older file of the same name is deleted first, so a shorter frame never leaves stale
        // bytes at the end.
        if (FileOps.exists(path) >= 0) {
            FileOps.delete(path);
        }
        int handle = FileOps.open(path);
        FileOps.write(handle, header, 0, 54);
        int[] argb = new int[w];
        // The row buffer is reused; its padding bytes are never written, so they stay zero from
        // allocation.
        byte[] row = new byte[rowSize];
        // BMP stores the bottom row first, so y runs from h - 1 down to 0.
        for (int y = h - 1; y >= 0; y--) {
            frame.getRGB(argb, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // Each ARGB pixel becomes blue, green, red in that order; the alpha byte is
                // dropped.
                row[x * 3] = (byte) argb[x];
                row[x * 3 + 1] = (byte) (argb[x] >> 8);
                row[x * 3 + 2] = (byte) (argb[x] >> 16);
            }
            FileOps.write(handle, row, 0, rowSize);
        }
        FileOps.close(handle);
    }
}
