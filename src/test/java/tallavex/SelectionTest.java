/*
 * Each test builds a known 32x32 picture from pattern(), sets a selection, runs an editor command
 * through Phone.command and the keys of the screens it opens, then checks pixels with getPixel, or
 * the clipboard with getCachedPixel. All tests share the one editor started in editor() and the
 * static state of PaintCanvas3, so each test first rewrites every pixel and the selection through
 * picture() or whiteWithBlack(). Tests that change the picture's size, type or view set it back
 * before they end, so the next test again finds a 32x32 picture of 256 colours.
 */
package tallavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Selection, clipboard, alpha, size and 16x64 jobs in a 32x32 picture of 256 colours, run as the
 * editor runs them: the command, its screens (keys), then the Board operation. Progress bars are
 * off, so an operation runs in the paint that starts it.
 */
public class SelectionTest {
    /**
     * Palette indices, as setPixel and getPixel take them; none of them can come out of pattern(),
     * so a pixel set to one of them stands apart from the pattern.
     */
    static final int BLACK = 0;
    static final int WHITE = 255;
    static final int RED = 224;

    @BeforeClass
    public static void editor() throws Exception {
        // The size matches the 32x32 loops in picture() and whiteWithBlack().
        Phone.editor(32, 32);
        // Set once for the whole class, so every exact pixel comparison below runs with this flag
        // off.
        PaintCanvas3.antiAlias2 = false;
    }

    /**
     * Gives values from 20 to 219: (x * 5 + y * 3) reaches at most 31 * 5 + 31 * 3 = 248, % 200
     * leaves 0..199, and 20 is added. Neighbours differ, for example (0,0) = 20, (1,0) = 25, (0,1)
     * = 23, but values repeat across the picture: (3,0) and (0,5) are both 35.
     */
    static int pattern(int x, int y) {
        return (x * 5 + y * 3) % 200 + 20;
    }

