package tallavex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The window font: a second font in BitmapFont's format (the interface font of "Шрифт окон" and
 * the file browser's .pcf preview), kept apart from the text tool's font. BitmapFont's own code
 * reads and draws it, with this font's state swapped into BitmapFont for the call.
 */
public class PcfFont {
    static byte[] data;
    static boolean loaded = false;
    static int glyphHeight = 0;
    static int[] offsets = new int[256];
    /** Spacing added after each letter of the window font. */
    static int wrapWidth = 0;

    /**
     * Exchanges the four font fields with BitmapFont's. A second call puts both fonts back, so
     * each use pairs it in try/finally. wrapWidth and BitmapFont.dataLength are not exchanged.
     */
    static void swap() {
        byte[] d = data; data = BitmapFont.fileData; BitmapFont.fileData = d;
        int[] o = offsets; offsets = BitmapFont.glyphOffsets; BitmapFont.glyphOffsets = o;
        boolean l = loaded; loaded = BitmapFont.loaded; BitmapFont.loaded = l;
        int h = glyphHeight; glyphHeight = BitmapFont.glyphHeight; BitmapFont.glyphHeight = h;
    }

    /** Loads a font file from the file system. */
    static void load(String path) {
        // The finally swaps back even when loading throws, so the text tool's font is never left
        // replaced.
        swap();
        try {
            BitmapFont.load(path);
        } finally {
            swap();
        }
    }

    /** Loads a bundled font resource, such as Config.fontPath. */
    static void select(String resource) {
        swap();
        try {
            InputStream in = PcfFont.class.getResourceAsStream(resource);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[768];
            // Copies until read gives 0 or -1; 768 is only the chunk size.
            for (int r = in.read(buffer); r > 0; r = in.read(buffer)) {
                out.write(buffer, 0, r);
            }
            in.close();
            // The bytes go into BitmapFont's fields while swapped, so index() builds this font's
            // offsets, and they land here after the swap back.
            BitmapFont.fileData = out.toByteArray();
            BitmapFont.dataLength = BitmapFont.fileData.length;
            BitmapFont.index();
        } catch (IOException e) {
        } finally {
            swap();
        }
    }

    /**
     * 0 until a font has loaded.
     */
    static int height() {
        return loaded ? glyphHeight : 0;
    }

    /** BitmapFont.measureWidth with this font, for the interface text Draw lays out. */
    static int measureWidth(String text, boolean addSpacing, boolean convert) {
        swap();
        try {
            return BitmapFont.measureWidth(text, addSpacing, convert);
        } finally {
            swap();
        }
    }

    /** BitmapFont.drawText with this font; doubled draws each pixel 2x2. */
    static void drawText(Graphics g, String text, int x, int y, boolean bold, int spacing, int lineSpacing, boolean doubled, boolean convert) {
        swap();
        try {
            // doubled becomes BitmapFont's scale 2, otherwise 1.
            BitmapFont.drawText(g, text, x, y, bold, spacing, lineSpacing, doubled ? 2 : 1, convert);
        } finally {
            swap();
        }
    }
}
