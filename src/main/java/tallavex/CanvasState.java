package tallavex;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Editor canvas: holds the picture state and draws the zoomed view of it.
 */
public class CanvasState extends Canvas implements CommandListener {
    static boolean drawOverlay = false;
    static boolean paused = false;
    static int fillMode = 1;
    static int brushMode = 0;
    static int cornerRadius = 0; static boolean centerMode =  false; static String savedPath = ""; static boolean charPending =  false; static int textAnchor = 0; static int tickCount = 0; static boolean holdEnabled = false;
    static boolean pointerHeld = false;
    static long lastKeyTime = 0L;
    static boolean autoScale = true;
    static boolean showTips = true;
    static boolean guideVisible = true;
    static boolean antiAlias = false;
    static boolean selectionVisible = true;
    static boolean hintVisible = true; static int repeatLimit = 5; static int lastKey = -1; static boolean fontLoaded; static int pendingCount = 0; static int tileCount;
    static int lineWidth = 3;
    static int frameIndex;
    static int brushSize2 = 1; static Graphics gfx; static int mainMenuIndex;
    static int keyFire = -26;
    static int keyAltUp = -59;
    static int keyAltDown = -60;
    static int keyAltLeft = -61;
    static int keyAltRight = -62;
    static int keyCancel = -12;
    static int keyToggleStroke = -11;
    static int keyNavUp = -1;
    static int keyNavDown = -4;
    static int keySelect = -23;
    static int keySoftAlt = -20;
    static int keyDialAlt = -13;
    static int keyExtra = -14;
    static int colorLimit = 1599;
    static int offsetX2 = 0;
    static int offsetY2 = 0;
    static int contentW = 0;
    static int contentH = 0;
    static boolean colorFlag = false;
    static boolean pendingMask = false;
    static boolean pendingEditB = false;
    static boolean pendingFill = false;
    static boolean featureEnabled = true;
    static boolean dragging = false;
    static boolean cursorVisible = true;
    static boolean textDrawn = true;
    static boolean batchToggle = false;
    static Image blankImage = Image.createImage(1, 1);
    static boolean fitImage = false;
    static boolean fontReady = false;
    static boolean previewAlt = false; static int framePos; static int tileRow; static boolean compactMode = false; static boolean editMode = false; static boolean mouseMode = false; static boolean wideMode = false; static boolean zoomLocked = false; static int originFlag = 0; static int drawX = 0; static int drawY = 0; static int clipX = 0; static int clipY = 0; static int clipW2 = 0; static int clipH2 = 0; static int previewW; static int previewH; static Image previewImage; static int[] markX = new int[100]; static int[] markY = new int[100]; static int[] markType = new int[100]; static int markCount = 0; static boolean wrapFlag = false; static int tileSize = 64; static int tileHeight = 64; static boolean useBmpLayout = true; static Random random = new Random(); static Image tempImage; static boolean rebuildNeeded; static boolean dirty; static boolean redrawPending; static boolean symmetryOn; static boolean flipX; static boolean compactMode2; static boolean snapFlag; static boolean invertFlag; static boolean monoFlag; static boolean pendingRefresh; static int zoom = 1; static int selectedCount; static int anchorIndex; static int anchorX; static int anchorY; static int currentX; static int currentY; static int selectStart; static int selectEnd; static int fontHeight; static int scrollRow;
    static int fontIndex;
    static int animFrames; static int moveStep;
    static boolean gridHidden = false;
    static boolean draggingFlag;
    static boolean dirtyFlag;
    static boolean showHelpFlag;
    static boolean cursorMoved = false;
    static boolean keyHeld = false;
    static int holdCount = 0;
    static String pendingString = "";
    static boolean inMenu = false; static boolean bundleInstalled; static boolean zoomMode; static boolean snapEnabled; static String overlayText = ""; static String overlayCaption = ""; static int overlayOffset = 0; static int progressMax = 0;
    static int progressValue;
    static boolean editMode2 = false;
    static boolean menuOpen = false; static boolean contentDirty = false; static boolean pendingFlush = false; static boolean filterFlag = false;
    static boolean[] keyFlags = new boolean[2050];
    static Image canvasImage;
    static Image[] toolIcons = new Image[3];
    static Image[] cursorIcons = new Image[2]; static Image[] iconCache = new Image[1]; static Image[] iconCache2 = new Image[1];
    static int colorIndex;
    static int altColor;
    static int sizeLimitW;
    static int scrollOffset;
    static int sizeLimitH;
    static int bitCounter; static byte[][] pixelGrid;
    static byte[][] brushMask;
    static int[][] pixelRgb;
    static byte shadowGrid[][]; static byte backupIndices[][]; static  boolean hasClip; static int clipW; static int clipH; static Image clipboardImage; static Image scratchImage; static byte[] palette = new byte[768]; static byte[] savedPalette;
    static byte[] paletteCopy = new byte[768]; static byte[] singleByte = new byte[1]; static byte[] argbBytes = new byte[4]; static Image mainImage; static Graphics cellGraphics; static Graphics cellGraphics2; static Graphics mainGraphics; static boolean pixelsDirty = false; static boolean colorPickFlag = true; static boolean paintedFlag = false; static boolean colorByGrid; static int gridLeft = 4; static int gridOriginY = 18; static int lastPointerX; static int lastPointerY;
    static int pointerCount; static int touchIndex; static int cursorCol;
    static int cursorRow;
    static int areaX;
    static int areaY;
    static int originX;
    static int originY;
    static int menuCmdA;
    static int menuCmdB;
    static int menuCmdC;
    static int menuCmdD;
    static int menuCmdE;
    static int menuCmdF;
    static int menuCmdG;
    static int iconIndex;
    static int viewHeight;
    static int lastOffsetX; static int lastOffsetY; static int fitTop; static int fitLeft; static int fitRight; static int loopI; static int offsetX; static int offsetY;
    static int menuCmdH;
    static int menuCmdI;
    static int menuCmdJ;
    static int menuCmdK;
    static int menuCmdL; static int loopX; static int loopY; static String pendingCommand;
    static boolean modalFlag = false;
    static byte savedByte;
    static byte savedFlag;
    static int gridCols = 1;
    static int colCount = 1;
    static int frameCountA = 0;
    static int frameCountB = 0;
    static int cellsPerRow;
    static int cellsPerCol;
    static int cellsPerRow2;
    static int gridRows; static int cellX; static int cellY; static int cellCols; static int cellRows; static int panX; static int panY; static int panW; static int panH; static int canvasWidth; static int canvasHeight; static int canvasW; static int canvasH; static int textHeight; static String filePath; static String pathCache = ""; static String nameCache = ""; static String titleCache = ""; static String labelCache = ""; static byte[] keyBuffer = new byte[350]; int colorRed = 255; int colorGreen = 0; int colorBlue = 0; int altColorRed = 255; int altColorGreen = 0; int altColorBlue = 0; static int colorBase; static int effectValue = 0; static int strokeLength = 0; static int hoverIndex = -1; static boolean pasteFloating = false; static Image undoImage; static int prevWidth; static int prevHeight; static int[] rowCache; static int[] palette2; static int[] pixelBuffer; static int cacheLength; static int rowCacheKey = -1; static int diagCacheKey = -1; static int cachedOffset = -1; static int colCacheKey = -1; static int[] pixelTemp = new int[1]; static boolean rowCacheOn = false; static boolean diagCacheOn = false; static boolean cacheFlagB = false; static boolean columnCacheOn = false; static int cacheHits = 0; static int zoomStep; static byte brushRadius; static int lastDrawX = -1;
    static int lastDrawY = -1;
    static int lastPercent = -1;
    static int repeatDelay = 300;
    static boolean isRepeating = false;
    static int lastKeyCode = 0;
    static boolean repeatPending = false;
    static boolean holdMode = false;
    static int holdTicks;
    int tempSwap;
    int shapeX1;
    int shapeY1;
    int shapeX2;
    int shapeY2;
    int apexX;
    int apexY;
    byte cellByte;
    Timer repaintTimer;
    RepaintTask repaintTask;
    Timer repeatTimer;
    KeyHoldTask repeatTask;
    public boolean exitRequested;
    int pointerAction;
    boolean canRepaint;
    int cursorOffsetX;
    int cursorOffsetY;

