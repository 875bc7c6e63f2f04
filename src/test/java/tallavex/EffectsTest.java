package tallavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The effects ('*' tab, its Add.effects list, the processing list) and Fill 2 (DrawingTest's
 * phone is 24-bit) run as a user runs them, on a 32x24 8-bit picture: a black bar (rows 0-2)
 * over red (x 0-9), green (10-19), blue (20-25) and white columns, with a yellow block (x 12-27,
 * y 8-15). 8-bit colours between palette levels are dithered, so those are checked as means over
 * an area.
 */
public class EffectsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.editor(32, 24);
    }

    static void picture() {
        PaintCanvas3.colCount = 32;
        PaintCanvas3.gridCols = 24;
        PaintCanvas3.maskOriginX = 0;
        PaintCanvas3.maskOriginY = 0;
        PaintCanvas3.maskWidth = 32;
        PaintCanvas3.maskHeight = 24;
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) {
                int rgb = x < 10 ? 0xff0000 : x < 20 ? 0x00ff00 : x < 26 ? 0x0000ff : 0xffffff;
                if (y >= 8 & y < 16 & x >= 12 & x < 28) {
                    rgb = 0xffff00;
                }
                if (y < 3) {
                    rgb = 0;
                }
                PaintCanvas3.setPixel(x, y, CanvasHelper.rgbToColor(rgb >> 16, rgb >> 8 & 255, rgb & 255));
            }
        }
        CanvasHelper.renderPixels();
    }

    /** Presses the key that starts an effect and waits until Board has run it (it may wait 1 s first). */
    static Displayable run(int key) throws Exception {
        Displayable d = Phone.press(key);
        for (int i = 0; i < 10 & d instanceof Board; i++) {
            d = Phone.paint();
        }
        return d;
    }

    /** Mean of one channel (shift 16 red, 8 green, 0 blue) over x0..x1-1, y0..y1-1. */
    static int mean(int shift, int x0, int y0, int x1, int y1) {
        int sum = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int i = PaintCanvas3.getPixel(x, y) * 3 + 2 - shift / 8;
                sum += PaintCanvas3.palette[i] & 255;
            }
        }
        return sum / ((x1 - x0) * (y1 - y0));
    }

    @Test
    public void graysFromTheAddEffectsListTurnColoursGray() throws Exception {
        picture();
        assertTrue(Phone.press(Canvas.KEY_STAR) instanceof PaintEditorCanvas);
        Phone.press(PaintCanvas3.keyAltDown); // Uni-palette -> Contrast
        Phone.press(PaintCanvas3.keyAltLeft); // -> Add.effs, the row's last cell
        assertTrue(Phone.press(PaintCanvas3.keyFire) instanceof PaintCanvas6);
        for (int i = 0; i < 7; i++) {
            Phone.press(PaintCanvas3.keyAltDown); // Stars ... Grays
        }
        assertTrue(run(PaintCanvas3.keyFire) instanceof PaintCanvas3);
        int red = mean(16, 0, 3, 10, 24), green = mean(8, 0, 3, 10, 24), blue = mean(0, 0, 3, 10, 24);
        assertTrue(red + "," + green + "," + blue, red < 120 & Math.abs(red - green) < 30 & Math.abs(red - blue) < 30);
        assertEquals(255, mean(0, 26, 16, 32, 24)); // white stays white
    }

    /** Sharpness on a selection (10,4)-(20,14) of one colour: the colour changes there, and only there. */
    @Test
    public void sharpnessStaysInTheSelection() throws Exception {
        picture();
        int colour = 4 * 32 + 3 * 4 + 1; // red 145, green 109, blue 85: their mean is 113
        for (int y = 4; y < 15; y++) {
            for (int x = 10; x < 21; x++) {
                PaintCanvas3.setPixel(x, y, colour);
            }
        }
        PaintCanvas3.maskOriginX = 10;
        PaintCanvas3.maskOriginY = 4;
        PaintCanvas3.maskWidth = 11;
        PaintCanvas3.maskHeight = 11;
        int[][] before = new int[32][24];
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) {
                before[x][y] = PaintCanvas3.getPixel(x, y);
            }
        }
        assertTrue(Phone.command("Резкость") instanceof SettingsCanvas);
        Phone.press(Canvas.KEY_NUM5); // force 50
        assertTrue(run(PaintCanvas3.keyNavDown) instanceof PaintCanvas3);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) {
                if (x < 10 | x > 20 | y < 4 | y > 14) {
                    assertEquals(x + "," + y, before[x][y], PaintCanvas3.getPixel(x, y));
                }
            }
        }
        int red = mean(16, 10, 4, 21, 15);
        assertTrue("red " + red, red >= 218); // 145 + 50 * (145 - 113) / 20 = 225
    }

    /** Fill 2 (tool 4) with the starting colours, black ink on white paper: white is its boundary. */
    @Test
    public void fillTwoStopsAtTheWhitePaper() throws Exception {
        picture();
        int white = PaintCanvas3.getPixel(31, 23);
        int red = PaintCanvas3.getPixel(5, 10);
        DrawingTest.tool(4);
        DrawingTest.moveTo(30, 20);
        DrawingTest.key(Canvas.KEY_NUM5); // on white: nothing is filled
        assertEquals(red, PaintCanvas3.getPixel(5, 10));
        DrawingTest.moveTo(5, 10);
        DrawingTest.key(Canvas.KEY_NUM5); // on red: all the colours joined to it, not the white
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) {
                boolean joined = y < 3 | x < 26 | x < 28 & y >= 8 & y < 16;
                assertEquals(x + "," + y, joined ? PaintCanvas3.colorIndex : white, PaintCanvas3.getPixel(x, y));
            }
        }
    }

    @Test
    public void brightnessSliderBrightens() throws Exception {
        picture();
        assertTrue(Phone.command("Яркость") instanceof SettingsCanvas);
        Phone.press(Canvas.KEY_NUM9); // 90 of 100: +80 on each channel
        assertTrue(run(PaintCanvas3.keyNavDown) instanceof PaintCanvas3);
        int bar = mean(16, 0, 0, 32, 3);
        assertTrue("black bar " + bar, bar > 60 & bar < 100);
        assertTrue(mean(0, 0, 3, 10, 8) > 60); // red gets some blue
        assertEquals(255, mean(16, 0, 3, 10, 8));
    }

    @Test
    public void blurMixesColoursAtTheirBorder() throws Exception {
        picture();
        Phone.command("Сглаживание");
        assertTrue(Phone.press(PaintCanvas3.keyNavDown) instanceof SettingsCanvas); // Normal 3x3
        Phone.press(Canvas.KEY_NUM9);
        assertTrue(run(PaintCanvas3.keyNavDown) instanceof PaintCanvas3);
        assertTrue(mean(8, 9, 17, 10, 24) > 40); // red's last column takes green
        assertTrue(mean(16, 10, 17, 11, 24) > 40); // green's first takes red
        assertEquals(255, mean(16, 4, 17, 6, 24)); // inside red nothing changes
        assertEquals(0, mean(8, 4, 17, 6, 24));
    }

    @Test
    public void shadowDialogCastsTheBarsShadowByItsOffset() throws Exception {
        picture();
        assertTrue(Phone.command("Тень") instanceof ShadowForm);
        Phone.press(PaintCanvas3.keyAltDown); // offset 2,2 -> 2,3
        assertTrue(run(PaintCanvas3.keyNavDown) instanceof PaintCanvas3);
        int shadow = mean(16, 2, 3, 10, 6);
        assertTrue("shadow " + shadow, shadow > 90 & shadow < 170); // red at half
        assertEquals(255, mean(16, 0, 3, 2, 6)); // left of the shadow
        assertEquals(255, mean(16, 2, 6, 10, 7)); // below it
    }

    @Test
    public void scanlineDoublesThePictureWithDarkLines() throws Exception {
        picture();
        Phone.command("Сканлайн");
        assertTrue(run(PaintCanvas3.keyNavDown) instanceof PaintCanvas3); // Standard
        assertEquals(64, PaintCanvas3.colCount);
        assertEquals(48, PaintCanvas3.gridCols);
        assertEquals(255, mean(16, 0, 24, 20, 25)); // source row 12, red
        int line = mean(16, 0, 25, 20, 26);
        assertTrue("line " + line, line > 90 & line < 170); // half as bright
        assertEquals(255, mean(8, 24, 16, 40, 17)); // source (12..19, 8): yellow
    }

    @Test
    public void cropKeepsTheSelection() throws Exception {
        picture();
        PaintCanvas3.maskOriginX = 10; // as the Select screen leaves it: (10,4)-(20,14)
        PaintCanvas3.maskOriginY = 4;
        PaintCanvas3.maskWidth = 11;
        PaintCanvas3.maskHeight = 11;
        Phone.command("Фрагмент");
        assertEquals(11, PaintCanvas3.colCount);
        assertEquals(11, PaintCanvas3.gridCols);
        assertEquals(255, mean(8, 0, 0, 2, 4)); // green from (10,4)
        assertEquals(0, mean(16, 0, 0, 2, 4));
        assertEquals(255, mean(16, 2, 4, 11, 11)); // yellow from (12,8)
        assertEquals(255, mean(0, 10, 0, 11, 4)); // blue column x=20
    }
}
