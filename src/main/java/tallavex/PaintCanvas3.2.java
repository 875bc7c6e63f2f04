package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PaintCanvas3 extends Canvas implements CommandListener {

    static int brushMode = 0;
    static int textAnchor = 0;
    static long nowlag = 0L;
    static Graphics gfx;
    static int colorLimit = 1599;
    static boolean antiAlias2 = true;
    static boolean textDrawn = true;
    static Image textLayer;
    static boolean resizeLeft;
    static int fontIndex;
    static int viewMode;
    static int holdCount = 0;
    static boolean inMenu = false;
    static String overlayText = "";
    static String overlayCaption = "";
    static int overlayOffset = 0;
    static int progressMax = 0;
    static Image[] cursorIcons = new Image[2];
    static int colorIndex;
    static int altColor;
    static byte[][] pixelGrid;
    static byte[][] brushMask;
    static byte[][] backupIndices;
    static int clipW;
    static int clipH;
    static Image clipImage;
    static byte[] palette = new byte[768];
    static byte[] paletteCopy = new byte[768];
    static Image canvasImage;
    static boolean colorByGrid;
    static int cursorCol;
    static int cursorRow;
    static int areaX;
    static int areaY;
    static int originX;
    static int originY;
    static int iconIndex;
    static int angle;
    static int counter;
    static int offsetX;
    static int offsetY;
    static int scanX;
    static int scanY;
    static byte firstByte;
    static byte secondByte;
    static int gridCols = 1;
    static int colCount = 1;
    static int loadedImageHeight = 0;
    static int loadedImageWidth = 0;
    static int maxViewWidth;
    static int maxViewHeight;
    static int viewWidth;
    static int viewHeight;
    static int maskX;
    static int maskY;
    static int maskWidth;
    static int maskHeight;
    static int canvasWidth;
    static int canvasHeight;
    static String pendingText;
    static int lastPercent = -1;

    public void renderScene() {

        CanvasHelper.updateState();

        // In indexed mode the text is always rendered black on a white textLayer.
        // Board.commitIndexedText then transfers it into the index grid.
        if (colorByGrid) {
            gfx = textLayer.getGraphics();
            gfx.setColor(255, 255, 255);
            gfx.fillRect(0, 0, textLayer.getWidth(), textLayer.getHeight());
            gfx.setColor(0, 0, 0);

            if (!BitmapFont.loaded) {
                gfx.setFont(Font.getFont(PaintCanvas5.fontStyle, PaintCanvas5.fontFlags, PaintCanvas5.fontSize));
                gfx.drawString(PaintCanvas5.text, PaintCanvas5.posX + PaintCanvas5.scrollX, PaintCanvas5.posY + PaintCanvas5.scrollY, PaintCanvas5.alignH | PaintCanvas5.alignV | textAnchor);
            } else {
                BitmapFont.drawText(gfx, PaintCanvas5.text, PaintCanvas5.posX + PaintCanvas5.textOffsetX + PaintCanvas5.scrollX, PaintCanvas5.posY + PaintCanvas5.textOffsetY + PaintCanvas5.scrollY, (PaintCanvas5.fontFlags & 1) != 0, PaintCanvas5.charSpacing, PaintCanvas5.wordSpacing, PaintCanvas5.scale, textDrawn);
                // When textDrawn was false on entry, the text is cleared after one draw. The flag
                // is then reset, so the next call draws normally.
                if (!textDrawn) {
                    PaintCanvas5.text = "";
                }
                textDrawn = true;
            }
            Board.commitIndexedText();
        } else {
            // With brushMode 0, direct-mode text is drawn straight onto canvasImage in the current
            // color. With any other mode it goes through the white textLayer mask and is committed
            // by Board.commitText.
            if (brushMode == 0) {
                gfx = canvasImage.getGraphics();
                gfx.setColor(colorIndex);
            } else {
                gfx = textLayer.getGraphics();
                gfx.setColor(255, 255, 255);
                gfx.fillRect(0, 0, textLayer.getWidth(), textLayer.getHeight());
                gfx.setColor(0, 0, 0);
            }

            if (!BitmapFont.loaded) {
                gfx.setFont(Font.getFont(PaintCanvas5.fontStyle, PaintCanvas5.fontFlags, PaintCanvas5.fontSize));
                gfx.drawString(PaintCanvas5.text, PaintCanvas5.posX + PaintCanvas5.scrollX, PaintCanvas5.posY + PaintCanvas5.scrollY, PaintCanvas5.alignH | PaintCanvas5.alignV | textAnchor);
            } else {
                BitmapFont.drawText(gfx, PaintCanvas5.text, PaintCanvas5.posX + PaintCanvas5.textOffsetX + PaintCanvas5.scrollX, PaintCanvas5.posY + PaintCanvas5.textOffsetY + PaintCanvas5.scrollY, (PaintCanvas5.fontFlags & 1) != 0, PaintCanvas5.charSpacing, PaintCanvas5.wordSpacing, PaintCanvas5.scale, textDrawn);
                if (!textDrawn) {
                    PaintCanvas5.text = "";
                }
                textDrawn = true;
            }

            if (brushMode > 0) {
                Board.commitText(colorIndex);
            }
        }
    }

    public void resetView() {
        viewMode = 0;
        if (colorByGrid) {
            buildPalette();
            // In indexed mode colors are palette indices, so index 0 is black. The palette must be
            // built before any paletteColor lookup.
            colorIndex = 0;
            altColor = -1;
        } else {
            // In direct mode colors are packed ARGB, with opaque black as the primary color and
            // opaque white as the alternate.
            colorIndex = packArgb(255, 0, 0, 0);
            altColor = packArgb(255, 255, 255, 255);
        }

        Board.reset();
        cursorCol = 0;
        cursorRow = 0;
        areaX = 0;
        areaY = 0;
        originX = 0;
        originY = 0;
        iconIndex = 0;
        resizeLeft = false;
        angle = 180;

        colCount = Config.imageWidth;
        gridCols = Config.imageHeight;
        // The view is capped at maxViewWidth. An image of width up to maxViewWidth is shown whole.
        // Here colCount holds the width and gridCols holds the height, despite their names.
        if (colCount < maxViewWidth + 1) {
            viewWidth = colCount;
        } else {
            viewWidth = maxViewWidth;
        }

        if (gridCols < maxViewHeight + 1) {
            viewHeight = gridCols;
        } else {
            viewHeight = maxViewHeight;
        }

        // The active mask is reset to cover the full image. fillRegion, showStatus and fillAll all
        // work only inside maskX/maskY/maskWidth/maskHeight.
        maskX = 0;
        maskY = 0;
        maskWidth = colCount;
        maskHeight = gridCols;

        Board.refreshView();
        CanvasHelper.refresh(true);
    }


    /**
     * power(b, 0) returns 1, and any other exp multiplies b in exp times, so power(2, 3) = 8. A
     * negative exp returns base unchanged, and the result can overflow silently.
     */
    static int power(int base, int exp) {
        int result = base;
        if (exp == 0) {
            result = 1;
        } else {
            for (int i = 0; i < exp - 1; i++) {
                result *= base;
            }
        }
        return result;
    }

    // 3-3-2 bit RGB palette: 8 red levels, 8 green levels, 4 blue levels
    static void buildPalette() {

        for (int i = 0; i < 256; i++) {
            int red = i / 32;
            int green = i % 32 / 4;
            int blue = i % 4;

            // Red and green hold levels 0..7, and 7 * 3643 / 100 = 255, so level 7 maps to full
            // intensity (level 4 gives 145). Blue holds levels 0..3, and 3 * 85 = 255. The byte
            // cast keeps values above 127 as negatives, so readers must mask them back with
            // toUnsigned.
            palette[i * 3] = (byte) (red * 3643 / 100);
            palette[1 + i * 3] = (byte) (green * 3643 / 100);
            palette[2 + i * 3] = (byte) (blue * 85);
        }
    }


    static void clearPalette() {
        for (int i = 0; i < 768; i++) {
            palette[i] = 0;
        }
    }

    static void showScreen(Displayable disp) {
        TallaVex.display.setCurrent(disp);

    }


    public void drawAt(int x, int y) {
        Graphics gx = canvasImage.getGraphics();
        offsetX = x;
        offsetY = y;
        if (colorByGrid) {
            allocatePixels(colCount, gridCols);
            setRowCacheEnabled(true);

            // The whole image is read into the temporary pixel store first, because the pasted
            // block overwrites only part of it.
            for (int fromX = 0; fromX < colCount; fromX++) {
                for (int fromY = 0; fromY < gridCols; fromY++) {
                    setPixelValue(fromX, fromY, getPixel(fromX, fromY));
                }
            }
            setRowCacheEnabled(false);

            for (int y_0 = 0; y_0 < clipH; y_0++) {
                for (int x_0 = 0; x_0 < clipW; x_0++) {
                    // The pasted block may hang past any edge of the image. Cells that fall
                    // outside 0..colCount-1 or 0..gridCols-1 are skipped rather than indexed. The
                    // non-short-circuit & still evaluates every test, but none of them indexes an
                    // array.
                    boolean isWithinBounds = (x_0 + offsetX > -1) & (x_0 + offsetX < colCount) & (y_0 + offsetY > -1) & (y_0 + offsetY < gridCols);
                    if (isWithinBounds) {
                        brushMask[x_0 + offsetX][y_0 + offsetY] = backupIndices[x_0][y_0];
                    }
                }
            }

            inMenu = true;
            overlayText = Messages.getString(43);
            overlayCaption = Messages.getString(44);
            overlayOffset = 0;
            progressMax = clipH - 1;
            repaintIfNeeded();

            // This second pass writes the merged values to both pixelGrid and canvasImage.
            // Progress is reported per row, and progressMax was set to clipH - 1.
            for (int y_0 = 0; y_0 < clipH; y_0++) {
                for (int x_0 = 0; x_0 < clipW; x_0++) {
                    boolean isWithinBounds = (x_0 + offsetX > -1) & (x_0 + offsetX < colCount) & (y_0 + offsetY > -1) & (y_0 + offsetY < gridCols);
                    if (isWithinBounds) {
                        byte pValue = brushMask[x_0 + offsetX][y_0 + offsetY];
                        pixelGrid[x_0 + offsetX][y_0 + offsetY] = (byte) pValue;
                        gx.setColor(paletteColor(pValue));
                        gx.fillRect(x_0 + offsetX, y_0 + offsetY, 1, 1);
                    }
                }
                overlayOffset = y_0;
                repaintIfNeeded();
            }
            // The temporary store is freed only on this path. Direct mode just blits clipImage
            // with its top-left corner at (x, y).
            freePixels();
        } else {
            gx.drawImage(clipImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
        inMenu = false;
    }

    public void fillRegion() {
        Graphics gx = canvasImage.getGraphics();
        inMenu = true;
        overlayText = Messages.getString(45);
        overlayCaption = Messages.getString(46);
        overlayOffset = 0;
        progressMax = maskHeight - 1;
        int promptType = 0;

        setRowCacheEnabled(true);
        repaintIfNeeded();
        scanY = maskY;
        while (scanY < maskY + maskHeight) {
            scanX = maskX;
            while (scanX < maskX + maskWidth) {
                if (colorByGrid) {
                    // Indexed mode inverts the palette index (255 - index), not the RGB value. It
                    // gives the true negative only because the 3-3-2 layout is symmetric, so index
                    // 255 - i takes the complementary levels.
                    pixelGrid[scanX][scanY] = (byte) (255 - toUnsigned(pixelGrid[scanX][scanY]));
                    gx.setColor(paletteColor(pixelGrid[scanX][scanY]));
                    gx.fillRect(scanX, scanY, 1, 1);
                } else {
                    // In direct mode, -1 - rgb equals ~rgb. This inverts the low 24 bits and
                    // forces the alpha byte to 0xFF, so white 0xFFFFFF becomes 0xFF000000.
                    int color = -1 - (getPixel(scanX, scanY) & 0xFFFFFF);
                    setPixel(scanX, scanY, color);
                }
                scanX++;
            }

            overlayOffset = scanY - maskY;
            repaintIfNeeded();
            scanY++;
        }
        setRowCacheEnabled(false);

        inMenu = false;
    }


    /**
     * The input is clamped to 0..255 before the byte cast, so 300 becomes (byte)255, which is -1
     * as a signed byte.
     */
    public static byte clamp255(
            int input) {
        int value = input;
        if (value < 0)
            value = 0;
        if (value > 0xFF)
            value = 0xFF;
        return (byte) value;
    }


    public void setStatusText(
            String message, String title) {
        inMenu = true;
        overlayText = message;
        overlayCaption = title;
        overlayOffset = 0;
        progressMax = 1;
        repaintIfNeeded();
        inMenu = false;
    }


    public void showStatus(
            String message, String title) {

        if (!colorByGrid) {
            return;
        }


        inMenu = true;
        overlayText = message;
        overlayCaption = title;
        overlayOffset = 0;
        progressMax = maskHeight - 1;
        repaintIfNeeded();


        Graphics gx = canvasImage.getGraphics();


        scanY = maskY;
        while (scanY < maskY + maskHeight) {
            scanX = maskX;
            while (scanX < maskX + maskWidth) {
                gx.setColor(paletteColor(pixelGrid[scanX][scanY]));
                gx.fillRect(scanX, scanY, 1, 1);
                scanX++;
            }
            overlayOffset = scanY - maskY;
            repaintIfNeeded();
            scanY++;
        }


        inMenu = false;
    }


    /**
     * In indexed mode the color is a palette index from 0 to 255, and the channel is read from the
     * palette. Otherwise it is packed RGB.
     */
    static int redOf(
            int color) {
        if (colorByGrid) {
            return (toUnsigned(palette[toUnsigned(color) * 3]));
        } else {
            return (((color >> 16) & 0xff));
        }
    }


    static int greenOf(
            int color) {
        if (colorByGrid) {
            return (toUnsigned(palette[toUnsigned(color) * 3 + 1]));
        } else {
            return (((color >> 8) & 0xff));
        }
    }


    static int blueOf(
            int color) {
        if (colorByGrid) {
            return (toUnsigned(palette[toUnsigned(color) * 3 + 2]));
        } else {
            return (((color) & 0xff));
        }
    }


    /**
     * Each channel of the result is the integer mean of the given value and the color's channel.
     * For example, red 100 mixed with a channel of 51 gives 75.
     */
    public int mixColors(
            int red, int green, int blue, int color) {
        return (CanvasHelper.rgbToColor((red + redOf(color)) / 2,
                (green + greenOf(color)) / 2,
                (blue + blueOf(color)) / 2)

        );

    }


    public int mixPair(
            int first, int second) {

        return CanvasHelper.rgbToColor((redOf(second) + redOf(first)) / 2,
                (greenOf(second) + greenOf(first)) / 2,
                (blueOf(second) + blueOf(first)) / 2);
    }


    static boolean isSmallZoom(
            int zoom) {
        // The result depends only on canvasWidth, and the zoom argument is ignored.
        return (canvasWidth <= 101);
    }


    // true when progress moved by at least 5 percent (or went back) since the last repaint
    static boolean shouldRepaint(
            int current, int total) {

        // A zero total happens when the region is a single row (maskHeight - 1 == 0). It is raised
        // to 1 so the percentage division cannot throw.
        if (total == 0) {
            total = 1;
        }

        // This fires when progress rises by 5 points or more, or falls back. Going back lets a new
        // pass that starts at 0 trigger a repaint at once. With total 200, current 10 gives 5
        // percent, which fires when lastPercent is 0.
        if (((((current * 100) / total) - lastPercent) > 4) |
                ((((current * 100) / total) - lastPercent) < 0)) {

            lastPercent = (current * 100);
            lastPercent = lastPercent / total;

            // The percentage is still recorded while antiAlias2 is false, so repaints stay
            // suppressed but tracking continues.
            if (antiAlias2) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }


    public void repaintIfNeeded() {
        if (shouldRepaint(overlayOffset, progressMax)) {
            repaint();
            serviceRepaints();
        }
    }


    public void drawCursor(
            Graphics gx) {
        int size = cursorIcons[0].getWidth() / 5;

        gx.setColor(255, 0, 0);
        gx.drawLine(canvasWidth - 7 - size, canvasHeight - 1 - size, canvasWidth - 8, canvasHeight - 2);
        gx.drawLine(canvasWidth - 8, canvasHeight - size - 1, canvasWidth - 7 - size, canvasHeight - 2);
        gx.setColor(127, 0, 0);
        gx.drawLine(canvasWidth - 7 - size + 1, canvasHeight - size - 1, canvasWidth - 8, canvasHeight - 2 - 1);
        gx.drawLine(canvasWidth - 7 - size, canvasHeight - size, canvasWidth - 8 - 1, canvasHeight - 2);
        gx.drawLine(canvasWidth - 8 - 1, canvasHeight - size - 1, canvasWidth - 7 - size, canvasHeight - 2 - 1);
        gx.drawLine(canvasWidth - 8, canvasHeight - size, canvasWidth - 7 - size + 1, canvasHeight - 2);
    }


    static void appendPath(
            String extension) {

        // Only the text after the last dot is replaced. "a.b.png" plus ".bmp" becomes "a.b.bmp",
        // and a path with no dot gets the extension appended.
        if (FilePaths.currentPath.lastIndexOf(".".charAt(0)) != -1) {
            FilePaths.currentPath = String.valueOf(FilePaths.currentPath.substring(0, FilePaths.currentPath.lastIndexOf(".".charAt(0)))) + String.valueOf(extension);
        } else {
            FilePaths.currentPath = String.valueOf(FilePaths.currentPath) + String.valueOf(extension);
        }
    }


    public void loadImageSize(
            String path) {
        new FileOps();
        Image placeholder = Image.createImage(1, 1);
        {
            int width = 0;
            int height = 0;
            // Any failure to read or decode the file leaves both dimensions at 0, and callers see
            // 0 x 0 rather than an exception.
            try {
                int handle = FileOps.open(path);
                int length = FileOps.size(handle);
                byte[] data = new byte[length];
                FileOps.read(handle, data, 0, length);
                FileOps.close(handle);
                Image loaded = Image.createImage(data, 0, length);
                width = loaded.getWidth();
                height = loaded.getHeight();
            } catch (Exception ignored) {
            }
            placeholder = null;
            loadedImageWidth = width;
            loadedImageHeight = height;
        }
    }


    public String getMessage(
            int index) {
        return Messages.getString(518 + index);
    }


    public String getLabel(
            int index) {
        return Messages.getString(526 + index);
    }


    /**
     * Only one-character strings get a leading zero. Empty and longer strings are returned
     * unchanged.
     */
    static String padTwo(
            String text) {
        if (text.length() == 1) {
            return "0" + String.valueOf(text);
        } else {
            return text;
        }
    }


    public void fillAll(
            int color) {
        {
            // The index grid is updated only in indexed mode. The canvas rectangle is painted in
            // both modes.
            if (colorByGrid) {
                scanY = maskY;
                while (scanY < maskY + maskHeight) {
                    scanX = maskX;
                    while (scanX < maskX + maskWidth) {
                        setPixel(scanX, scanY, color);
                        scanX++;
                    }
                    scanY++;
                }
            }
            Graphics gx = canvasImage.getGraphics();
            gx.setColor(paletteColor(color));
            gx.fillRect(maskX, maskY, maskWidth, maskHeight);
        }
    }
}