    public CanvasState() {
        this.repaintTimer = new Timer();
        this.canRepaint = true;
        this.exitRequested = false;
        try {
            // Some devices throw here; the canvas then stays in normal mode instead of failing
            // startup.
            this.setFullScreenMode(true);
        } catch (Exception ex) {
        }
        try {
            canvasWidth = this.getWidth();
            canvasHeight = this.getHeight();
            this.setCommandListener(this);
        } catch (Exception ex2) {
            ex2.printStackTrace();
            // Startup failed: drop the stored data and quit.
            try {
                RecordStore.deleteRecordStore("pcdata");
            } catch (RecordStoreException ex) {
            }

            TallaVex.exit();
        }
    }

    static int packArgb(int a, int r, int g, int b) {
        int alpha = toUnsignedByte(a);
        int red = toUnsignedByte(r);
        int green = toUnsignedByte(g);
        int blue = toUnsignedByte(b);
        // Each channel is masked to 0..255 first, so a signed byte such as -1 packs as 255 instead
        // of borrowing into the channel above. Example: (0, 255, 0, 0) gives 0xFF0000.
        return blue + (green << 8) + (red << 16) + (alpha << 24);
    }

    static void resetViewport() {
        cellX = 0;
        cellY = 0;
        cellCols = colCount;
        cellRows = gridCols;
    }

