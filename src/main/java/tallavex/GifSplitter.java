/*
 * Splits an animated GIF into numbered BMP files on a background thread. The first paint after
 * mode is set to 1 starts run(), which calls split() on FileBrowserCanvas.pendingPath and then
 * returns to the screen controller, while paint shows the frame counter meanwhile. split() uses
 * PaintCanvas2's static picture fields as the working frame for each decode and save. It saves the
 * grid, undo grid, palette, size, variant and path at the start and puts them back at the end.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * "Разбор аним.GIF": writes each frame of the GIF picked in the file browser (mode 12) as 1.bmp,
 * 2.bmp … in its folder, 256-colour BMPs the editor opens and BMPs->GIFs turns back into frames.
 * A frame keeps its own size and palette. Reading and LZW decoding are the GIF import's, writing
 * is the BMP save's (PaintCanvas2); the editor's picture and palette are left as they were.
 */
public class GifSplitter extends Canvas implements Runnable {
    /** 1: the split starts on the next paint, 2: splitting. */
    static int mode;
    /**
     * Frames written so far; split() sets it and paint() shows it, so the repaint after each save
     * shows the new count.
     */
    static int frame;

    public GifSplitter() {
        try {
            // If the screen cannot go full screen, the error is ignored and it is drawn as it is.
            setFullScreenMode(true);
        }
        catch (Exception e) {
        }
    }

