/*
 * Checks for a newer version in the background and shows the result on a full-screen canvas. The
 * constructor clears the shared fields and starts a thread running run, which fetches the text,
 * fills latest and next, sets state and asks for a repaint. Paint only reads those fields, so it
 * shows the connecting line until the thread finishes. Any of the exit keys returns to the editor
 * while the fetch may still be running.
 */
package tallavex;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * "Обновление": asks the update server for the latest version and shows it beside the one
 * running. The server answers with text: the latest version on the first line and, if it likes,
 * when the next one comes out on the second. Its address is the system property
 * "tallavex.update", or else address, a server on this machine.
 */
public class UpdateCanvas extends Canvas implements Runnable {
    /** The running version, major.minor. */
    static String version = VersionInfo.major + "." + VersionInfo.minor;
    /**
     * Used only when the system property is absent.
     */
    static String address = "http://localhost:8765/version";
    /** 0 while connecting, 1 answered, 2 no answer. */
    static int state;
    static String latest = "";
    static String next = "";

    public UpdateCanvas() {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {
        }
        // Cleared each time the screen opens, so an earlier answer is not shown during a new
        // check.
        state = 0;
        latest = "";
        next = "";
        new Thread(this).start();
    }

    public void run() {
        String url = System.getProperty("tallavex.update");
        if (url == null) {
            url = address;
        }
        try {
            InputStream in = Connector.openInputStream(url);
            StringBuffer text = new StringBuffer();
            int c;
            // The stream is read to its end one byte at a time, each byte taken as one character.
            while ((c = in.read()) >= 0) {
                text.append((char) c);
            }
            in.close();
            String s = text.toString();
            int end = s.indexOf('\n');
            // For "2.1\nsoon\n", latest becomes "2.1" and next becomes "soon". Text with no
            // newline becomes latest alone, and next stays empty.
            latest = (end < 0 ? s : s.substring(0, end)).trim();
            if (end >= 0) {
                s = s.substring(end + 1);
                end = s.indexOf('\n');
                next = (end < 0 ? s : s.substring(0, end)).trim();
            }
            state = 1;
        } catch (Exception e) {
            // Any failure, from connecting to reading, ends in state 2, which paint shows as a
            // question mark.
            state = 2;
        }
        // The repaint is asked for from the worker thread; paint runs later and reads the fields
        // set above.
        repaint();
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
        Draw.drawTitle(g, StringTable.getString(340), VersionInfo.updateIcon);
        int x = PaintCanvas3.canvasWidth / 2;
        int y = 2 * Draw.lineHeight() + 6;
        int step = 2 * Draw.lineHeight();
        Draw.drawButton(g, StringTable.getString(342) + " " + version, x, y, Graphics.TOP | Graphics.HCENTER, 48, 111, 160, true);
        if (state == 0) {
            Draw.drawText(g, StringTable.getString(341), x, y + step, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, true);
        }
        if (state == 1) {
            Draw.drawButton(g, StringTable.getString(343) + " " + latest, x, y + step, Graphics.TOP | Graphics.HCENTER, 48, 111, 160, true);
            // The release line appears only when the server sent a non-empty second line.
            if (next.length() > 0) {
                Draw.drawText(g, StringTable.getString(344), x, y + 2 * step, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, true);
                Draw.drawText(g, next, x, y + 2 * step + Draw.lineHeight(), Graphics.TOP | Graphics.HCENTER, 0, 0, 0, true);
            }
        }
        if (state == 2) {
            Draw.drawButton(g, StringTable.getString(343) + " ?", x, y + step, Graphics.TOP | Graphics.HCENTER, 48, 111, 160, true);
        }
        // Only the right soft key gets a label, and it is the one that touches and keys use to
        // leave.
        Draw.drawSoftKeys(g, "", false, StringTable.getString(15), true);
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
        // Only the right fifth of the footer reacts to touch, and it leaves the screen like Ok.
        if (x > 4 * PaintCanvas3.canvasWidth / 5 & y >= PaintCanvas3.canvasHeight - Draw.lineHeight() & y < PaintCanvas3.canvasHeight) {
            keyPressed(PaintCanvas3.keyNavDown);
        }
    }

    public void keyPressed(int keyCode) {
        // All four keys leave the same way; the fetch thread keeps running after the screen is
        // left.
        if (keyCode == PaintCanvas3.keyNavDown | keyCode == PaintCanvas3.keyFire | keyCode == PaintCanvas3.keyNavUp | keyCode == PaintCanvas3.keyCancel) {
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
    }
}