    static int packRgb(int r, int g, int b) {
        // Unlike packArgb, no channel is masked, so each argument must already be in 0..255 or it
        // spills into the neighbouring channel.
        return b + (g * 256) + (r * 65536);
    }

    static int toUnsignedByte(int i) {
        if (i < 0) {
            i += 256;
        }

        return i;
    }

    /**
     * Converts a signed byte only in indexed mode; in RGB mode the value is a full colour and is
     * passed through unchanged.
     */
    static int toUnsigned(int i) {
        if (colorByGrid && i < 0) {
            i += 256;
        }

        return i;
    }

    // Resolves a palette index to RGB when the picture is indexed.
    static int paletteColor(int i) {
        if (colorByGrid) {
            i = toUnsigned(i);
            // The palette stores 3 bytes per entry as R, G, B, so index i starts at byte 3i; a
            // 768-byte palette holds 256 entries.
            int B = toUnsigned(palette[(i * 3) + 2]);
            int G = toUnsigned(palette[(i * 3) + 1]) * 256;
            int R = toUnsigned(palette[(i * 3)]) * 65536;
            return B + G + R;
        }

        return i;
    }

    /**
     * Reads the palette without checking colorByGrid, so it is only meaningful when the picture is
     * indexed. Each channel becomes 255 minus itself.
     */
    static int invertedColor(int i) {
        int S3 = toUnsigned(palette[(toUnsigned(i) * 3) + 2]);
        int NS3 = 255 - S3;
        int S2 = toUnsigned(palette[(toUnsigned(i) * 3) + 1]);
        int NS2 = (255 - S2) * 256;
        int S = toUnsigned(palette[(toUnsigned(i) * 3)]);
        int NS = (255 - S) * 65536;
        return NS3 + NS2 + NS;
    }

    // Cyan on reddish pixels, red elsewhere, so the cursor stays visible.
    static int contrastColor(int i) {
        int j = 0;
        if (colorByGrid) {
            if ((toUnsigned(palette[toUnsigned(i) * 3]) > 127) & (toUnsigned(palette[(toUnsigned(i) * 3) + 1]) < 128) & (toUnsigned(palette[(toUnsigned(i) * 3) + 2]) < 128)) {
                j = packRgb(0, 255, 255);
            } else {
                j = packRgb(255, 0, 0);
            }
        } else if ((((i & 0xFF0000) >> 16) > 127) & (((i & 0xFF00) >> 8) < 128) & ((i & 0xFF) < 128)) {
            // The alpha argument is 0, so in RGB mode the returned colour carries a zero alpha
            // byte.
            j = packArgb(0, 0, 255, 255);
        } else {
            j = packArgb(0, 255, 0, 0);
        }

        return j;
    }

