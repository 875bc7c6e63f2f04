/*
 * Encodes the shared drawing as a PNG byte array, saves it to a file and shows a progress screen
 * meanwhile. On the first paint, runStartupOnce snapshots PaintCanvas3 through loadAppState and,
 * in startupMode 1, calls encodePng. encodePng writes the eight header bytes, then an IHDR chunk,
 * a single IDAT chunk of deflated rows and an IEND chunk into a growable buffer. Every chunk
 * writer advances the shared offset and bufferLength, so the chunks must be written in that order.
 * The static progress fields are set during the work and read by paint.
 */
package tallavex;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PngCanvas extends Canvas implements CommandListener {
    static FileOps writer;
    static int outputHandle;
    static int defaultBitDepth = 8;
    static boolean pendingFlag;
    static boolean liveUpdate;
    /**
     * Copies of PaintCanvas3 values filled by loadAppState; several are written back at the end of
     * runStartupOnce.
     */
    static int maskOriginX;
    static int maskOriginY;
    static int maskWidth;
    static int maskHeight;
    static int rowsDone;
    static int sampleCount;
    static int colIndex;
    static int rowIndex;
    static int extraWidth;
    static int sizeLimitW;
    static int sizeLimitH;
    static int colCount;
    static int gridCols;
    static int areaX;
    static int originX;
    static int areaY;
    static int originY;
    static Image mainImage;
    static Image clipboardImage;
    static Image canvasImage;
    static int clipH;
    static int clipW;
    static int selectedCount;
    static String filePath;
    static String savedName;
    static byte[] singleByte = new byte[1];
    static byte[] wordBuffer = new byte[4];
    byte[] scratch = new byte[350];
    /**
     * Cleared by the first runStartupOnce call, so the encode runs once even though both paint and
     * StartupTask can reach it.
     */
    static boolean startupPending = true;
    static int startupMode;
    static byte[] lookupBuffer = new byte[256];
    static int spareR;
    static int paletteIndex;
    static boolean writing = false;
    static String statusDetail = "";
    static int colorIndex;
    static int altColor;
    static int spareE;
    static int spareJ;
    static byte[][] pixelGrid;
    static byte[][] brushMask;
    static byte[][] backupIndices;
    static byte[] palette;
    static boolean showStatus = false;
    static String statusTitle = "";
    static String statusKind = "";
    static int progressValue = 0;
    static int progressMax = 0;
    public static final boolean ENABLED = true;
    public static final boolean DISABLED = false;
    public static final int FILTER_NONE = 0;
    public static final int FILTER_SUB = 1;
    public static final int FILTER_UP = 2;
    public static final int FILTER_DEFAULT = 2;
    /**
     * Four-byte chunk tags written before each chunk's data; each chunk's CRC includes its tag.
     */
    protected static final byte[] IHDR = new byte[]{73, 72, 68, 82};
    protected static final byte[] IDAT = new byte[]{73, 68, 65, 84};
    protected static final byte[] IEND = new byte[]{73, 69, 78, 68};
    /**
     * buffer holds the whole file as it is built; offset is the next write position, and
     * bufferLength is the highest byte written, used to trim buffer at the end.
     */
    protected byte[] buffer;
    protected byte[] tempBuffer;
    protected byte[] chunkBuffer;
    protected int imageWidth;
    protected int imageHeight;
    protected int offset;
    protected int bufferLength;
    /**
     * One CRC32 is shared by all chunks and reset before each one.
     */
    protected CRC32 crc = new CRC32();
    protected long checksum;
    protected boolean alphaEnabled;
    protected int filterType;
    protected int bytesPerPixel;
    protected int compressionLevel;
    Timer timer = new Timer();
    StartupTask startupTask;

    /**
     * Runs on the Timer thread one second after paint schedules it; cancelling the owner's timer
     * drops any other scheduled run before the encode starts.
     */
    static class StartupTask extends TimerTask {
        private final PngCanvas owner;

        StartupTask(PngCanvas canvas) {
            owner = canvas;
        }

        public void run() {
            if (PngCanvas.startupPending) {
                try {
                    owner.timer.cancel();
                } catch (Exception e) {}
                owner.runStartupOnce();
            }
        }
    }

    public PngCanvas() {
        try {
            ((Canvas) this).setFullScreenMode(true);
        } catch (Exception e) {}
        try {
            initListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initListener() throws Exception {
        ((Displayable) this).setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Snapshots PaintCanvas3 state into this class's statics. The palette and grid arrays are
     * copied only in colorByGrid mode; otherwise the earlier values stay. effectValue goes to
     * extraWidth and savedPath to savedName.
     */
    static void loadAppState() {
        maskOriginX = PaintCanvas3.maskOriginX;
        maskOriginY = PaintCanvas3.maskOriginY;
        maskWidth = PaintCanvas3.maskWidth;
        maskHeight = PaintCanvas3.maskHeight;
        colorIndex = PaintCanvas3.colorIndex;
        altColor = PaintCanvas3.altColor;
        extraWidth = PaintCanvas3.effectValue;
        if (PaintCanvas3.colorByGrid) {
            palette = PaintCanvas3.palette;
            pixelGrid = PaintCanvas3.pixelGrid;
            brushMask = PaintCanvas3.brushMask;
            backupIndices = PaintCanvas3.backupIndices;
        }
        sizeLimitW = PaintCanvas3.sizeLimitW;
        sizeLimitH = PaintCanvas3.sizeLimitH;
        colCount = PaintCanvas3.colCount;
        gridCols = PaintCanvas3.gridCols;
        areaX = PaintCanvas3.areaX;
        originX = PaintCanvas3.originX;
        areaY = PaintCanvas3.areaY;
        originY = PaintCanvas3.originY;
        mainImage = PaintCanvas3.mainImage;
        clipboardImage = PaintCanvas3.clipboardImage;
        clipH = PaintCanvas3.clipH;
        clipW = PaintCanvas3.clipW;
        canvasImage = PaintCanvas3.canvasImage;
        selectedCount = PaintCanvas3.selectedCount;
        filePath = PaintCanvas3.filePath;
        savedName = PaintCanvas3.savedPath;
    }

    // Основной метод сохранения PNG
    public void encodePng(int rawIndex, byte[][] grid, int width, int height, String fileName) {
        // Builds the complete file in memory from the header bytes, writeImageHeader, encodeRows
        // and writeTrailer, trims it to bufferLength and writes it in one call. width and height
        // set the header size, while the pixels are read back through PaintCanvas3.getPixel.
        byte[] emptyData;

        int palIndex = PaintCanvas3.toUnsigned(rawIndex);
        // Drops the shared brush mask, the back buffer and, in colorByGrid mode, mainImage, so
        // they are not held while the large buffer exists; runStartupOnce creates backBuffer and
        // mainImage again afterwards.
        PaintCanvas3.brushMask = null;
        if (PaintCanvas3.colorByGrid) {
            PaintCanvas3.mainImage = null;
        }

        PaintCanvas3.backBuffer = null;

        // & binds tighter than |, so alpha is on for fillMode 3, or for fillMode 2 when
        // PaintCanvas4.showPicked is set.
        if (PaintCanvas3.fillMode == 2 & PaintCanvas4.showPicked | PaintCanvas3.fillMode == 3) {
            alphaEnabled = true;
        } else {
            alphaEnabled = false;
        }

        // Replaces any earlier setCompressionLevel value; encodeRows passes this level to the
        // Deflater.
        compressionLevel = 9;
        emptyData = new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10};

        imageWidth = width;
        imageHeight = height;
        // Starts at three bytes per pixel plus one per row, plus 200 spare, e.g. 100 by 50 gives
        // 101*50*3+200 = 15350 bytes; writeBytes grows it if more is needed.
        buffer = new byte[((imageWidth + 1) * imageHeight * 3) + 200];
        bufferLength = 0;
        offset = writeBytes(emptyData, 0);
        writeImageHeader(width, height);

        if (encodeRows(grid, palIndex)) {
            writeTrailer();
            buffer = resizeBuffer(buffer, bufferLength);
        } else {
            buffer = null;
        }

        writer = new FileOps();
        outputHandle = 0;
        statusKind = StringTable.getString(420);
        ((Canvas) this).repaint();
        ((Canvas) this).serviceRepaints();

        // Deletes filePath when FileOps.exists returns a non-negative value, then writes the bytes
        // to fileName; an IOException shows an error MessageBox instead.
        try {
            if (FileOps.exists(filePath) >= 0) {
                FileOps.delete(filePath);
            }

            outputHandle = FileOps.open(fileName);
            FileOps.write(outputHandle, buffer, 0, buffer.length);
            FileOps.close(outputHandle);
        } catch (IOException e) {
            MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(424), StringTable.getString(425),
                    StringTable.getString(426), StringTable.getString(429), "", "");
        }

        // Releases the file bytes after the write attempt, whether or not it succeeded.
        buffer = null;
    }

    /**
     * Redraws mainImage pixel by pixel from pixelGrid, mapping each byte through
     * PaintCanvas3.paletteColor, and does nothing outside colorByGrid mode. pixelGrid is indexed
     * [column][row], with colCount columns and gridCols rows, and progress advances once per row
     * through the static rowIndex.
     */
    public void renderToImage(String title, String kind) {
        Graphics graphics;

        if (!PaintCanvas3.colorByGrid) return;

        showStatus = true;
        statusTitle = title;
        statusKind = kind;
        progressValue = 0;
        progressMax = gridCols - 1;
        repaintIfDue();

        graphics = PaintCanvas3.mainImage.getGraphics();

        for (rowIndex = 0; rowIndex < gridCols; rowIndex++) {
            for (colIndex = 0; colIndex < colCount; colIndex++) {
                graphics.setColor(PaintCanvas3.paletteColor(pixelGrid[colIndex][rowIndex]));
                graphics.fillRect(colIndex, rowIndex, 1, 1);
            }
            progressValue = rowIndex;
            repaintIfDue();
        }

        showStatus = false;
    }

    public void setAlphaEnabled(boolean enabled) {
        alphaEnabled = enabled;
    }

    public boolean isAlphaEnabled() {
        return alphaEnabled;
    }

    /**
     * Values above FILTER_UP fall back to FILTER_NONE, so 5 stores 0 while 1 is kept.
     */
    public void setFilterType(int filter) {
        filterType = FILTER_NONE;
        if (filter <= FILTER_UP) {
            filterType = filter;
        }
    }

    public int getFilterType() {
        return filterType;
    }

    /**
     * Levels outside 0..9 are ignored and the previous level is kept.
     */
    public void setCompressionLevel(int level) {
        if (level >= 0 && level <= 9) {
            this.compressionLevel = level;
        }
    }

    public int getCompressionLevel() {
        return compressionLevel;
    }

    /**
     * Copies min(data.length, size) bytes, so this both grows and trims; any new tail is zero.
     */
    protected byte[] resizeBuffer(byte[] data, int size) {
        byte[] resized = new byte[size];
        System.arraycopy(data, 0, resized, 0, Math.min(data.length, size));
        return resized;
    }

    /**
     * Writes data at pos and returns the position just after it. On overrun, buffer grows by
     * max(1000, data.length), which is always enough while pos lies within buffer.
     */
    protected int writeBytes(byte[] data, int pos) {
        bufferLength = Math.max(bufferLength, pos + data.length);
        if (data.length + pos > buffer.length) {
            buffer = resizeBuffer(buffer, buffer.length + Math.max(1000, data.length));
        }
        System.arraycopy(data, 0, buffer, pos, data.length);
        return pos + data.length;
    }

    /**
     * Same as writeBytes, but copies only the first length bytes of data.
     */
    protected int writeBytesAt(byte[] data, int length, int pos) {
        bufferLength = Math.max(bufferLength, pos + length);
        if (length + pos > buffer.length) {
            buffer = resizeBuffer(buffer, buffer.length + Math.max(1000, length));
        }
        System.arraycopy(data, 0, buffer, pos, length);
        return pos + length;
    }

    protected int writeEmpty(int count, int pos) {
        return writeBytes(new byte[]{}, pos);
    }

    /**
     * Writes count as four big-endian bytes; used for both chunk lengths and CRC values.
     */
    protected int padTo(int count, int pos) {
        return writeBytes(new byte[]{(byte) (count >> 24), (byte) (count >> 16), (byte) (count >> 8), (byte) count}, pos);
    }

    protected int writeByte(int value, int pos) {
        return writeBytes(new byte[]{(byte) value}, pos);
    }

    // Запись заголовка PNG (IHDR)
    protected void writeImageHeader(int width, int height) {
        // chunkStart is taken after the length field, so the CRC covers the IHDR tag and the 13
        // data bytes only. Those bytes are width, height and five single bytes, one of which is 6
        // or 2 depending on alphaEnabled. alphaEnabled also sets bytesPerPixel in encodeRows, so
        // it must not change between the two calls.
        int chunkStart = offset = padTo(13, offset);
        offset = writeBytes(IHDR, offset);
        imageWidth = width;
        imageHeight = height;
        offset = padTo(imageWidth, offset);
        offset = padTo(imageHeight, offset);
        offset = writeByte(8, offset);
        offset = writeByte(alphaEnabled ? 6 : 2, offset);
        offset = writeByte(0, offset);
        offset = writeByte(0, offset);
        offset = writeByte(0, offset);
        crc.reset();
        crc.update(buffer, chunkStart, offset - chunkStart);
        checksum = crc.getValue();
        offset = padTo((int) checksum, offset);
    }

    /**
     * Leaves the throttling to PaintCanvas3.shouldRepaint and repaints synchronously only when
     * that allows it.
     */
    public void repaintIfDue() {
        if (PaintCanvas3.shouldRepaint(progressValue, progressMax)) {
            ((Canvas) this).repaint();
            ((Canvas) this).serviceRepaints();
        }
    }

    // Кодирование пикселей
    protected boolean encodeRows(byte[][] grid, int transparentIndex) {
        // Produces the single IDAT chunk. Each row is a 0 byte followed by RGB or RGBA samples
        // taken from PaintCanvas3.getPixel, and all rows go through a DeflaterOutputStream. The
        // finished stream is written with its length and CRC. transparentIndex is the pixel value
        // that gets alpha 0. Returns false only on an IOException, and encodePng then discards the
        // buffer.
        byte[] rowData;
        int pixelIndex;
        int rowsLeft = imageHeight;
        int rowBase = 0;
        int spareA = 0;
        int rowsThisPass;
        int spareB = 0;
        bytesPerPixel = alphaEnabled ? 4 : 3;

        Deflater deflater = new Deflater(compressionLevel);
        java.io.ByteArrayOutputStream outStream = new java.io.ByteArrayOutputStream(1024);
        DeflaterOutputStream encoder = new DeflaterOutputStream(outStream, deflater);

        showStatus = true;
        statusTitle = StringTable.getString(543);
        statusKind = StringTable.getString(430);
        progressValue = 0;
        progressMax = gridCols - 1;
        repaintIfDue();

        try {
            // === ВКЛЮЧАЕМ КЭШ ===
            PaintCanvas3.setRowCacheEnabled(true);
            PaintCanvas3.setDiagCacheEnabled(true);

            while (rowsLeft > 0) {
                statusKind = StringTable.getString(430);
                // One row per pass, so i spans a single row, i / imageWidth stays 0 and the y
                // coordinate is rowBase.
                rowsThisPass = 1;
                // Row length is width times bytesPerPixel plus the leading 0 byte, e.g. 100 RGBA
                // pixels need 401 bytes.
                rowData = new byte[(imageWidth * bytesPerPixel) + 1];
                pixelIndex = 0;

                int spareC = 1;
                for (int i = 0; i < imageWidth * rowsThisPass; i++) {
                    try {
                        if (i % imageWidth == 0) {
                            rowData[pixelIndex++] = 0;
                            int rowStart = pixelIndex;

                            progressValue = rowBase + i / imageWidth;

                            // Forces a repaint on every fifth row, so the progress bar moves
                            // without a repaint for each row.
                            if (progressValue % 5 == 0) {
                                ((Canvas) this).repaint();
                                ((Canvas) this).serviceRepaints();
                            }
                        }

                        // Берем цвет
                        int pixel = PaintCanvas3.getPixel(i % imageWidth, rowBase + i / imageWidth);

                        rowData[pixelIndex++] = (byte) PaintCanvas3.redOf(pixel);
                        rowData[pixelIndex++] = (byte) PaintCanvas3.greenOf(pixel);
                        rowData[pixelIndex++] = (byte) PaintCanvas3.blueOf(pixel);

                        if (alphaEnabled) {
                            // In fillMode 3, alpha is the average of the cached pixel's channels,
                            // e.g. 30, 60 and 90 give 60; otherwise a pixel equal to
                            // transparentIndex gets 0 and any other pixel gets 255.
                            if (PaintCanvas3.fillMode == 3) {
                                int cached = PaintCanvas3.getCachedPixel(i % imageWidth, rowBase + i / imageWidth);
                                int gray = (PaintCanvas3.redOf(cached) + PaintCanvas3.greenOf(cached) + PaintCanvas3.blueOf(cached)) / 3;
                                rowData[pixelIndex++] = (byte) gray;
                            } else {
                                int pixel2 = PaintCanvas3.getPixel(i % imageWidth, rowBase + i / imageWidth);
                                if (pixel2 == transparentIndex) {
                                    rowData[pixelIndex++] = 0; // Прозрачный
                                } else {
                                    rowData[pixelIndex++] = (byte) 255; // Непрозрачный
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Компрессия строки
                statusKind = StringTable.getString(550);
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();

                try {
                    // Writes only the pixelIndex bytes actually filled for this row.
                    encoder.write(rowData, 0, pixelIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                rowBase += rowsThisPass;
                rowsLeft -= rowsThisPass;
            }

            // === ВЫКЛЮЧАЕМ КЭШ ===
            PaintCanvas3.setRowCacheEnabled(false);
            PaintCanvas3.setDiagCacheEnabled(false);

            // Closing the encoder finishes the deflate stream; outStream holds the complete data
            // only after this call.
            encoder.close();
            byte[] compressed = outStream.toByteArray();
            int length = compressed.length;

            // The CRC covers the IDAT tag and the compressed bytes but not the length field, as in
            // writeImageHeader.
            crc.reset();
            offset = padTo(length, offset);
            offset = writeBytes(IDAT, offset);
            crc.update(IDAT);
            offset = writeBytesAt(compressed, length, offset);
            crc.update(compressed, 0, length);

            checksum = crc.getValue();
            offset = padTo((int) checksum, offset);
            // Releases the Deflater's native resources after its output is copied.
            deflater.end();

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Запись конца файла PNG
    protected void writeTrailer() {
        // Zero-length IEND chunk whose CRC covers only its tag.
        offset = padTo(0, offset);
        offset = writeBytes(IEND, offset);
        crc.reset();
        crc.update(IEND);
        checksum = crc.getValue();
        offset = padTo((int) checksum, offset);
    }

    /**
     * Encodes pixelGrid as colCount wide by gridCols high, uses paletteIndex as the transparent
     * value and saves to FileBrowserCanvas.pendingPath.
     */
    public void renderPreview() {
        encodePng(paletteIndex, pixelGrid, colCount, gridCols, FileBrowserCanvas.pendingPath);
    }

    /**
     * Loads PaintCanvas3 state, encodes and saves in startupMode 1, rebuilds the drawing buffers
     * and returns to the main screen. Any exception shows an error MessageBox, and the status and
     * command resets below run in both cases.
     */
    public void runStartupOnce() {
        if (!startupPending) return;
        startupPending = false;

        loadAppState();

        try {
            if (startupMode == 1) {
                renderPreview();
                // Rebuilds what encodePng dropped: backBuffer is filled white at the size limit,
                // blankImage is 1 by 1 and, in colorByGrid mode, mainImage is redrawn from
                // pixelGrid.
                CanvasHelper.backupBuffers();
                PaintCanvas3.backBuffer = Image.createImage(PaintCanvas3.sizeLimitW, PaintCanvas3.sizeLimitH);

                Graphics graphics = PaintCanvas3.backBuffer.getGraphics();
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, sizeLimitW, sizeLimitH);
                PaintCanvas3.blankImage = Image.createImage(1, 1);

                if (PaintCanvas3.colorByGrid) {
                    PaintCanvas3.mainImage = Image.createImage(sizeLimitW, sizeLimitH);
                    renderToImage(StringTable.getString(543), StringTable.getString(51));
                }

                PaintCanvas3.dirtyFlag = true;
            }

            // Writes the snapshot values back so that PaintCanvas3 keeps the dimensions, counts
            // and paths it had before this screen.
            PaintCanvas3.colCount = colCount;
            PaintCanvas3.gridCols = gridCols;
            PaintCanvas3.clipW = clipW;
            PaintCanvas3.clipH = clipH;
            PaintCanvas3.selectedCount = selectedCount;
            PaintCanvas3.filePath = filePath;
            PaintCanvas3.savedPath = savedName;
        } catch (Exception e) {
            MessageBox.show(canvasImage, MessageBox.errorType,
                    StringTable.getString(424),
                    StringTable.getString(425),
                    StringTable.getString(426),
                    StringTable.getString(429), "", "");
            e.printStackTrace();
        }

        showStatus = false;
        PaintCanvas3.needRedraw = true;
        PaintCanvas3.pendingCommand = "";
        PaintCanvas3.menuCmdL = 0;

        // Garbage collection is requested only when PaintCanvas3.autoClean is set.
        if (PaintCanvas3.autoClean) {
            System.gc();
        }

        TallaVex.display.setCurrent(TallaVex.screenController);
    }

    public void keyReleased(int keyCode) {
    }

    protected void paint(Graphics graphics) {
        if (KeyMapper.repaintRequested) {
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(graphics);
            return;
        }

        boolean sizeChanged = (PaintCanvas3.prevWidth != ((Displayable) this).getWidth())
                | (PaintCanvas3.prevHeight != ((Canvas) this).getHeight());

        if (sizeChanged) {
            CanvasHelper.resize(((Displayable) this).getWidth(), ((Canvas) this).getHeight());
        }

        Draw.drawBackground(graphics);

        // The encode starts from paint: directly when antiAlias2 is off, otherwise through a
        // StartupTask one second later. Repeat calls do nothing once startupPending is cleared.
        if (startupPending) {
            if (!PaintCanvas3.antiAlias2) {
                runStartupOnce();
            } else {
                startupTask = new StartupTask(this);
                timer.schedule(startupTask, 1000L);
            }
        }

        if (showStatus) {
            Draw.drawTitle(graphics,
                    statusTitle + " " + statusDetail,
                    canvasImage);

            // statusKind is compared with == against the strings StringTable returns, which picks
            // icons[2], icons[1] or icons[3] for the status line.
            if (statusKind == StringTable.getString(420)) {
                graphics.drawImage(ImportMenuCanvas.icons[2], 5, Draw.lineHeight() + 6, 20);
            } else if (statusKind == StringTable.getString(369)) {
                graphics.drawImage(ImportMenuCanvas.icons[1], 5, Draw.lineHeight() + 6, 20);
            } else {
                graphics.drawImage(ImportMenuCanvas.icons[3], 5, Draw.lineHeight() + 6, 20);
            }

            // Anchor 24 is Graphics.TOP|RIGHT, placing the status text three pixels from the right
            // edge; the progress bar fills the band above the bottom line.
            Draw.drawText(graphics, statusKind, PaintCanvas3.canvasWidth - 3, Draw.lineHeight() + 6, 24, 0, 0, 0, true);
            Draw.drawProgressBar(graphics, 10, PaintCanvas3.canvasHeight - Draw.lineHeight() * 2 - 7,
                    PaintCanvas3.canvasWidth - 11, PaintCanvas3.canvasHeight - Draw.lineHeight() - 5,
                    progressMax, progressValue);
        }
    }
}
