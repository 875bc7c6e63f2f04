package tallavex;

import javax.microedition.lcdui.Image;

/**
 * The shape mask of the drawing tools: the editor draws a shape or text in black on a white image
 * (PaintCanvas3.backBuffer), load reads it in, and get gives 1 for a pixel of the shape and 0 for
 * the background. The brush stroke widens the shape in place with set.
 */
public class PixelGrid {
    static int width;
    static int height;
    static byte[] cells;

    /**
     * Replaces any earlier mask. cells starts all 0, so only dark pixels are marked. Rows are read
     * one at a time, so only one row of ints is held.
     */
    static void load(Image image) {
        width = image.getWidth();
        height = image.getHeight();
        cells = new byte[width * height];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            image.getRGB(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                // Example: 0x808080 averages 128 and stays background; 0x7F7F7F averages 127 and
                // is shape.
                int c = row[x];
                // A pixel darker than mid grey belongs to the shape, so the soft edges of a
                // system font count only where they are mostly ink.
                if (((c >> 16 & 255) + (c >> 8 & 255) + (c & 255)) / 3 < 128) {
                    cells[y * width + x] = 1;
                }
            }
        }
    }

    /**
     * x and y are not checked: an x past width reads the next row, and a point outside the whole
     * grid throws.
     */
    static int get(int x, int y) {
        return cells[y * width + x];
    }

    static void set(int x, int y, int value) {
        cells[y * width + x] = (byte) value;
    }
}
