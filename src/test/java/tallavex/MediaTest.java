package tallavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The media jobs as a user runs them: BMPs=>GIFs, the camera photo, a video's frames, the BMX and
 * 16x64 players. Pack and split of an animated GIF are GifAnimationTest's. Where the user picks a
 * file in the browser, the test sets the chosen path and lets the browser hand it on.
 */
public class MediaTest {
    /**
     * The order is the palette order: COLORS[i] is index i in every BMP that bmp() writes.
     */
    static final int[] COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};

    @BeforeClass
    public static void start() throws Exception {
        // Phone starts the MIDlet only once per run, so every test here shares one editor.
        Phone.editor(32, 24);
    }

    /**
     * Writes a 256-colour BMP (host ImageIO) of COLORS: diagonal stripes (tile 0), bands tile rows
     * high, or (tile 16) the four 16x16 quarters column by column.
     */
    static File bmp(String path, int w, int h, int tile) throws Exception {
        byte[] r = new byte[256], g = new byte[256], b = new byte[256];
        for (int i = 0; i < 4; i++) {
            r[i] = (byte) (COLORS[i] >> 16);
            g[i] = (byte) (COLORS[i] >> 8);
            b[i] = (byte) COLORS[i];
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 256, r, g, b));
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // With tile 16, quarter (0,0) holds index 0, (0,16) holds 1, (16,0) holds 2 and
                // (16,16) holds 3; for example x=20, y=5 gives 2.
                image.getRaster().setSample(x, y, 0, tile == 0 ? (x + y) % 4 : tile == 16 ? x / 16 * 2 + y / 16 : y / tile);
            }
        }
        File file = Phone.file(path);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "bmp", file);
        return file;
    }

    /** Chooses path in the file browser that is on the screen. */
    static void choose(String path) throws Exception {
        // The browser takes pendingPath as the picked file, so no key walk through the folders is
        // needed.
        FileBrowserCanvas.pendingPath = path;
        ((FileBrowserCanvas) Phone.display.getCurrent()).openScreen();
        Phone.paint();
    }

    static Image screen() {
        // This is the same 176x220 size as Phone's own screen, so coordinates match what the phone
        // shows.
        Image shot = Image.createImage(176, 220);
        Phone.paintOn(shot.getGraphics());
        return shot;
    }

    static int rgb(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        // Drops alpha so the value compares directly with COLORS.
        return p[0] & 0xFFFFFF;
    }

    /** Opens a BMP as the user does: the command, its path box, OK. */
    static void open(String path) throws Exception {
        TextBox box = (TextBox) Phone.command("Открыть BM");
        box.setString(path);
        ((CommandListener) box).commandAction(new Command("OK", Command.OK, 1), box);
        Phone.paint();
    }

    @Test
    public void bmpsToGifsWritesAGifForEachBmp() throws Exception {
        for (int n = 1; n <= 3; n++) {
            bmp("c/batch/" + n + ".bmp", 10 + n, 7, 0);
        }
        Phone.command("BMPs->GIFs");
        Phone.press(PaintCanvas3.keyNavDown);
        choose("c/batch/2.bmp");
        // The batch runs on the emulator's own repaints, as in the window: each step of the editor
        // shows the next screen, and a paint of the editor from here would run a step twice.
        Phone.display.keyPressed(PaintCanvas3.keyFire);
        Phone.display.keyReleased(PaintCanvas3.keyFire);
        // Waits at most 120 × 200 ms = 24 s for batchIndex to pass fileCount, which ends the
        // batch.
        for (int i = 0; i < 120 && BatchCreateCanvas.batchIndex <= BatchCreateCanvas.fileCount; i++) {
            Thread.sleep(200);
        }
        Phone.paint();
        Phone.press(PaintCanvas3.keyNavDown);
        for (int n = 1; n <= 3; n++) {
            BufferedImage bmp = ImageIO.read(Phone.file("c/batch/" + n + ".bmp"));
            BufferedImage gif = ImageIO.read(Phone.file("c/batch/" + n + ".gif"));
            assertEquals(bmp.getWidth(), gif.getWidth());
            for (int x = 0; x < bmp.getWidth(); x++) {
                for (int y = 0; y < bmp.getHeight(); y++) {
                    // Every pixel must match, so both the colours and the layout must survive the
                    // conversion.
                    assertEquals(n + ".gif " + x + "," + y, bmp.getRGB(x, y), gif.getRGB(x, y));
                }
            }
        }
    }

    @Test
    public void cameraPhotoReachesTheEditorAtTheChosenSize() throws Exception {
        Phone.command("Фото");
        Phone.press(PaintCanvas3.keyNavDown);
        assertTrue(Phone.display.getCurrent() instanceof SizeForm);
        // 9 and 7 are typed into the size form; the asserts below find them in colCount and
        // gridCols.
        Phone.type(9);
        Phone.press(PaintCanvas3.keyAltDown);
        Phone.type(7);
        Phone.press(PaintCanvas3.keyAltDown);
        Phone.press('#');
        Phone.press(PaintCanvas3.keyNavDown);
        Phone.press(PaintCanvas3.keyNavUp);
        assertTrue(Phone.display.getCurrent() instanceof PhotoCanvas);
        Phone.press('5');
        Phone.paint();
        assertEquals(9, PaintCanvas3.colCount);
        assertEquals(7, PaintCanvas3.gridCols);
        // The test pattern: a white bar on the left, a blue one before the black last, grey ramp below.
        assertEquals(0xFFFFFF, PaintCanvas3.paletteColor(PaintCanvas3.getPixel(0, 0)));
        assertEquals(0x0000FF, PaintCanvas3.paletteColor(PaintCanvas3.getPixel(6, 0)));
        assertEquals(0x000000, PaintCanvas3.paletteColor(PaintCanvas3.getPixel(0, 6)));
    }

    @Test
    public void videoFramesAreSavedAsNumberedBmps() throws Exception {
        File clip = Phone.file("c/video/clip.3gp");
        clip.getParentFile().mkdirs();
        // Left empty: the browser only needs the file to exist to choose it.
        clip.createNewFile();
        Phone.command("Снять 3GP/MP4 кадр");
        Phone.press(PaintCanvas3.keyNavDown);
        choose("c/video/clip.3gp");
        Phone.press(PaintCanvas3.keyNavDown);
        assertTrue(Phone.display.getCurrent() instanceof VideoFrameGrabber);
        Phone.press('5');
        // 300 ms between the two grabs; the row-54 check below needs frames taken at different
        // times.
        Thread.sleep(300);
        Phone.press('5');
        Phone.press(PaintCanvas3.keyNavUp);
        BufferedImage first = ImageIO.read(Phone.file("c/video/1.bmp"));
        BufferedImage second = ImageIO.read(Phone.file("c/video/2.bmp"));
        assertEquals(176, first.getWidth());
        assertEquals(144, second.getHeight());
        assertEquals(0xFFFF00, first.getRGB(40, 10) & 0xFFFFFF);
        boolean differ = false;
        for (int x = 0; x < 176; x++) {
            differ |= first.getRGB(x, 54) != second.getRGB(x, 54);
        }
        assertTrue("the frames are taken at different times", differ);
    }

    @Test
    public void bmxPlayerPlaysTheFourQuarters() throws Exception {
        bmp("c/bands.bmp", 8, 16, 4);
        open("c/bands.bmp");
        Phone.command("Плеер BMX");
        int moved = BmxPlayer.frame;
        Thread.sleep(300);
        // The player advances on its own while it is active.
        assertFalse(BmxPlayer.frame == moved);
        // Stopped first, so the frame set below stays in place until the screenshot is painted.
        BmxPlayer.active = false;
        for (int f = 0; f < 4; f++) {
            BmxPlayer.frame = f;
            // The 8x16 bands give four 8x4 frames; point (3, 1) lies inside the frame centred on
            // the canvas.
            assertEquals(COLORS[f], rgb(screen(), (PaintCanvas3.canvasWidth - 8) / 2 + 3, (PaintCanvas3.canvasHeight - 4) / 2 + 1));
        }
        Phone.press(PaintCanvas3.keyNavDown);
    }

    @Test
    public void player16x64ShowsTheTilesInTurn() throws Exception {
        bmp("c/tiles.bmp", 32, 32, 16);
        open("c/tiles.bmp");
        Phone.command("Плеер 16x64");
        // Point (5, 6) inside the 16x16 tile centred on the screen.
        int x = ToggleCanvas.screenWidth / 2 - 8 + 5;
        int y = (ToggleCanvas.screenHeight - 16) / 2 + 6;
        for (int f = 0; f < 4; f++) {
            assertEquals(f, ToggleCanvas.selected);
            assertEquals(COLORS[f], rgb(screen(), x, y));
            Phone.press('#');
        }
        // After four presses of '#' the selection wraps back to the first tile.
        assertEquals(0, ToggleCanvas.selected);
        Phone.press(PaintCanvas3.keyNavDown);
    }
}