    static int grayLevel(int i) {
        i = toUnsigned(i);
        // Plain average of the three palette channels, rounded down, in 0..255.
        return (toUnsigned(palette[i * 3]) + toUnsigned(palette[(i * 3) + 1]) + toUnsigned(palette[(i * 3) + 2])) / 3;
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    static void setPixel(int i, int j, int k) {
        if (colorByGrid) {
            // k % 256 keeps the low byte for the index grid; the byte is read back as 0..255 by
            // toUnsigned.
            pixelGrid[i][j] = (byte) (k % 256);
        } else {
            cellGraphics.setColor(k);
            cellGraphics.fillRect(i, j, 1, 1);
        }
    }

    static void setRowCacheEnabled(boolean flag) {
        if (flag) {
            // The key is reset to -1 on enabling, so the first read reloads the row, since the
            // image may have changed while caching was off.
            rowCacheKey = -1;
            rowCacheOn = true;
        } else {
            rowCacheOn = false;
        }
    }

    static void setColumnCacheEnabled(boolean flag) {
        if (flag) {
            colCacheKey = -1;
            columnCacheOn = true;
        } else {
            columnCacheOn = false;
        }
    }

    static void setDiagCacheEnabled(boolean flag) {
        if (flag) {
            diagCacheKey = -1;
            diagCacheOn = true;
        } else {
            diagCacheOn = false;
        }
    }

    // Reads a pixel, optionally through a cached row or column of the image.
    static int getPixel(int i, int j) {
        if (colorByGrid) {
            return CanvasState.toUnsigned(pixelGrid[i][j]);
        } else if (rowCacheOn) {
            if (rowCacheKey != j) {
                // Loads the whole row j (colCount pixels) once; later reads on the same row come
                // from rowCache until the row changes.
                mainImage.getRGB(rowCache, 0, colCount, 0, j, colCount, 1);
                rowCacheKey = j;
            }
            return rowCache[i];
        } else if (columnCacheOn) {
            if (colCacheKey != i) {
                // Loads the whole column i (gridCols pixels) into pixelBuffer, which must hold at
                // least gridCols ints.
                mainImage.getRGB(pixelBuffer, 0, 1, i, 0, 1, gridCols);
                colCacheKey = i;
            }
            return pixelBuffer[j];
        } else {
            // Uncached path: one getRGB per pixel, written to rowCache[0], so rowCache must be
            // allocated even when row caching is off.
            mainImage.getRGB(rowCache, 0, 1, i, j, 1, 1);
            return rowCache[0];
        }
    }

    static void setPixelValue(int i, int j, int k) {
        if (colorByGrid) {
            brushMask[i][j] = (byte) k;
        } else {
            pixelRgb[i][j] = k;
        }
    }

    static int getPixelValue(int i, int j) {
        if (colorByGrid) {
            return CanvasState.toUnsigned(brushMask[i][j]);
        } else {
            return pixelRgb[i][j];
        }
    }

    static void allocatePixels(int i, int j) {
        if (colorByGrid) {
            brushMask = new byte[i][j];
        } else {
            pixelRgb = new int[i][j];
        }
    }

    static void freePixels() {
        brushMask = null;
        pixelRgb = null;
    }

    static void setPixelAlt(int red, int green, int blue) {
        if (colorByGrid) {
            backupIndices[red][green] = (byte) (blue % 256);
        } else {
            mainGraphics.setColor(blue);
            mainGraphics.fillRect(red, green, 1, 1);
        }
    }

    static int getCachedPixel(int i, int j) {
        if (colorByGrid) {
            return toUnsigned(backupIndices[i][j]);
        } else if (diagCacheOn) {
            if (diagCacheKey != j) {
                // Caches row j of the clipboard image, clipW pixels wide, in palette2.
                clipboardImage.getRGB(palette2, 0, clipW, 0, j, clipW, 1);
                diagCacheKey = j;
            }
            return palette2[i];
        } else {
            clipboardImage.getRGB(palette2, 0, 1, i, j, 1, 1);
            return palette2[0];
        }
    }

    public int invertColor(int i) {
        if (colorByGrid) {
            // In indexed mode the inverse is the mirrored palette index, not the inverse colour;
            // in RGB mode every channel is flipped.
            return 255 - i;
        } else {
            return 0xffffff - i;
        }
    }

    // Fills the cells of the brush shape; each bit of the mask is one cell.
    static void fillBrushDots(Graphics graphics, int i, int j, int k) {
        // Loops over the (2r + 1) square around (i, j), where k is the size of one cell in pixels.
        for (int l = -brushRadius; l < brushRadius + 1; l++) {
            for (int i1 = -brushRadius; i1 < brushRadius + 1; i1++) {
                // Bit index of offset (l, i1) is (l + r) + (i1 + r) * (2r + 1), r being
                // brushRadius, so the mask is read row by row from the low bit. With r = 1 the 3x3
                // shape uses bits 0 to 8 and the centre is bit 4. An int mask holds at most 32
                // cells, which covers r up to 2 (25 bits).
                if (((zoomStep >> (l + brushRadius + ((i1 + brushRadius) * ((brushRadius * 2) + 1))) & 1) == 1)) {
                    graphics.fillRect((i + l) * k, (j + i1) * k, k, k);
                }
            }
        }
    }

    public void paint2(Graphics graphics) {
        int i = areaX;
        int j = areaY;
        if (!draggingFlag) {
            // Runs only when the cursor has moved to a new picture cell, so holding still does not
            // invert the same pixel back and forth on every repaint.
            if ((iconIndex == 2) && ((lastDrawX != cursorCol + originX) | (lastDrawY != cursorRow + originY))) {
                // The buffers are backed up before the pixel changes, so the state saved is the
                // one before this edit.
                CanvasHelper.backupBuffers();
                setPixel(cursorCol + originX, cursorRow + originY, invertColor(getPixel(cursorCol + originX, cursorRow + originY)));
                if (colorByGrid) {
                    // In indexed mode setPixel writes only the index grid, so the visible cell is
                    // refreshed separately from the new index.
                    CanvasHelper.fillPaletteRect(cursorCol + originX, cursorRow + originY, pixelGrid[cursorCol + originX][cursorRow + originY], 1, 1);
                }
                lastDrawX = cursorCol + originX;
                lastDrawY = cursorRow + originY;
            }
            if (((iconIndex == 1) & gridHidden)) {
                CanvasHelper.backupBuffers();
                if (brushMode > 0) {
                    // A brushMode above zero blends the current colour into the existing pixel;
                    // zero writes the colour index directly.
                    setPixel(cursorCol + originX, cursorRow + originY, Painter.blendColor(colorIndex, getPixel(cursorCol + originX, cursorRow + originY), brushMode));
                } else {
                    setPixel(cursorCol + originX, cursorRow + originY, colorIndex);
                    if (colorByGrid) {
                        CanvasHelper.fillPaletteRect(cursorCol + originX, cursorRow + originY, pixelGrid[cursorCol + originX][cursorRow + originY], 1, 1);
                    }
                }
            }
        }
        // In compact mode a 32x32 picture is drawn as four 16x16 quadrants with a 3-pixel gap, so
        // any cell in column or row 16 and up is shifted right or down by 3.
        if (((gridCols == 32) & (colCount == 32) & compactMode2)) {
            if (i < 16) {
                cursorOffsetX = 0;
            } else {
                cursorOffsetX = 3;
            }
            if (j < 16) {
                cursorOffsetY = 0;
            } else {
                cursorOffsetY = 3;
            }
        } else {
            cursorOffsetX = 0;
            cursorOffsetY = 0;
        }
        int k = i + originX;
        int i1 = j + originY;
        // Clip to the grid area, widened by the quadrant gap, so the preview and cursor cannot
        // paint over the status bar; the full clip is restored before the status text is drawn.
        graphics.clipRect(gridLeft, gridOriginY, cursorOffsetX + (cellsPerRow2 * zoom), cursorOffsetY + (gridRows * zoom));
        if ((((!(((guideVisible & (animFrames > 0)) & !paintedFlag)) & !paused) & !dragging))) {
            for (int j1 = -brushRadius; j1 < brushRadius + 1; j1++) {
                for (int k1 = -brushRadius; k1 < brushRadius + 1; k1++) {
                    // The preview area is bounded by the picture size (colCount wide, gridCols
                    // high), so cells of the brush square that fall outside the picture are
                    // skipped instead of indexing out of range.
                    if ((((((k + j1 < colCount) & (i1 + k1 < gridCols)) & (k + j1 > -1)) & (i1 + k1 > -1)))) {
                        int clr = 0;
                        if (colorByGrid) {
                            clr = paletteColor(pixelGrid[k + j1][i1 + k1]);
                        } else {
                            clr = getPixel(k + j1, i1 + k1);
                        }
                        graphics.setColor(clr);
                        graphics.fillRect(gridLeft + ((i + j1) * zoom) + cursorOffsetX, gridOriginY + ((j + k1) * zoom) + cursorOffsetY, zoom, zoom);
                    }
                }
            }
        }
        if (((gridCols == 32) & (colCount == 32) & compactMode2)) {
            if (cursorCol < 16) {
                cursorOffsetX = 0;
            } else {
                cursorOffsetX = 3;
            }
            if (cursorRow < 16) {
                cursorOffsetY = 0;
            } else {
                cursorOffsetY = 3;
            }
            if ((drawOverlay & (zoom > 1))) {
                Painter.drawGridBackground(graphics, gridLeft, gridOriginY, 16, 16, 0, 0);
                Painter.drawGridBackground(graphics, gridLeft + 3 + (16 * zoom), gridOriginY + 3 + (16 * zoom), 16, 16, 16, 16);
                Painter.drawGridBackground(graphics, gridLeft + 3 + (16 * zoom), gridOriginY, 16, 16, 16, 0);
                Painter.drawGridBackground(graphics, gridLeft, gridOriginY + 3 + (16 * zoom), 16, 16, 0, 16);
            }
        } else {
            if ((drawOverlay & (zoom > 1))) {
                Painter.drawGridBackground(graphics, gridLeft, gridOriginY, cellsPerRow2, gridRows, originX, originY);
            }
            CanvasHelper.drawGuides(graphics, gridLeft, gridOriginY, cellsPerRow2, gridRows, originX, originY, zoom);
            cursorOffsetX = 0;
            cursorOffsetY = 0;
        }
        if (!dragging) {
            graphics.setColor(contrastColor(getPixel(cursorCol + originX, cursorRow + originY)));
            for (int l1 = -brushRadius; l1 < brushRadius + 1; l1++) {
                for (int k2 = -brushRadius; k2 < brushRadius + 1; k2++) {
                    // Same bit layout as fillBrushDots, plus a bound check in view cells
                    // (cellsPerRow2, gridRows) rather than picture cells, so brush cells past the
                    // visible grid are not drawn.
                    if ((((((cursorCol + l1 < cellsPerRow2) & (cursorRow + k2 < gridRows)) & (cursorCol + l1 > -1)) & (cursorRow + k2 > -1)) && (((zoomStep >> (l1 + brushRadius + ((k2 + brushRadius) * ((brushRadius * 2) + 1))) & 1) == 1)))) {
                        graphics.fillRect(gridLeft + ((cursorCol + l1) * zoom) + cursorOffsetX, gridOriginY + ((cursorRow + k2) * zoom) + cursorOffsetY, zoom, zoom);
                    }
                }
            }
        }
        // animFrames counts the marked points of a shape: 1 marks the anchor only, 2 also marks
        // the current end point. Both are given in picture coordinates, so the origin is taken
        // away to place them in the view.
        if (animFrames > 0) {
            cursorOffsetX = 0;
            cursorOffsetY = 0;
            if (compactMode2) {
                if (anchorX > 15) {
                    cursorOffsetX = 3;
                }
                if (anchorY > 15) {
                    cursorOffsetY = 3;
                }
            }
            graphics.setColor(contrastColor(getPixel(anchorX, anchorY)));
            graphics.fillRect(gridLeft + (anchorX * zoom) + cursorOffsetX - (originX * zoom), gridOriginY + (anchorY * zoom) + cursorOffsetY - (originY * zoom), zoom, zoom);
            if (animFrames == 2) {
                cursorOffsetX = 0;
                cursorOffsetY = 0;
                if (compactMode2) {
                    if (currentX > 15) {
                        cursorOffsetX = 3;
                    }
                    if (currentY > 15) {
                        cursorOffsetY = 3;
                    }
                }
                graphics.setColor(contrastColor(getPixel(currentX, currentY)));
                graphics.fillRect(gridLeft + (currentX * zoom) + cursorOffsetX - (originX * zoom), gridOriginY + (currentY * zoom) + cursorOffsetY - (originY * zoom), zoom, zoom);
            }
        }
        // Restores the whole-canvas clip set by clipRect above; without it the status bar and
        // colour swatches would be cut off.
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        int i2 = cursorIcons[0].getWidth() / 5;
        if (!compactMode) {
            graphics.setColor(196, 196, 196);
            // Grey backing for the coordinate text. The width leaves room on the right for two
            // icons, each a fifth of the cursor icon strip wide, plus fixed margins.
            graphics.fillRect(2, canvasHeight - 2 - fontHeight, (canvasWidth - 7 - i2 - i2 - 11 - 2), fontHeight + 1);
            GfxHelper.drawText(graphics, new StringBuffer().append(Integer.toString(cursorCol + originX + originFlag)).append(";").append(Integer.toString(cursorRow + originY + originFlag)).toString(), canvasWidth - 7 - i2 - i2 - 11, canvasHeight - 2, 40, 0, 0, 0, true);
            if (canvasWidth > 175) {
                GfxHelper.drawText(graphics, new StringBuffer().append(Integer.toString(colCount)).append("x").append(Integer.toString(gridCols)).toString(), 2, canvasHeight - 2, 36, 0, 0, 0, true);
            }
            if (selectedCount == 2) {
                graphics.setColor(196, 196, 196);
                // Section number is 1 + 4 * row / gridCols, so the picture height splits into four
                // bands; for example with gridCols = 64, row 40 gives 1 + 160 / 64 = 3.
                graphics.fillRect(((canvasWidth - GfxHelper.textWidth(new StringBuffer().append(StringTable.getString(34)).append(Integer.toString(1 + ((4 * (cursorRow + originY)) / gridCols))).toString())) - 5), gridOriginY + 1, GfxHelper.textWidth(new StringBuffer().append(StringTable.getString(34)).append(Integer.toString(1 + ((4 * (cursorRow + originY)) / gridCols))).toString()) + 5, fontHeight + 1);
                if (!compactMode2) {
                    GfxHelper.drawText(graphics, new StringBuffer().append(StringTable.getString(34)).append(Integer.toString(1 + ((4 * (cursorRow + originY)) / gridCols))).toString(), canvasWidth - 3, gridOriginY + 1, 24, 0, 0, 0, true);
                } else {
                    // In compact quadrant mode the section is the quadrant instead: (col / 16) * 2
                    // + row / 16 + 1, so the top-left is 1 and the bottom-right is 4.
                    GfxHelper.drawText(graphics, new StringBuffer().append(StringTable.getString(34)).append(Integer.toString((((cursorCol / 16) * 2) + (cursorRow / 16) + 1))).toString(), canvasWidth - 3, gridOriginY + 1, 24, 0, 0, 0, true);
                }
            }
        } else if (hintVisible) {
            GfxHelper.drawStatusBar(graphics, new StringBuffer().append(Integer.toString(cursorCol + originX + originFlag)).append(";").append(Integer.toString(cursorRow + originY + originFlag)).append(" x").append(Integer.toString(zoom)).toString(), canvasImage);
            graphics.setColor(paletteColor(colorIndex));
            graphics.fillRect(canvasWidth - 37, 6, 15, 7);
            graphics.setColor(160, 160, 255);
            graphics.drawRect(canvasWidth - 38, 5, 16, 8);
            graphics.setColor(paletteColor(altColor));
            graphics.fillRect(canvasWidth - 19, 6, 15, 7);
            graphics.setColor(160, 160, 255);
            graphics.drawRect(canvasWidth - 20, 5, 16, 8);
        }
    }

    // Re-sends the held key; while the hold delay is on, the first ticks are skipped.
    static class KeyHoldTask extends TimerTask {
        private final CanvasState owner;

        KeyHoldTask(CanvasState owner) {
            this.owner = owner;
        }

        public void run() {
            // repeatPending is cleared first and set again only while still inside the hold delay,
            // so each tick sends at most one key.
            if (repeatPending) {
                repeatPending = false;
                holdTicks++;
                // While hold repeat is on, ticks 1 up to Config.repeatHoldTicks - 1 are swallowed
                // before repeating starts.
                if ((GfxHelper.holdRepeat & (holdTicks > 0)) & (holdTicks < Config.repeatHoldTicks)) {
                    repeatPending = true;
                } else {
                    owner.keyPressed(lastKeyCode);
                }
            }
        }
    }

    // Periodic repaint; a pointer held for over a second is turned into a '#' key repeat.
    static class RepaintTask extends TimerTask {
        private final CanvasState owner;

        RepaintTask(CanvasState owner) {
            this.owner = owner;
        }

        public void run() {
            // Timer ticks do nothing outside edit mode.
            if (editMode) {
                if (pointerHeld) {
                    // A pointer held longer than 1000 ms sends key code 35 ('#') once, because
                    // pointerHeld is cleared before it is sent. No repaint is done on that tick.
                    if (System.currentTimeMillis() - lastKeyTime > 1000L) {
                        pointerHeld = false;
                        owner.keyRepeated(35);
                    }
                } else {
                    ((Canvas) owner).repaint();
                    ((Canvas) owner).serviceRepaints();
                }
            }
        }
    }
}
