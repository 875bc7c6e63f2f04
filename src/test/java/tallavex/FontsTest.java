/*
 * The Fonts tab's jobs run as a user runs them, on one editor session. A font's bytes are read
 * from a test resource and written into the phone's file tree. Commands get the picked path
 * through FileBrowserCanvas.pendingPath, just as the file browser hands it over. Long jobs are
 * waited on by painting until the editor returns. Results are checked from the files they write,
 * decoded by letter(), or from the picture's pixels.
 */
package tallavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Fonts tab's jobs on the headless phone. The bundled dendy font (8x13) has an 'A' with its
 * top at row 2 (columns 3-4) and sides in columns 1 and 6, and an 'H' with sides in columns 1 and
 * 6 from row 2 to 10 and its bar on row 6. MicroEmulator's Image.createImage cannot decode BMP
 * (the phone can), so where an op reads BMP letters through it (43, 46) the test hands it the
 * same letters as PNG.
 */
public class FontsTest {
    @BeforeClass
    public static void editor() throws Exception {
        Phone.editor(32, 24);
    }

    static byte[] resource(String name) throws Exception {
        // The resource holds the font's raw bytes under a .png name; the same bytes serve as the
        // file to load and as the expected result of a load or a pack.
        InputStream in = FontsTest.class.getResourceAsStream("/tallavex/" + name + ".png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static String dendy(String folder) throws Exception {
        Phone.file("c/" + folder).mkdirs();
        // The font is always written as dendy.pcf, and the returned path is relative to the
        // phone's root, as the commands expect it.
        Files.write(Phone.file("c/" + folder + "/dendy.pcf").toPath(), resource("dendy"));
        return "c/" + folder + "/dendy.pcf";
    }

    /** What the file browser sends once a file is picked (FileBrowserCanvas.openScreen). */
    static void picked(String path, String command) throws Exception {
        FileBrowserCanvas.pendingPath = path;
        Phone.command(command);
    }

    /** An op (Board) runs a second after its progress screen shows, then returns to the editor. */
    static void op(String path, String command) throws Exception {
        picked(path, command);
        // The loop body is empty: each paint lets the job move on, and the loop stops at the
        // editor or after 20 paints.
        for (int i = 0; i < 20 && !(Phone.paint() instanceof PaintCanvas3); i++) {
        }
    }

    static void load() throws Exception {
        picked(dendy("load"), "Выбрали шрифт");
        Phone.press(PaintCanvas3.keyNavDown);
    }

    static void keys(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // The presses are not waited on one by one, and the screen is painted once after all
            // of them.
            Phone.display.keyPressed(key);
            Phone.display.keyReleased(key);
        }
        Phone.paint();
    }

    /** A 1-bit BMP letter's rows, top first, '#' for ink. */
    static String[] letter(String path) throws Exception {
        byte[] d = Files.readAllBytes(Phone.file(path).toPath());
        // Only the lowest byte of width and height is read. Each row is width bits rounded up to
        // bytes, then to a multiple of 4: w = 8 gives 4. Pixel data starts at 62, after 54 header
        // bytes and two 4-byte palette entries.
        int w = d[18], h = d[22], row = ((w + 7) / 8 + 3) / 4 * 4;
        String[] rows = new String[h];
        for (int y = 0; y < h; y++) {
            rows[y] = "";
            for (int x = 0; x < w; x++) {
                // Rows are stored bottom-up, hence h - 1 - y, and the pixels of a byte go from the
                // high bit down. A 0 bit, palette entry 0, counts as ink.
                rows[y] += (d[62 + (h - 1 - y) * row + x / 8] >> (7 - x % 8) & 1) == 0 ? "#" : ".";
            }
        }
        return rows;
    }

    /** Rewrites the BMP letters of a folder as PNG, which MicroEmulator decodes. */
    static void asPng(String folder) throws Exception {
        for (File f : Phone.file(folder).listFiles()) {
            // Only names made of digits, such as 65.bmp, are letters; the font file is skipped.
            // Each is rewritten in place as PNG under its .bmp name.
            if (f.getName().matches("[0-9]+\\.bmp")) {
                ImageIO.write(ImageIO.read(f), "png", f);
            }
        }
    }