    /** A picture of the pattern and a selection at (x, y) of w x h. */
    static void picture(int x, int y, int w, int h) {
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 32; j++) {
                PaintCanvas3.setPixel(i, j, pattern(i, j));
            }
        }
        // Rendered once, after all 1024 pixels are written, and before the selection fields are
        // set.
        CanvasHelper.renderPixels();
        // The selection is set straight in the static fields rather than through the select
        // command.
        PaintCanvas3.maskOriginX = x;
        PaintCanvas3.maskOriginY = y;
        PaintCanvas3.maskWidth = w;
        PaintCanvas3.maskHeight = h;
    }

    /** Presses a key several times on the current screen, painting it after each press. */
    static void press(int key, int times) {
        // Unlike Phone.press, this paints once per key, with no sleeps, and returns no screen; it
        // is used to step a cursor many times, while each test's last key goes through Phone.press
        // to get the resulting screen.
        for (int i = 0; i < times; i++) {
            Phone.display.keyPressed(key);
            Phone.display.keyReleased(key);
            Phone.paintOn(Phone.screen);
        }
    }

    static int pixel(int x, int y) {
        return PaintCanvas3.getPixel(x, y);
    }

    static int back() {
        // Only the low 8 bits are kept, giving the palette index that the cut, shift and canvas
        // size tests expect in freed pixels.
        return PaintCanvas3.altColor & 255;
    }

    @Test
    public void selectFixesTwoCornersAsTheSelection() throws Exception {
        picture(0, 0, 32, 32);
        assertTrue(Phone.command("Выделить") instanceof PaintCanvas);
        int x = PaintCanvas.cursorX;
        int y = PaintCanvas.cursorY;
        // 9 moves the cursor one step right and one down, and 5 fixes a corner: the first corner
        // is (x+1, y+1), then two presses of 9 and three of 8 (down) reach (x+3, y+6), so both
        // corners count as inside: width 3 - 1 + 1 = 3, height 6 - 1 + 1 = 6.
        press(Canvas.KEY_NUM9, 1);
        press(Canvas.KEY_NUM5, 1);
        press(Canvas.KEY_NUM9, 2);
        press(Canvas.KEY_NUM8, 3);
        press(Canvas.KEY_NUM5, 1);
        assertTrue(Phone.press(PaintCanvas3.keyNavDown) instanceof PaintEditorCanvas);
        assertEquals(x + 1, PaintCanvas3.maskOriginX);
        assertEquals(y + 1, PaintCanvas3.maskOriginY);
        assertEquals(3, PaintCanvas3.maskWidth);
        assertEquals(6, PaintCanvas3.maskHeight);
    }

    @Test
    public void deselectSelectsTheWholePicture() throws Exception {
        picture(3, 4, 5, 6);
        assertTrue(Phone.command("Cнять выд-е") instanceof InfoCanvas);
        // The deselect command first shows an InfoCanvas, which 5 confirms before the editor comes
        // back.
        assertTrue(Phone.press(Canvas.KEY_NUM5) instanceof PaintCanvas3);
        assertEquals(0, PaintCanvas3.maskOriginX);
        assertEquals(0, PaintCanvas3.maskOriginY);
        assertEquals(32, PaintCanvas3.maskWidth);
        assertEquals(32, PaintCanvas3.maskHeight);
    }

    @Test
    public void copyThenPastePutsTheCopiedPixelsAtThePastePlace() throws Exception {
        picture(2, 3, 4, 5);
        assertTrue(Phone.command("Копировать") instanceof PaintEditorCanvas);
        assertTrue(Phone.command("Вставить") instanceof ImageCanvas);
        // The paste frame starts at the copied selection's origin (2,3); five presses of 6 and two
        // of 8 move it to (7,5), where the 4x5 block is then checked.
        press(Canvas.KEY_NUM6, 5);
        press(Canvas.KEY_NUM8, 2);
        Phone.press(PaintCanvas3.keyNavDown);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 5; j++) {
                assertEquals(pattern(2 + i, 3 + j), pixel(7 + i, 5 + j));
            }
        }
        // (6,4) lies between the source selection (x 2..5) and the paste area (x from 7), so it
        // keeps its pattern value.
        assertEquals(pattern(6, 4), pixel(6, 4));
    }

    @Test
    public void cutLeavesTheBackColourAndKeepsThePixelsInTheClipboard() throws Exception {
        picture(4, 4, 3, 3);
        assertTrue(Phone.command("Вырезать") instanceof PaintCanvas3);
        // getCachedPixel(i, j) reads the clipboard relative to its top-left corner, so (0,0) holds
        // the pixel cut from (4,4).
        assertEquals(3, PaintCanvas3.clipW);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                assertEquals(back(), pixel(4 + i, 4 + j));
                assertEquals(pattern(4 + i, 4 + j), PaintCanvas3.getCachedPixel(i, j));
            }
        }
        // (7,4) is one column past the selection's right edge, x 4..6.
        assertEquals(pattern(7, 4), pixel(7, 4));
    }

    @Test
    public void superPasteLeavesOutThePickedTransparentColour() throws Exception {
        picture(2, 2, 3, 3);
        Phone.command("Копировать");
        assertTrue(Phone.command("Спецвставка") instanceof ImageCanvas);
        // Ten presses of 6 move the paste frame from (2,2) to (12,2).
        press(Canvas.KEY_NUM6, 10);
        assertTrue(Phone.press(PaintCanvas3.keyNavDown) instanceof SettingsCanvas);
        press(Canvas.KEY_NUM0, 1); // opacity 0: a plain copy
        assertTrue(Phone.press(PaintCanvas3.keyNavDown) instanceof EditorCanvas2);
        // Steps the picker's cursor to (2,2), the top-left of the copied block: 6 or 8 move toward
        // larger offsets, 4 or 2 toward smaller, |offset - 2| times; an offsetX of 5, for example,
        // takes three presses of 4.
        press(EditorCanvas2.offsetX < 2 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4, Math.abs(EditorCanvas2.offsetX - 2));
        press(EditorCanvas2.offsetY < 2 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2, Math.abs(EditorCanvas2.offsetY - 2));
        press(Canvas.KEY_NUM5, 1); // the clipboard's top-left colour is transparent
        Phone.press(PaintCanvas3.keyNavDown);
        // (12,2) gets the clipboard's top-left colour, pattern(2,2), which was picked as
        // transparent, so the picture's own value stays there, while (13,2) and (14,4) receive the
        // copied pixels.
        assertEquals(pattern(12, 2), pixel(12, 2));
        assertEquals(pattern(3, 2), pixel(13, 2));
        assertEquals(pattern(4, 4), pixel(14, 4));
    }

    @Test
    public void shiftMovesTheSelectionAndLeavesTheBackColour() throws Exception {
        picture(4, 4, 3, 3);
        assertTrue(Phone.command("Сдвиг") instanceof ImageCanvas);
        // Five presses of 6 move the 3x3 block from x 4..6 to x 9..11, so (4,4) is left with the
        // back colour.
        press(Canvas.KEY_NUM6, 5);
        Phone.press(PaintCanvas3.keyNavDown);
        assertEquals(pattern(4, 4), pixel(9, 4));
        assertEquals(pattern(6, 6), pixel(11, 6));
        assertEquals(back(), pixel(4, 4));
    }

    @Test
    public void duplicateCopiesTheSelection() throws Exception {
        picture(4, 4, 3, 3);
        assertTrue(Phone.command("Дубликат") instanceof ImageCanvas);
        // Five presses of 8 move the copy down from y 4..6 to y 9..11, while the original at (4,4)
        // stays.
        press(Canvas.KEY_NUM8, 5);
        Phone.press(PaintCanvas3.keyNavDown);
        assertEquals(pattern(4, 4), pixel(4, 9));
        assertEquals(pattern(6, 6), pixel(6, 11));
        assertEquals(pattern(4, 4), pixel(4, 4));
    }

    @Test
    public void tileRepeatsTheClipboardOverTheSelection() throws Exception {
        picture(20, 20, 2, 2);
        Phone.command("Копировать");
        // The selection is moved after the copy, so the 2x2 clipboard from (20,20) is tiled over a
        // 5x5 area it does not come from.
        PaintCanvas3.maskOriginX = 10;
        PaintCanvas3.maskOriginY = 10;
        PaintCanvas3.maskWidth = 5;
        PaintCanvas3.maskHeight = 5;
        assertTrue(Phone.command("Мозаика") instanceof EditorCanvas2);
        press(Canvas.KEY_NUM5, 1); // transparent: the colour at the editor's cursor, not in the clipboard
        assertTrue(Phone.press(PaintCanvas3.keyNavDown) instanceof EffectSettings);
        Phone.press(PaintCanvas3.keyNavDown); // anywhere
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                // Tiling starts at the selection's top-left: (13,14), i = 3 and j = 4, gets
                // pattern(21,20).
                assertEquals(pattern(20 + i % 2, 20 + j % 2), pixel(10 + i, 10 + j));
            }
        }
        // (15,10) is one column past the tiled area, x 10..14.
        assertEquals(pattern(15, 10), pixel(15, 10));
    }

    @Test
    public void mirrorFlipsTheSelection() throws Exception {
        picture(3, 3, 4, 3);
        assertTrue(Phone.command("Отразить") instanceof EffectSettings);
        Phone.press(PaintCanvas3.keyNavDown); // left-right
        // The selection spans x 3..6 and y 3..5; left-right maps x to 9 - x, so (3,3) gets
        // pattern(6,3) and (5,5) gets pattern(4,5).
        assertEquals(pattern(6, 3), pixel(3, 3));
        assertEquals(pattern(4, 5), pixel(5, 5));
        Phone.command("Отразить");
        // keyAltDown moves to the second choice on the effect screen; up-down then maps y to 8 - y
        // on the already flipped block, so (3,3) gets what (3,5) held after the first flip,
        // pattern(6,5).
        Phone.press(PaintCanvas3.keyAltDown);
        Phone.press(PaintCanvas3.keyNavDown); // up-down
        assertEquals(pattern(6, 5), pixel(3, 3));
        assertEquals(pattern(4, 3), pixel(5, 5));
        // (7,3) is one column past the selection and keeps its value through both flips.
        assertEquals(pattern(7, 3), pixel(7, 3));
    }

    @Test
    public void rotateTurnsASquareSelectionClockwise() throws Exception {
        picture(5, 5, 3, 3);
        assertTrue(Phone.command("Повернуть") instanceof EffectSettings);
        Phone.press(PaintCanvas3.keyNavDown);
        for (int a = 0; a < 3; a++) {
            for (int b = 0; b < 3; b++) {
                // Clockwise: (5 + a, 5 + b) receives (5 + b, 7 - a), so (5,5) gets the bottom-left
                // pattern(5,7), and (7,5), with a = 2 and b = 0, gets the top-left pattern(5,5).
                assertEquals(pattern(5 + b, 7 - a), pixel(5 + a, 5 + b));
            }
        }
    }

    @Test
    public void pictureAndClipboardSwap() throws Exception {
        picture(1, 1, 4, 3);
        Phone.command("Копировать");
        Phone.command("Рисунок<->Буфер");
        // colCount and gridCols hold the width and height, as StartTest checks for the 32x24
        // start; after the swap the picture is the 4x3 clipboard, so (1,2) holds the copy of (1 +
        // 1, 1 + 2) = (2,3).
        assertEquals(4, PaintCanvas3.colCount);
        assertEquals(3, PaintCanvas3.gridCols);
        assertEquals(pattern(2, 3), pixel(1, 2));
        // The second swap brings the 32x32 picture back for the later tests.
        Phone.command("Рисунок<->Буфер");
        assertEquals(32, PaintCanvas3.colCount);
        assertEquals(32, PaintCanvas3.gridCols);
        assertEquals(pattern(20, 30), pixel(20, 30));
    }

    @Test
    public void renderAlphaBlendsThePictureWithTheBackColourByTheClipboard() throws Exception {
        picture(0, 0, 32, 32);
        PaintCanvas3.setPixel(1, 1, BLACK);
        PaintCanvas3.setPixel(2, 1, WHITE);
        Phone.command("Копировать"); // the alpha: black shows the back colour, white the picture
        PaintCanvas3.setPixel(1, 1, RED);
        PaintCanvas3.setPixel(2, 1, RED);
        assertTrue(Phone.command("Наложить альфу") instanceof PaintCanvas6);
        Phone.press(PaintCanvas3.keyAltDown); // white
        Phone.press(PaintCanvas3.keyNavDown);
        // The picture has RED at both points, and the back colour chosen is WHITE: where the alpha
        // is BLACK, at (1,1), the back colour shows; where it is WHITE, at (2,1), the picture's
        // RED stays.
        assertEquals(WHITE, pixel(1, 1));
        assertEquals(RED, pixel(2, 1));
    }

    @Test
    public void captureKeepsTheClipboardAsAlphaUntilCancelled() throws Exception {
        picture(0, 0, 32, 32);
        Phone.command("Копировать");
        PaintCanvas3.setPixel(1, 1, RED);
        Phone.command("Захват для вставки");
        Phone.press(PaintCanvas3.keyNavDown);
        assertTrue(PaintCanvas3.captureActive);
        // After the capture the clipboard holds the picture as it is now, with RED at (1,1), while
        // capturedImage keeps the earlier clipboard as RGB: its (1,1) is the palette colour of
        // pattern(1,1), compared without the alpha byte.
        assertEquals(RED, PaintCanvas3.getCachedPixel(1, 1));
        int[] rgb = new int[1];
        PaintCanvas3.capturedImage.getRGB(rgb, 0, 1, 1, 1, 1, 1);
        assertEquals(PaintCanvas3.paletteColor(pattern(1, 1)), rgb[0] & 0xffffff);
        Phone.command("Отменить захват");
        Phone.press(PaintCanvas3.keyNavDown);
        assertFalse(PaintCanvas3.captureActive);
        assertNull(PaintCanvas3.capturedImage);
    }

    @Test
    public void createMaskMakesTheClipboardBlackWhereThePickedColourIs() throws Exception {
        picture(0, 0, 32, 32);
        assertTrue(Phone.command("Создать маску") instanceof PaintCanvas4);
        // The picked picture position is the picker's cursor plus its scroll.
        int x = PaintCanvas4.cursorX + PaintCanvas4.scrollX;
        int y = PaintCanvas4.cursorY + PaintCanvas4.scrollY;
        press(Canvas.KEY_NUM5, 1);
        Phone.press(PaintCanvas3.keyNavDown);
        assertEquals(32, PaintCanvas3.clipW);
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 32; j++) {
                // As pattern() values repeat, several pixels can match the picked one, and each of
                // them must be BLACK in the clipboard.
                assertEquals(pattern(i, j) == pattern(x, y) ? BLACK : WHITE, PaintCanvas3.getCachedPixel(i, j));
            }
        }
    }

    /**
     * Each size is typed as exactly two digits, so width and height must be 10..99: 40 gives
     * KEY_NUM4 then KEY_NUM0, which works because the MIDP number key codes run in order;
     * keyAltDown moves to the height field.
     */
    static void size(String command, int width, int height) throws Exception {
        assertTrue(Phone.command(command) instanceof SizeForm);
        press(Canvas.KEY_NUM0 + width / 10, 1);
        press(Canvas.KEY_NUM0 + width % 10, 1);
        press(PaintCanvas3.keyAltDown, 1);
        press(Canvas.KEY_NUM0 + height / 10, 1);
        press(Canvas.KEY_NUM0 + height % 10, 1);
        Phone.press(PaintCanvas3.keyNavDown);
    }

    @Test
    public void canvasSizeAddsBackColourAndCropsWithoutScaling() throws Exception {
        picture(0, 0, 32, 32);
        size("Размер холста", 40, 36);
        assertEquals(40, PaintCanvas3.colCount);
        assertEquals(36, PaintCanvas3.gridCols);
        assertEquals(pattern(31, 31), pixel(31, 31));
        // (35,33) lies in the area added beyond 32x32, so it holds the back colour; shrinking back
        // to 32x32 then crops without moving pixels, so (30,5) keeps its value.
        assertEquals(back(), pixel(35, 33));
        size("Размер холста", 32, 32);
        assertEquals(32, PaintCanvas3.colCount);
        assertEquals(pattern(30, 5), pixel(30, 5));
    }

    @Test
    public void rasterSizeScalesThePicture() throws Exception {
        picture(0, 0, 32, 32);
        size("Размер растра", 64, 64);
        assertEquals(64, PaintCanvas3.colCount);
        assertEquals(64, PaintCanvas3.gridCols);
        assertEquals(pattern(7, 9), pixel(14, 18));
        // Doubling makes each source pixel a 2x2 block: (7,9) covers (14..15, 18..19).
        assertEquals(pattern(7, 9), pixel(15, 19));
        size("Размер растра", 32, 32);
        assertEquals(32, PaintCanvas3.gridCols);
        assertEquals(pattern(30, 5), pixel(30, 5));
    }

    @Test
    public void pictureTypeTwoColoursMakesThePictureBlackAndWhite() throws Exception {
        picture(0, 0, 32, 32);
        PaintCanvas3.setPixel(1, 1, RED);
        PaintCanvas3.setPixel(2, 1, 218); // light grey
        assertTrue(Phone.command("Тип рисунка") instanceof ModeMenuCanvas);
        // keyAltDown picks the two-colour type; RED becomes BLACK and the light grey WHITE.
        Phone.press(PaintCanvas3.keyAltDown);
        Phone.press(PaintCanvas3.keyNavDown);
        assertEquals(1, PaintCanvas3.selectedCount);
        assertEquals(BLACK, pixel(1, 1));
        assertEquals(WHITE, pixel(2, 1));
        Phone.command("Тип рисунка");
        // keyAltUp picks the first type again, returning the picture to 256 colours for the later
        // tests.
        Phone.press(PaintCanvas3.keyAltUp);
        Phone.press(PaintCanvas3.keyNavDown);
        assertEquals(0, PaintCanvas3.selectedCount);
    }

    /** White picture with black pixels at the given points. */
    static void whiteWithBlack(int[][] points) {
        // picture() runs first so that the selection covers the whole picture; its pattern is then
        // overwritten with WHITE.
        picture(0, 0, 32, 32);
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 32; j++) {
                PaintCanvas3.setPixel(i, j, WHITE);
            }
        }
        for (int i = 0; i < points.length; i++) {
            PaintCanvas3.setPixel(points[i][0], points[i][1], BLACK);
        }
        CanvasHelper.renderPixels();
    }

    @Test
    public void export16x64WritesTheLeftHalfAboveTheRightHalf() throws Exception {
        whiteWithBlack(new int[][] {{3, 5}, {20, 7}});
        ExportMenu box = (ExportMenu) Phone.command("Экспорт");
        // The path is relative to the phone's temporary root, so Phone.file finds the same file.
        box.setString("c/t.bmp");
        box.commandAction(new Command("Ok", Command.OK, 1), box);
        Phone.paint();
        Thread.sleep(500);
        Phone.paint();
        assertEquals(318, Phone.file("c/t.bmp").length());
        BufferedImage bmp = ImageIO.read(Phone.file("c/t.bmp"));
        assertEquals(16, bmp.getWidth());
        assertEquals(64, bmp.getHeight());
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 64; y++) {
                // The left half, x 0..15, keeps its rows 0..31; the right half goes below it,
                // shifted 16 left and 32 down, so the black pixel at (20,7) shows at (4,39).
                boolean black = (x == 3 & y == 5) | (x == 4 & y == 39);
                assertEquals(black ? 0 : 0xffffff, bmp.getRGB(x, y) & 0xffffff);
            }
        }
    }

    @Test
    public void copy16x64RepeatsTheTopLeftQuarter() throws Exception {
        picture(0, 0, 32, 32);
        Phone.command("Копия 16х64");
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                // The top-left 16x16 quarter is checked in each of the three other quarters.
                assertEquals(pattern(x, y), pixel(x + 16, y));
                assertEquals(pattern(x, y), pixel(x, y + 16));
                assertEquals(pattern(x, y), pixel(x + 16, y + 16));
            }
        }
    }

    @Test
    public void explodeShowsTheFourQuartersApart() throws Exception {
        whiteWithBlack(new int[0][]);
        Phone.command("Разбить");
        Image shot = Image.createImage(176, 220);
        // needRedraw is set so that the paint into shot draws the editor view.
        PaintCanvas3.needRedraw = true;
        Phone.paintOn(shot.getGraphics());
        int[] rgb = new int[1];
        // the first column of the right quarters stands 3 pixels further right
        shot.getRGB(rgb, 0, 1, PaintCanvas3.gridLeft + 17, PaintCanvas3.gridOriginY + 20, 1, 1);
        assertTrue((rgb[0] & 0xffffff) != 0xffffff);
        shot.getRGB(rgb, 0, 1, PaintCanvas3.gridLeft + 19, PaintCanvas3.gridOriginY + 20, 1, 1);
        assertEquals(0xffffff, rgb[0] & 0xffffff);
        // Running the command again turns the split view off for the later tests.
        Phone.command("Разбить");
    }

    @Test
    public void frameCopyRepeatsTheTopQuarterDown() throws Exception {
        picture(0, 0, 32, 32);
        Phone.command("Копия");
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 8; y++) {
                // The top 8 rows, a quarter of the 32, are checked again at rows 8..15 and 24..31.
                assertEquals(pattern(x, y), pixel(x, y + 8));
                assertEquals(pattern(x, y), pixel(x, y + 24));
            }
        }
    }
}
