package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * "Сбор аним.GIF": packs the frames 1.gif, 2.gif … of the folder picked in the file browser (mode
 * 10), as the GIF export writes them (BMPs->GIFs makes them from 1.bmp, 2.bmp …), into one
 * animated GIF named fileName in that folder, each frame shown for the delay chosen here. The
 * frames' LZW data is copied as it is, read with the GIF import's block reader (PaintCanvas2).
 */
public class GifAssembler extends Canvas {
    static String fileName;
    /** The frames found, in order, each name followed by "/". */
    static String frameList = "";
    /** 1: the folder is scanned on the next paint, 2: the delay is chosen, 3: packing. */
    static int mode;
    static int frameCount;
    static int delay = 100;
    static String folderPath = "";

    public GifAssembler() {
        try {
            // Any failure to go full screen is ignored.
            setFullScreenMode(true);
        }
        catch (Exception e) {
        }
    }

    protected void paint(Graphics gc) {
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            CanvasHelper.resize(getWidth(), getHeight());
        }
        Draw.drawBackground(gc);
        if (mode == 1) {
            // mode moves to 2 before the scan, so later paints do not scan again.
            mode = 2;
            scan(FileBrowserCanvas.pendingPath);
            // When no 1.gif is found, an error is shown and control goes back to the editor.
            if (frameCount == 0) {
                fail(282, "1.gif", 286);
                back();
                return;
            }
        }
        if (mode == 2) {
            Draw.drawTitle(gc, StringTable.getString(287), PaintCanvas3.canvasImage);
            Draw.drawButton(gc, StringTable.getString(259) + frameCount + StringTable.getString(260), PaintCanvas3.canvasWidth / 2, Draw.lineHeight() + 10, 17, 0, 0, 0, true);
            Draw.drawBoxedText(gc, "< " + delay + StringTable.getString(288) + " >", PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight / 2, Graphics.TOP | Graphics.HCENTER, 48, 111, 160, 96, 222, 255);
            Draw.drawSoftKeys(gc, StringTable.getString(14), true, StringTable.getString(15), true);
        }
        if (mode == 3) {
            Draw.drawBoxedText(gc, StringTable.getString(275), PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight / 2, Graphics.TOP | Graphics.HCENTER, 255, 0, 0, 0, 0, 0);
        }
    }

    public void pointerPressed(int x, int y) {
        keyPressed(Draw.keyAt(x, y));
        int lbLy = PaintCanvas3.canvasHeight - Draw.lineHeight();
        // The bottom line's left two fifths cancel and its right fifth confirms.
        if (y >= lbLy & x < 2 * PaintCanvas3.canvasWidth / 5) {
            keyPressed(PaintCanvas3.keyNavUp);
        }
        else if (y >= lbLy & x > 4 * PaintCanvas3.canvasWidth / 5) {
            keyPressed(PaintCanvas3.keyNavDown);
        }
    }

    public void keyRepeated(int key) {
        keyPressed(key);
    }

    public void keyPressed(int key) {
        if (mode != 2) {
            return;
        }
        // Left and right change the delay by 10 ms, up and down by 100 ms.
        int step = 0;
        int action = Config.translateKey(key);
        if (action == Canvas.LEFT) {
            step = -10;
        }
        if (action == Canvas.RIGHT) {
            step = 10;
        }
        if (action == Canvas.DOWN) {
            step = -100;
        }
        if (action == Canvas.UP) {
            step = 100;
        }
        if (step != 0) {
            // The delay never goes below 0.
            delay = Math.max(0, delay + step);
            repaint();
        }
        if (key == PaintCanvas3.keyNavUp | key == PaintCanvas3.keyCancel) {
            back();
            return;
        }
        if (key == PaintCanvas3.keyNavDown | key == PaintCanvas3.keyFire) {
            // Mode 3 and the forced repaint put the packing message on screen before pack blocks.
            mode = 3;
            repaint();
            serviceRepaints();
            pack();
            back();
        }
    }

    static void back() {
        PaintCanvas3.needRedraw = true;
        TallaVex.display.setCurrent(TallaVex.screenController);
    }

    /** Shows an error box of six lines, the fifth being text. */
    static void fail(int first, String text, int last) {
        MessageBox.show(PaintCanvas3.canvasImage, MessageBox.errorType, StringTable.getString(first), StringTable.getString(first + 1), StringTable.getString(first + 2), StringTable.getString(first + 3), text, StringTable.getString(last));
    }

    /** Lists the consecutive frames 1.gif, 2.gif … (any case) of the folder of path. */
    static void scan(String path) {
        // folderPath keeps its trailing "/"; a path without any "/" gives an empty folderPath.
        folderPath = path.substring(0, path.lastIndexOf('/') + 1);
        frameCount = 0;
        frameList = "";
        // A listing failure keeps the frames counted so far.
        try {
            String[] names = FileOps.list(folderPath);
            for (int i = 0; i < names.length; i++) {
                if (names[i].toUpperCase().equals(Integer.toString(frameCount + 1) + ".GIF")) {
                    frameList = frameList + names[i] + "/";
                    frameCount++;
                    // After each find the listing starts over, so frames may come in any order and
                    // the count stops at the first missing number. For example, 2.gif, 1.GIF and
                    // 4.gif list only 1.GIF and 2.gif.
                    i = -1;
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Writes the animation: a GIF89a header with the first frame's size and no global palette,
     * the NETSCAPE2.0 loop, then for each frame a graphic control (delay, the frame's transparent
     * colour) and the frame's first image with its palette as a local one.
     */
    static void pack() {
        FileOps files = new FileOps();
        PaintCanvas2 codec = new PaintCanvas2();
        String name = "";
        int in = -1;
        int out = -1;
        int width = 0;
        int height = 0;
        try {
            // An old file of that name is deleted first, so none of its bytes remain.
            if (FileOps.exists(folderPath + fileName) >= 0) {
                FileOps.delete(folderPath + fileName);
            }
            out = FileOps.open(folderPath + fileName);
            for (int n = 1; n <= frameCount; n++) {
                // frameList is consumed name by name; after pack it holds only the names not
                // reached.
                name = frameList.substring(0, frameList.indexOf('/'));
                frameList = frameList.substring(frameList.indexOf('/') + 1);
                in = FileOps.open(folderPath + name);
                byte[] header = new byte[13];
                FileOps.read(in, header, 0, 13);
                // This checks the GIF signature "GIF8", then "a". Byte 4, the version digit, is
                // not checked.
                if (!(header[0] == 71 & header[1] == 73 & header[2] == 70 & header[3] == 56 & header[5] == 97)) {
                    FileOps.close(in);
                    FileOps.close(out);
                    MessageBox.show(PaintCanvas3.canvasImage, MessageBox.errorType, StringTable.getString(270), StringTable.getString(271), name, StringTable.getString(272), StringTable.getString(273), StringTable.getString(274));
                    return;
                }
                if (n == 1) {
                    // The screen size is little-endian; for example, bytes 64 and 1 give 320.
                    width = (header[6] & 255) + (header[7] & 255) * 256;
                    height = (header[8] & 255) + (header[9] & 255) * 256;
                    FileOps.write(out, "GIF89a".getBytes(), 0, 6);
                    // This copies the first frame's width and height. The three zero bytes then
                    // mean no global palette, background 0 and no aspect ratio.
                    FileOps.write(out, header, 6, 4);
                    FileOps.write(out, new byte[3], 0, 3);
                    // This is the NETSCAPE2.0 application extension, followed by a 3-byte
                    // sub-block with id 1, loop count 0 (endless) and the terminator.
                    FileOps.write(out, new byte[]{33, -1, 11}, 0, 3);
                    FileOps.write(out, "NETSCAPE2.0".getBytes(), 0, 11);
                    FileOps.write(out, new byte[]{3, 1, 0, 0, 0}, 0, 5);
                }
                else if (width != (header[6] & 255) + (header[7] & 255) * 256 | height != (header[8] & 255) + (header[9] & 255) * 256) {
                    // Every frame must have the first frame's screen size.
                    FileOps.close(in);
                    FileOps.close(out);
                    fail(264, StringTable.getString(268), 269);
                    return;
                }
                byte[] palette = new byte[768];
                int paletteBits = header[10] & 7;
                if ((header[10] & 128) != 0) {
                    // The frame's global palette is the default, at 3 * (2 << bits) bytes. For
                    // example, bits 7 give 768, the buffer size.
                    FileOps.read(in, palette, 0, 3 * (2 << paletteBits));
                }
                // These are reset per frame, so a frame without a graphic control gets no
                // transparency.
                int transparent = 0;
                int transparentIndex = 0;
                boolean packed = false;
                byte[] marker = new byte[1];
                // Only the first image of each frame is copied. Other extensions are skipped, and
                // unknown bytes are read past one at a time.
                while (!packed && FileOps.read(in, marker, 0, 1) == 1 && marker[0] != 59) {
                    if (marker[0] == 33) {
                        // In the graphic control, the first byte holds the transparency flag and
                        // the fourth the transparent index.
                        if (codec.readUnsignedByte(files, in) == 249) {
                            codec.readDataBlock(files, in);
                            transparent = PaintCanvas2.lzwBlock[0] & 1;
                            transparentIndex = PaintCanvas2.lzwBlock[3];
                        }
                        codec.skipDataBlocks(files, in);
                    }
                    if (marker[0] == 44) {
                        // The graphic control below stores the delay in hundredths of a second,
                        // low byte first: 3000 ms gives 300, which is bytes 44 and 1.
                        byte[] descriptor = new byte[10];
                        descriptor[0] = 44;
                        FileOps.read(in, descriptor, 1, 9);
                        if ((descriptor[9] & 128) != 0) {
                            // A local palette replaces the global one for this image.
                            paletteBits = descriptor[9] & 7;
                            FileOps.read(in, palette, 0, 3 * (2 << paletteBits));
                        }
                        // Disposal 2 clears the frame before the next one, so the transparent
                        // pixels of the next frame show the background, not this frame.
                        FileOps.write(out, new byte[]{33, -7, 4, (byte) (8 | transparent), (byte) (delay / 10), (byte) (delay / 2560), (byte) transparentIndex, 0}, 0, 8);
                        // This sets the local palette flag and size, keeps the interlace bit and
                        // drops the sort flag. The frame must carry its own palette because the
                        // header has none.
                        descriptor[9] = (byte) (128 | descriptor[9] & 64 | paletteBits);
                        FileOps.write(out, descriptor, 0, 10);
                        FileOps.write(out, palette, 0, 3 * (2 << paletteBits));
                        // The LZW minimum code size, then the data blocks up to the empty one.
                        codec.writeByteTo(codec.readUnsignedByte(files, in), files, out);
                        do {
                            codec.readDataBlock(files, in);
                            codec.writeByteTo(PaintCanvas2.blockLength, files, out);
                            FileOps.write(out, PaintCanvas2.lzwBlock, 0, PaintCanvas2.blockLength);
                        } while (PaintCanvas2.blockLength > 0);
                        packed = true;
                    }
                }
                FileOps.close(in);
                in = -1;
                // A frame without an image stops the pack with an error.
                if (!packed) {
                    FileOps.close(out);
                    fail(282, name, 286);
                    return;
                }
            }
            // The trailer byte ends the animation.
            FileOps.write(out, new byte[]{59}, 0, 1);
            FileOps.close(out);
            MessageBox.show(PaintCanvas3.canvasImage, MessageBox.infoType, StringTable.getString(276), StringTable.getString(277), StringTable.getString(278), StringTable.getString(279), fileName, StringTable.getString(281));
        }
        catch (Exception e) {
            try {
                // out is still -1 when opening it failed; the inner catch absorbs that close.
                if (in >= 0) {
                    FileOps.close(in);
                }
                FileOps.close(out);
            }
            catch (Exception e2) {
            }
            fail(282, name, 286);
        }
    }
}
