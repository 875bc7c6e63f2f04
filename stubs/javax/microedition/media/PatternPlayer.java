// Stand-in for the phone's camera and video player (MMAPI): its frames are a test pattern it draws, snapshots come as PNG.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

/**
 * A player with a clock and no picture source. A frame is drawn at the current media time: eight
 * colour bars, a grey ramp below them, and a white square that crosses the frame every four
 * seconds, so frames taken at different times differ. The camera's frame is 160x120, a video
 * file's 176x144 (QCIF, the usual 3GP size); getSnapshot's "width=" and "height=" change it.
 * Nothing is shown on the Canvas.
 */
class PatternPlayer implements Player, VideoControl {

    static final int[] BARS = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};

    final boolean camera;
    boolean realized, started, closed;
    /** Media time in microseconds at startedAt (ms), or the time where the player stopped. */
    long mediaTime, startedAt;

    PatternPlayer(String locator) {
        camera = locator.startsWith("capture:");
    }

    void check() throws MediaException {
        if (closed) {
            throw new IllegalStateException("closed");
        }
    }

    public void realize() throws MediaException {
        check();
        realized = true;
    }

    public void start() throws MediaException {
        check();
        realized = true;
        if (!started) {
            startedAt = System.currentTimeMillis();
            started = true;
        }
    }

    public void stop() throws MediaException {
        check();
        if (started) {
            mediaTime = now();
            started = false;
        }
    }

    public void close() {
        closed = true;
        started = false;
    }

    long now() {
        return started ? mediaTime + (System.currentTimeMillis() - startedAt) * 1000 : mediaTime;
    }

    /**
     * MMAPI throws IllegalStateException while the player is unrealized; this works in any state
     * but closed.
     */
    public long setMediaTime(long time) throws MediaException {
        check();
        mediaTime = time < 0 ? 0 : time;
        startedAt = System.currentTimeMillis();
        return mediaTime;
    }

    /**
     * A null name gives null here, while MMAPI throws IllegalArgumentException.
     */
    public Control getControl(String controlType) {
        if ("VideoControl".equals(controlType) || "javax.microedition.media.control.VideoControl".equals(controlType)) {
            return this;
        }
        return null;
    }

    /**
     * This ignores arg and draws nothing, unlike MMAPI, which shows the video on the given Canvas.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) throws MediaException {
    }

    public void setVisible(boolean visible) {
    }

    static int param(String type, String name, int otherwise) {
        int at = type == null ? -1 : type.indexOf(name + "=");
        if (at < 0) {
            return otherwise;
        }
        int end = type.indexOf('&', at);
        try {
            return Integer.parseInt(type.substring(at + name.length() + 1, end < 0 ? type.length() : end).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /**
     * The snapshot is always PNG: an "encoding=" in imageType is ignored.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        check();
        if (!realized) {
            throw new IllegalStateException("not realized");
        }
        int w = param(imageType, "width", camera ? 160 : 176);
        int h = param(imageType, "height", camera ? 120 : 144);
        if (w < 1 || h < 1) {
            throw new MediaException("Bad size " + w + "x" + h);
        }
        BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        int barsH = h * 3 / 4;
        for (int i = 0; i < BARS.length; i++) {
            g.setColor(new Color(BARS[i]));
            g.fillRect(i * w / BARS.length, 0, (i + 1) * w / BARS.length - i * w / BARS.length, barsH);
        }
        for (int x = 0; x < w; x++) {
            int v = w > 1 ? x * 255 / (w - 1) : 0;
            g.setColor(new Color(v, v, v));
            g.fillRect(x, barsH, 1, h - barsH);
        }
        int side = Math.max(1, h / 6);
        long ms = now() / 1000;
        int x = (int) ((ms % 4000) * (w + side) / 4000) - side;
        g.setColor(Color.BLACK);
        g.fillRect(x - 1, (barsH - side) / 2 - 1, side + 2, side + 2);
        g.setColor(Color.WHITE);
        g.fillRect(x, (barsH - side) / 2, side, side);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(frame, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }
}