    protected void paint(Graphics gc) {
        // The layout is recomputed whenever the canvas size differs from the last one recorded.
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            CanvasHelper.resize(getWidth(), getHeight());
        }
        Draw.drawBackground(gc);
        Draw.drawTitle(gc, StringTable.getString(213), PaintCanvas3.canvasImage);
        Draw.drawBoxedText(gc, StringTable.getString(423) + " " + StringTable.getString(34) + frame, PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight / 2, Graphics.TOP | Graphics.HCENTER, 255, 0, 0, 0, 0, 0);
        // Mode becomes 2 before the thread starts, so later repaints, including the ones split()
        // asks for, don't start a second split.
        if (mode == 1) {
            mode = 2;
            new Thread(this).start();
        }
    }

    public void run() {
        split(FileBrowserCanvas.pendingPath);
        // Mode 0 afterwards means another split needs mode set to 1 again.
        mode = 0;
        PaintCanvas3.needRedraw = true;
        TallaVex.display.setCurrent(TallaVex.screenController);
    }

    void split(String path) {
        // The folder keeps the trailing slash, e.g. "/pics/anim.gif" gives "/pics/"; a path with
        // no slash gives "", so the frames are named just "1.bmp" and so on.
        String folder = path.substring(0, path.lastIndexOf('/') + 1);
        FileOps files = new FileOps();
        PaintCanvas2 codec = new PaintCanvas2();
        // decodeLzwImage and saveBmpFile work on these static fields, so the editor's own values
        // are kept here and restored at the end.
        byte[][] keptGrid = PaintCanvas2.indexGrid;
        byte[][] keptUndo = PaintCanvas2.undoGrid;
        byte[] keptPalette = PaintCanvas2.palette;
        int keptWidth = PaintCanvas2.imageWidth;
        int keptHeight = PaintCanvas2.imageHeight;
        int keptVariant = PaintCanvas2.bmpVariant;
        String keptPath = PaintCanvas2.filePath;
        frame = 0;
        try {
            int handle = FileOps.open(path);
            byte[] header = new byte[13];
            FileOps.read(handle, header, 0, 13);
            byte[] globalPalette = new byte[768];
            // Checks the GIF signature byte by byte, leaving out the version digit so both 87a and
            // 89a pass; any other file reads no frames and gets the error below.
            if (header[0] == 71 & header[1] == 73 & header[2] == 70 & header[3] == 56 & header[5] == 97) {
                // Bit 7 of the packed byte flags a global colour table of 2 << (low three bits)
                // entries, three bytes each: a value of 7 reads 256 entries, 768 bytes.
                if ((header[10] & 128) != 0) {
                    FileOps.read(handle, globalPalette, 0, 3 * (2 << (header[10] & 7)));
                }
                byte[] marker = new byte[1];
                // Blocks are read one introducer byte at a time until the ';' trailer or the end
                // of the file.
                while (FileOps.read(handle, marker, 0, 1) == 1 && marker[0] != 59) {
                    // A '!' introducer starts an extension: its label byte is read, then its data
                    // blocks are passed over.
                    if (marker[0] == 33) {
                        codec.readUnsignedByte(files, handle);
                        codec.skipDataBlocks(files, handle);
                    }
                    if (marker[0] == 44) {
                        byte[] descriptor = new byte[9];
                        FileOps.read(handle, descriptor, 0, 9);
                        // The descriptor's width and height are little-endian 16-bit values: bytes
                        // 0x40 0x01 give 64 + 256 = 320.
                        PaintCanvas2.imageWidth = (descriptor[4] & 255) + (descriptor[5] & 255) * 256;
                        PaintCanvas2.imageHeight = (descriptor[6] & 255) + (descriptor[7] & 255) * 256;
                        PaintCanvas2.interlaced = (descriptor[8] & 64) != 0;
                        // Each frame gets a fresh 768-byte palette, so a local table shorter than
                        // 256 entries leaves the rest zero and no frame inherits another frame's
                        // local colours.
                        PaintCanvas2.palette = new byte[768];
                        if ((descriptor[8] & 128) != 0) {
                            FileOps.read(handle, PaintCanvas2.palette, 0, 3 * (2 << (descriptor[8] & 7)));
                        }
                        else {
                            // Without a local table, the frame takes a copy of the global one,
                            // which stays all zero when the file has none.
                            System.arraycopy(globalPalette, 0, PaintCanvas2.palette, 0, 768);
                        }
                        // The grid is indexed [x][y] at the frame's own size before the decoder
                        // fills it.
                        PaintCanvas2.indexGrid = new byte[PaintCanvas2.imageWidth][PaintCanvas2.imageHeight];
                        codec.decodeLzwImage(files, handle, PaintCanvas2.imageWidth, PaintCanvas2.imageHeight);
                        // The decoder stops at the last pixel; the blocks left of the frame's data
                        // are skipped up to the empty one, unless it has already been read.
                        if (PaintCanvas2.blockLength > 0) {
                            codec.skipDataBlocks(files, handle);
                        }
                        frame++;
                        PaintCanvas2.bmpVariant = 0;
                        PaintCanvas2.filePath = folder + frame + ".bmp";
                        codec.saveBmpFile();
                        repaint();
                    }
                }
            }
            FileOps.close(handle);
            // No frame written means the file was not a GIF or held no image.
            if (frame == 0) {
                MessageBox.show(PaintCanvas3.canvasImage, MessageBox.errorType, StringTable.getString(201), StringTable.getString(202), StringTable.getString(203), StringTable.getString(204), StringTable.getString(205), StringTable.getString(206));
            }
        }
        catch (Exception e) {
            // Any exception while reading, decoding or saving ends the split with this error.
            MessageBox.show(PaintCanvas3.canvasImage, MessageBox.errorType, StringTable.getString(207), StringTable.getString(208), StringTable.getString(209), StringTable.getString(210), StringTable.getString(211), StringTable.getString(212));
        }
        // These are restored after both success and an exception, so the editor gets its own
        // picture back.
        PaintCanvas2.indexGrid = keptGrid;
        PaintCanvas2.undoGrid = keptUndo;
        PaintCanvas2.palette = keptPalette;
        PaintCanvas2.imageWidth = keptWidth;
        PaintCanvas2.imageHeight = keptHeight;
        PaintCanvas2.bmpVariant = keptVariant;
        PaintCanvas2.filePath = keptPath;
    }
}
