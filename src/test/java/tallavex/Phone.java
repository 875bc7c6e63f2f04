package tallavex;

import java.io.File;
import java.util.HashMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.file.FileSystem;

/**
 * The phone the tests use: TallaVex in MicroEmulator without a window, started once per test run,
 * with its JSR-75 file system on a temporary folder (root "c/"). Keys go through the emulator's
 * display to the current screen, which is then painted, as the phone does after an event.
 */
class Phone {
    static DisplayAccess display;
    static Graphics screen;
    static File root;

    static void start() throws Exception {
        // Runs once per run; later calls reuse the emulator and the folder.
        if (display != null) {
            return;
        }
        root = File.createTempFile("phone", "");
        // Only the unique temporary name is kept; the file is deleted so the name can be used as a
        // folder.
        root.delete();
        new File(root, "c").mkdirs();
        HashMap settings = new HashMap();
        // The trailing slash makes "c/..." paths resolve inside root.
        settings.put("fsRoot", root.getPath() + "/");
        // Registered before the MIDlet starts, so all of its file access lands in the temporary
        // folder.
        new FileSystem().registerImplementation(settings);
        // Set before Headless.main, so no window is ever opened.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--usesystemclassloader", "tallavex.TallaVex"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        screen = Image.createImage(176, 220).getGraphics();
    }

    /**
     * Walks the start as a user does: splash, the Nokia key profile, English, tip, 8-bit picture,
     * size limit, "Create file" with the given size; ends in the editor.
     */
    static Displayable editor(int width, int height) throws Exception {
        start();
        paint();
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM4);
        press(PaintCanvas3.keyNavUp);
        Thread.sleep(500);
        paint();
        press(PaintCanvas3.keyNavDown);
        press(PaintCanvas3.keyFire);
        press(PaintCanvas3.keyNavDown);
        press(PaintCanvas3.keyNavDown);
        type(width);
        press(PaintCanvas3.keyAltDown);
        type(height);
        return press(PaintCanvas3.keyNavDown);
    }

    static void type(int number) throws Exception {
        String digits = Integer.toString(number);
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    static File file(String path) {
        return new File(root, path);
    }

    static Displayable paint() throws Exception {
        // Four paints 150 ms apart, so a screen that changes on paint has settled before the
        // current screen is returned.
        for (int i = 0; i < 4; i++) {
            paintOn(screen);
            Thread.sleep(150);
        }
        return display.getCurrent();
    }

    /**
     * Paints the current screen into g on the emulator's event thread, after the keys and paints
     * queued before, as the phone serialises them; painting from the test's own thread would race.
     */
    static void paintOn(final Graphics g) {
        final boolean[] done = {false};
        TallaVex.display.callSerially(new Runnable() {
            public void run() {
                try {
                    display.paint(g);
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notify();
                    }
                }
            }
        });
        synchronized (done) {
            try {
                if (!done[0]) {
                    // Waits at most 5 s; if the paint has not run by then, the call returns
                    // anyway.
                    done.wait(5000);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    static Displayable press(int key) throws Exception {
        display.keyPressed(key);
        // A release follows every press, as on a real key.
        display.keyReleased(key);
        return paint();
    }

    /** Runs a menu command in the editor, as the menu does: it leaves the command for paint(). */
    static Displayable command(String name) throws Exception {
        PaintCanvas3.pendingCommand = name;
        PaintCanvas3.needRedraw = true;
        // Showing the editor makes its next paint pick up pendingCommand.
        TallaVex.display.setCurrent(TallaVex.screenController);
        return paint();
    }
}
