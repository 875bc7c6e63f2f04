package tallavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window and walks the start as a user does: splash,
 * language, tip, picture type, size limit, "What do you want?", a new 32x24 picture, the editor,
 * its menu, and Exit with its question.
 */
public class StartTest {
    static DisplayAccess display;
    static Graphics screen;

    // Paints the current screen, as the phone would after an event; the screens act in paint()
    static Displayable paint() throws Exception {
        for (int i = 0; i < 4; i++) {
            display.paint(screen);
            Thread.sleep(150);
        }
        return display.getCurrent();
    }

    static Displayable press(int key) throws Exception {
        display.keyPressed(key);
        display.keyReleased(key);
        return paint();
    }

    @Test
    public void startReachesTheEditorAndExitEnds() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--usesystemclassloader", "tallavex.TallaVex"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        screen = Image.createImage(176, 220).getGraphics();
        assertTrue(paint() instanceof Config);

        press(Canvas.KEY_NUM5); // leaves the splash
        press(Canvas.KEY_NUM4); // the Nokia key profile
        press(PaintCanvas3.keyNavUp); // "English"
        Thread.sleep(500);
        assertEquals(1, StringTable.language);
        assertTrue(paint() instanceof Showtip);
        assertTrue(press(PaintCanvas3.keyNavDown) instanceof BitDepthCanvas);
        assertTrue(press(PaintCanvas3.keyFire) instanceof ImageSetupCanvas);
        assertTrue(press(PaintCanvas3.keyNavDown) instanceof ImportMenuCanvas);
        assertTrue(press(PaintCanvas3.keyNavDown) instanceof SizeForm);
        press(Canvas.KEY_NUM3);
        press(Canvas.KEY_NUM2);
        press(PaintCanvas3.keyAltDown); // next row
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM4);
        assertTrue(press(PaintCanvas3.keyNavDown) instanceof PaintCanvas3);
        assertEquals(32, PaintCanvas3.colCount);
        assertEquals(24, PaintCanvas3.gridCols);

        assertTrue(press(Canvas.KEY_NUM0) instanceof PaintCanvas6);
        assertTrue(press(PaintCanvas3.keyFire) instanceof PaintCanvas3); // "Exit" asks
        assertTrue(MessageBox.messageCount > 0);
        press(PaintCanvas3.keyNavDown); // "Yes"
        assertNull(TallaVex.instance);
    }
}