    @Test
    public void loadFontPreviewsAndLoadsThePickedFont() throws Exception {
        dendy("Graphics/Fonts");
        assertTrue(Phone.command("Открыть шрифт") instanceof FileBrowserCanvas);
        // The selection starts at the top, so moving down `at` times reaches the font file.
        int at = java.util.Arrays.asList(FileBrowserCanvas.fileList.items).indexOf("dendy.pcf");
        keys(PaintCanvas3.keyAltDown, at);
        Phone.press(Canvas.KEY_NUM1); // preview
        Image shot = Image.createImage(176, 220);
        Phone.paintOn(shot.getGraphics());
        int[] px = new int[3];
        // The preview draws 'A' from the screen's top left at scale 1, so x 1 is its side and x 3
        // lies inside the letter.
        shot.getRGB(px, 0, 3, 1, 4, 3, 1); // 'A' at the top left: side, inside, inside
        assertEquals(0, px[0] & 0xFFFFFF);
        assertEquals(0xFFFFFF, px[2] & 0xFFFFFF);
        Phone.press(Canvas.KEY_NUM1);
        Phone.press(PaintCanvas3.keyFire);
        // The second '1' closes the preview, and fire loads the font, which must end up
        // byte-for-byte equal to the file.
        assertTrue(BitmapFont.loaded);
        assertEquals(13, BitmapFont.getGlyphHeight());
        assertArrayEquals(resource("dendy"), BitmapFont.fileData);
        Phone.press(PaintCanvas3.keyNavDown); // "loaded"
    }

    @Test
    public void unloadFontLeavesNothingToBrowse() throws Exception {
        load();
        Phone.command("Закрыть шрифт");
        assertFalse(BitmapFont.loaded);
        assertTrue(Phone.command("Обзор шрифта") instanceof PaintCanvas3);
        Phone.press(PaintCanvas3.keyNavDown);
    }

    @Test
    public void browseFontPutsTheChosenLetterInThePicture() throws Exception {
        load();
        assertTrue(Phone.command("Обзор шрифта") instanceof FontPickerCanvas);
        // The list starts at code 32, so 33 moves reach 65.
        keys(PaintCanvas3.keyAltRight, 33); // code 65, 'A'
        assertTrue(Phone.press(PaintCanvas3.keyNavDown) instanceof PaintCanvas5);
        Phone.press(PaintCanvas3.keyNavDown);
        // The letter is pasted with its top left at picture (0,0): its side at x 1 and its top at
        // (3,2) are inked, but the inside at (3,4) is not.
        assertEquals(PaintCanvas3.colorIndex, PaintCanvas3.getPixel(1, 4));
        assertEquals(PaintCanvas3.colorIndex, PaintCanvas3.getPixel(3, 2));
        assertFalse(PaintCanvas3.colorIndex == PaintCanvas3.getPixel(3, 4));
    }

    @Test
    public void textToolDrawsTypedTextInTheLoadedFont() throws Exception {
        load();
        Phone.press(PaintCanvas3.keyNavDown); // tools
        keys(PaintCanvas3.keyAltDown, 2);
        // With five tools a row, two rows down and four right reach tool 14.
        keys(PaintCanvas3.keyAltRight, 4);
        Phone.press(PaintCanvas3.keyNavDown); // "Text"
        assertTrue(Phone.press(PaintCanvas3.keyFire) instanceof PaintCanvas5);
        TestCanvas box = (TestCanvas) Phone.press(Canvas.KEY_NUM0);
        box.setString("HH");
        box.commandAction(new Command("Ok", Command.OK, 1), box);
        Phone.paint();
        // Moving the cursor to x 16 puts the first H's left side, column 1, at x 17 from row 2 to
        // 10, and its bar across (19,6). The second H starts 8 pixels on, so its side is at 25.
        keys(PaintCanvas3.keyAltRight, 16);
        Phone.press(PaintCanvas3.keyNavDown);
        for (int y = 2; y <= 10; y++) {
            assertEquals(PaintCanvas3.colorIndex, PaintCanvas3.getPixel(17, y));
        }
        assertEquals(PaintCanvas3.colorIndex, PaintCanvas3.getPixel(19, 6));
        assertFalse(PaintCanvas3.colorIndex == PaintCanvas3.getPixel(19, 4));
        assertEquals(PaintCanvas3.colorIndex, PaintCanvas3.getPixel(16 + 8 + 1, 6)); // the second H
    }

