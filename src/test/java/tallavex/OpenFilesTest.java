package tallavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Opening and importing pictures as a user does: the command (as the Open... list or the start
 * carousel sends it), its path box, OK; the editor then holds the file's picture (size, colours)
 * and, for the clipboard variants, the clipboard holds the other one. Files are written here.
 */
public class OpenFilesTest {
    static final int BLACK = 0;
    static final int WHITE = 0xffffff;
    /** Opaque colours of the editor's own palette, so that its colour mapping keeps them exact. */
    static final int[] PURE = {0xff000000, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0xffffff00};

    @BeforeClass
    public static void start() throws Exception {
        Phone.editor(32, 24);
    }

    static void put(String path, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(Phone.file(path));
        out.write(data);
        out.close();
    }

    /**
     * Little-endian, low byte first; write keeps the low 8 bits, so le(b, 0x1234, 2) writes 0x34,
     * 0x12.
     */
    static void le(ByteArrayOutputStream b, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b.write(value >> (8 * i));
        }
    }

    /** A BMP (40-byte header) of the given bit count; pixel (x, y) is px[x][y], an index or RGB. */
    static byte[] bmp(int bits, int[] palette, int[][] px) {
        int w = px.length;
        int h = px[0].length;
        // Rows are padded to 4 bytes: 11 px at 4 bits gives (44 + 31) / 32 * 4 = 8 bytes, and 264
        // px at 1 bit gives 36.
        int stride = (w * bits + 31) / 32 * 4;
        int colors = palette == null ? 0 : palette.length;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write('B');
        b.write('M');
        // File size: 14-byte file header, 40-byte info header, 4 bytes per palette entry, then the
        // pixel rows.
        le(b, 54 + colors * 4 + stride * h, 4);
        le(b, 0, 4);
        // Offset of the pixel data, which follows the palette directly.
        le(b, 54 + colors * 4, 4);
        le(b, 40, 4);
        le(b, w, 4);
        le(b, h, 4);
        le(b, 1, 2);
        le(b, bits, 2);
        le(b, 0, 4);
        le(b, stride * h, 4);
        // 2835 pixels per metre, in both directions.
        le(b, 2835, 4);
        le(b, 2835, 4);
        le(b, colors, 4);
        le(b, 0, 4);
        for (int i = 0; i < colors; i++) {
            // 0xRRGGBB written little-endian becomes B, G, R, 0, the order a BMP palette entry
            // uses.
            le(b, palette[i], 4);
        }
        // A positive height means the rows are stored bottom-up, so the last row is written first.
        for (int y = h - 1; y >= 0; y--) {
            byte[] row = new byte[stride];
            for (int x = 0; x < w; x++) {
                if (bits == 24) {
                    // 24-bit pixels are stored as B, G, R.
                    row[x * 3] = (byte) px[x][y];
                    row[x * 3 + 1] = (byte) (px[x][y] >> 8);
                    row[x * 3 + 2] = (byte) (px[x][y] >> 16);
                } else {
                    // Packed from the high bit down. At 4 bits, x=0 shifts by 4 and x=1 by 0; at 1
                    // bit, x=3 shifts by 4.
                    row[x * bits / 8] |= px[x][y] << (8 - bits - x * bits % 8);
                }
            }
            b.write(row, 0, stride);
        }
        return b.toByteArray();
    }

    /** A w x h picture that steps through the values by a along x and c along y. */
    static int[][] picture(int w, int h, int[] values, int a, int c) {
        int[][] px = new int[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // The x / 3 term keeps the pattern from being a plain linear step. With a=17,
                // c=40: x=4, y=1 gives 68 + 40 + 1 = 109.
                px[x][y] = values[(x * a + y * c + x / 3) % values.length];
            }
        }
        return px;
    }

    static int[] range(int n) {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) {
            v[i] = i;
        }
        return v;
    }

    static byte[] png(int[][] argb) throws Exception {
        // ARGB keeps the alpha of each pixel, which importImageWithAlpha needs.
        BufferedImage img = new BufferedImage(argb.length, argb[0].length, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < argb.length; x++) {
            for (int y = 0; y < argb[0].length; y++) {
                img.setRGB(x, y, argb[x][y]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Runs the command and answers its path box with the path and OK. */
    static void open(String command, String path) throws Exception {
        open(command, path, false);
    }

    /** As the Open... list does: pic+CB sets pendingPaste, the other formats clear it. */
    static void open(String command, String path, boolean withClipboardFile) throws Exception {
        // Set before the command runs, since opening the file reads it.
        PaintCanvas3.pendingPaste = withClipboardFile;
        Displayable box = Phone.command(command);
        ((TextBox) box).setString(path);
        ((CommandListener) box).commandAction(new Command("OK", Command.OK, 1), box);
        Phone.paint();
        // After OK the editor must be back on the display; a refused or failed open that leaves
        // another screen up fails here.
        assertTrue(TallaVex.display.getCurrent() instanceof PaintCanvas3);
    }

    /** "Импорт хз" with the flags the list's ??? entries set: pic+CB, to clipboard, with alpha. */
    static void importImage(String path, boolean withClipboardFile, boolean toClipboard, boolean withAlpha) throws Exception {
        PaintCanvas3.toClipboard = toClipboard;
        PaintCanvas3.withAlpha = withAlpha;
        open("Импорт хз", path, withClipboardFile);
    }

    /** The editor's picture (or with clipboard set, the clipboard) is px through palette. */
    static void assertPicture(boolean clipboard, int[] palette, int[][] px) {
        assertEquals(px.length, clipboard ? PaintCanvas3.clipW : PaintCanvas3.colCount);
        assertEquals(px[0].length, clipboard ? PaintCanvas3.clipH : PaintCanvas3.gridCols);
        for (int y = 0; y < px[0].length; y++) {
            for (int x = 0; x < px.length; x++) {
                int index = clipboard ? PaintCanvas3.getCachedPixel(x, y) : PaintCanvas3.getPixel(x, y);
                // Without a palette, px holds RGB, and the alpha byte is dropped before comparing.
                int expected = palette == null ? px[x][y] & 0xffffff : palette[px[x][y]];
                assertEquals("pixel " + x + "," + y, expected, PaintCanvas3.paletteColor(index));
            }
        }
    }

    static int[] rampPalette() {
        int[] palette = new int[256];
        for (int i = 0; i < 256; i++) {
            // Entry i is i × 0x010203 kept to 24 bits: entry 2 is 0x020406.
            palette[i] = i * 0x010203 & 0xffffff;
        }
        return palette;
    }

    @Test
    public void open8BitBmp() throws Exception {
        int[] palette = rampPalette();
        int[][] px = picture(13, 5, range(256), 17, 40);
        put("c/p8.bmp", bmp(8, palette, px));
        open("Открыть BM", "c/p8.bmp");
        assertPicture(false, palette, px);
    }

    @Test
    public void open4BitBmp() throws Exception {
        int[] palette = {0x102030, 0xff0000, 0x00ff00, 0x0000ff, 0x808080, 0xffffff, 0x123456, 0x654321,
            0xabcdef, 0xfedcba, 0x00ffff, 0xff00ff, 0x777777, 0x010101, 0xfefefe, 0x0f0f0f};
        int[][] px = picture(11, 4, range(16), 5, 3);
        put("c/p4.bmp", bmp(4, palette, px));
        open("Открыть BM", "c/p4.bmp");
        assertPicture(false, palette, px);
    }

    /** Wider than 256 px, within the size limit. */
    @Test
    public void open1BitBmp() throws Exception {
        int[][] px = picture(264, 3, new int[] {0, 1, 1}, 1, 1);
        put("c/p1.bmp", bmp(1, new int[] {BLACK, WHITE}, px));
        open("Открыть BM", "c/p1.bmp");
        assertPicture(false, new int[] {BLACK, WHITE}, px);
    }

    /** With Interpolation's Hyper-Palette the picture gets its own palette of its exact colours. */
    @Test
    public void open24BitBmp() throws Exception {
        // Turned back on right after the open, so the tests that follow run with the flag set.
        PaintCanvas3.colorPickFlag = false;
        int[][] px = picture(7, 3, new int[] {0x000000, 0x123456, 0xfffffe, 0x808081, 0x0a0b0c}, 1, 2);
        put("c/p24.bmp", bmp(24, null, px));
        open("Открыть BM", "c/p24.bmp");
        PaintCanvas3.colorPickFlag = true;
        assertPicture(false, null, px);
    }

    /** "BMP pic+CB": the picture from a.bmp, the clipboard from aCB.bmp. */
    @Test
    public void openBmpWithClipboard() throws Exception {
        int[] palette = rampPalette();
        int[][] pic = picture(9, 4, range(256), 30, 7);
        int[][] clip = picture(5, 6, range(256), 3, 50);
        put("c/a.bmp", bmp(8, palette, pic));
        put("c/aCB.bmp", bmp(8, palette, clip));
        open("Открыть BM", "c/a.bmp", true);
        assertPicture(false, palette, pic);
        assertPicture(true, palette, clip);
    }

    @Test
    public void importImage() throws Exception {
        int[][] px = picture(10, 7, PURE, 1, 2);
        put("c/i.png", png(px));
        importImage("c/i.png", false, false, false);
        assertPicture(false, null, px);
    }

    /** "??? with alpha": the colours to the picture, the alpha as grey to the clipboard. */
    @Test
    public void importImageWithAlpha() throws Exception {
        // The last colour has alpha 0, so it is the only one that goes black in the alpha picture.
        int[][] px = picture(6, 5, new int[] {0xff0000ff, 0xffffff00, 0xffffffff, 0x00000000}, 1, 1);
        int[][] alpha = new int[6][5];
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 5; y++) {
                // Only alpha 0 counts as black; any other alpha counts as white.
                alpha[x][y] = px[x][y] >>> 24 == 0 ? BLACK : WHITE;
            }
        }
        put("c/al.png", png(px));
        importImage("c/al.png", false, false, true);
        assertPicture(false, null, px);
        assertPicture(true, null, alpha);
    }

    /** "??? to clipboard": the picture stays, the image goes to the clipboard. */
    @Test
    public void importImageToClipboard() throws Exception {
        int[][] pic = picture(8, 3, PURE, 1, 1);
        int[][] clip = picture(4, 9, PURE, 2, 1);
        put("c/pic.png", png(pic));
        put("c/clip.png", png(clip));
        importImage("c/pic.png", false, false, false);
        importImage("c/clip.png", false, true, false);
        assertPicture(false, null, pic);
        assertPicture(true, null, clip);
    }

    /** "??? pic+CB": the picture from b.png, the clipboard from bCB.png. */
    @Test
    public void importImageWithClipboard() throws Exception {
        int[][] pic = picture(5, 8, PURE, 3, 1);
        int[][] clip = picture(7, 2, PURE, 1, 4);
        put("c/b.png", png(pic));
        put("c/bCB.png", png(clip));
        importImage("c/b.png", true, false, false);
        assertPicture(false, null, pic);
        assertPicture(true, null, clip);
    }

    /** After a picture with its own palette (entry 255 not white), white stays white. */
    @Test
    public void importWbmp() throws Exception {
        int[][] px = picture(12, 3, new int[] {0, 1, 1}, 1, 1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // WBMP header: type 0, fixed header 0, then width 12 and height 3, each one byte because
        // both are below 128.
        b.write(new byte[] {0, 0, 12, 3}, 0, 4);
        for (int y = 0; y < 3; y++) {
            int[] row = new int[2];
            for (int x = 0; x < 12; x++) {
                // 12 pixels take 2 bytes per row, packed from the high bit down.
                row[x / 8] |= px[x][y] << (7 - x % 8);
            }
            b.write(row[0]);
            b.write(row[1]);
        }
        put("c/m.wbmp", b.toByteArray());
        // 767 is the blue byte of palette entry 255; changing it means entry 255 is no longer
        // white.
        PaintCanvas3.palette[767] = 5;
        open("Импорт WBMP", "c/m.wbmp");
        assertPicture(false, new int[] {BLACK, WHITE}, px);

        // 300 wide (0x82 0x2C) is over the size limit: refused, the picture and its size stay
        put("c/wide.wbmp", new byte[] {0, 0, (byte) 0x82, 0x2C, 3});
        // The width is multi-byte: 0x82 carries 2 with the continue bit set, so (2 << 7) + 0x2C =
        // 300; the height is 3.
        open("Импорт WBMP", "c/wide.wbmp");
        assertPicture(false, new int[] {BLACK, WHITE}, px);
    }

    /**
     * An interlaced 5x3 GIF whose image data has a block left after the end code and no trailer,
     * as a cut file has.
     */
    @Test
    public void importGif() throws Exception {
        int[][] px = picture(5, 3, range(256), 40, 90);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("GIF89a".getBytes(), 0, 6);
        // Logical screen 5x3. 0xf7 sets a global colour table of 2^(7+1) = 256 entries; background
        // and aspect are 0.
        b.write(new byte[] {5, 0, 3, 0, (byte) 0xf7, 0, 0}, 0, 7);
        int[] palette = rampPalette();
        for (int i = 0; i < 256; i++) {
            b.write(palette[i] >> 16);
            b.write(palette[i] >> 8);
            b.write(palette[i]);
        }
        // Image descriptor at (0, 0), 5x3; 0x40 marks it interlaced with no local table. The LZW
        // minimum code size 8 makes clear 256 and end 257.
        b.write(new byte[] {',', 0, 0, 0, 0, 5, 0, 3, 0, 0x40, 8}, 0, 11);
        // 9-bit codes, one a pixel: clear, the rows in interlaced order (0, 2, 1), end
        int[] codes = new int[17];
        codes[0] = 256;
        for (int i = 0; i < 15; i++) {
            // Interlace with 3 rows: pass 1 gives row 0, pass 2 gives none, pass 3 gives row 2 and
            // pass 4 gives row 1.
            codes[i + 1] = px[i % 5][new int[] {0, 2, 1}[i / 5]];
        }
        codes[16] = 257;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int bits = 0;
        int acc = 0;
        for (int i = 0; i < codes.length; i++) {
            // Codes are packed low bit first. Seventeen codes add about 15 table entries after
            // 258, far below 512, so the width stays 9.
            acc |= codes[i] << bits;
            bits += 9;
            while (bits >= 8) {
                data.write(acc);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // 17 × 9 = 153 bits: the loop writes 19 bytes, and this write flushes the last bit, giving
        // 20 bytes in one sub-block.
        data.write(acc);
        b.write(data.size());
        b.write(data.toByteArray(), 0, data.size());
        // A three-byte sub-block left after the end code, then the block terminator; the file ends
        // with no trailer byte.
        b.write(new byte[] {3, ',', '!', ';', 0}, 0, 5);
        put("c/g.gif", b.toByteArray());
        open("Импорт GIF", "c/g.gif");
        assertPicture(false, palette, px);
    }

    /** The 16x64 strip becomes a 32x32 picture, top half left; a second import replaces the first. */
    @Test
    public void import16x64() throws Exception {
        int[][] first = picture(16, 64, new int[] {0, 1}, 1, 1);
        int[][] second = picture(16, 64, new int[] {1, 1, 0}, 2, 1);
        put("c/s1.bmp", bmp(1, new int[] {BLACK, WHITE}, first));
        put("c/s2.bmp", bmp(1, new int[] {BLACK, WHITE}, second));
        open("Импорт 16х64", "c/s1.bmp");
        // Only the second strip is asserted, so the second import must replace the first rather
        // than add to it.
        open("Импорт 16х64", "c/s2.bmp");
        int[][] px = new int[32][32];
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                // The left half comes from strip rows 0 to 31 and the right half from rows 32 to
                // 63: px[20][5] is second[4][37].
                px[x][y] = second[x % 16][y + x / 16 * 32];
            }
        }
        assertPicture(false, new int[] {BLACK, WHITE}, px);
    }
}
