/*
 * Drives the editor through the Phone helper as a user would: it builds a picture, saves or
 * exports it, then reads the written file back and checks its header fields and every pixel. The
 * editor and its picture live in static fields shared by all tests, so picture() reuses the open
 * editor and changes its size or type only when a test needs different ones. Each test follows one
 * order: picture(), save() to reach the path box, answer() to type the path and confirm, pick()
 * for formats that ask for a transparent colour, then read() and decode.
 */
package tallavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Saving and exporting as a user does: a small picture drawn in the editor, "Save..." and the
 * format, the path box, then the screens each format asks for (transparent colour, optimizer,
 * transparency); the written file, decoded here, holds the picture's size and colours.
 */
public class SaveFilesTest {
    /**
     * Default size. At 8 bits a BMP row is 12 bytes with no padding, at 1 bit 4 bytes, and at 24
     * bits 36 bytes.
     */
    static final int W = 12;
    static final int H = 5;
    /**
     * Static, so only the first picture() call of the class opens the editor; later calls reuse
     * it.
     */
    static boolean started;

    /** A picture of the given type (0 BMP 256, 1 BMP 2, 2 BMX 2) and size, pixels set by index. */
    static void picture(int type, int w, int h, int[][] index) throws Exception {
        if (!started) {
            Phone.editor(w, h);
            started = true;
        } else if (PaintCanvas3.colCount != w | PaintCanvas3.gridCols != h) {
            Phone.command("Создать файл");
            Phone.type(w);
            Phone.press(PaintCanvas3.keyAltDown);
            Phone.type(h);
            Phone.press(PaintCanvas3.keyNavDown);
        }
        // The picture type is set directly in ModeMenuCanvas.selectedMode before Fire confirms, so
        // the menu is never walked.
        if (PaintCanvas3.selectedCount != type) {
            Phone.command("Тип рисунка");
            ModeMenuCanvas.selectedMode = type;
            Phone.press(PaintCanvas3.keyFire);
        }
        // These checks make sure the menu steps reached the intended state before any pixels are
        // written.
        assertEquals(type, PaintCanvas3.selectedCount);
        assertEquals(w, PaintCanvas3.colCount);
        assertEquals(h, PaintCanvas3.gridCols);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                PaintCanvas3.setPixel(x, y, index[x][y]);
            }
        }
    }

    static int[][] colours(int w, int h) {
        int[][] index = new int[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Spreads the indices over 0..255. For example (3,1) gives 111 + 91 = 202, the
                // index the transparency tests use.
                index[x][y] = (x * 37 + y * 91) & 255;
            }
        }
        return index;
    }

    static int[][] blackWhite() {
        int[][] index = new int[W][H];
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                // Index 0 when (x + 3y) is a multiple of 4, otherwise 255. For example (1,1) gives
                // 4, so it is 0. The 1-bit checks expect 255 to become bit 1.
                index[x][y] = (x + y * 3) % 4 == 0 ? 0 : 255;
            }
        }
        return index;
    }

    /** "Save..." and the format at that place in the list (where its cursor was left); returns the path box. */
    static Displayable save(int format) throws Exception {
        // The format list cursor is placed directly at column format, row 0, so Fire picks that
        // format and the path box comes back.
        PaintCanvas6.saveSelX = format;
        PaintCanvas6.saveSelY = 0;
        assertTrue(Phone.command("Сохранить...") instanceof PaintCanvas6);
        return Phone.press(PaintCanvas3.keyFire);
    }

    static Displayable answer(Displayable box, String path) throws Exception {
        ((TextBox) box).setString(path);
        ((CommandListener) box).commandAction(new Command("OK", Command.OK, 1), box);
        return Phone.paint();
    }

    /** Picks the editor's pixel at x, y in the transparent colour picker and confirms. */
    static Displayable pick(Displayable picker, int x, int y) throws Exception {
        assertTrue(picker instanceof PaintCanvas4);
        // The cursor is set directly; '5' marks that pixel and Nav-down confirms the choice.
        PaintCanvas4.cursorX = x;
        PaintCanvas4.cursorY = y;
        Phone.press('5');
        return Phone.press(PaintCanvas3.keyNavDown);
    }

    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(Phone.file(path).toPath());
    }

    /**
     * Reads an unsigned little-endian value, starting from the highest byte. For example 36 04 00
     * 00 gives 0x436 = 1078, which is 54 + 1024, the pixel offset of an 8-bit BMP.
     */
    static int le(byte[] d, int at, int bytes) {
        int v = 0;
        for (int i = bytes - 1; i >= 0; i--) {
            v = v << 8 | d[at + i] & 255;
        }
        return v;
    }

    /**
     * Gives 0xRRGGBB. A BMP palette entry stores blue first, so reading its three bytes with le()
     * gives the same value.
     */
    static int rgb(int index) {
        return PaintCanvas3.paletteColor(index);
    }

    /** Checks a BMP's headers and returns the offset of its pixels. */
    static int bmpHeader(byte[] d, int w, int h, int bits) {
        // Rows are padded to a multiple of 4 bytes. At 12 pixels that gives 12 bytes for 8 bits, 4
        // for 1 bit and 36 for 24 bits.
        int stride = (w * bits + 31) / 32 * 4;
        assertEquals('B', d[0]);
        assertEquals('M', d[1]);
        // The header fields sit at these offsets: 2 file size, 10 pixel offset, 18 width, 22
        // height, 28 bits per pixel, 34 image size. The last check also requires the pixels to run
        // to the end of the file.
        assertEquals(d.length, le(d, 2, 4));
        assertEquals(w, le(d, 18, 4));
        assertEquals(h, le(d, 22, 4));
        assertEquals(bits, le(d, 28, 2));
        assertEquals(stride * h, le(d, 34, 4));
        assertEquals(d.length, le(d, 10, 4) + stride * h);
        return le(d, 10, 4);
    }

    @Test
    public void save8BitBmp() throws Exception {
        int[][] index = colours(W, H);
        picture(0, W, H, index);
        answer(save(0), "c/s8.bmp");
        byte[] d = read("c/s8.bmp");
        int at = bmpHeader(d, W, H, 8);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // BMP rows are stored bottom-up, so picture row y sits at row H-1-y. The palette
                // starts at 54, with 4 bytes per entry.
                int p = d[at + (H - 1 - y) * W + x] & 255;
                assertEquals(index[x][y], p);
                assertEquals(rgb(p), le(d, 54 + p * 4, 3));
            }
        }
    }

    @Test
    public void saveBmx1Bit() throws Exception {
        int[][] index = blackWhite();
        picture(2, W, H, index);
        Displayable box = save(2);
        assertTrue(((TextBox) box).getString().endsWith(".bmx"));
        answer(box, "c/s1.bmx");
        byte[] d = read("c/s1.bmx");
        int at = bmpHeader(d, W, H, 1);
        // Offset 58 is palette entry 1, so a set bit must mean white.
        assertEquals(0xffffff, le(d, 58, 3));
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The most significant bit comes first: pixel x is bit 7 - x%8 of byte x/8.
                int bit = d[at + (H - 1 - y) * 4 + x / 8] >> (7 - x % 8) & 1;
                assertEquals(index[x][y] == 255 ? 1 : 0, bit);
            }
        }
    }

    @Test
    public void exportBmp24() throws Exception {
        int[][] index = colours(W, H);
        picture(0, W, H, index);
        answer(save(3), "c/s24.bmp");
        byte[] d = read("c/s24.bmp");
        int at = bmpHeader(d, W, H, 24);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                assertEquals(rgb(index[x][y]), le(d, at + (H - 1 - y) * 36 + x * 3, 3));
            }
        }
    }

    @Test
    public void exportWbmp() throws Exception {
        int[][] index = blackWhite();
        picture(1, W, H, index);
        answer(save(7), "c/s.wbmp");
        byte[] d = read("c/s.wbmp");
        // A WBMP is type 0, a fixed header byte 0, then width and height each as one byte, then
        // top-down rows of (12 + 7) / 8 = 2 bytes: 4 + 2*5 = 14 bytes.
        assertEquals(4 + 2 * H, d.length);
        assertEquals(0, d[0]);
        assertEquals(0, d[1]);
        assertEquals(W, d[2]);
        assertEquals(H, d[3]);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                assertEquals(index[x][y] == 255 ? 1 : 0, d[4 + y * 2 + x / 8] >> (7 - x % 8) & 1);
            }
        }
    }

    @Test
    public void exportGif() throws Exception {
        int[][] index = colours(W, H);
        picture(0, W, H, index);
        int[][] expected = new int[W][H];
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                expected[x][y] = rgb(index[x][y]);
            }
        }
        int transparent = index[3][1];
        assertTrue(transparent > 127);
        // For a GIF the path box leads to the colour picker, and the picker leads to the optimizer
        // screen.
        Displayable es = pick(answer(save(5), "c/s.gif"), 3, 1);
        assertTrue(es instanceof EffectSettings);
        Phone.press(PaintCanvas3.keyAltDown); // optimize to fewer bits per pixel
        Phone.press(PaintCanvas3.keyNavDown);
        BufferedImage gif = ImageIO.read(Phone.file("c/s.gif"));
        assertEquals(W, gif.getWidth());
        assertEquals(H, gif.getHeight());
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Pixels with the picked index must come out fully transparent. Their colour is
                // not compared.
                int alpha = index[x][y] == transparent ? 0 : 0xff000000;
                assertEquals("pixel " + x + "," + y, alpha, gif.getRGB(x, y) & 0xff000000);
                if (alpha != 0) {
                    assertEquals(expected[x][y], gif.getRGB(x, y) & 0xffffff);
                }
            }
        }
    }

    @Test
    public void exportIco() throws Exception {
        int[][] index = colours(16, 16);
        picture(0, 16, 16, index);
        int transparent = index[3][1];
        assertTrue(transparent > 127);
        pick(answer(save(8), "c/s.ico"), 3, 1);
        byte[] d = read("c/s.ico");
        // The size is a 6-byte header plus a 16-byte entry (22), a 40-byte info header, 256
        // palette entries of 4 bytes, 16x16 index bytes, and a 1-bit mask of 16 rows padded to 4
        // bytes each.
        assertEquals(22 + 40 + 1024 + 256 + 64, d.length);
        assertEquals(1, le(d, 2, 2));
        assertEquals(1, le(d, 4, 2));
        assertEquals(16, d[6]);
        assertEquals(16, d[7]);
        assertEquals(d.length - 22, le(d, 14, 4));
        assertEquals(22, le(d, 18, 4));
        // The info header starts at 22. Its height of 32 is twice 16, since it counts the colour
        // bitmap and the mask together. Offset 36 is its bit count.
        assertEquals(16, le(d, 26, 4));
        assertEquals(32, le(d, 30, 4));
        assertEquals(8, le(d, 36, 2));
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int p = d[22 + 40 + 1024 + (15 - y) * 16 + x] & 255;
                // The mask follows the indices. A set bit marks a transparent pixel.
                int mask = d[22 + 40 + 1024 + 256 + (15 - y) * 4 + x / 8] >> (7 - x % 8) & 1;
                assertEquals(index[x][y] == transparent ? 1 : 0, mask);
                if (mask == 0) {
                    // Colours are compared rather than indices, so the writer may renumber entries
                    // as long as the colours match.
                    assertEquals(rgb(index[x][y]), rgb(p));
                    assertEquals(rgb(p), le(d, 62 + p * 4, 3));
                }
            }
        }
    }

    @Test
    public void exportPngWithTransparentColour() throws Exception {
        int[][] index = colours(W, H);
        picture(0, W, H, index);
        int transparent = index[3][1];
        int[][] expected = new int[W][H];
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                expected[x][y] = index[x][y] == transparent ? 0 : 0xff000000 | rgb(index[x][y]);
            }
        }
        Displayable list = answer(save(6), "c/s.png");
        assertTrue(list instanceof PaintCanvas6);
        Phone.press(PaintCanvas3.keyAltDown); // "Define color"
        pick(Phone.press(PaintCanvas3.keyFire), 3, 1);
        Thread.sleep(1200); // the PNG is written a second after its screen shows (progress bars on)
        Phone.paint();
        byte[] d = read("c/s.png");
        // Skips the 8-byte signature. Each chunk is a length, then the type and data, then a CRC
        // of the type and data.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(d, 8, d.length - 8));
        Inflater inflater = new Inflater();
        String types = "";
        while (in.available() > 0) {
            byte[] chunk = new byte[in.readInt() + 4];
            in.readFully(chunk);
            CRC32 crc = new CRC32();
            crc.update(chunk);
            assertEquals((int) crc.getValue(), in.readInt());
            String type = new String(chunk, 0, 4, "ISO-8859-1");
            types += type + " ";
            if (type.equals("IDAT")) {
                inflater.setInput(chunk, 4, chunk.length - 4);
            }
        }
        // Exactly one IDAT is expected, so the inflater gets all the image data from it.
        assertEquals("IHDR IDAT IEND ", types);
        // Each row is one filter byte plus 4 RGBA bytes per pixel: 5 * (1 + 48) = 245.
        byte[] rows = new byte[H * (1 + W * 4)];
        assertEquals(rows.length, inflater.inflate(rows));
        assertTrue(inflater.finished());
        BufferedImage png = ImageIO.read(Phone.file("c/s.png"));
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int argb = png.getRGB(x, y);
                // A pixel with zero alpha is compared as 0, whatever its RGB bytes hold.
                assertEquals("pixel " + x + "," + y, expected[x][y], argb >>> 24 == 0 ? 0 : argb);
            }
        }

        // into a folder that isn't there: the write fails, and an error box says so
        assertTrue(!PaintCanvas3.menuOpen2);
        // The folder "none" does not exist, so the write is meant to fail.
        answer(save(6), "c/none/s.png");
        Phone.press(PaintCanvas3.keyFire); // "No"
        Thread.sleep(1200);
        Phone.paint();
        assertTrue(PaintCanvas3.menuOpen2);
        // Each entry in MessageBox.pages is an Object[] whose element 1 is the box type; the
        // newest one must be an error.
        assertEquals(MessageBox.errorType, ((Integer) ((Object[]) MessageBox.pages.lastElement())[1]).intValue());
        Phone.press(PaintCanvas3.keyNavDown); // Ok
        assertTrue(!PaintCanvas3.menuOpen2);
    }

    @Test
    public void anyImageToBmp24() throws Exception {
        picture(0, W, H, colours(W, H));
        BufferedImage source = new BufferedImage(7, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 4; y++) {
                // The channels never carry into one another: red reaches 6 * 0x23 = 0xD2, green 3
                // * 0x41 = 0xC3, and blue (4^3) * 17 = 119.
                source.setRGB(x, y, x * 0x230000 + y * 0x004100 + (x ^ y) * 17);
            }
        }
        ImageIO.write(source, "png", Phone.file("c/src.png"));
        Phone.command("???->BMP24");
        assertTrue(Phone.press(PaintCanvas3.keyNavDown) instanceof FileBrowserCanvas);
        // Moves down the list, at most 100 times, until src.png is the selected item.
        for (int i = 0; i < 100 && !FileBrowserCanvas.fileList.items[Draw.cellIndex(FileBrowserCanvas.fileList)].equals("src.png"); i++) {
            Phone.press(PaintCanvas3.keyAltDown);
        }
        assertTrue(Phone.press(PaintCanvas3.keyFire) instanceof SizeForm);
        Phone.press(PaintCanvas3.keyNavDown); // Auto: the image's own size
        Phone.press(PaintCanvas3.keyNavDown); // "24b BMP saved in file src~.bmp"
        // The output is written as src~.bmp in the same folder as the source. A 7-pixel 24-bit row
        // takes 21 bytes, padded to 24.
        byte[] d = read("c/src~.bmp");
        int at = bmpHeader(d, 7, 4, 24);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 7; x++) {
                assertEquals(source.getRGB(x, y) & 0xffffff, le(d, at + (3 - y) * 24 + x * 3, 3));
            }
        }
    }
}