    @Test
    public void unpackFontWritesOneBmpPerLetter() throws Exception {
        op(dendy("unpack"), "Выбрали разборный");
        // Codes 32-175 are 144 letters and 224-254 are 31, 175 in all; the minus 1 skips
        // dendy.pcf.
        assertEquals(175, Phone.file("c/unpack").list().length - 1); // codes 32-175 and 224-254
        String[] a = letter("c/unpack/65.bmp");
        assertEquals(13, a.length);
        assertEquals("...##...", a[2]);
        assertEquals(".######.", a[7]);
    }

    @Test
    public void packFontGivesBackTheUnpackedFont() throws Exception {
        op(dendy("pack"), "Выбрали разборный");
        asPng("c/pack");
        // Picking a letter first sets the name box to font.pcf; the second command writes it, and
        // packing the unpacked letters must give the font's original bytes.
        picked("c/pack/65.bmp", "Выбрали сборный");
        assertEquals("font.pcf", GifAssembler.fileName); // the name box's text
        op("c/pack/65.bmp", "Выбрали сборный2");
        assertArrayEquals(resource("dendy"), Files.readAllBytes(Phone.file("c/pack/font.pcf").toPath()));
    }

    @Test
    public void deleteBmpLettersLeavesTheFont() throws Exception {
        op(dendy("delete"), "Выбрали разборный");
        op("c/delete/65.bmp", "Выбрали удалить");
        // Deleting the letters leaves only the font file in the folder.
        assertArrayEquals(new String[] {"dendy.pcf"}, Phone.file("c/delete").list());
    }

    @Test
    public void tileBmpLettersKeepsInkWhereThePictureIsDark() throws Exception {
        op(dendy("tile"), "Выбрали разборный");
        asPng("c/tile");
        javax.microedition.lcdui.Graphics g = PaintCanvas3.mainImage.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 32, 24);
        g.setColor(0);
        // The picture becomes white with a black strip at x 0-3. After tiling, H keeps ink only in
        // columns 1-3: on row 2 only its left side, on row 6 three pixels of its bar.
        g.fillRect(0, 0, 4, 24);
        op("c/tile/72.bmp", "Мозаика BMP-букв2");
        String[] h = letter("c/tile/72.bmp");
        assertEquals(".#......", h[2]);
        assertEquals(".###....", h[6]);
    }

    @Test
    public void systemFontStyleBecomesBmpLetters() throws Exception {
        assertTrue(Phone.command("Разбор МобШрифта") instanceof PaintCanvas5);
        Phone.press(Canvas.KEY_NUM1); // bold
        Phone.press(PaintCanvas3.keyNavDown); // "Выбрали стиль": where to?
        Phone.press(PaintCanvas3.keyNavDown);
        assertTrue(Phone.paint() instanceof FileBrowserCanvas);
        Phone.file("c/style").mkdirs();
        op("c/style/", "Выбрали стиль2");
        // The folder was empty before the job, so the 175 letter files are all it holds.
        assertEquals(175, Phone.file("c/style").list().length);
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        String[] a = letter("c/style/65.bmp");
        // Each letter is as high as the bold small system font and as wide as its character; the
        // space, code 32, has no ink.
        assertEquals(bold.getHeight(), a.length);
        assertEquals(bold.stringWidth("A"), a[0].length());
        assertTrue(String.join("", a).contains("#"));
        assertFalse(String.join("", letter("c/style/32.bmp")).contains("#"));
    }

    @Test
    public void windowFontDrawsTheInterfaceInTheBundledFont() throws Exception {
        int system = Draw.lineHeight();
        Phone.command("Шрифт окон");
        Phone.press(PaintCanvas3.keyNavDown); // "Yes"
        assertTrue(Config.useCustomFont);
        // The bundled window font is 13 pixels high, and a text line adds 2 to that. The grid
        // starts 5 pixels below a line, so it moves with the font; toggling again restores the
        // system font's height.
        assertEquals(13 + 2, Draw.lineHeight()); // robofont3
        assertEquals(Draw.lineHeight() + 5, PaintCanvas3.gridOriginY);
        Phone.command("Шрифт окон");
        Phone.press(PaintCanvas3.keyNavDown);
        assertEquals(system, Draw.lineHeight());
    }
}
