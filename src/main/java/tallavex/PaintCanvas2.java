/*
 * Runs one queued file action on a full-screen progress canvas: loading or saving BMP pictures of
 * 1, 4, 8 and 24 bits, a headerless bit-packed format, a 16x64 monochrome bitmap that maps onto a
 * 32x32 picture, GIF through an LZW decoder and encoder, a 16x16 icon, and platform-decodable
 * images with optional colour reduction. The first paint calls dispatchAction, either directly or
 * one second later from a timer. That call copies the editor's statics in from PaintCanvas3
 * through syncFromEditor, runs the action chosen by pendingAction, then writes sizes, paths and
 * bmpVariant back. Long loops report through busy, statusTitle, statusKind, progressValue and
 * progressMax, which refreshProgress makes paint draw at once. Pixels go into static [x][y] byte
 * grids taken from PaintCanvas3 or through its pixel setters.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PaintCanvas2 extends Canvas implements CommandListener {
   /**
    * Bits per colour used by saveGifFile. The screen descriptor's size field holds colorBits - 1,
    * the global table gets 2^colorBits entries, and the LZW minimum code size starts from it. With
    * 8, the table is 256 entries or 768 bytes and the packed byte is 247.
    */
   static int colorBits = 8;
   /**
    * Set from each image descriptor in loadGif; when true, a local table read there replaces the
    * palette taken from the global table.
    */
   static boolean hasLocalPalette;
   /**
    * Set per image descriptor in loadGif; when true, decodeLzwImage ends by calling deinterlace to
    * put the rows in display order.
    */
   static boolean interlaced;
   /**
    * Copies of PaintCanvas3's mask origin and size made by syncFromEditor; resetViewport writes
    * the editor's own fields rather than these.
    */
   static int viewX;
   static int viewY;
   static int viewRight;
   static int viewBottom;
   static int cursorX;
   static int cursorY;
   /**
    * Static loop counters shared by several loaders; pixelY is the row counter of the BMP,
    * packed-format and monochrome readers, and both serve the platform-image loader. Being fields,
    * they keep their last value after a loop ends.
    */
   static int pixelX;
   static int pixelY;
   static int colorDepth;
   /**
    * Size limits taken from PaintCanvas3.sizeLimitW and sizeLimitH; every loader either refuses a
    * picture that exceeds them or, in loadImageScaled, cuts it down to them.
    */
   static int maxImageWidth;
   static int maxImageHeight;
   /**
    * Size of the main picture in pixels. Loaders overwrite it, and dispatchAction copies it back
    * to PaintCanvas3.colCount and gridCols once the action returns without an exception escaping.
    */
   static int imageWidth;
   static int imageHeight;
   static int undoLevels;
   static int brushSize;
   static int gridStep;
   static int zoomFactor;
   /**
    * Size of the copy picture, whose indices live in rgbGrid; loaders set it together with
    * PaintCanvas3.clipW and clipH when savingCopy or toClipboard is on.
    */
   static int workHeight;
   static int workWidth;
   /**
    * Scratch value whose meaning depends on the caller: padded bytes per row in the 1-bit BMP
    * reader, total pixel bytes in the BMP writers, and 256 in the monochrome reader.
    */
   static int rowStride;
   /**
    * Total file length that the BMP writers put into bytes 2..5 of the header.
    */
   static int fileSize;
   /**
    * Chooses the depth saveBmpFile writes: above 0 gives 1 bit per pixel, 0 gives 8 bits. The
    * 1-bit, packed and monochrome loaders raise 0 to 1, while the 4, 8 and 24-bit loaders and the
    * scaled import set it to 0. Saving after a 1-bit load therefore writes 1 bit, and after a
    * deeper load 8. Values 1 and 2 give different save titles.
    */
   static int bmpVariant;
   static Image toolImage;
   static Image display;
   static String filePath;
   static String lastSavedPath;
   /**
    * One-byte sink for the reserved fourth byte of each BMP palette entry read from a file.
    */
   static byte[] padBuffer = new byte[1];
   /**
    * Sink for the padding bytes, at most four, that end each BMP row read from a file.
    */
   static byte[] padByte = new byte[4];
   /**
    * Header area for the writers. saveBmpFile, saveBmp24File and importImageAsBmp zero it before
    * filling a header. saveMonoBitmap stores its 256 pixel bytes after the 62-byte header and
    * writes 318 bytes from here. Unlike most state, it is an instance field.
    */
   byte[] headerBuffer = new byte[1500];
   /**
    * Lets dispatchAction run once. It is cleared before the action starts, so later paints and a
    * late timer task find it false and do nothing more.
    */
   static boolean firstPaint = true;
   /**
    * Action code read by dispatchAction. The codes are: 1 open BMP, 2 load the packed format, 3
    * load the 16x64 bitmap, 4 save BMP at 1 or 8 bits, 5 save 24-bit BMP, 6 save the 16x64 bitmap,
    * 7 save the packed format, 8 load GIF, 9 save GIF, 10 save the icon, 11 load a platform image,
    * 12 load a cut or rotated image, and 13 resample a file to a 24-bit BMP.
    */
   static int pendingAction;
   /**
    * Holds one GIF data sub-block. Its length byte caps a block at 255 bytes, so 256 bytes are
    * enough.
    */
   static byte[] lzwBlock = new byte[256];
   /**
    * Length byte of the last sub-block readDataBlock read; 0 marks the block terminator and is
    * what ends skipDataBlocks.
    */
   static int blockLength;
   /**
    * Palette index treated as transparent. saveCursorIcon masks it out, and saveGifFile names it
    * when PaintCanvas4.showPicked is set.
    */
   static int transparentColor;
   /**
    * batchMode and batchSuffix are set once per dispatch; batchSuffix, such as "3/10", is appended
    * to the progress title.
    */
   static boolean batchMode = false;
   static String batchSuffix = "";
   /**
    * When true, openBmp and the image loaders fill the copy picture (rgbGrid, workWidth x
    * workHeight) instead of the main one.
    */
   static boolean savingCopy = false;
   /**
    * When true, saveBmpFile and saveBmp24File read the copy picture instead of the main one.
    */
   static boolean exportingCopy = false;
   /**
    * Taken from PaintCanvas3.colorIndex and altColor; resetEditorState sets them to 0 and -1.
    */
   static byte defaultFill;
   static byte transparentFill;
   /**
    * Main picture as palette indices, addressed [x][y] with y growing downward; in grid mode it is
    * PaintCanvas3.pixelGrid itself.
    */
   static byte[][] indexGrid;
   /**
    * Taken from PaintCanvas3.brushMask; deinterlace replaces this field with a fresh copy of
    * indexGrid that it reads rows from.
    */
   static byte[][] undoGrid;
   /**
    * Despite its name, holds palette indices of the copy picture, addressed [x][y]; renderImage
    * turns each index into a colour through paletteToRgb.
    */
   static byte[][] rgbGrid;
   /**
    * Colours as three bytes per entry in red, green, blue order, so 256 entries fill 768 bytes.
    * BMP files store blue first, so the BMP readers and writers swap the order; GIF uses this
    * order as it is.
    */
   static byte[] palette;
   /**
    * busy together with statusTitle, statusKind, progressValue and progressMax is what paint draws
    * while an action runs.
    */
   static boolean busy = false;
   static String statusTitle = "";
   static String statusKind = "";
   static int progressValue = 0;
   static int progressMax = 0;
   static String label = "";
   /**
    * Named value for "no colour", -1.
    */
   static final int noColor = -1;
   /**
    * GIF encoder input set by saveGifFile: the picture size, the pixel grid and the LZW minimum
    * code size.
    */
   static int gifWidth;
   static int gifHeight;
   static byte[][] gifPixels;
   static int minCodeSize;
   /**
    * Pixels still to hand out and pixels already handed out by nextPixelIndex; their sum stays
    * gifWidth * gifHeight during one encode.
    */
   static int remainingPixels;
   static int pixelsRead;
   /**
    * Longest LZW code, 12 bits, which limits a dictionary to 4096 codes.
    */
   static final int maxBits = 12;
   static final int tileSideA = 100;
   static final int tileCapacityA = 5100;
   static final int tileSideB = 100;
   static final int tileCapacityB = 5100;
   static final int tileSideC = 100;
   static final int tileCapacityC = 5100;
   /**
    * The encoder's hash tables are kept as tileSide columns of tileCapacity / tileSide = 51 ints,
    * 5100 slots in all, enough for the 5003-slot hash. Slot i sits at [i % 100][i / 100], so slot
    * 5002 is at [2][50].
    */
   static int tileSide = 100;
   static int tileCapacity = 5100;
   /**
    * Current code width and the highest code it can hold before writeCode widens it; maxCodeSize
    * and dictionaryLimit cap these at 12 bits and 4096 codes.
    */
   static int currentCodeSize;
   static int maxCodeSize = 12;
   static int nextCodeLimit;
   static int dictionaryLimit = 4096;
   /**
    * A prefixTable slot holds the key (pixel << 12) + prefix code of a stored string, or -1 when
    * empty; the matching suffixTable slot holds the code given to that string.
    */
   public int[][] prefixTable;
   public int[][] suffixTable;
   /**
    * Number of hash slots. encodeLzwStream sets it to 5003 before compressing and to 0 after.
    */
   static int hashSize = 5003;
   /**
    * Next code to assign. When it reaches dictionaryLimit, compressPixels writes a clear code
    * instead of adding an entry.
    */
   static int nextFreeCode = 0;
   /**
    * Set by emitClearCode so that writeCode drops back to initCodeSize after putting out the clear
    * code at the current width.
    */
   static boolean clearPending = false;
   /**
    * initCodeSize is minCodeSize + 1 and clearCode is 1 << minCodeSize, with endCode right after
    * it. For 8-bit colours they are 9, 256 and 257.
    */
   static int initCodeSize;
   static int clearCode;
   static int endCode;
   /**
    * Bits not yet written out, least significant first, and how many of them are valid.
    */
   static int bitBuffer = 0;
   static int bitCount = 0;
   /**
    * Entry n is 2^n - 1, used to keep only the bitCount valid bits of bitBuffer.
    */
   static int[] bitMasks = new int[]{0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535};
   /**
    * Bytes of the GIF sub-block being filled; flushPending writes them with a length byte in
    * front.
    */
   static int pendingCount;
   static byte[] pendingBytes = new byte[256];
   /**
    * Runs DelayedSaveTask when PaintCanvas3.animFlag makes paint wait a second before the action.
    */
   Timer timer = new Timer();
   DelayedSaveTask saveTask;

   /**
    * Full-screen mode is requested, but a failure is ignored, so the canvas still works in normal
    * mode.
    */
   public PaintCanvas2() {
      try {
         this.setFullScreenMode(true);
      } catch (Exception e) {
         ;
      }

      try {
         this.registerCommandListener();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void registerCommandListener() throws Exception {
      this.setCommandListener(this);
   }

   /**
    * Registered as its own listener but reacts to no command; the canvas only shows progress.
    */
   public void commandAction(Command command, Displayable displayable) {
   }

   /**
    * In grid mode the argument is a palette index, turned into 0xRRGGBB from its three palette
    * bytes; unsignedByte maps a byte such as -1 to index 255. For an entry (10, 20, 30) the result
    * is 10*65536 + 20*256 + 30 = 660510. Otherwise the value is already a colour and is returned
    * unchanged, so callers can test the result against 0 for black in either mode.
    */
   static int paletteToRgb(int index) {
      return PaintCanvas3.colorByGrid ? unsignedByte(palette[3 * unsignedByte(index) + 2]) + 256 * unsignedByte(palette[3 * unsignedByte(index) + 1]) + 65536 * unsignedByte(palette[3 * unsignedByte(index)]) : index;
   }

   /**
    * Red channel, taken from the palette in grid mode and from bits 16..23 of the packed colour
    * otherwise; greenOf and blueOf split the cases the same way.
    */
   static int redOf(int color) {
      return PaintCanvas3.colorByGrid ? unsignedByte(palette[3 * unsignedByte(color)]) : color >> 16 & 255;
   }

   static int greenOf(int color) {
      return PaintCanvas3.colorByGrid ? unsignedByte(palette[3 * unsignedByte(color) + 1]) : color >> 8 & 255;
   }

   static int blueOf(int color) {
      return PaintCanvas3.colorByGrid ? unsignedByte(palette[3 * unsignedByte(color) + 2]) : color & 255;
   }

   /**
    * Thin forwards to PaintCanvas3's pixel accessors. readPixel and readPixelAlt serve
    * saveBmp24File for the main and the copy picture.
    */
   public void putPixel(int x, int y, int color) {
      PaintCanvas3.setPixel(x, y, color);
   }

   public int readPixel(int x, int y) {
      return PaintCanvas3.getPixel(x, y);
   }

   public void writePixel(int x, int y, int color) {
      PaintCanvas3.setPixelAlt(x, y, color);
   }

   public int readPixelAlt(int x, int y) {
      return PaintCanvas3.getCachedPixel(x, y);
   }

   /**
    * Copies the editor's statics into this class before an action runs. Palette and grids are
    * taken only in grid mode; otherwise these fields keep whatever they held. dispatchAction
    * copies sizes, paths and bmpVariant back afterwards.
    */
   static void syncFromEditor() {
      viewX = PaintCanvas3.maskOriginX;
      viewY = PaintCanvas3.maskOriginY;
      viewRight = PaintCanvas3.maskWidth;
      viewBottom = PaintCanvas3.maskHeight;
      defaultFill = (byte)PaintCanvas3.colorIndex;
      transparentFill = (byte)PaintCanvas3.altColor;
      colorDepth = PaintCanvas3.effectValue;
      if (PaintCanvas3.colorByGrid) {
         palette = PaintCanvas3.palette;
         indexGrid = PaintCanvas3.pixelGrid;
         rgbGrid = PaintCanvas3.backupIndices;
      }

      undoGrid = PaintCanvas3.brushMask;
      maxImageWidth = PaintCanvas3.sizeLimitW;
      maxImageHeight = PaintCanvas3.sizeLimitH;
      imageWidth = PaintCanvas3.colCount;
      imageHeight = PaintCanvas3.gridCols;
      undoLevels = PaintCanvas3.areaX;
      brushSize = PaintCanvas3.originX;
      gridStep = PaintCanvas3.areaY;
      zoomFactor = PaintCanvas3.originY;
      toolImage = PaintCanvas3.mainImage;
      workHeight = PaintCanvas3.clipH;
      workWidth = PaintCanvas3.clipW;
      display = PaintCanvas3.canvasImage;
      bmpVariant = PaintCanvas3.selectedCount;
      filePath = PaintCanvas3.filePath;
      lastSavedPath = PaintCanvas3.savedPath;
   }

   /**
    * Makes the mask cover the whole picture, starting at 0,0 with size imageWidth x imageHeight.
    */
   static void resetViewport() {
      PaintCanvas3.maskOriginX = 0;
      PaintCanvas3.maskOriginY = 0;
      PaintCanvas3.maskWidth = imageWidth;
      PaintCanvas3.maskHeight = imageHeight;
   }

   /**
    * Turns a signed byte value into 0..255: -1 becomes 255 and -128 becomes 128. Non-negative
    * values pass unchanged, including ones above 255.
    */
   static int unsignedByte(int value) {
      if (value < 0) {
         value += 256;
      }

      return value;
   }

   /**
    * Limits the visible cell counts to the picture. With cellsPerRow 20, a 16-pixel-wide picture
    * gives cellsPerRow2 = 16 and a 40-pixel one gives 20; rows follow the same rule. Every loader
    * repeats this test inline.
    */
   static void clampViewport() {
      if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
         PaintCanvas3.cellsPerRow2 = imageWidth;
      } else {
         PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
      }

      if (imageHeight < PaintCanvas3.cellsPerCol + 1) {
         PaintCanvas3.gridRows = imageHeight;
      } else {
         PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
      }

      resetViewport();
   }

   /**
    * Puts the editor back into a neutral state after a picture is loaded. Menus, cursor, offsets
    * and the pending command are cleared, and the visible area and size fields follow imageWidth
    * and imageHeight. The copy image is redrawn if one exists, and the buffers are backed up.
    * Because pendingCommand is cleared here, dispatchAction restores it afterwards in batch mode.
    */
   static void resetEditorState() {
      defaultFill = 0;
      transparentFill = -1;
      PaintCanvas3.strokeStyle = 0;
      PaintCanvas3.compactMode2 = false;
      PaintCanvas3.animFrames = 0;
      PaintCanvas3.pendingCommand = "";
      PaintCanvas3.menuCmdC = 0;
      PaintCanvas3.menuCmdD = 0;
      PaintCanvas3.menuCmdE = 0;
      PaintCanvas3.menuCmdA = 0;
      PaintCanvas3.menuCmdB = 0;
      PaintCanvas3.menuCmdH = 0;
      PaintCanvas3.menuCmdI = 0;
      PaintCanvas3.draggingFlag = false;
      PaintCanvas3.fileActionPending = false;
      PaintCanvas3.editMode2 = false;
      PaintCanvas3.cursorCol = 0;
      PaintCanvas3.cursorRow = 0;
      PaintCanvas3.areaX = 0;
      PaintCanvas3.areaY = 0;
      PaintCanvas3.originX = 0;
      PaintCanvas3.originY = 0;
      PaintCanvas3.iconIndex = 0;
      PaintCanvas3.lastOffsetX = 0;
      PaintCanvas3.lastOffsetY = 0;
      PaintCanvas3.inMenu = false;
      PaintCanvas3.editMode2 = false;
      if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
         PaintCanvas3.cellsPerRow2 = imageWidth;
      } else {
         PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
      }

      if (imageHeight < PaintCanvas3.cellsPerCol + 1) {
         PaintCanvas3.gridRows = imageHeight;
      } else {
         PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
      }

      PaintCanvas3.colCount = imageWidth;
      PaintCanvas3.gridCols = imageHeight;
      resetViewport();
      // Redraws the copy image from rgbGrid only when a copy exists.
      if (PaintCanvas3.hasClip) {
         renderImage();
      }

      CanvasHelper.backupBuffers();
   }

   /**
    * Rebuilds PaintCanvas3.clipboardImage from rgbGrid one pixel at a time, at a cost of workWidth
    * * workHeight fillRect calls. In direct-colour mode nothing is drawn.
    */
   static void renderImage() {
      if (PaintCanvas3.colorByGrid) {
         PaintCanvas3.clipboardImage = Image.createImage(workWidth, workHeight);
         Graphics graphics = PaintCanvas3.clipboardImage.getGraphics();

         for(int y = 0; y < workHeight; ++y) {
            for(int x = 0; x < workWidth; ++x) {
               graphics.setColor(paletteToRgb(rgbGrid[x][y]));
               graphics.fillRect(x, y, 1, 1);
            }
         }

         busy = false;
      }
   }

   /**
    * serviceRepaints makes the pending paint run before returning, so the progress bar updates
    * while a long loop holds the thread. PaintCanvas3.shouldRepaint decides when this is done.
    */
   public void refreshProgress() {
      if (PaintCanvas3.shouldRepaint(progressValue, progressMax)) {
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * Raises base to a non-negative power by repeated multiplication; exponent 0 gives 1. The bit
    * readers and writers call intPow(2, 7 - x % 8) as the mask of pixel x within its byte, most
    * significant bit first: x = 10 gives 2^5 = 32 in byte 1.
    */
   static int intPow(int base, int exponent) {
      int result = base;
      if (exponent == 0) {
         result = 1;
      } else {
         for(int step = 0; step < exponent - 1; ++step) {
            result *= base;
         }
      }

      return result;
   }

   /**
    * Opens the BMP at filePath. The first 62 bytes are read once, and a 1-bit picture is decoded
    * right away. The 4, 8 and 24-bit passes further down reopen the file and run only when it was
    * opened here, which leaves handle at or above 0. savingCopy sends the result into the copy
    * picture instead of the main one.
    */
   public void openBmp() {
      new FileOps();
      byte[] header = new byte[62];

      for(int index = 0; index < 62; ++index) {
         header[index] = 0;
      }

      String text = "";
      // Stays -1 unless FileOps.open returns a handle, and that gates the depth-specific passes
      // below.
      int handle = -1;
      boolean fileExists = false;

      try {
         fileExists = FileOps.exists(filePath) >= 0;
      } catch (Exception e) {
         ;
      }

      int width = 0;
      int height = 0;
      if (!fileExists) {
         MessageBox.show(display, MessageBox.errorType, StringTable.getString(362), StringTable.getString(363), StringTable.getString(364), StringTable.getString(365), StringTable.getString(366), StringTable.getString(367));
      } else {
         try {
            handle = FileOps.open(filePath);
            FileOps.seek(handle, 0);
            FileOps.read(handle, header, 0, 62);
            // The file must start with the BMP signature "BM", bytes 66 and 77.
            if (header[0] == 66 & header[1] == 77) {
               // Height and width are 32-bit little-endian values at bytes 22 and 18: bytes 64, 1,
               // 0, 0 give 64 + 256 = 320.
               height = unsignedByte(header[22]) + (unsignedByte(header[23]) << 8) + (unsignedByte(header[24]) << 16) + (unsignedByte(header[25]) << 24);
               width = unsignedByte(header[18]) + (unsignedByte(header[19]) << 8) + (unsignedByte(header[20]) << 16) + (unsignedByte(header[21]) << 24);
               // Byte 28 holds bits per pixel, and only depth 1 is decoded in this branch. For
               // depths 4, 8 and 24 with a valid size, none of the messages in the else branch
               // fires and the passes below do the work.
               if (header[28] == 1 & width <= maxImageWidth & height <= maxImageHeight & width != 0 & height != 0) {
                  // For the main picture only the size changes. For the copy, a new clipboard
                  // image of the same size is made, and in direct-colour mode drawing is pointed
                  // at it.
                  if (!savingCopy) {
                     imageWidth = width;
                     imageHeight = height;
                  } else {
                     workWidth = width;
                     workHeight = height;
                     PaintCanvas3.clipW = width;
                     PaintCanvas3.clipH = height;
                     PaintCanvas3.clipboardImage = Image.createImage(workWidth, workHeight);
                     if (!PaintCanvas3.colorByGrid) {
                        PaintCanvas3.mainGraphics = PaintCanvas3.clipboardImage.getGraphics();
                     }
                  }

                  // rows of a 1-bit bitmap are padded to 4 bytes
                  rowStride = 1 + (width - 1) / 8;
                  // Example: width 20 needs 1 + 19 / 8 = 3 bytes, padded to 4; width 33 needs 5,
                  // padded to 8.
                  if (rowStride % 4 != 0) {
                     rowStride += 4 - rowStride % 4;
                  }

                  byte[] rowBuffer = new byte[rowStride];
                  if (!savingCopy) {
                     // Only the main picture is cleared; every copy cell inside width x height is
                     // overwritten by the loop below.
                     Board.clearToBackground();
                  }

                  PaintCanvas3.buildPalette();
                  // Pixel rows are taken to start at offset 62, right after the 54 header bytes
                  // and two 4-byte palette entries.
                  FileOps.seek(handle, 62);
                  busy = true;
                  statusTitle = StringTable.getString(368);
                  statusKind = StringTable.getString(369);
                  progressValue = 0;
                  progressMax = height - 1;
                  this.refreshProgress();
                  int clearBitValue;
                  int setBitValue;
                  // Bytes 54..57 are palette entry 0. When it is white (255, 255, 255, 0), clear
                  // bits map to index byte -1 and set bits to 0; otherwise clear bits give 0 and
                  // set bits -1. The values are stored as bytes, so -1 is index 255.
                  if (header[54] == -1 & header[55] == -1 & header[56] == -1 & header[57] == 0) {
                     clearBitValue = -1;
                     setBitValue = 0;
                  } else {
                     clearBitValue = 0;
                     setBitValue = -1;
                  }

                  // BMP rows are stored bottom up, so file row pixelY lands in grid row height -
                  // pixelY - 1; with height 10 the first row read is row 9.
                  for(pixelY = 0; pixelY < height; ++pixelY) {
                     FileOps.read(handle, rowBuffer, 0, rowStride);

                     for(int x = 0; x < width; ++x) {
                        // Byte x / 8 holds pixel x, most significant bit first.
                        if ((rowBuffer[x / 8] & intPow(2, 7 - x % 8)) == 0) {
                           if (!savingCopy) {
                              indexGrid[x][height - pixelY - 1] = (byte)clearBitValue;
                           } else {
                              rgbGrid[x][height - pixelY - 1] = (byte)clearBitValue;
                           }
                        } else if (!savingCopy) {
                           indexGrid[x][height - pixelY - 1] = (byte)setBitValue;
                        } else {
                           rgbGrid[x][height - pixelY - 1] = (byte)setBitValue;
                        }
                     }

                     progressValue = pixelY;
                     this.refreshProgress();
                  }

                  busy = false;
                  if (!savingCopy) {
                     // The visible cell counts follow the new size only when the main picture was
                     // loaded.
                     if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
                        PaintCanvas3.cellsPerRow2 = imageWidth;
                     } else {
                        PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
                     }

                     if (imageHeight < PaintCanvas3.cellsPerCol + 1) {
                        PaintCanvas3.gridRows = imageHeight;
                     } else {
                        PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
                     }
                  }

                  // A 1-bit load marks the picture for 1-bit saving unless a variant is already
                  // set.
                  if (bmpVariant == 0) {
                     bmpVariant = 1;
                  }

                  // Main picture: record the path and reset the editor. Copy picture: record its
                  // size, mark that a copy exists and rebuild its thumbnail.
                  if (!savingCopy) {
                     PaintCanvas3.savedPath = filePath;
                     PaintCanvas3.clearRequested = true;
                     resetEditorState();
                     CanvasHelper.backupBuffers();
                  } else {
                     PaintCanvas3.savedPath = filePath;
                     PaintCanvas3.clearRequested = true;
                     PaintCanvas3.clipW = workWidth;
                     PaintCanvas3.clipH = workHeight;
                     PaintCanvas3.hasClip = true;
                     CanvasHelper.rebuildThumbnail();
                  }
               } else {
                  // Each check shows its own message, so a file that is too big and of an
                  // unhandled depth gives two. Depth 4, 8 or 24 with a valid size gives none,
                  // because those depths are loaded below.
                  if (width > maxImageWidth | height > maxImageHeight) {
                     MessageBox.show(display, MessageBox.errorType, StringTable.getString(370), StringTable.getString(371), StringTable.getString(372), StringTable.getString(373), StringTable.getString(374) + Integer.toString(maxImageWidth) + "\u0445" + Integer.toString(maxImageHeight), StringTable.getString(375));
                  }

                  if (width == 0 | height == 0) {
                     MessageBox.show(display, MessageBox.errorType, StringTable.getString(376), StringTable.getString(377), StringTable.getString(378), StringTable.getString(379), StringTable.getString(380), StringTable.getString(381));
                  }

                  if (header[28] != 1 & header[28] != 8 & header[28] != 24 & header[28] != 4) {
                     MessageBox.show(display, MessageBox.errorType, StringTable.getString(382), StringTable.getString(383), StringTable.getString(384), StringTable.getString(385), StringTable.getString(386), StringTable.getString(387));
                  }
               }
            } else {
               MessageBox.show(display, MessageBox.errorType, StringTable.getString(388), StringTable.getString(389), StringTable.getString(390), StringTable.getString(391), StringTable.getString(392), StringTable.getString(393));
            }

            FileOps.close(handle);
            busy = false;
         } catch (Exception e) {
            MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(397), StringTable.getString(398), StringTable.getString(399));
         }
      }

      // 4-bit pass. The file is opened again and 54 header bytes are read, which leaves the
      // position at the 16-entry palette.
      if (handle >= 0 & header[28] == 4 & width <= maxImageWidth & height <= maxImageHeight & width != 0 & height != 0) {
         padBuffer[0] = 0;

         for(int index = 0; index < 4; ++index) {
            padByte[index] = 0;
         }

         int paddingRead = 0;

         try {
            int bmpHandle = FileOps.open(filePath);
            FileOps.read(bmpHandle, this.headerBuffer, 0, 54);
            if (!savingCopy) {
               imageWidth = width;
               imageHeight = height;
            } else {
               workWidth = width;
               workHeight = height;
               PaintCanvas3.clipW = width;
               PaintCanvas3.clipH = height;
               PaintCanvas3.clipboardImage = Image.createImage(workWidth, workHeight);
               if (!PaintCanvas3.colorByGrid) {
                  PaintCanvas3.mainGraphics = PaintCanvas3.clipboardImage.getGraphics();
               }
            }

            if (width <= maxImageWidth & height <= maxImageHeight & this.headerBuffer[28] == 4) {
               if (!savingCopy) {
                  Board.clearToBackground();
               }

               PaintCanvas3.clearPalette();

               // palette entries are stored as blue, green, red, reserved
               for(int entry = 0; entry < 16; ++entry) {
                  // Each entry's blue, green and red go to offsets 2, 1 and 0 of its palette slot,
                  // which turns file order into the palette's red-first order; the reserved byte
                  // goes to padBuffer.
                  FileOps.read(bmpHandle, palette, 2 + entry * 3, 1);
                  FileOps.read(bmpHandle, palette, 1 + entry * 3, 1);
                  FileOps.read(bmpHandle, palette, entry * 3, 1);
                  FileOps.read(bmpHandle, padBuffer, 0, 1);
               }

               byte[] rowBuffer = new byte[width];
               busy = true;
               statusTitle = StringTable.getString(518);
               statusKind = StringTable.getString(369);
               progressValue = 0;
               progressMax = height - 1;
               this.refreshProgress();

               for(pixelY = 0; pixelY < height; ++pixelY) {
                  // A row holds (width + 1) / 2 bytes of two pixels each, and the rest up to a
                  // multiple of four is skipped. Width 5 reads 3 bytes, then 4 - (5 + 1) / 2 = 1
                  // padding byte. Width 12 reads 6, then 4 - (4 + 1) / 2 = 2. Width 8 reads 4 and
                  // skips none.
                  FileOps.read(bmpHandle, rowBuffer, 0, (width + 1) / 2);
                  if (width % 8 != 0) {
                     FileOps.read(bmpHandle, padByte, 0, 4 - (width % 8 + 1) / 2);
                  }

                  // Each pass handles two pixels. The high nibble goes to x; after x is advanced
                  // inside the loop, the low nibble goes to the next column. Byte 0x3A gives
                  // indices 3 and 10.
                  for(int x = 0; x < width; ++x) {
                     if (!savingCopy) {
                        indexGrid[x][height - pixelY - 1] = (byte)(unsignedByte(rowBuffer[x / 2]) / 16);
                     } else {
                        rgbGrid[x][height - pixelY - 1] = (byte)(unsignedByte(rowBuffer[x / 2]) / 16);
                     }

                     ++x;
                     if (!savingCopy) {
                        indexGrid[x][height - pixelY - 1] = (byte)(unsignedByte(rowBuffer[x / 2]) % 16);
                     } else {
                        rgbGrid[x][height - pixelY - 1] = (byte)(unsignedByte(rowBuffer[x / 2]) % 16);
                     }
                  }

                  progressValue = pixelY;
                  this.refreshProgress();
               }

               if (!savingCopy) {
                  if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
                     PaintCanvas3.cellsPerRow2 = imageWidth;
                  } else {
                     PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
                  }

                  if (imageHeight < PaintCanvas3.cellsPerCol + 1) {
                     PaintCanvas3.gridRows = imageHeight;
                  } else {
                     PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
                  }
               }
            }

            FileOps.close(bmpHandle);
            busy = false;
            if (!savingCopy) {
               PaintCanvas3.savedPath = filePath;
               PaintCanvas3.clearRequested = true;
               resetEditorState();
               CanvasHelper.backupBuffers();
            } else {
               PaintCanvas3.savedPath = filePath;
               PaintCanvas3.clearRequested = true;
               PaintCanvas3.clipW = workWidth;
               PaintCanvas3.clipH = workHeight;
               PaintCanvas3.hasClip = true;
               CanvasHelper.rebuildThumbnail();
            }

            // After a 4-bit load, a later BMP save writes 8 bits.
            bmpVariant = 0;
         } catch (Exception e) {
            MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(397), StringTable.getString(398), StringTable.getString(399));
         }
      }

      // 8-bit pass, reopened like the 4-bit one but with 256 palette entries.
      if (handle >= 0 & header[28] == 8 & width <= maxImageWidth & height <= maxImageHeight & width != 0 & height != 0) {
         padBuffer[0] = 0;

         for(int index = 0; index < 4; ++index) {
            padByte[index] = 0;
         }

         int paddingRead = 0;

         try {
            int bmpHandle = FileOps.open(filePath);
            FileOps.read(bmpHandle, this.headerBuffer, 0, 54);
            if (!savingCopy) {
               imageWidth = width;
               imageHeight = height;
            } else {
               workWidth = width;
               workHeight = height;
               PaintCanvas3.clipW = width;
               PaintCanvas3.clipH = height;
               PaintCanvas3.clipboardImage = Image.createImage(workWidth, workHeight);
               if (!PaintCanvas3.colorByGrid) {
                  PaintCanvas3.mainGraphics = PaintCanvas3.clipboardImage.getGraphics();
               }
            }

            if (width <= maxImageWidth & height <= maxImageHeight & this.headerBuffer[28] == 8) {
               if (!savingCopy) {
                  Board.clearToBackground();
               }

               PaintCanvas3.buildPalette();

               for(int entry = 0; entry < 256; ++entry) {
                  FileOps.read(bmpHandle, palette, 2 + entry * 3, 1);
                  FileOps.read(bmpHandle, palette, 1 + entry * 3, 1);
                  FileOps.read(bmpHandle, palette, entry * 3, 1);
                  FileOps.read(bmpHandle, padBuffer, 0, 1);
               }

               byte[] rowBuffer = new byte[width];
               busy = true;
               statusTitle = StringTable.getString(400);
               statusKind = StringTable.getString(369);
               progressValue = 0;
               progressMax = height - 1;
               this.refreshProgress();

               for(pixelY = 0; pixelY < height; ++pixelY) {
                  // Each row is width index bytes padded to a multiple of four, so width 10 skips
                  // 2 bytes.
                  FileOps.read(bmpHandle, rowBuffer, 0, width);
                  if (width % 4 != 0) {
                     FileOps.read(bmpHandle, padByte, 0, 4 - width % 4);
                  }

                  for(int x = 0; x < width; ++x) {
                     if (!savingCopy) {
                        // Indices are copied as they are, which keeps the file's palette order.
                        indexGrid[x][height - pixelY - 1] = rowBuffer[x];
                     } else {
                        rgbGrid[x][height - pixelY - 1] = rowBuffer[x];
                     }
                  }

                  progressValue = pixelY;
                  this.refreshProgress();
               }

               if (!savingCopy) {
                  if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
                     PaintCanvas3.cellsPerRow2 = imageWidth;
                  } else {
                     PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
                  }

                  if (imageHeight < PaintCanvas3.cellsPerCol + 1) {
                     PaintCanvas3.gridRows = imageHeight;
                  } else {
                     PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
                  }
               }
            }

            FileOps.close(bmpHandle);
            busy = false;
            if (!savingCopy) {
               PaintCanvas3.savedPath = filePath;
               PaintCanvas3.clearRequested = true;
               resetEditorState();
               CanvasHelper.backupBuffers();
            } else {
               PaintCanvas3.savedPath = filePath;
               PaintCanvas3.clearRequested = true;
               PaintCanvas3.clipW = workWidth;
               PaintCanvas3.clipH = workHeight;
               PaintCanvas3.hasClip = true;
               CanvasHelper.rebuildThumbnail();
            }

            bmpVariant = 0;
         } catch (Exception e) {
            MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(397), StringTable.getString(398), StringTable.getString(399));
         }
      }

      // 24-bit pass. Pixels are either reduced into a new palette or mapped onto the current one.
      if (handle >= 0 & header[28] == 24 & width <= maxImageWidth & height <= maxImageHeight & width != 0 & height != 0) {
         padBuffer[0] = 0;

         for(int index = 0; index < 4; ++index) {
            padByte[index] = 0;
         }

         int paddingRead = 0;

         try {
            int bmpHandle = FileOps.open(filePath);
            FileOps.read(bmpHandle, this.headerBuffer, 0, 54);
            if (!savingCopy) {
               imageWidth = width;
               imageHeight = height;
            } else {
               workWidth = width;
               workHeight = height;
               PaintCanvas3.clipW = width;
               PaintCanvas3.clipH = height;
               PaintCanvas3.clipboardImage = Image.createImage(workWidth, workHeight);
               if (!PaintCanvas3.colorByGrid) {
                  PaintCanvas3.mainGraphics = PaintCanvas3.clipboardImage.getGraphics();
               }
            }

            if (width <= maxImageWidth & height <= maxImageHeight & this.headerBuffer[28] == 24) {
               // Row length is rounded up to four bytes: width 5 gives 15, raised to (1 + 15 / 4)
               // * 4 = 16.
               int rowSize = width * 3;
               if (rowSize % 4 != 0) {
                  rowSize = (1 + width * 3 / 4) * 4;
               }

               byte[] rowBuffer = new byte[rowSize];
               busy = true;
               // Without colorPickFlag, a palette of at most 256 colours is built from the picture
               // itself. With it, each pixel is matched by CanvasHelper.rgbToColor against the
               // palette that buildPalette makes.
               if (!PaintCanvas3.colorPickFlag) {
                  statusTitle = StringTable.getString(401);
                  statusKind = StringTable.getString(402);
                  progressValue = 0;
                  progressMax = height - 1;
                  this.refreshProgress();
                  if (!savingCopy) {
                     Board.clearToBackground();
                  }

                  // reduce the colours with a growing step until they fit into 256 palette entries
                  int colorCount = 0;
                  boolean retried = false;
                  boolean overflowAfterRetry = false;

                  // Each attempt rereads the whole file with a given step. Step 1 keeps exact
                  // colours and ends at once if they fit; otherwise the step grows by 2 until a
                  // pass fits. The next attempt then tries one less than that step, and if that
                  // overflows the fitting step runs again. With a first fit at step 5, step 4 is
                  // tried, then 5 again if needed. Attempts stop after 299.
                  for(int attempt = 1; attempt < 300; attempt += 2) {
                     colorCount = 0;
                     int colorIndex = 0;
                     boolean overflow = false;
                     int step;
                     if (overflowAfterRetry) {
                        step = attempt - 4;
                     } else if (!retried) {
                        step = attempt;
                     } else {
                        step = attempt - 3;
                     }

                     for(pixelY = 0; pixelY < height; ++pixelY) {
                        FileOps.read(bmpHandle, rowBuffer, 0, rowSize);

                        for(int column = 0; column < width; ++column) {
                           // Rounds each channel to the nearest multiple of step: red 200 with
                           // step 7 gives (200 + 3) / 7 = 29, so 203. The minus one in the level
                           // and the plus one below cancel out.
                           int redLevel = (unsignedByte(rowBuffer[2 + column * 3]) + step / 2) / step - 1;
                           int greenLevel = (unsignedByte(rowBuffer[1 + column * 3]) + step / 2) / step - 1;
                           int blue = (unsignedByte(rowBuffer[column * 3]) + step / 2) / step * step;
                           int green = (greenLevel + 1) * step;
                           int red = (redLevel + 1) * step;
                           if (blue < 0) {
                              blue = 0;
                           }

                           if (green < 0) {
                              green = 0;
                           }

                           if (red < 0) {
                              red = 0;
                           }

                           // Rounding can pass 255: red 255 with step 4 gives (255 + 2) / 4 * 4 =
                           // 256, which is clamped to 255.
                           if (blue > 255) {
                              blue = 255;
                           }

                           if (green > 255) {
                              green = 255;
                           }

                           if (red > 255) {
                              red = 255;
                           }

                           boolean found = false;

                           // Linear search of the colours found so far in this pass, compared as
                           // bytes.
                           for(int entry = 0; entry < colorCount; ++entry) {
                              if ((byte)blue == palette[2 + entry * 3] & (byte)green == palette[1 + entry * 3] & (byte)red == palette[entry * 3]) {
                                 found = true;
                                 colorIndex = entry;
                                 break;
                              }
                           }

                           if (!found) {
                              // A new colour takes the next slot. A 257th colour sets overflow
                              // instead, which ends both loops and fails the pass.
                              if (colorCount < 256) {
                                 palette[2 + colorCount * 3] = (byte)blue;
                                 palette[1 + colorCount * 3] = (byte)green;
                                 palette[colorCount * 3] = (byte)red;
                                 colorIndex = colorCount;
                                 ++colorCount;
                              } else {
                                 overflow = true;
                              }
                           }

                           if (overflow) {
                              break;
                           }

                           // Rows are again bottom up, written into the main or the copy grid.
                           if (!savingCopy) {
                              indexGrid[column][height - pixelY - 1] = (byte)colorIndex;
                           } else {
                              rgbGrid[column][height - pixelY - 1] = (byte)colorIndex;
                           }
                        }

                        if (overflow) {
                           break;
                        }

                        // Shows the current step minus one, out of 255, as the stage of the
                        // reduction.
                        statusKind = StringTable.getString(403) + Integer.toString(step - 1) + "/255";
                        progressValue = pixelY;
                        this.refreshProgress();
                     }

                     // Rewinds to the first pixel row for the next attempt, taking the pixels to
                     // start right after the 54-byte header.
                     FileOps.seek(bmpHandle, 54);
                     // A fitting pass ends the loop if it was already a retry or used exact
                     // colours; otherwise one finer step is tried next.
                     if (!overflow) {
                        if (retried | step == 1) {
                           break;
                        }

                        retried = true;
                     } else if (retried) {
                        overflowAfterRetry = true;
                     }
                  }

                  // Slots past the colours found are zeroed, so no colours from earlier, larger
                  // passes remain.
                  for(int entry = colorCount; entry < 256; ++entry) {
                     palette[2 + entry * 3] = 0;
                     palette[1 + entry * 3] = 0;
                     palette[entry * 3] = 0;
                  }
               } else {
                  statusTitle = StringTable.getString(401);
                  statusKind = StringTable.getString(369);
                  progressValue = 0;
                  progressMax = height - 1;
                  this.refreshProgress();
                  if (!savingCopy) {
                     Board.clearToBackground();
                  }

                  PaintCanvas3.buildPalette();

                  for(pixelY = 0; pixelY < height; ++pixelY) {
                     FileOps.read(bmpHandle, rowBuffer, 0, rowSize);

                     for(int column = 0; column < width; ++column) {
                        if (!savingCopy) {
                           // Channels are passed as red, green, blue from the file's blue-first
                           // triple.
                           indexGrid[column][height - pixelY - 1] = (byte)CanvasHelper.rgbToColor(rowBuffer[2 + column * 3], rowBuffer[1 + column * 3], rowBuffer[column * 3]);
                        } else {
                           rgbGrid[column][height - pixelY - 1] = (byte)CanvasHelper.rgbToColor(rowBuffer[2 + column * 3], rowBuffer[1 + column * 3], rowBuffer[column * 3]);
                        }
                     }

                     progressValue = pixelY;
                     this.refreshProgress();
                  }
               }

               if (!savingCopy) {
                  if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
                     PaintCanvas3.cellsPerRow2 = imageWidth;
                  } else {
                     PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
                  }

                  if (imageHeight < PaintCanvas3.cellsPerCol + 1) {
                     PaintCanvas3.gridRows = imageHeight;
                  } else {
                     PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
                  }
               }
            }

            FileOps.close(bmpHandle);
            busy = false;
            if (!savingCopy) {
               PaintCanvas3.savedPath = filePath;
               PaintCanvas3.clearRequested = true;
               resetEditorState();
               CanvasHelper.backupBuffers();
            } else {
               PaintCanvas3.savedPath = filePath;
               PaintCanvas3.clearRequested = true;
               PaintCanvas3.clipW = workWidth;
               PaintCanvas3.clipH = workHeight;
               PaintCanvas3.hasClip = true;
               CanvasHelper.rebuildThumbnail();
            }

            // After a 24-bit load, a later BMP save writes 8 bits.
            bmpVariant = 0;
         } catch (Exception e) {
            MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(397), StringTable.getString(398), StringTable.getString(399));
         }
      }

      busy = false;
   }

   /**
    * Loads the headerless packed format that saveRleFile writes. It has two zero bytes, width and
    * height as 7-bit groups, then one bit per pixel, with rows top first and no padding. Only
    * clear bits are drawn, with index 0; set bits keep the background clearToBackground leaves.
    */
   public void loadRleFile() {
      new FileOps();
      byte[] buffer = new byte[62];

      for(int index = 0; index < 62; ++index) {
         buffer[index] = 0;
      }

      String text = "";
      boolean fileExists = false;

      try {
         fileExists = FileOps.exists(filePath) >= 0;
      } catch (Exception e) {
         ;
      }

      if (!fileExists) {
         MessageBox.show(display, MessageBox.errorType, StringTable.getString(362), StringTable.getString(363), StringTable.getString(364), StringTable.getString(365), StringTable.getString(366), StringTable.getString(367));
      } else {
         try {
            int handle = FileOps.open(filePath);
            FileOps.seek(handle, 0);
            FileOps.read(handle, buffer, 0, 2);
            // The two leading bytes must be zero; otherwise the file is refused.
            if (buffer[0] != 0 | buffer[1] != 0) {
               MessageBox.show(display, MessageBox.errorType, StringTable.getString(388), StringTable.getString(389), StringTable.getString(390), StringTable.getString(405), StringTable.getString(392), StringTable.getString(393));
               FileOps.close(handle);
               busy = false;
               return;
            }

            // width and height are stored as 7-bit groups, high bit means another byte follows
            int previousWidth = imageWidth;
            int previousHeight = imageHeight;
            // Example: bytes 0x82 then 0x2C. The first gives 2 with its high bit set, so 2 << 7 =
            // 256 plus 44 gives width 300. The previous size is kept above so that it can be
            // restored if the new one is refused.
            FileOps.read(handle, buffer, 0, 1);
            imageWidth = buffer[0] & 127;

            while((buffer[0] & 128) != 0) {
               imageWidth <<= 7;
               FileOps.read(handle, buffer, 0, 1);
               imageWidth += unsignedByte(buffer[0] & 127);
            }

            FileOps.read(handle, buffer, 0, 1);
            imageHeight = buffer[0] & 127;

            while((buffer[0] & 128) != 0) {
               imageHeight <<= 7;
               FileOps.read(handle, buffer, 0, 1);
               imageHeight += unsignedByte(buffer[0] & 127);
            }

            // A row takes (width - 1) / 8 + 1 bytes with no padding; width 20 takes 3.
            if (imageWidth <= maxImageWidth & imageHeight <= maxImageHeight) {
               byte[] rowBuffer = new byte[(imageWidth - 1) / 8 + 1];
               Board.clearToBackground();
               PaintCanvas3.buildPalette();
               busy = true;
               statusTitle = StringTable.getString(404);
               statusKind = StringTable.getString(369);
               progressValue = 0;
               progressMax = imageHeight - 1;
               this.refreshProgress();

               // Rows are stored top first here, unlike BMP, so pixelY is the grid row itself.
               for(pixelY = 0; pixelY < imageHeight; ++pixelY) {
                  FileOps.read(handle, rowBuffer, 0, (imageWidth - 1) / 8 + 1);

                  for(int x = 0; x < imageWidth; ++x) {
                     if ((rowBuffer[x / 8] & intPow(2, 7 - x % 8)) == 0) {
                        indexGrid[x][pixelY] = 0;
                     }
                  }

                  progressValue = pixelY;
                  this.refreshProgress();
               }

               if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
                  PaintCanvas3.cellsPerRow2 = imageWidth;
               } else {
                  PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
               }

               if (imageHeight < PaintCanvas3.cellsPerCol + 1) {
                  PaintCanvas3.gridRows = imageHeight;
               } else {
                  PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
               }

               busy = false;
               if (bmpVariant == 0) {
                  bmpVariant = 1;
               }

               // This format records its path in PaintCanvas3.pendingPath rather than savedPath.
               PaintCanvas3.pendingPath = filePath;
               PaintCanvas3.clearRequested = true;
               resetEditorState();
               CanvasHelper.backupBuffers();
            } else if (imageWidth > maxImageWidth | imageHeight > maxImageHeight) {
               imageWidth = previousWidth;
               imageHeight = previousHeight;
               MessageBox.show(display, MessageBox.errorType, StringTable.getString(370), StringTable.getString(371), StringTable.getString(372), StringTable.getString(373), StringTable.getString(374) + Integer.toString(maxImageWidth) + "\u0445" + Integer.toString(maxImageHeight), StringTable.getString(375));
            }

            FileOps.close(handle);
            busy = false;
         } catch (Exception e) {
            MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(397), StringTable.getString(398), StringTable.getString(399));
         }
      }

      busy = false;
   }

   /**
    * Loads a 1-bit BMP of exactly 16x64 into a 32x32 picture. Display rows 0..31 of the file fill
    * columns 0..15 and rows 32..63 fill columns 16..31. Only pixels whose flag ends up set are
    * drawn, with index 0.
    */
   public void loadMonochromeBitmap() {
      new FileOps();
      String text = "";
      boolean fileExists = false;

      try {
         fileExists = FileOps.exists(filePath) >= 0;
      } catch (Exception e) {
         ;
      }

      if (!fileExists) {
         MessageBox.show(display, MessageBox.errorType, StringTable.getString(362), StringTable.getString(363), StringTable.getString(364), StringTable.getString(365), StringTable.getString(366), StringTable.getString(367));
      } else {
         try {
            int handle = FileOps.open(filePath);
            byte[] header = new byte[62];
            FileOps.seek(handle, 0);
            FileOps.read(handle, header, 0, 62);
            // Accepts only the BMP signature, depth 1, and the low bytes 16 and 64 in the width
            // and height fields.
            if (header[0] == 66 & header[1] == 77 & header[28] == 1 & header[18] == 16 & header[22] == 64) {
               // Only dark pixels are written below, so the picture, its palette and the dark map
               // start empty, as the WBMP import's and the 16x64 export's do.
               Board.clearToBackground();
               PaintCanvas3.buildPalette();

               // keyFlags gets one flag per bit of the 256 data bytes, 2048 in all.
               for(int index = 0; index < 2049; ++index) {
                  PaintCanvas3.keyFlags[index] = false;
               }

               // 16 pixels fit in 2 bytes, padded to 4, so 64 rows take 256 bytes.
               byte[] bits = new byte[256];
               FileOps.seek(handle, 62);
               FileOps.read(handle, bits, 0, 256);
               rowStride = 256;

               // Bit k of this byte, most significant first, is file bit b = index * 8 + k, stored
               // at 2047 - b and true when the bit is clear. File rows run bottom up with 32 bits
               // each, so this leaves keyFlags[row * 32 + 31 - column] for display row row and
               // column column.
               for(int index = 0; index <= 255; ++index) {
                  if ((bits[index] & 128) == 0) {
                     PaintCanvas3.keyFlags[rowStride * 8 - 1 - (index * 8 + 0)] = true;
                  }

                  if ((bits[index] & 64) == 0) {
                     PaintCanvas3.keyFlags[rowStride * 8 - 1 - (index * 8 + 1)] = true;
                  }

                  if ((bits[index] & 32) == 0) {
                     PaintCanvas3.keyFlags[rowStride * 8 - 1 - (index * 8 + 2)] = true;
                  }

                  if ((bits[index] & 16) == 0) {
                     PaintCanvas3.keyFlags[rowStride * 8 - 1 - (index * 8 + 3)] = true;
                  }

                  if ((bits[index] & 8) == 0) {
                     PaintCanvas3.keyFlags[rowStride * 8 - 1 - (index * 8 + 4)] = true;
                  }

                  if ((bits[index] & 4) == 0) {
                     PaintCanvas3.keyFlags[rowStride * 8 - 1 - (index * 8 + 5)] = true;
                  }

                  if ((bits[index] & 2) == 0) {
                     PaintCanvas3.keyFlags[rowStride * 8 - 1 - (index * 8 + 6)] = true;
                  }

                  if ((bits[index] & 1) == 0) {
                     PaintCanvas3.keyFlags[rowStride * 8 - 1 - (index * 8 + 7)] = true;
                  }
               }

               FileOps.close(handle);
               // When palette entry 0 is white and entry 1 black, a clear bit meant white, so all
               // flags are flipped to mark the dark pixels instead.
               if (header[54] == -1 & header[55] == -1 & header[56] == -1 & header[57] == 0 & header[58] == 0 & header[59] == 0 & header[60] == 0 & header[61] == 0) {
                  for(int index = 0; index < 2049; ++index) {
                     PaintCanvas3.keyFlags[index] = !PaintCanvas3.keyFlags[index];
                  }
               }

               // the 16x64 file holds two 16x32 halves placed side by side
               for(int column = 16; column < 32; ++column) {
                  for(pixelY = 0; pixelY < 32; ++pixelY) {
                     // Display row pixelY at column column - 16 goes to the left half, and display
                     // row pixelY + 32 goes to column column of the right half. For example, file
                     // row 40 from the top, column 3, lands at grid [19][8].
                     if (PaintCanvas3.keyFlags[pixelY * 32 + 31 - (column - 16)]) {
                        indexGrid[column - 16][pixelY] = 0;
                     }

                     if (PaintCanvas3.keyFlags[(pixelY + 32) * 32 + 31 - (column - 16)]) {
                        indexGrid[column][pixelY] = 0;
                     }
                  }
               }

               if (bmpVariant == 0) {
                  bmpVariant = 1;
               }

               // The picture becomes 32x32, and its path is kept in PaintCanvas3.monoBitmapPath.
               PaintCanvas3.monoBitmapPath = filePath;
               imageHeight = 32;
               imageWidth = 32;
               PaintCanvas3.clearRequested = true;
               resetEditorState();
               CanvasHelper.backupBuffers();
            } else {
               // Each failed condition shows its own message.
               if (header[0] != 66 | header[1] != 77) {
                  MessageBox.show(display, MessageBox.errorType, StringTable.getString(388), StringTable.getString(389), StringTable.getString(390), StringTable.getString(391), StringTable.getString(392), StringTable.getString(393));
               }

               if (unsignedByte(header[18]) != 16 | unsignedByte(header[22]) != 64) {
                  MessageBox.show(display, MessageBox.errorType, StringTable.getString(406), StringTable.getString(407), StringTable.getString(408), StringTable.getString(409), StringTable.getString(410), StringTable.getString(411));
               }

               if (header[18] == 0 | header[22] == 0) {
                  MessageBox.show(display, MessageBox.errorType, StringTable.getString(376), StringTable.getString(377), StringTable.getString(378), StringTable.getString(379), StringTable.getString(380), StringTable.getString(381));
               }

               if (header[28] != 1) {
                  MessageBox.show(display, MessageBox.errorType, StringTable.getString(412), StringTable.getString(413), StringTable.getString(414), StringTable.getString(415), StringTable.getString(416), StringTable.getString(417));
               }
            }
         } catch (Exception e) {
            MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(397), StringTable.getString(398), StringTable.getString(399));
         }
      }

   }

   /**
    * Writes the main picture, or the copy with exportingCopy, as a BMP. bmpVariant above 0 gives 1
    * bit per pixel, and 0 gives 8 bits with the full palette. Rows go out bottom up and padded to
    * four bytes; an existing file is deleted first.
    */
   public void saveBmpFile() {
      new FileOps();
      int counter = 0;

      for(int index = 0; index < this.headerBuffer.length; ++index) {
         this.headerBuffer[index] = 0;
      }

      int width;
      int height;
      if (!exportingCopy) {
         width = imageWidth;
         height = imageHeight;
      } else {
         width = workWidth;
         height = workHeight;
      }

      // 1-bit header. Width 20 and height 10 give 4 bytes per row and 40 data bytes, so fileSize
      // is 40 + 54 + 8 = 102, the 8 being the two palette entries.
      if (bmpVariant > 0) {
         rowStride = 1 + (width - 1) / 8;
         if (rowStride % 4 != 0) {
            rowStride += 4 - rowStride % 4;
         }

         rowStride *= height;
         fileSize = rowStride + 54 + 8;
         this.headerBuffer[0] = 66;
         this.headerBuffer[1] = 77;
         this.headerBuffer[2] = (byte)(fileSize & 255);
         this.headerBuffer[3] = (byte)(fileSize >> 8 & 255);
         this.headerBuffer[4] = (byte)(fileSize >> 16 & 255);
         this.headerBuffer[5] = (byte)(fileSize >> 24 & 255);
         // Byte 10 is the pixel data offset, 62; byte 14 the info header size, 40; byte 26 the
         // plane count, and byte 28 the depth.
         this.headerBuffer[10] = 62;
         this.headerBuffer[14] = 40;
         this.headerBuffer[18] = (byte)(width & 255);
         this.headerBuffer[19] = (byte)(width >> 8 & 255);
         this.headerBuffer[20] = (byte)(width >> 16 & 255);
         this.headerBuffer[21] = (byte)(width >> 24 & 255);
         this.headerBuffer[22] = (byte)(height & 255);
         this.headerBuffer[23] = (byte)(height >> 8 & 255);
         this.headerBuffer[24] = (byte)(height >> 16 & 255);
         this.headerBuffer[25] = (byte)(height >> 24 & 255);
         this.headerBuffer[26] = 1;
         this.headerBuffer[28] = 1;
         // Bytes 34..37 hold the pixel data size, here the total in rowStride.
         this.headerBuffer[34] = (byte)(rowStride & 255);
         this.headerBuffer[35] = (byte)(rowStride >> 8 & 255);
         this.headerBuffer[36] = (byte)(rowStride >> 16 & 255);
         this.headerBuffer[37] = (byte)(rowStride >> 24 & 255);
         // Palette entry 0 (bytes 54..57) stays black and entry 1 becomes white, so a set bit
         // means white.
         this.headerBuffer[58] = -1;
         this.headerBuffer[59] = -1;
         this.headerBuffer[60] = -1;
         int marker = 1;
         String text = "";

         try {
            if (FileOps.exists(filePath) >= 0) {
               FileOps.delete(filePath);
            }

            int handle = FileOps.open(filePath);
            FileOps.write(handle, this.headerBuffer, 0, 62);
            // Same padded row length that rowStride held before it was multiplied by height.
            int packedBytes = 1 + (width - 1) / 8;
            int rowSize = packedBytes;
            if (packedBytes % 4 != 0) {
               rowSize = rowSize + 4 - packedBytes % 4;
            }

            byte[] rowBuffer = new byte[rowSize];
            busy = true;
            // Variants 1 and 2 get different titles; any other value keeps the previous title.
            if (bmpVariant == 1) {
               statusTitle = StringTable.getString(418);
            }

            if (bmpVariant == 2) {
               statusTitle = StringTable.getString(419);
            }

            statusKind = StringTable.getString(420);
            progressValue = 0;
            progressMax = height - 1;
            this.refreshProgress();

            for(int row = 0; row < height; ++row) {
               int bits = 0;

               for(int index = 0; index < rowBuffer.length; ++index) {
                  rowBuffer[index] = 0;
               }

               for(int x = 0; x < width; ++x) {
                  if (!exportingCopy) {
                     // A pixel sets its bit when its colour after paletteToRgb is not 0, so every
                     // non-black colour is written as white.
                     if (paletteToRgb(indexGrid[x][height - row - 1]) != 0) {
                        bits += intPow(2, 7 - x % 8);
                     }
                  } else if (paletteToRgb(rgbGrid[x][height - row - 1]) != 0) {
                     bits += intPow(2, 7 - x % 8);
                  }

                  // A byte is stored after every eighth pixel and after the last. Width 10 stores
                  // byte 0 at x = 7 and byte 1 at x = 9, holding pixels 8 and 9 in bits 128 and
                  // 64.
                  if ((x + 1) % 8 == 0 | x == width - 1) {
                     rowBuffer[x / 8] = (byte)bits;
                     bits = 0;
                  }
               }

               FileOps.write(handle, rowBuffer, 0, rowSize);
               progressValue = row;
               this.refreshProgress();
            }

            busy = false;
            FileOps.close(handle);
            lastSavedPath = filePath;
         } catch (Exception e) {
            MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(421), StringTable.getString(398), StringTable.getString(399));
         }
      }

      if (bmpVariant == 0) {
         // 8-bit header. Width 10 and height 3 give (10 + 2) * 3 = 36 data bytes and fileSize 36 +
         // 54 + 1024. Bytes 10 and 11 give the data offset 54 + 4 * 256 = 1078.
         rowStride = (width + (4 - width % 4) % 4) * height;
         fileSize = rowStride + 54 + 1024;
         this.headerBuffer[0] = 66;
         this.headerBuffer[1] = 77;
         this.headerBuffer[2] = (byte)(fileSize & 255);
         this.headerBuffer[3] = (byte)(fileSize >> 8 & 255);
         this.headerBuffer[4] = (byte)(fileSize >> 16 & 255);
         this.headerBuffer[5] = (byte)(fileSize >> 24 & 255);
         this.headerBuffer[10] = 54;
         this.headerBuffer[11] = 4;
         this.headerBuffer[14] = 40;
         this.headerBuffer[18] = (byte)(width & 255);
         this.headerBuffer[19] = (byte)(width >> 8 & 255);
         this.headerBuffer[20] = (byte)(width >> 16 & 255);
         this.headerBuffer[21] = (byte)(width >> 24 & 255);
         this.headerBuffer[22] = (byte)(height & 255);
         this.headerBuffer[23] = (byte)(height >> 8 & 255);
         this.headerBuffer[24] = (byte)(height >> 16 & 255);
         this.headerBuffer[25] = (byte)(height >> 24 & 255);
         this.headerBuffer[26] = 1;
         this.headerBuffer[28] = 8;
         this.headerBuffer[34] = (byte)(rowStride & 255);
         this.headerBuffer[35] = (byte)(rowStride >> 8 & 255);
         this.headerBuffer[36] = (byte)(rowStride >> 16 & 255);
         this.headerBuffer[37] = (byte)(rowStride >> 24 & 255);
         String text = "";
         padBuffer[0] = 0;

         for(int index = 0; index < 4; ++index) {
            padByte[index] = 0;
         }

         int paddingWritten = 0;

         try {
            if (FileOps.exists(filePath) >= 0) {
               FileOps.delete(filePath);
            }

            int handle = FileOps.open(filePath);
            FileOps.write(handle, this.headerBuffer, 0, 54);
            byte[] paletteBuffer = new byte[1024];

            // Each palette entry goes out as blue, green, red, 0.
            for(int entry = 0; entry < 256; ++entry) {
               paletteBuffer[entry * 4] = palette[2 + entry * 3];
               paletteBuffer[1 + entry * 4] = palette[1 + entry * 3];
               paletteBuffer[2 + entry * 4] = palette[entry * 3];
               paletteBuffer[3 + entry * 4] = 0;
            }

            FileOps.write(handle, paletteBuffer, 0, 1024);
            Object released = null;
            int rowSize = width;
            if (width % 4 != 0) {
               rowSize = rowSize + 4 - width % 4;
            }

            byte[] rowBuffer = new byte[rowSize];
            busy = true;
            statusTitle = StringTable.getString(400);
            statusKind = StringTable.getString(420);
            progressValue = 0;
            progressMax = height - 1;
            this.refreshProgress();

            for(int row = 0; row < height; ++row) {
               for(int index = 0; index < rowSize; ++index) {
                  rowBuffer[index] = 0;
               }

               // Index bytes are copied as they are; the padding bytes were zeroed just before.
               for(int x = 0; x < width; ++x) {
                  if (!exportingCopy) {
                     rowBuffer[x] = indexGrid[x][height - row - 1];
                  } else {
                     rowBuffer[x] = rgbGrid[x][height - row - 1];
                  }
               }

               FileOps.write(handle, rowBuffer, 0, rowSize);
               progressValue = row;
               this.refreshProgress();
            }

            busy = false;
            FileOps.close(handle);
            lastSavedPath = filePath;
         } catch (Exception e) {
            MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(421), StringTable.getString(398), StringTable.getString(399));
         }
      }

      busy = false;
   }

   /**
    * Writes the main or the copy picture as a 24-bit BMP. Each pixel is read through readPixel or
    * readPixelAlt and split with redOf, greenOf and blueOf, so the same code serves grid and
    * direct-colour mode.
    */
   public void saveBmp24File() {
      new FileOps();
      int counter = 0;

      for(int index = 0; index < this.headerBuffer.length; ++index) {
         this.headerBuffer[index] = 0;
      }

      int width;
      int height;
      if (!exportingCopy) {
         width = imageWidth;
         height = imageHeight;
      } else {
         width = workWidth;
         height = workHeight;
      }

      // Row length rounded up to four bytes as in the 24-bit reader; width 5 gives 16.
      int rowSize = width * 3;
      if (rowSize % 4 != 0) {
         rowSize = (1 + width * 3 / 4) * 4;
      }

      rowStride = rowSize * height;
      // fileSize is the data plus the 54-byte header, since this depth has no palette.
      fileSize = rowStride + 54;
      this.headerBuffer[0] = 66;
      this.headerBuffer[1] = 77;
      this.headerBuffer[2] = (byte)(fileSize & 255);
      this.headerBuffer[3] = (byte)(fileSize >> 8 & 255);
      this.headerBuffer[4] = (byte)(fileSize >> 16 & 255);
      this.headerBuffer[5] = (byte)(fileSize >> 24 & 255);
      this.headerBuffer[10] = 54;
      this.headerBuffer[14] = 40;
      this.headerBuffer[18] = (byte)(width & 255);
      this.headerBuffer[19] = (byte)(width >> 8 & 255);
      this.headerBuffer[20] = (byte)(width >> 16 & 255);
      this.headerBuffer[21] = (byte)(width >> 24 & 255);
      this.headerBuffer[22] = (byte)(height & 255);
      this.headerBuffer[23] = (byte)(height >> 8 & 255);
      this.headerBuffer[24] = (byte)(height >> 16 & 255);
      this.headerBuffer[25] = (byte)(height >> 24 & 255);
      this.headerBuffer[26] = 1;
      this.headerBuffer[28] = 24;
      this.headerBuffer[34] = (byte)(rowStride & 255);
      this.headerBuffer[35] = (byte)(rowStride >> 8 & 255);
      this.headerBuffer[36] = (byte)(rowStride >> 16 & 255);
      this.headerBuffer[37] = (byte)(rowStride >> 24 & 255);
      String text = "";
      padBuffer[0] = 0;

      for(int index = 0; index < 4; ++index) {
         padByte[index] = 0;
      }

      int paddingWritten = 0;

      try {
         if (FileOps.exists(filePath) >= 0) {
            FileOps.delete(filePath);
         }

         int handle = FileOps.open(filePath);
         FileOps.write(handle, this.headerBuffer, 0, 54);
         byte[] rowBuffer = new byte[rowSize];
         busy = true;
         statusTitle = StringTable.getString(401);
         statusKind = StringTable.getString(420);
         progressValue = 0;
         progressMax = height - 1;
         this.refreshProgress();

         for(int row = 0; row < height; ++row) {
            for(int index = 0; index < rowSize; ++index) {
               rowBuffer[index] = 0;
            }

            for(int x = 0; x < width; ++x) {
               if (!exportingCopy) {
                  // Written in blue, green, red order. Each pixel is read three times, once per
                  // channel.
                  rowBuffer[2 + x * 3] = (byte)redOf(this.readPixel(x, height - row - 1));
                  rowBuffer[1 + x * 3] = (byte)greenOf(this.readPixel(x, height - row - 1));
                  rowBuffer[x * 3] = (byte)blueOf(this.readPixel(x, height - row - 1));
               } else {
                  rowBuffer[2 + x * 3] = (byte)redOf(this.readPixelAlt(x, height - row - 1));
                  rowBuffer[1 + x * 3] = (byte)greenOf(this.readPixelAlt(x, height - row - 1));
                  rowBuffer[x * 3] = (byte)blueOf(this.readPixelAlt(x, height - row - 1));
               }
            }

            FileOps.write(handle, rowBuffer, 0, rowSize);
            progressValue = row;
            this.refreshProgress();
         }

         busy = false;
         FileOps.close(handle);
         lastSavedPath = filePath;
      } catch (Exception e) {
         MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(421), StringTable.getString(398), StringTable.getString(399));
      }

      busy = false;
   }

   /**
    * Writes columns 0..15 and 16..31 of the 32x32 picture as the top and bottom halves of a 16x64
    * 1-bit BMP, the inverse of loadMonochromeBitmap. The 62-byte header and 256 data bytes are
    * built in headerBuffer and written in one go, 318 bytes.
    */
   public void saveMonoBitmap() {
      new FileOps();
      int counter = 0;
      this.headerBuffer[0] = 66;
      this.headerBuffer[1] = 77;
      // Bytes 2 and 3 give the file size 62 + 256 = 318, byte 35 gives the data size 256, and
      // bytes 18 and 22 give the size 16x64.
      this.headerBuffer[2] = 62;
      this.headerBuffer[3] = 1;
      this.headerBuffer[10] = 62;
      this.headerBuffer[14] = 40;
      this.headerBuffer[18] = 16;
      this.headerBuffer[22] = 64;
      this.headerBuffer[26] = 1;
      this.headerBuffer[28] = 1;
      this.headerBuffer[35] = 1;
      // Palette entry 1 becomes white; entry 0 stays black.
      this.headerBuffer[58] = -1;
      this.headerBuffer[59] = -1;
      this.headerBuffer[60] = -1;
      // imageHeight is set to 64 only so that the packing loop below covers 4 * 64 = 256 bytes; it
      // goes back to 32 afterwards.
      imageHeight = 64;

      for(int index = 0; index < 2049; ++index) {
         PaintCanvas3.keyFlags[index] = false;
      }

      // the two 16x32 halves are stacked into a single 16x64 bitmap
      for(int column = 16; column < 32; ++column) {
         for(int row = 0; row < 32; ++row) {
            // Flags are true for black pixels (colour 0), in the same row * 32 + 31 - column
            // layout that the loader uses.
            PaintCanvas3.keyFlags[row * 32 + 31 - (column - 16)] = paletteToRgb(indexGrid[column - 16][row]) == 0;
            PaintCanvas3.keyFlags[(row + 32) * 32 + 31 - (column - 16)] = paletteToRgb(indexGrid[column][row]) == 0;
         }
      }

      // Each byte gathers eight flags read back from 2047 - (index * 8 + k), the reverse of the
      // loader, and sets a bit when the pixel is not black. Flag slots that no pixel writes, the
      // row padding, stay false and come out as 1 bits.
      for(int index = 0; index <= 4 * imageHeight - 1; ++index) {
         int bits = 0;
         if (!PaintCanvas3.keyFlags[4 * imageHeight * 8 - 1 - index * 8]) {
            bits += 128;
         }

         if (!PaintCanvas3.keyFlags[4 * imageHeight * 8 - 1 - (index * 8 + 1)]) {
            bits += 64;
         }

         if (!PaintCanvas3.keyFlags[4 * imageHeight * 8 - 1 - (index * 8 + 2)]) {
            bits += 32;
         }

         if (!PaintCanvas3.keyFlags[4 * imageHeight * 8 - 1 - (index * 8 + 3)]) {
            bits += 16;
         }

         if (!PaintCanvas3.keyFlags[4 * imageHeight * 8 - 1 - (index * 8 + 4)]) {
            bits += 8;
         }

         if (!PaintCanvas3.keyFlags[4 * imageHeight * 8 - 1 - (index * 8 + 5)]) {
            bits += 4;
         }

         if (!PaintCanvas3.keyFlags[4 * imageHeight * 8 - 1 - (index * 8 + 6)]) {
            bits += 2;
         }

         if (!PaintCanvas3.keyFlags[4 * imageHeight * 8 - 1 - (index * 8 + 7)]) {
            ++bits;
         }

         // Values above 127 are moved into byte range before Byte.parseByte: 200 becomes -56,
         // which has the same bit pattern.
         if (bits > 127) {
            bits -= 256;
         }

         byte packed = Byte.parseByte(Integer.toString(bits));
         this.headerBuffer[62 + index] = packed;
      }

      // Back to the 32-pixel height of the picture.
      imageHeight = 32;
      int marker = 1;
      String text = "";

      try {
         if (FileOps.exists(filePath) >= 0) {
            FileOps.delete(filePath);
         }

         int handle = FileOps.open(filePath);
         FileOps.write(handle, this.headerBuffer, 0, 318);
         FileOps.close(handle);
         PaintCanvas3.monoBitmapPath = filePath;
      } catch (Exception e) {
         MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(421), StringTable.getString(398), StringTable.getString(399));
      }

   }

   /**
    * Writes the packed format that loadRleFile reads. It has two zero bytes, width and height in
    * 7-bit groups, then one bit per pixel with rows top first and no padding; a bit is set when
    * the pixel's colour is not 0.
    */
   public void saveRleFile() {
      new FileOps();
      int counter = 0;
      String text = "";

      try {
         if (FileOps.exists(filePath) >= 0) {
            FileOps.delete(filePath);
         }

         int handle = FileOps.open(filePath);
         this.headerBuffer[0] = 0;
         this.headerBuffer[1] = 0;
         FileOps.write(handle, this.headerBuffer, 0, 2);
         int firstUnused = 0;
         int secondUnused = 0;
         int thirdUnused = 0;
         int width = imageWidth;
         int height = imageHeight;
         // width and height are written as 7-bit groups, high bit set on all but the last byte
         if (width >> 14 != 0) {
            this.headerBuffer[0] = (byte)(width >> 14 & 127 | 128);
            FileOps.write(handle, this.headerBuffer, 0, 1);
            this.headerBuffer[0] = (byte)(width >> 7 & 127 | 128);
            FileOps.write(handle, this.headerBuffer, 0, 1);
            this.headerBuffer[0] = (byte)(width & 127);
            FileOps.write(handle, this.headerBuffer, 0, 1);
         } else if (width >> 7 != 0) {
            this.headerBuffer[0] = (byte)(width >> 7 & 127 | 128);
            FileOps.write(handle, this.headerBuffer, 0, 1);
            this.headerBuffer[0] = (byte)(width & 127);
            FileOps.write(handle, this.headerBuffer, 0, 1);
         } else {
            this.headerBuffer[0] = (byte)(width & 127);
            FileOps.write(handle, this.headerBuffer, 0, 1);
         }

         // Height uses the same encoding.
         if (height >> 14 != 0) {
            this.headerBuffer[0] = (byte)(height >> 14 & 127 | 128);
            FileOps.write(handle, this.headerBuffer, 0, 1);
            this.headerBuffer[0] = (byte)(height >> 7 & 127 | 128);
            FileOps.write(handle, this.headerBuffer, 0, 1);
            this.headerBuffer[0] = (byte)(height & 127);
            FileOps.write(handle, this.headerBuffer, 0, 1);
         } else if (height >> 7 != 0) {
            this.headerBuffer[0] = (byte)(height >> 7 & 127 | 128);
            FileOps.write(handle, this.headerBuffer, 0, 1);
            this.headerBuffer[0] = (byte)(height & 127);
            FileOps.write(handle, this.headerBuffer, 0, 1);
         } else {
            this.headerBuffer[0] = (byte)(height & 127);
            FileOps.write(handle, this.headerBuffer, 0, 1);
         }

         // (imageWidth - 1) / 8 + 1 bytes per row; width 20 gives 3.
         int rowSize = 1 + (imageWidth - 1) / 8;
         busy = true;
         statusTitle = StringTable.getString(404);
         statusKind = StringTable.getString(420);
         progressValue = 0;
         progressMax = imageHeight - 1;
         this.refreshProgress();
         byte[] rowBuffer = new byte[(imageWidth - 1) / 8 + 1];

         for(int row = 0; row < imageHeight; ++row) {
            int bits = 0;

            for(int index = 0; index < (imageWidth - 1) / 8 + 1; ++index) {
               rowBuffer[index] = 0;
            }

            for(int x = 0; x < imageWidth; ++x) {
               if (paletteToRgb(indexGrid[x][row]) != 0) {
                  bits += intPow(2, 7 - x % 8);
               }

               // Flushes a byte every eight pixels and at the row's end, as saveBmpFile does.
               if ((x + 1) % 8 == 0 | x == imageWidth - 1) {
                  rowBuffer[x / 8] = (byte)bits;
                  bits = 0;
               }
            }

            FileOps.write(handle, rowBuffer, 0, rowSize);
            progressValue = row;
            this.refreshProgress();
         }

         FileOps.close(handle);
         busy = false;
         PaintCanvas3.pendingPath = filePath;
      } catch (Exception e) {
         MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(421), StringTable.getString(398), StringTable.getString(399));
      }

      busy = false;
   }

   /**
    * Reads one GIF data sub-block: a length byte, kept in blockLength, then that many bytes into
    * lzwBlock. FileOps.read may return fewer bytes, so it loops until the block is full or read
    * returns -1. Returns the byte count; 0 means the empty terminator block. An exception ends the
    * read with what was gathered so far.
    */
   protected int readDataBlock(FileOps files, int handle) {
      blockLength = unsignedByte(this.readUnsignedByte(files, handle));
      int total = 0;
      if (blockLength > 0) {
         try {
            int unusedCount = 0;

            int count;
            for(; total < blockLength; total += count) {
               count = FileOps.read(handle, lzwBlock, total, blockLength - total);
               if (count == -1) {
                  return total;
               }
            }

            return total;
         } catch (Exception e) {
            ;
         }
      }

      return total;
   }

   // reorders the rows of an interlaced GIF into display order
   static void deinterlace() {
      // Works on a copy held in undoGrid, because rows are overwritten in place. Source rows come
      // in stream order. Targets follow the four GIF passes: every 8th row from 0, every 8th from
      // 4, every 4th from 2, then every 2nd from 1. For height 10 the rows filled are 0, 8, 4, 2,
      // 6, 1, 3, 5, 7, 9.
      undoGrid = new byte[indexGrid.length][indexGrid[0].length];

      for(int column = 0; column < indexGrid.length; ++column) {
         System.arraycopy(indexGrid[column], 0, undoGrid[column], 0, indexGrid[column].length);
      }

      int pass = 1;
      int step = 8;
      int targetRow = 0;

      for(int sourceIndex = 0; sourceIndex < imageHeight; ++sourceIndex) {
         int sourceRow = sourceIndex;
         // This is a loop rather than an if, because a pass can have no rows in a short picture.
         // With height 3, after row 0 the target 8 skips pass 2 (row 4) and pass 3 starts at row
         // 2.
         while (targetRow >= imageHeight) {
            switch(++pass) {
            case 2:
               // Pass 2 keeps the step of 8.
               targetRow = 4;
               break;
            case 3:
               targetRow = 2;
               step = 4;
               break;
            case 4:
               targetRow = 1;
               step = 2;
               break;
            default:
               break;
            }
         }

         for(int x = 0; x < imageWidth; ++x) {
            indexGrid[x][targetRow] = undoGrid[x][sourceRow];
         }

         int previousRow = targetRow;
         targetRow += step;
      }

   }

   /**
    * Reads one byte as 0..255. If the read fails, the fresh array still holds 0, so 0 is returned.
    */
   protected int readUnsignedByte(FileOps files, int handle) {
      byte[] buffer = new byte[1];

      try {
         FileOps.read(handle, buffer, 0, 1);
      } catch (Exception e) {
         ;
      }

      return unsignedByte(buffer[0]);
   }

   // decodes the LZW compressed pixel data of a GIF frame into the index grid
   protected void decodeLzwImage(FileOps files, int handle, int width, int height) {
      // Tables hold up to 4096 codes, the 12-bit limit; pixelStack gets one extra slot for the
      // pixel pushed on top of a full chain.
      int maxStackSize = 4096;
      int nullCode = -1;
      // width and height only set how many pixels to produce; those pixels are placed in rows of
      // imageWidth.
      int pixelCount = width * height;
      short[] prefix = new short[maxStackSize];
      byte[] suffix = new byte[maxStackSize];
      byte[] pixelStack = new byte[maxStackSize + 1];
      // The first byte of the image data is the minimum code size. For 8, the clear code is 256,
      // the end code 257 and the first free code 258, and codes start 9 bits wide with mask 511.
      int dataSize = this.readUnsignedByte(files, handle);
      int clear = 1 << dataSize;
      int endOfInformation = clear + 1;
      int available = clear + 2;
      int oldCode = nullCode;
      int codeSize = dataSize + 1;
      int codeMask = (1 << codeSize) - 1;

      // Codes below the clear code stand for themselves.
      for(int code = 0; code < clear; ++code) {
         prefix[code] = 0;
         suffix[code] = (byte)code;
      }

      int unusedIndex = 0;
      int blockIndex = 0;
      int pixelIndex = 0;
      int top = 0;
      int first = 0;
      int count = 0;
      int bits = 0;
      int datum = 0;
      int pixel = 0;

      // Each pass of the loop emits one pixel from the stack. When the stack is empty, codes are
      // decoded first until it holds pixels again.
      while(pixel < pixelCount) {
         if (pixel % imageWidth == 0) {
            progressValue = pixel;
            this.refreshProgress();
         }

         if (top == 0) {
            // Bits arrive least significant first, and each new byte is added above the bits
            // already held. A fresh sub-block is fetched when the current one is used up, and
            // running out of data ends decoding.
            if (bits < codeSize) {
               if (count == 0) {
                  count = this.readDataBlock(files, handle);
                  if (count <= 0) {
                     break;
                  }

                  blockIndex = 0;
               }

               datum += (lzwBlock[blockIndex] & 255) << bits;
               bits += 8;
               ++blockIndex;
               --count;
               continue;
            }

            // Takes the lowest codeSize bits as the next code.
            int code = datum & codeMask;
            datum >>= codeSize;
            bits -= codeSize;
            // A code beyond the next free one, or the end code, stops decoding; the pixels not yet
            // produced are zeroed below.
            if (code > available || code == endOfInformation) {
               break;
            }

            // A clear code resets the width and the dictionary, and the next code is then treated
            // as a first code.
            if (code == clear) {
               codeSize = dataSize + 1;
               codeMask = (1 << codeSize) - 1;
               available = clear + 2;
               oldCode = nullCode;
               continue;
            }

            // The first code after a clear is a single pixel and becomes the previous code.
            if (oldCode == nullCode) {
               pixelStack[top++] = suffix[code];
               oldCode = code;
               first = code;
               continue;
            }

            int inCode = code;
            // A code equal to the next free one means the previous string plus its own first
            // pixel, so that pixel is pushed and the previous code is decoded in its place.
            if (code == available) {
               pixelStack[top++] = (byte)first;
               code = oldCode;
            }

            // Walks the prefix chain back to a root code, pushing suffixes; popping the stack then
            // yields them in forward order.
            for(; code > clear; code = prefix[code]) {
               pixelStack[top++] = suffix[code];
            }

            first = suffix[code] & 255;
            // A full table stops decoding here.
            if (available >= maxStackSize) {
               break;
            }

            pixelStack[top++] = (byte)first;
            // The new entry is the previous string plus the first pixel of this one.
            prefix[available] = (short)oldCode;
            suffix[available] = (byte)first;
            ++available;
            // Widens codes when the next free code reaches a power of two. At available 512 with
            // mask 511, codeSize becomes 10 and the mask 511 + 512 = 1023. No growth happens at
            // 4096.
            if ((available & codeMask) == 0 && available < maxStackSize) {
               ++codeSize;
               codeMask += available;
            }

            oldCode = inCode;
         }

         // Pops one pixel and stores it row by row from the top left corner.
         --top;
         indexGrid[pixelIndex % imageWidth][pixelIndex / imageWidth] = pixelStack[top];
         ++pixelIndex;
         ++pixel;
      }

      // Pixels the stream did not supply are set to index 0.
      for(int remaining = pixelIndex; remaining < pixelCount; ++remaining) {
         indexGrid[remaining % imageWidth][remaining / imageWidth] = 0;
      }

      if (interlaced) {
         deinterlace();
      }

   }

   /**
    * Reads sub-blocks up to and including the empty one; loadGif uses it for extensions it does
    * not read.
    */
   protected void skipDataBlocks(FileOps files, int handle) {
      do {
         this.readDataBlock(files, handle);
      } while(blockLength > 0);

   }

   /**
    * Reads a single sub-block. For the graphic control extension this consumes its 4-byte block.
    * The zero terminator after it is then read by loadGif's loop as a marker and ignored by the
    * default case.
    */
   protected void skipDataBlock(FileOps files, int handle) {
      this.readDataBlock(files, handle);
   }

   public void loadGif() {
      // Loads a GIF into the main picture, skipping extensions. Every image descriptor is decoded
      // in turn into the same grid from the top left, so a later image overwrites an earlier one.
      FileOps files = new FileOps();
      String text = "";
      boolean fileExists = false;

      try {
         fileExists = FileOps.exists(filePath) >= 0;
      } catch (Exception e) {
         ;
      }

      if (!fileExists) {
         MessageBox.show(display, MessageBox.errorType, StringTable.getString(362), StringTable.getString(363), StringTable.getString(364), StringTable.getString(365), StringTable.getString(366), StringTable.getString(367));
      } else {
         try {
            int handle = FileOps.open(filePath);
            // The 6-byte signature plus the 7-byte screen descriptor.
            byte[] header = new byte[13];
            FileOps.seek(handle, 0);
            FileOps.read(handle, header, 0, 13);
            // Screen width and height are 16-bit little-endian values at bytes 6..9.
            int width = unsignedByte(header[6]) + unsignedByte(header[7]) * 256;
            int height = unsignedByte(header[8]) + unsignedByte(header[9]) * 256;
            // By precedence this is 2 << (flags & 7), a global table of 2^(n + 1) entries; n = 7
            // gives 256.
            int globalColors = 2 << (header[10] & 7) + 1 - 1;
            int colorResolution = header[10] >> 4 & 7;
            int hasGlobalPalette = (header[10] & 128) >> 7;
            byte background = header[11];
            byte aspectRatio = header[12];
            // Checks "GIF8" and the "a" at byte 5. Byte 4 is not checked, so both 87a and 89a
            // pass.
            if (header[0] == 71 & header[1] == 73 & header[2] == 70 & header[3] == 56 & header[5] == 97 & width <= maxImageWidth & height <= maxImageHeight) {
               imageWidth = width;
               imageHeight = height;
               Board.clearToBackground();

               // Palette entries the file does not define stay black.
               for(int index = 0; index < 768; ++index) {
                  palette[index] = 0;
               }

               if (hasGlobalPalette != 0) {
                  // GIF stores red, green, blue, the same order as palette, so no swap is needed.
                  for(int entry = 0; entry < globalColors; ++entry) {
                     FileOps.read(handle, palette, entry * 3, 1);
                     FileOps.read(handle, palette, 1 + entry * 3, 1);
                     FileOps.read(handle, palette, 2 + entry * 3, 1);
                  }
               }

               boolean done = false;
               byte[] descriptor = new byte[9];
               byte[] marker = new byte[1];

               while(!done) {
                  // The end of the file ends the loop as the trailer does.
                  if (FileOps.read(handle, marker, 0, 1) < 1) {
                     break;
                  }
                  // Marker 33 starts an extension, 44 an image descriptor and 59 the trailer; any
                  // other byte is skipped one at a time.
                  switch(marker[0] & 255) {
                  case 33:
                     // Label 249 is the graphic control extension.
                     switch(this.readUnsignedByte(files, handle)) {
                     case 249:
                        this.skipDataBlock(files, handle);
                        continue;
                     default:
                        this.skipDataBlocks(files, handle);
                        continue;
                     }
                  case 44: {
                     FileOps.read(handle, descriptor, 0, 9);
                     int left = unsignedByte(descriptor[0]) + unsignedByte(descriptor[1]) * 256;
                     int top = unsignedByte(descriptor[2]) + unsignedByte(descriptor[3]) * 256;
                     int frameWidth = unsignedByte(descriptor[4]) + unsignedByte(descriptor[5]) * 256;
                     int frameHeight = unsignedByte(descriptor[6]) + unsignedByte(descriptor[7]) * 256;
                     // Byte 8 of the descriptor holds the local table flag (128), the interlace
                     // flag (64) and the table size bits.
                     hasLocalPalette = (descriptor[8] & 128) != 0;
                     interlaced = (descriptor[8] & 64) != 0;
                     // Local table size is 2 << (flags & 7); 7 gives 256.
                     int localColors = 2 << (descriptor[8] & 7);
                     if (hasLocalPalette) {
                        // A local table replaces the whole palette and clears the entries it does
                        // not define.
                        for(int index = 0; index < 768; ++index) {
                           palette[index] = 0;
                        }

                        for(int entry = 0; entry < localColors; ++entry) {
                           FileOps.read(handle, palette, entry * 3, 1);
                           FileOps.read(handle, palette, 1 + entry * 3, 1);
                           FileOps.read(handle, palette, 2 + entry * 3, 1);
                        }
                     }

                     busy = true;
                     statusTitle = StringTable.getString(422);
                     statusKind = StringTable.getString(423);
                     progressValue = 0;
                     // Progress counts pixels here, not rows.
                     progressMax = imageHeight * imageWidth - 1;
                     this.refreshProgress();
                     this.decodeLzwImage(files, handle, imageWidth, imageHeight);
                     // The decoder stops at the end code or the last pixel; the frame's blocks
                     // left after it are skipped up to the empty one, unless that was read.
                     if (blockLength > 0) {
                        this.skipDataBlocks(files, handle);
                     }
                     continue;
                  }
                  case 59:
                     done = true;
                     continue;
                  default:
                     continue;
                  }
               }

               busy = false;
               if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
                  PaintCanvas3.cellsPerRow2 = imageWidth;
               } else {
                  PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
               }

               if (imageHeight < PaintCanvas3.cellsPerCol + 1) {
                  PaintCanvas3.gridRows = imageHeight;
               } else {
                  PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
               }

               PaintCanvas3.clearRequested = true;
               resetEditorState();
               CanvasHelper.backupBuffers();
            } else {
               if (!(width <= maxImageWidth & height <= maxImageHeight)) {
                  MessageBox.show(display, MessageBox.errorType, StringTable.getString(370), StringTable.getString(371), StringTable.getString(372), StringTable.getString(373), StringTable.getString(374) + Integer.toString(maxImageWidth) + "\u0445" + Integer.toString(maxImageHeight), StringTable.getString(375));
               }

               if (!(header[0] == 71 & header[1] == 73 & header[2] == 70 & header[3] == 56 & header[5] == 97)) {
                  MessageBox.show(display, MessageBox.errorType, StringTable.getString(388), StringTable.getString(389), StringTable.getString(390), StringTable.getString(422), StringTable.getString(392), StringTable.getString(393));
               }

               if (width == 0 | height == 0) {
                  MessageBox.show(display, MessageBox.errorType, StringTable.getString(376), StringTable.getString(377), StringTable.getString(378), StringTable.getString(379), StringTable.getString(380), StringTable.getString(381));
               }
            }

            FileOps.close(handle);
            busy = false;
         } catch (Exception e) {
            int failed = 0;
            MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(397), StringTable.getString(398), StringTable.getString(399));
         }
      }

   }

   public void saveGifFile(boolean transparent, int transparentIndex) {
      // Writes the main picture as a single-image GIF89a with a global table of 2^colorBits
      // colours. When transparent is set, a graphic control extension names transparentIndex.
      // encodeLzwStream supplies the pixel data.
      FileOps files = new FileOps();
      int counter = 0;
      String text = "";

      try {
         if (FileOps.exists(filePath) >= 0) {
            FileOps.delete(filePath);
         }

         int handle = FileOps.open(filePath);
         FileOps.write(handle, "GIF89a".getBytes(), 0, 6);
         byte[] buffer = new byte[8];
         // Logical screen width and height in little-endian order; 300 gives bytes 44 and 1.
         buffer[0] = (byte)(imageWidth % 256);
         buffer[1] = (byte)(imageWidth / 256);
         buffer[2] = (byte)(imageHeight % 256);
         buffer[3] = (byte)(imageHeight / 256);
         // Packed field: 240 sets the global table flag and the colour resolution bits, and the
         // low bits give the table size. With colorBits 8 it is 247.
         buffer[4] = (byte)(240 | colorBits - 1);
         if (transparent) {
            // Byte 5 is the background colour index and byte 6 the aspect ratio.
            buffer[5] = (byte)transparentIndex;
         } else {
            buffer[5] = 0;
         }

         buffer[6] = 0;
         FileOps.write(handle, buffer, 0, 7);
         // The table covers 2^colorBits entries taken from palette as red, green, blue: 768 bytes
         // for 8 bits.
         int colorCount = intPow(2, colorBits);
         FileOps.write(handle, palette, 0, colorCount * 3);
         if (transparent) {
            // graphic control extension carrying the transparent index
            buffer[0] = 33;
            // Extension introducer 33 with label 249 (the byte -7), then block size 4, flags 1 for
            // a transparent index present, a delay of 0, the index and a terminator.
            buffer[1] = -7;
            buffer[2] = 4;
            buffer[3] = 1;
            buffer[4] = 0;
            buffer[5] = 0;
            buffer[6] = (byte)transparentIndex;
            buffer[7] = 0;
            FileOps.write(handle, buffer, 0, 8);
         }

         byte[] descriptor = new byte[10];
         // Image descriptor: separator 44, position 0,0, the full size, and flags 0 for no local
         // table and no interlace.
         descriptor[0] = 44;
         descriptor[1] = 0;
         descriptor[2] = 0;
         descriptor[3] = 0;
         descriptor[4] = 0;
         descriptor[5] = (byte)(imageWidth % 256);
         descriptor[6] = (byte)(imageWidth / 256);
         descriptor[7] = (byte)(imageHeight % 256);
         descriptor[8] = (byte)(imageHeight / 256);
         descriptor[9] = 0;
         FileOps.write(handle, descriptor, 0, 10);
         gifWidth = imageWidth;
         gifHeight = imageHeight;
         minCodeSize = colorBits;
         // GIF needs a minimum code size of at least 2, so a 1-bit palette is still coded with 2.
         if (minCodeSize == 1) {
            minCodeSize = 2;
         }

         gifPixels = indexGrid;
         this.encodeLzwStream(files, handle);
         // The trailer byte 59 ends the file.
         descriptor[0] = 59;
         FileOps.write(handle, descriptor, 0, 1);
         FileOps.close(handle);
         busy = false;
         PaintCanvas3.savedPath = filePath;
      } catch (Exception e) {
         MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(421), StringTable.getString(398), StringTable.getString(399));
      }

      busy = false;
   }

   /**
    * Adds a byte to the sub-block being built and writes the block out at 254 bytes, below the 255
    * one length byte allows.
    */
   public void writeByte(byte value, FileOps files, int handle) throws Exception {
      pendingBytes[pendingCount++] = value;
      if (pendingCount >= 254) {
         this.flushPending(files, handle);
      }

   }

   /**
    * Called when the dictionary is full. It empties the hash, restarts codes after the end code
    * and writes the clear code; clearPending makes writeCode drop to the initial width after that
    * code.
    */
   public void emitClearCode(FileOps files, int handle) throws Exception {
      this.clearTable(hashSize);
      nextFreeCode = clearCode + 2;
      clearPending = true;
      this.writeCode(clearCode, files, handle);
   }

   /**
    * Marks count slots empty by setting their key to -1.
    */
   public void clearTable(int count) {
      for(int index = 0; index < count; ++index) {
         this.setPrefix(index, -1);
      }

   }

   /**
    * Slot index maps to [index % tileSide][index / tileSide]; these four accessors share that
    * layout.
    */
   public int getSuffix(int index) {
      return this.suffixTable[index % tileSide][index / tileSide];
   }

   public int getPrefix(int index) {
      return this.prefixTable[index % tileSide][index / tileSide];
   }

   public void setSuffix(int index, int value) {
      this.suffixTable[index % tileSide][index / tileSide] = value;
   }

   public void setPrefix(int index, int value) {
      this.prefixTable[index % tileSide][index / tileSide] = value;
   }

   /**
    * Writes one byte straight to the file, bypassing the sub-block buffer, and ignores a failed
    * write. It carries the minimum code size byte, each sub-block's length byte and the final
    * empty block.
    */
   public void writeByteTo(int value, FileOps files, int handle) {
      byte[] buffer = new byte[1];
      buffer[0] = (byte)value;

      try {
         FileOps.write(handle, buffer, 0, 1);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Allocates the tables as 100 x 51 ints, writes the minimum code size byte and compresses all
    * gifWidth * gifHeight pixels. Then it writes the empty block that ends the image data.
    * Afterwards the tables are released and hashSize set to 0, which is why hashSize is set to
    * 5003 again on entry.
    */
   public void encodeLzwStream(FileOps files, int handle) throws Exception {
      this.prefixTable = null;
      this.suffixTable = null;
      this.prefixTable = new int[tileSide][tileCapacity / tileSide];
      this.suffixTable = new int[tileSide][tileCapacity / tileSide];
      hashSize = 5003;
      this.writeByteTo(minCodeSize, files, handle);
      remainingPixels = gifWidth * gifHeight;
      pixelsRead = 0;
      this.compressPixels(minCodeSize + 1, files, handle);
      this.writeByteTo(0, files, handle);
      this.prefixTable = null;
      this.suffixTable = null;
      hashSize = 0;
   }

   /**
    * Writes the buffered bytes as one sub-block with a length byte in front; an empty buffer
    * writes nothing.
    */
   public void flushPending(FileOps files, int handle) throws Exception {
      if (pendingCount > 0) {
         this.writeByteTo(pendingCount, files, handle);
         FileOps.write(handle, pendingBytes, 0, pendingCount);
         pendingCount = 0;
      }

   }

   /**
    * Largest value that fits in bits bits; 9 gives 511.
    */
   public final int bitMask(int bits) {
      return (1 << bits) - 1;
   }

   /**
    * Hands out pixels row by row, with pixel n at column n % imageWidth, row n / imageWidth. The &
    * 255 turns a byte index such as -1 into 255. Returns -1 once all are done.
    */
   public int nextPixelIndex() {
      if (remainingPixels == 0) {
         return -1;
      } else {
         --remainingPixels;
         ++pixelsRead;
         return gifPixels[(pixelsRead - 1) % imageWidth][(pixelsRead - 1) / imageWidth] & 255;
      }
   }

   /**
    * Appends code above the bitCount pending bits, then writes whole bytes, lowest first.
    */
   public void writeCode(int code, FileOps files, int handle) throws Exception {
      bitBuffer &= bitMasks[bitCount];
      if (bitCount > 0) {
         bitBuffer |= code << bitCount;
      } else {
         bitBuffer = code;
      }

      bitCount += currentCodeSize;

      while(bitCount >= 8) {
         this.writeByte((byte)(bitBuffer & 255), files, handle);
         bitBuffer >>= 8;
         bitCount -= 8;
      }

      // Width changes are checked after the code is written, so the code that pushed nextFreeCode
      // past the limit still goes out at the old width. With initCodeSize 9, codes are written at
      // 10 bits once nextFreeCode exceeds 511. At 12 bits the limit becomes 4096 and the width
      // stops growing, and a pending clear brings it back to initCodeSize.
      if (nextFreeCode > nextCodeLimit || clearPending) {
         if (clearPending) {
            nextCodeLimit = this.bitMask(currentCodeSize = initCodeSize);
            clearPending = false;
         } else {
            ++currentCodeSize;
            if (currentCodeSize == maxCodeSize) {
               nextCodeLimit = dictionaryLimit;
            } else {
               nextCodeLimit = this.bitMask(currentCodeSize);
            }
         }
      }

      // The end code pushes out the last partial byte and flushes the sub-block.
      if (code == endCode) {
         while(bitCount > 0) {
            this.writeByte((byte)(bitBuffer & 255), files, handle);
            bitBuffer >>= 8;
            bitCount -= 8;
         }

         this.flushPending(files, handle);
      }

   }

   // LZW compression with an open addressing hash table of prefix/pixel pairs
   public void compressPixels(int initBits, FileOps files, int handle) throws Exception {
      // Resets the bit and code state, so each call starts a fresh stream.
      bitBuffer = 0;
      bitCount = 0;
      maxCodeSize = 12;
      dictionaryLimit = 4096;
      nextFreeCode = 0;
      busy = true;
      statusTitle = StringTable.getString(422);
      statusKind = StringTable.getString(430);
      progressValue = 0;
      progressMax = imageWidth * imageHeight;
      this.refreshProgress();
      initCodeSize = initBits;
      clearPending = false;
      currentCodeSize = initCodeSize;
      nextCodeLimit = this.bitMask(currentCodeSize);
      // clearCode is 1 << (initBits - 1), that is 1 << minCodeSize: 256 for 8-bit colours, with
      // endCode 257 and the first free code 258.
      clearCode = 1 << initBits - 1;
      endCode = clearCode + 1;
      nextFreeCode = clearCode + 2;
      pendingCount = 0;
      // The first pixel starts the current string; prefixCode holds the code of the string matched
      // so far.
      int prefixCode = this.nextPixelIndex();
      int doublings = 0;

      // Counts how often hashSize doubles before reaching 65536. The values 5003, 10006, 20012 and
      // 40024 give 4, so hashShift is 4.
      for(int size = hashSize; size < 65536; size *= 2) {
         ++doublings;
      }

      int hashShift = 8 - doublings;
      int hashTableSize = hashSize;
      this.clearTable(hashTableSize);
      // The stream starts with a clear code.
      this.writeCode(clearCode, files, handle);

      int pixel;
      nextPixel:
      while((pixel = this.nextPixelIndex()) != -1) {
         // Progress is updated once per row of pixels; in batch mode the status line shows the
         // batch file number.
         if (remainingPixels % imageWidth == 0) {
            progressValue = imageWidth * imageHeight - remainingPixels;
            if (PaintCanvas3.pendingCommand == "BatchCreate") {
               statusKind = Integer.toString(BatchCreateCanvas.batchIndex) + ".bmp";
            }

            this.refreshProgress();
         }

         // Key of the string prefixCode + pixel, unique because codes stay below 4096: prefix 258
         // and pixel 7 give 7 * 4096 + 258 = 28930. Its first slot is 7 << 4 ^ 258 = 112 ^ 258 =
         // 370, below 4096 because both parts are.
         int fullCode = (pixel << maxCodeSize) + prefixCode;
         int hashIndex = pixel << hashShift ^ prefixCode;
         // Found: the longer string becomes the current one and the next pixel is read.
         if (this.getPrefix(hashIndex) == fullCode) {
            prefixCode = this.getSuffix(hashIndex);
            continue;
         }

         // Occupied by another key: the search probes backwards by a fixed displacement, wrapping
         // around the table, until it finds the key or an empty slot. From slot 370 the
         // displacement is 5003 - 370 = 4633, so the next slot is 370 - 4633 + 5003 = 740.
         if (this.getPrefix(hashIndex) >= 0) {
            int displacement = hashTableSize - hashIndex;
            if (hashIndex == 0) {
               displacement = 1;
            }

            do {
               if ((hashIndex -= displacement) < 0) {
                  hashIndex += hashTableSize;
               }

               if (this.getPrefix(hashIndex) == fullCode) {
                  prefixCode = this.getSuffix(hashIndex);
                  continue nextPixel;
               }
            } while(this.getPrefix(hashIndex) >= 0);
         }

         // Not found: the current string's code is written and the pixel starts a new string. The
         // pair gets the next free code in the empty slot hashIndex now points at.
         this.writeCode(prefixCode, files, handle);
         prefixCode = pixel;
         if (nextFreeCode < dictionaryLimit) {
            this.setSuffix(hashIndex, nextFreeCode++);
            this.setPrefix(hashIndex, fullCode);
            continue;
         }

         // With 4096 codes in use, a clear code resets the dictionary instead.
         this.emitClearCode(files, handle);
      }

      // The last string and the end code close the stream.
      this.writeCode(prefixCode, files, handle);
      this.writeCode(endCode, files, handle);
   }

   public void saveCursorIcon() {
      // Writes the top-left 16x16 pixels of the main picture as an icon file with a 256-colour
      // palette. The file holds a 6-byte header, one 16-byte directory entry, a 40-byte bitmap
      // header, the palette, 256 index bytes and a 64-byte mask.
      String text = "";
      new FileOps();

      try {
         if (FileOps.exists(filePath) >= 0) {
            FileOps.delete(filePath);
         }

         int handle = FileOps.open(filePath);
         byte[] header = new byte[40];

         for(int index = 0; index < 40; ++index) {
            header[index] = 0;
         }

         // Bytes 2 and 4 give type 1 and one image. The entry is 16x16 with one plane (byte 10)
         // and 8 bits (byte 12). Its image size is 104 + 5 * 256 = 1384 = 40 + 1024 + 256 + 64
         // (bytes 14..15), and byte 18 gives offset 22 to the image.
         header[2] = 1;
         header[4] = 1;
         header[6] = 16;
         header[7] = 16;
         header[10] = 1;
         header[12] = 8;
         header[14] = 104;
         header[15] = 5;
         header[18] = 22;
         FileOps.write(handle, header, 0, 22);

         for(int index = 0; index < 40; ++index) {
            header[index] = 0;
         }

         // Bitmap header: size 40, width 16, and height 32 because the height covers colour rows
         // and mask rows together. It has one plane, 8 bits, image size 64 + 256 = 320 (bytes
         // 20..21) and 256 colours used (byte 33).
         header[0] = 40;
         header[4] = 16;
         header[8] = 32;
         header[12] = 1;
         header[14] = 8;
         header[20] = 64;
         header[21] = 1;
         header[33] = 1;
         FileOps.write(handle, header, 0, 40);
         Object released = null;
         byte[] colors = new byte[1024];

         // Palette written as blue, green, red, 0, as in the BMP writer.
         for(int entry = 0; entry < 256; ++entry) {
            colors[entry * 4] = palette[2 + entry * 3];
            colors[1 + entry * 4] = palette[1 + entry * 3];
            colors[2 + entry * 4] = palette[entry * 3];
            colors[3 + entry * 4] = 0;
         }

         FileOps.write(handle, colors, 0, 1024);
         // Each mask row is 4 bytes: 16 bits for the pixels plus two padding bytes.
         byte[] mask = new byte[64];

         for(int index = 0; index < 64; ++index) {
            mask[index] = 0;
         }

         // Rows go bottom up, so file row row comes from grid row 15 - row. The colors buffer is
         // reused for the 256 index bytes after the palette has been written.
         for(int row = 0; row < 16; ++row) {
            for(int column = 0; column < 16; ++column) {
               colors[column + row * 16] = indexGrid[column][15 - row];
               if (unsignedByte(indexGrid[column][15 - row]) == transparentColor) {
                  // A pixel of transparentColor sets its mask bit, most significant first, and its
                  // colour byte is written as 0. Column 0 gives (15 - 0) % 8 = 7, bit 128 of byte
                  // 0; column 8 gives bit 128 of byte 1.
                  mask[row * 4 + column / 8] = (byte)(mask[row * 4 + column / 8] | 1 << (15 - column) % 8);
                  colors[column + row * 16] = 0;
               }
            }
         }

         for(int row = 0; row < 16; ++row) {
            // The padding bytes of each mask row are set to 255.
            mask[2 + row * 4] = -1;
            mask[3 + row * 4] = -1;
         }

         FileOps.write(handle, colors, 0, 256);
         FileOps.write(handle, mask, 0, 64);
         FileOps.close(handle);
         busy = false;
      } catch (Exception e) {
         MessageBox.show(display, MessageBox.errorType, StringTable.getString(424), StringTable.getString(425), StringTable.getString(426), StringTable.getString(427), StringTable.getString(428), StringTable.getString(429));
      }

   }

   /**
    * Loads a platform-decodable image. Without toClipboard it goes into the main grid, with it
    * into the copy grid; the colours are either mapped onto the palette or quantised into a new
    * one.
    */
   public void loadImageIndexed(byte[] data) {
      // The whole file is decoded by the platform, and its pixels are then read as ARGB ints.
      Image image = null;
      int counter = 0;

      try {
         image = Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         ;
      }

      int width = image.getWidth();
      int height = image.getHeight();
      // Width and height must fit the limits; otherwise only a message is shown.
      if (image != null & width <= maxImageWidth & height <= maxImageHeight) {
         if (!PaintCanvas3.toClipboard) {
            imageWidth = width;
            imageHeight = height;
         } else {
            workWidth = width;
            workHeight = height;
            PaintCanvas3.clipW = width;
            PaintCanvas3.clipH = height;
            PaintCanvas3.clipboardImage = Image.createImage(workWidth, workHeight);
            if (!PaintCanvas3.colorByGrid) {
               PaintCanvas3.mainGraphics = PaintCanvas3.clipboardImage.getGraphics();
            }
         }

         busy = true;
         Object released = null;
         int[] pixels = new int[width * height];
         // The main picture is cleared to the background, while the copy is filled through
         // Board.fillWithBrush.
         if (!PaintCanvas3.toClipboard) {
            image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            Board.clearToBackground();
         } else {
            image.getRGB(pixels, 0, workWidth, 0, 0, workWidth, workHeight);
            Board.fillWithBrush();
         }

         // Mapping path, taken when colorPickFlag is set or in direct-colour mode: each pixel is
         // matched by CanvasHelper.rgbToColor and stored through setPixel or setPixelAlt.
         // Otherwise the palette is rebuilt from the picture further down.
         if (PaintCanvas3.colorPickFlag | !PaintCanvas3.colorByGrid) {
            statusTitle = StringTable.getString(401);
            statusKind = StringTable.getString(369);
            progressValue = 0;
            if (!PaintCanvas3.toClipboard) {
               progressMax = imageHeight - 1;
            } else {
               progressMax = workHeight - 1;
            }

            this.refreshProgress();
            if (PaintCanvas3.colorByGrid) {
               PaintCanvas3.buildPalette();
            }

            boolean[] usedColors = new boolean[256];
            int freeIndex = -1;
            boolean hasTransparent = false;

            for(pixelX = 0; pixelX < 256; ++pixelX) {
               usedColors[pixelX] = false;
            }

            if (!PaintCanvas3.toClipboard) {
               for(pixelY = 0; pixelY < imageHeight; ++pixelY) {
                  for(pixelX = 0; pixelX < imageWidth; ++pixelX) {
                     // Red is (p & 0xFF0000) / 65536 and green (p & 0xFF00) / 256, so 0x123456
                     // gives 0x12 and 0x34.
                     PaintCanvas3.setPixel(pixelX, pixelY, CanvasHelper.rgbToColor((byte)((pixels[pixelX + pixelY * imageWidth] & 16711680) / 65536), (byte)((pixels[pixelX + pixelY * imageWidth] & 65280) / 256), (byte)(pixels[pixelX + pixelY * imageWidth] & 255)));
                     // In grid mode it also records which indices are in use and whether any pixel
                     // has alpha 0.
                     if (PaintCanvas3.colorByGrid) {
                        usedColors[unsignedByte(indexGrid[pixelX][pixelY])] = true;
                        if ((pixels[pixelX + pixelY * imageWidth] & -16777216) == 0) {
                           hasTransparent = true;
                        }
                     }
                  }

                  progressValue = pixelY;
                  this.refreshProgress();
               }

               // transparent pixels get a palette index that no opaque pixel uses
               if (hasTransparent) {
                  // The loop keeps the last unused index, so the highest one is chosen: with
                  // indices 0..199 in use, transparent pixels get 255. If all 256 are used, they
                  // keep their mapped colour.
                  for(pixelX = 0; pixelX < 256; ++pixelX) {
                     if (!usedColors[pixelX]) {
                        freeIndex = pixelX;
                     }
                  }

                  if (freeIndex >= 0) {
                     statusKind = StringTable.getString(539);

                     for(pixelY = 0; pixelY < imageHeight; ++pixelY) {
                        for(pixelX = 0; pixelX < imageWidth; ++pixelX) {
                           if ((pixels[pixelX + pixelY * imageWidth] & -16777216) == 0) {
                              indexGrid[pixelX][pixelY] = (byte)freeIndex;
                           }
                        }

                        progressValue = pixelY;
                        this.refreshProgress();
                     }
                  }
               }
            } else {
               for(pixelY = 0; pixelY < workHeight; ++pixelY) {
                  for(pixelX = 0; pixelX < workWidth; ++pixelX) {
                     PaintCanvas3.setPixelAlt(pixelX, pixelY, CanvasHelper.rgbToColor((byte)((pixels[pixelX + pixelY * workWidth] & 16711680) / 65536), (byte)((pixels[pixelX + pixelY * workWidth] & 65280) / 256), (byte)(pixels[pixelX + pixelY * workWidth] & 255)));
                     if (PaintCanvas3.colorByGrid) {
                        usedColors[unsignedByte(rgbGrid[pixelX][pixelY])] = true;
                        if ((pixels[pixelX + pixelY * workWidth] & -16777216) == 0) {
                           hasTransparent = true;
                        }
                     }
                  }

                  progressValue = pixelY;
                  this.refreshProgress();
               }

               if (hasTransparent) {
                  for(pixelX = 0; pixelX < 256; ++pixelX) {
                     if (!usedColors[pixelX]) {
                        freeIndex = pixelX;
                     }
                  }

                  if (freeIndex >= 0) {
                     statusKind = StringTable.getString(539);

                     for(pixelY = 0; pixelY < workHeight; ++pixelY) {
                        for(pixelX = 0; pixelX < workWidth; ++pixelX) {
                           if ((pixels[pixelX + pixelY * workWidth] & -16777216) == 0) {
                              rgbGrid[pixelX][pixelY] = (byte)freeIndex;
                           }
                        }

                        progressValue = pixelY;
                        this.refreshProgress();
                     }
                  }
               }
            }
         } else {
            statusTitle = StringTable.getString(401);
            statusKind = StringTable.getString(402);
            progressValue = 0;
            if (!PaintCanvas3.toClipboard) {
               progressMax = imageHeight - 1;
            } else {
               progressMax = workHeight - 1;
            }

            this.refreshProgress();
            // reduce the colours with a growing step until they fit into 256 palette entries
            int colorCount = 0;
            boolean retried = false;
            boolean overflowAfterRetry = false;
            if (!PaintCanvas3.toClipboard) {
               for(int attempt = 1; attempt < 300; attempt += 2) {
                  colorCount = 0;
                  int colorIndex = 0;
                  boolean overflow = false;
                  int step;
                  if (overflowAfterRetry) {
                     step = attempt - 4;
                  } else if (!retried) {
                     step = attempt;
                  } else {
                     step = attempt - 3;
                  }

                  for(pixelY = 0; pixelY < imageHeight; ++pixelY) {
                     for(pixelX = 0; pixelX < imageWidth; ++pixelX) {
                        // Here channels are truncated to a multiple of step rather than rounded:
                        // red 200 with step 7 gives 28 * 7 = 196. Retries follow the same step
                        // rules as the 24-bit BMP reader.
                        int redLevel = unsignedByte((byte)((pixels[pixelX + pixelY * imageWidth] & 16711680) / 65536)) / step;
                        int greenLevel = unsignedByte((byte)((pixels[pixelX + pixelY * imageWidth] & 65280) / 256)) / step;
                        int blue = unsignedByte((byte)(pixels[pixelX + pixelY * imageWidth] & 255)) / step * step;
                        int green = greenLevel * step;
                        int red = redLevel * step;
                        // A pixel with alpha 0 gets index -1 (255), though its colour is still
                        // added to the palette.
                        boolean transparent = (pixels[pixelX + pixelY * imageWidth] & -16777216) == 0;
                        boolean found = false;

                        for(int entry = 0; entry < colorCount; ++entry) {
                           if ((byte)blue == palette[2 + entry * 3] & (byte)green == palette[1 + entry * 3] & (byte)red == palette[entry * 3]) {
                              found = true;
                              colorIndex = entry;
                              break;
                           }
                        }

                        if (!found) {
                           if (colorCount < 256) {
                              palette[2 + colorCount * 3] = (byte)blue;
                              palette[1 + colorCount * 3] = (byte)green;
                              palette[colorCount * 3] = (byte)red;
                              colorIndex = colorCount;
                              ++colorCount;
                           } else {
                              overflow = true;
                           }
                        }

                        if (overflow) {
                           break;
                        }

                        if (!transparent) {
                           indexGrid[pixelX][pixelY] = (byte)colorIndex;
                        } else {
                           indexGrid[pixelX][pixelY] = -1;
                        }
                     }

                     if (overflow) {
                        break;
                     }

                     statusKind = StringTable.getString(403) + Integer.toString(step - 1) + "/255";
                     progressValue = pixelY;
                     this.refreshProgress();
                  }

                  if (!overflow) {
                     if (retried | step == 1) {
                        break;
                     }

                     retried = true;
                  } else if (retried) {
                     overflowAfterRetry = true;
                  }
               }
            } else {
               // Same reduction, writing into the copy grid at workWidth x workHeight.
               for(int attempt = 1; attempt < 300; attempt += 2) {
                  colorCount = 0;
                  int colorIndex = 0;
                  boolean overflow = false;
                  int step;
                  if (overflowAfterRetry) {
                     step = attempt - 4;
                  } else if (!retried) {
                     step = attempt;
                  } else {
                     step = attempt - 3;
                  }

                  for(pixelY = 0; pixelY < workHeight; ++pixelY) {
                     for(pixelX = 0; pixelX < workWidth; ++pixelX) {
                        int redLevel = unsignedByte((byte)((pixels[pixelX + pixelY * workWidth] & 16711680) / 65536)) / step;
                        int greenLevel = unsignedByte((byte)((pixels[pixelX + pixelY * workWidth] & 65280) / 256)) / step;
                        int blue = unsignedByte((byte)(pixels[pixelX + pixelY * workWidth] & 255)) / step * step;
                        int green = greenLevel * step;
                        int red = redLevel * step;
                        boolean transparent = (pixels[pixelX + pixelY * workWidth] & -16777216) == 0;
                        boolean found = false;

                        for(int entry = 0; entry < colorCount; ++entry) {
                           if ((byte)blue == palette[2 + entry * 3] & (byte)green == palette[1 + entry * 3] & (byte)red == palette[entry * 3]) {
                              found = true;
                              colorIndex = entry;
                              break;
                           }
                        }

                        if (!found) {
                           if (colorCount < 256) {
                              palette[2 + colorCount * 3] = (byte)blue;
                              palette[1 + colorCount * 3] = (byte)green;
                              palette[colorCount * 3] = (byte)red;
                              colorIndex = colorCount;
                              ++colorCount;
                           } else {
                              overflow = true;
                           }
                        }

                        if (overflow) {
                           break;
                        }

                        if (!transparent) {
                           rgbGrid[pixelX][pixelY] = (byte)colorIndex;
                        } else {
                           rgbGrid[pixelX][pixelY] = -1;
                        }
                     }

                     if (overflow) {
                        break;
                     }

                     statusKind = StringTable.getString(403) + Integer.toString(step - 1) + "/255";
                     progressValue = pixelY;
                     this.refreshProgress();
                  }

                  if (!overflow) {
                     if (retried | step == 1) {
                        break;
                     }

                     retried = true;
                  } else if (retried) {
                     overflowAfterRetry = true;
                  }
               }
            }

            // Unused palette slots are zeroed.
            for(pixelX = colorCount; pixelX < 256; ++pixelX) {
               palette[2 + pixelX * 3] = 0;
               palette[1 + pixelX * 3] = 0;
               palette[pixelX * 3] = 0;
            }
         }

         // Main picture: visible area, path and editor reset. Copy picture: its size is recorded
         // and its thumbnail rebuilt.
         if (!PaintCanvas3.toClipboard) {
            if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
               PaintCanvas3.cellsPerRow2 = imageWidth;
            } else {
               PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
            }

            if (imageHeight < PaintCanvas3.cellsPerCol + 1) {
               PaintCanvas3.gridRows = imageHeight;
            } else {
               PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
            }

            PaintCanvas3.savedPath = filePath;
            PaintCanvas3.clearRequested = true;
            resetEditorState();
            CanvasHelper.backupBuffers();
         } else {
            PaintCanvas3.savedPath = filePath;
            PaintCanvas3.clearRequested = true;
            PaintCanvas3.clipW = workWidth;
            PaintCanvas3.clipH = workHeight;
            PaintCanvas3.hasClip = true;
            CanvasHelper.rebuildThumbnail();
         }
      } else {
         MessageBox.show(display, MessageBox.errorType, StringTable.getString(370), StringTable.getString(371), StringTable.getString(372), StringTable.getString(373), StringTable.getString(374) + Integer.toString(maxImageWidth) + "\u0445" + Integer.toString(maxImageHeight), StringTable.getString(375));
      }

   }

   /**
    * With withAlpha set, the colours go into the main image and the alpha values, as grey, into
    * the copy image of the same size.
    */
   public void loadImageGray(byte[] data) {
      Image image = null;
      int counter = 0;

      try {
         image = Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         ;
      }

      int width = image.getWidth();
      int height = image.getHeight();
      // Both pictures take the decoded size, so the copy can hold the alpha map beside the main
      // colours.
      if (image != null & width <= maxImageWidth & height <= maxImageHeight) {
         imageWidth = width;
         imageHeight = height;
         workWidth = width;
         workHeight = height;
         PaintCanvas3.clipW = width;
         PaintCanvas3.clipH = height;
         PaintCanvas3.clipboardImage = Image.createImage(workWidth, workHeight);
         if (!PaintCanvas3.colorByGrid) {
            PaintCanvas3.mainGraphics = PaintCanvas3.clipboardImage.getGraphics();
         }

         busy = true;
         Object released = null;
         int[] pixels = new int[width * height];
         // Pixels are fetched with stride imageWidth, so row y starts at y * imageWidth.
         image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
         Board.clearToBackground();
         Board.fillWithBrush();
         statusTitle = StringTable.getString(401);
         statusKind = StringTable.getString(369);
         progressValue = 0;
         if (!PaintCanvas3.toClipboard) {
            progressMax = imageHeight - 1;
         } else {
            progressMax = workHeight - 1;
         }

         this.refreshProgress();
         if (PaintCanvas3.colorByGrid) {
            PaintCanvas3.buildPalette();
         }

         int freeIndex = -1;
         int firstUnused = 0;
         int secondUnused = 0;

         // colours go to the main image, the alpha channel as grey to the copy
         for(pixelY = 0; pixelY < imageHeight; ++pixelY) {
            for(pixelX = 0; pixelX < imageWidth; ++pixelX) {
               // Alpha comes from bits 24..31. For alpha of 128 or more the masked value is
               // negative, so the division gives a negative number whose byte cast is still right.
               // Alpha 200 gives 0xC8000000 / 16777216 = -56, and (byte) -56 is 200 as unsigned.
               int alpha = (pixels[pixelX + pixelY * imageWidth] & -16777216) / 16777216;
               PaintCanvas3.setPixel(pixelX, pixelY, CanvasHelper.rgbToColor((byte)((pixels[pixelX + pixelY * imageWidth] & 16711680) / 65536), (byte)((pixels[pixelX + pixelY * imageWidth] & 65280) / 256), (byte)(pixels[pixelX + pixelY * imageWidth] & 255)));
               // The copy gets a grey of that alpha, with equal red, green and blue.
               PaintCanvas3.setPixelAlt(pixelX, pixelY, CanvasHelper.rgbToColor((byte)alpha, (byte)alpha, (byte)alpha));
            }

            progressValue = pixelY;
            this.refreshProgress();
         }

         if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
            PaintCanvas3.cellsPerRow2 = imageWidth;
         } else {
            PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
         }

         if (imageHeight < PaintCanvas3.cellsPerCol + 1) {
            PaintCanvas3.gridRows = imageHeight;
         } else {
            PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
         }

         // Both the copy's state and the editor reset are applied.
         PaintCanvas3.savedPath = filePath;
         PaintCanvas3.clearRequested = true;
         PaintCanvas3.clipW = workWidth;
         PaintCanvas3.clipH = workHeight;
         PaintCanvas3.hasClip = true;
         CanvasHelper.rebuildThumbnail();
         resetEditorState();
         CanvasHelper.backupBuffers();
      } else {
         MessageBox.show(display, MessageBox.errorType, StringTable.getString(370), StringTable.getString(371), StringTable.getString(372), StringTable.getString(373), StringTable.getString(374) + Integer.toString(maxImageWidth) + "\u0445" + Integer.toString(maxImageHeight), StringTable.getString(375));
      }

   }

   public void loadImageScaled(byte[] data) {
      // Loads an image without colour dialogs. It is either turned a quarter turn clockwise or
      // centred, and in both cases cut to the size limits rather than scaled.
      Image image = null;

      try {
         image = Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         ;
      }

      Object firstReleased = null;
      Object secondReleased = null;
      Image scaled;
      if (PaintCanvas3.rotateImport) {
         // rotate the picture by a quarter turn while copying it
         int width = image.getWidth();
         int height = image.getHeight();
         // The decoded image is drawn onto a new mutable copy (anchor 20 is TOP | LEFT), which is
         // then read row by row.
         Image copy = Image.createImage(width, height);
         copy.getGraphics().drawImage(image, 0, 0, 20);
         // Width and height swap, and each is cut to its limit.
         int rotatedHeight = width;
         int rotatedWidth = height;
         if (rotatedHeight > maxImageHeight) {
            rotatedHeight = maxImageHeight;
         }

         if (rotatedWidth > maxImageWidth) {
            rotatedWidth = maxImageWidth;
         }

         scaled = Image.createImage(rotatedWidth, rotatedHeight);
         Graphics graphics = scaled.getGraphics();
         int[] row = new int[width];

         // Source row sourceRow becomes destination column rotatedWidth - sourceRow - 1, and the
         // source column becomes the destination row. From a 100x60 image, pixel (10, 0) lands at
         // (59, 10). The 0xFFFFFF mask drops alpha.
         for(int sourceRow = 0; sourceRow < rotatedWidth; ++sourceRow) {
            copy.getRGB(row, 0, width, 0, sourceRow, width, 1);

            for(int sourceColumn = 0; sourceColumn < rotatedHeight; ++sourceColumn) {
               graphics.setColor(row[sourceColumn] & 16777215);
               graphics.fillRect(rotatedWidth - sourceRow - 1, sourceColumn, 1, 1);
            }
         }
      } else {
         int width = image.getWidth();
         int height = image.getHeight();
         if (width > maxImageWidth) {
            width = maxImageWidth;
         }

         if (height > maxImageHeight) {
            height = maxImageHeight;
         }

         scaled = Image.createImage(width, height);
         // Anchor 3 is HCENTER | VCENTER at the target's centre, so a picture larger than the
         // limit loses equal margins on both sides, while a smaller one keeps its size.
         scaled.getGraphics().drawImage(image, width / 2, height / 2, 3);
      }

      int width = scaled.getWidth();
      int height = scaled.getHeight();
      if (scaled != null & width <= maxImageWidth & height <= maxImageHeight) {
         imageWidth = width;
         imageHeight = height;
         busy = true;
         Object released = null;
         int[] pixels = new int[width * height];
         scaled.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
         Board.clearToBackground();
         // The palette is rebuilt from the picture only in grid mode without colorPickFlag, with
         // truncating steps as in loadImageIndexed and no separate handling of transparency.
         // Otherwise each pixel is matched by CanvasHelper.rgbToColor.
         if (!(PaintCanvas3.colorPickFlag | !PaintCanvas3.colorByGrid)) {
            statusTitle = StringTable.getString(401);
            statusKind = StringTable.getString(402);
            progressValue = 0;
            progressMax = imageHeight - 1;
            this.refreshProgress();
            Board.clearToBackground();
            // reduce the colours with a growing step until they fit into 256 palette entries
            int colorCount = 0;
            boolean retried = false;
            boolean overflowAfterRetry = false;

            for(int attempt = 1; attempt < 300; attempt += 2) {
               colorCount = 0;
               int colorIndex = 0;
               boolean overflow = false;
               int step;
               if (overflowAfterRetry) {
                  step = attempt - 4;
               } else if (!retried) {
                  step = attempt;
               } else {
                  step = attempt - 3;
               }

               for(int row = 0; row < imageHeight; ++row) {
                  for(int column = 0; column < imageWidth; ++column) {
                     int redLevel = unsignedByte((byte)((pixels[column + row * imageWidth] & 16711680) / 65536)) / step;
                     int greenLevel = unsignedByte((byte)((pixels[column + row * imageWidth] & 65280) / 256)) / step;
                     int blue = unsignedByte((byte)(pixels[column + row * imageWidth] & 255)) / step * step;
                     int green = greenLevel * step;
                     int red = redLevel * step;
                     boolean found = false;

                     for(int entry = 0; entry < colorCount; ++entry) {
                        if ((byte)blue == palette[2 + entry * 3] & (byte)green == palette[1 + entry * 3] & (byte)red == palette[entry * 3]) {
                           found = true;
                           colorIndex = entry;
                           break;
                        }
                     }

                     if (!found) {
                        if (colorCount < 256) {
                           palette[2 + colorCount * 3] = (byte)blue;
                           palette[1 + colorCount * 3] = (byte)green;
                           palette[colorCount * 3] = (byte)red;
                           colorIndex = colorCount;
                           ++colorCount;
                        } else {
                           overflow = true;
                        }
                     }

                     if (overflow) {
                        break;
                     }

                     indexGrid[column][row] = (byte)colorIndex;
                  }

                  if (overflow) {
                     break;
                  }

                  statusKind = StringTable.getString(403) + Integer.toString(step - 1) + "/255";
                  progressValue = row;
                  this.refreshProgress();
               }

               if (!overflow) {
                  if (retried | step == 1) {
                     break;
                  }

                  retried = true;
               } else if (retried) {
                  overflowAfterRetry = true;
               }
            }

            for(int entry = colorCount; entry < 256; ++entry) {
               palette[2 + entry * 3] = 0;
               palette[1 + entry * 3] = 0;
               palette[entry * 3] = 0;
            }
         } else {
            statusTitle = StringTable.getString(401);
            statusKind = StringTable.getString(369);
            progressValue = 0;
            progressMax = imageHeight - 1;
            Board.clearToBackground();
            this.refreshProgress();
            if (PaintCanvas3.colorByGrid) {
               PaintCanvas3.buildPalette();
            }

            for(int row = 0; row < imageHeight; ++row) {
               for(int column = 0; column < imageWidth; ++column) {
                  PaintCanvas3.setPixel(column, row, CanvasHelper.rgbToColor((byte)((pixels[column + row * imageWidth] & 16711680) / 65536), (byte)((pixels[column + row * imageWidth] & 65280) / 256), (byte)(pixels[column + row * imageWidth] & 255)));
               }

               progressValue = row;
               this.refreshProgress();
            }
         }

         if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
            PaintCanvas3.cellsPerRow2 = imageWidth;
         } else {
            PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
         }

         if (imageHeight < PaintCanvas3.cellsPerCol + 1) {
            PaintCanvas3.gridRows = imageHeight;
         } else {
            PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
         }

         PaintCanvas3.savedPath = filePath;
         PaintCanvas3.clearRequested = true;
         resetEditorState();
         CanvasHelper.backupBuffers();
      } else {
         MessageBox.show(display, MessageBox.errorType, StringTable.getString(370), StringTable.getString(371), StringTable.getString(372), StringTable.getString(373), StringTable.getString(374) + Integer.toString(maxImageWidth) + "\u0445" + Integer.toString(maxImageHeight), StringTable.getString(375));
      }

   }

   public void loadImageFile() {
      // Reads the whole file at filePath into memory. It hands the data to loadImageGray when
      // PaintCanvas3.withAlpha is set, otherwise to loadImageIndexed. Failures after the existence
      // check show nothing.
      new FileOps();
      boolean fileExists = false;

      try {
         fileExists = FileOps.exists(filePath) >= 0;
      } catch (Exception e) {
         ;
      }

      if (!fileExists) {
         MessageBox.show(display, MessageBox.errorType, StringTable.getString(362), StringTable.getString(363), StringTable.getString(364), StringTable.getString(365), StringTable.getString(366), StringTable.getString(367));
      } else {
         try {
            int handle = FileOps.open(filePath);
            int length = FileOps.size(handle);
            byte[] data = new byte[length];
            FileOps.read(handle, data, 0, length);
            FileOps.close(handle);
            if (PaintCanvas3.withAlpha) {
               this.loadImageGray(data);
            } else {
               this.loadImageIndexed(data);
            }

            Object released = null;
         } catch (Exception e) {
            ;
         }
      }

   }

   public void dispatchAction() {
      // Runs the queued action once, from paint or from DelayedSaveTask. The editor state is
      // copied in before the action. Sizes, paths and bmpVariant are copied back after it, unless
      // an exception escapes. The display then returns to TallaVex.screenController.
      if (firstPaint) {
         // Batch mode is recognised by the pending command. resetEditorState clears that command,
         // so the mode is noted here and the command put back at the end.
         batchMode = PaintCanvas3.pendingCommand == "BatchCreate";
         if (batchMode) {
            batchSuffix = Integer.toString(BatchCreateCanvas.batchIndex) + "/" + Integer.toString(BatchCreateCanvas.fileCount);
         } else {
            batchSuffix = "";
         }

         firstPaint = false;
         syncFromEditor();

         try {
            if (pendingAction == 1) {
               savingCopy = false;
               // With pendingPaste, the main picture and its copy come from two files,
               // "dir/pic.bmp" and "dir/picCB.bmp". The search for the extension stops at a path
               // separator, so "dir.x/pic" has an empty extension and pairs with "dir.x/picCB".
               if (PaintCanvas3.pendingPaste) {
                  int length = filePath.length();

                  for(int index = filePath.length() - 1; index > -1; --index) {
                     if (filePath.charAt(index) == '.') {
                        length = index;
                        break;
                     }

                     if (filePath.charAt(index) == '/' || filePath.charAt(index) == '\\') {
                        break;
                     }
                  }

                  String baseName = filePath.substring(0, length);
                  String extension = filePath.substring(length, filePath.length());
                  savingCopy = false;
                  filePath = baseName + extension;
                  this.openBmp();
                  // The second call reads into the copy picture; the flag and path are put back
                  // afterwards.
                  savingCopy = true;
                  filePath = baseName + "CB" + extension;
                  this.openBmp();
                  filePath = baseName + extension;
                  savingCopy = false;
               } else {
                  this.openBmp();
               }

               PaintCanvas3.pendingPaste = false;
            }

            if (pendingAction == 2) {
               this.loadRleFile();
            }

            if (pendingAction == 3) {
               this.loadMonochromeBitmap();
            }

            if (pendingAction == 4) {
               exportingCopy = false;
               if (PaintCanvas3.pendingPaste) {
                  int length = filePath.length();

                  for(int index = filePath.length() - 1; index > -1; --index) {
                     if (filePath.charAt(index) == '.') {
                        length = index;
                        break;
                     }

                     if (filePath.charAt(index) == '/' || filePath.charAt(index) == '\\') {
                        break;
                     }
                  }

                  String baseName = filePath.substring(0, length);
                  String extension = filePath.substring(length, FileBrowserCanvas.pendingPath.length());
                  // Same split for saving: the main picture goes first, then the copy with
                  // exportingCopy set.
                  exportingCopy = false;
                  filePath = baseName + extension;
                  this.saveBmpFile();
                  exportingCopy = true;
                  filePath = baseName + "CB" + extension;
                  this.saveBmpFile();
                  filePath = baseName + extension;
                  exportingCopy = false;
               } else {
                  this.saveBmpFile();
               }

               PaintCanvas3.pendingPaste = false;
            }

            if (pendingAction == 5) {
               exportingCopy = false;
               if (PaintCanvas3.pendingPaste) {
                  int length = filePath.length();

                  for(int index = filePath.length() - 1; index > -1; --index) {
                     if (filePath.charAt(index) == '.') {
                        length = index;
                        break;
                     }

                     if (filePath.charAt(index) == '/' || filePath.charAt(index) == '\\') {
                        break;
                     }
                  }

                  String baseName = filePath.substring(0, length);
                  String extension = filePath.substring(length, FileBrowserCanvas.pendingPath.length());
                  exportingCopy = false;
                  filePath = baseName + extension;
                  this.saveBmp24File();
                  exportingCopy = true;
                  filePath = baseName + "CB" + extension;
                  this.saveBmp24File();
                  filePath = baseName + extension;
                  exportingCopy = false;
               } else {
                  this.saveBmp24File();
               }
            }

            if (pendingAction == 6) {
               this.saveMonoBitmap();
            }

            if (pendingAction == 7) {
               this.saveRleFile();
            }

            if (pendingAction == 8) {
               this.loadGif();
            }

            if (pendingAction == 10) {
               this.saveCursorIcon();
            }

            if (pendingAction == 11) {
               savingCopy = false;
               if (PaintCanvas3.pendingPaste) {
                  int length = filePath.length();

                  for(int index = filePath.length() - 1; index > -1; --index) {
                     if (filePath.charAt(index) == '.') {
                        length = index;
                        break;
                     }

                     if (filePath.charAt(index) == '/' || filePath.charAt(index) == '\\') {
                        break;
                     }
                  }

                  String baseName = filePath.substring(0, length);
                  String extension = filePath.substring(length, filePath.length());
                  savingCopy = false;
                  PaintCanvas3.toClipboard = false;
                  filePath = baseName + extension;
                  this.loadImageFile();
                  savingCopy = true;
                  PaintCanvas3.toClipboard = true;
                  filePath = baseName + "CB" + extension;
                  this.loadImageFile();
                  filePath = baseName + extension;
                  PaintCanvas3.toClipboard = false;
                  savingCopy = false;
               } else {
                  this.loadImageFile();
               }
            }

            // GIF saving includes the transparent index only when PaintCanvas4.showPicked is set.
            if (pendingAction == 9) {
               if (!PaintCanvas4.showPicked) {
                  this.saveGifFile(false, 0);
               } else {
                  this.saveGifFile(true, transparentColor);
               }
            }

            // The scaled import's data is dropped once loaded, and the visible area and mask are
            // reset to the new size.
            if (pendingAction == 12) {
               this.loadImageScaled(ImportBuffer.imageData);
               ImportBuffer.imageData = null;
               CanvasHelper.backupBuffers();
               if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
                  PaintCanvas3.cellsPerRow2 = imageWidth;
               } else {
                  PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
               }

               if (imageHeight < PaintCanvas3.cellsPerCol + 1) {
                  PaintCanvas3.gridRows = imageHeight;
               } else {
                  PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
               }

               PaintCanvas3.maskOriginX = 0;
               PaintCanvas3.maskOriginY = 0;
               PaintCanvas3.maskWidth = imageWidth;
               PaintCanvas3.maskHeight = imageHeight;
               bmpVariant = 0;
            }

            if (pendingAction == 13) {
               this.importImageAsBmp();
            }

            // State written back for the editor; skipped if an exception escapes the action.
            PaintCanvas3.colCount = imageWidth;
            PaintCanvas3.gridCols = imageHeight;
            PaintCanvas3.clipW = workWidth;
            PaintCanvas3.clipH = workHeight;
            PaintCanvas3.selectedCount = bmpVariant;
            PaintCanvas3.filePath = filePath;
            PaintCanvas3.savedPath = lastSavedPath;
         } catch (Exception e) {
            MessageBox.show(display, MessageBox.errorType, StringTable.getString(424), StringTable.getString(425), StringTable.getString(426), StringTable.getString(429), "", "");
         }

         busy = false;
         // Whatever happened, the editor redraws and, in batch mode, gets its command back.
         PaintCanvas3.needRedraw = true;
         if (batchMode) {
            PaintCanvas3.pendingCommand = "BatchCreate";
         }

         // Garbage collection runs only when PaintCanvas3.autoClean asks for it.
         if (PaintCanvas3.autoClean) {
            System.gc();
         }

         TallaVex.display.setCurrent(TallaVex.screenController);
      }

   }

   /**
    * Replaces the extension of FileBrowserCanvas.pendingPath with "~." plus extension. "pic.png"
    * becomes "pic~.bmp", and a path without a dot gets "~.bmp" appended. The search takes the last
    * dot anywhere in the path.
    */
   static void addFileTag(String extension) {
      if (FileBrowserCanvas.pendingPath.lastIndexOf('.') != -1) {
         FileBrowserCanvas.pendingPath = FileBrowserCanvas.pendingPath.substring(0, FileBrowserCanvas.pendingPath.lastIndexOf('.')) + "~." + extension;
      } else {
         FileBrowserCanvas.pendingPath = FileBrowserCanvas.pendingPath + "~." + extension;
      }

   }

   /**
    * Resamples the chosen file by nearest neighbour to SizeForm.width x height and saves it as a
    * 24-bit BMP next to the source.
    */
   public void importImageAsBmp() {
      new FileOps();
      // Stays 1x1, with a source size of 0, if the file cannot be read or decoded.
      Image image = Image.createImage(1, 1);
      int sourceWidth = 0;
      int sourceHeight = 0;
      // Target size comes from SizeForm.
      int width = SizeForm.width;
      int height = SizeForm.height;

      try {
         int handle = FileOps.open(FileBrowserCanvas.pendingPath);
         int length = FileOps.size(handle);
         byte[] data = new byte[length];
         FileOps.read(handle, data, 0, length);
         FileOps.close(handle);
         image = Image.createImage(data, 0, length);
         sourceWidth = image.getWidth();
         sourceHeight = image.getHeight();
      } catch (Exception e) {
         ;
      }

      int counter = 0;

      for(int index = 0; index < this.headerBuffer.length; ++index) {
         this.headerBuffer[index] = 0;
      }

      // Header built as in saveBmp24File, for the target size.
      int rowSize = width * 3;
      if (rowSize % 4 != 0) {
         rowSize = (1 + width * 3 / 4) * 4;
      }

      rowStride = rowSize * height;
      fileSize = rowStride + 54;
      this.headerBuffer[0] = 66;
      this.headerBuffer[1] = 77;
      this.headerBuffer[2] = (byte)(fileSize & 255);
      this.headerBuffer[3] = (byte)(fileSize >> 8 & 255);
      this.headerBuffer[4] = (byte)(fileSize >> 16 & 255);
      this.headerBuffer[5] = (byte)(fileSize >> 24 & 255);
      this.headerBuffer[10] = 54;
      this.headerBuffer[14] = 40;
      this.headerBuffer[18] = (byte)(width & 255);
      this.headerBuffer[19] = (byte)(width >> 8 & 255);
      this.headerBuffer[20] = (byte)(width >> 16 & 255);
      this.headerBuffer[21] = (byte)(width >> 24 & 255);
      this.headerBuffer[22] = (byte)(height & 255);
      this.headerBuffer[23] = (byte)(height >> 8 & 255);
      this.headerBuffer[24] = (byte)(height >> 16 & 255);
      this.headerBuffer[25] = (byte)(height >> 24 & 255);
      this.headerBuffer[26] = 1;
      this.headerBuffer[28] = 24;
      this.headerBuffer[34] = (byte)(rowStride & 255);
      this.headerBuffer[35] = (byte)(rowStride >> 8 & 255);
      this.headerBuffer[36] = (byte)(rowStride >> 16 & 255);
      this.headerBuffer[37] = (byte)(rowStride >> 24 & 255);
      // The output goes to the source path with its extension replaced by "~.bmp".
      addFileTag("bmp");
      padBuffer[0] = 0;

      for(int index = 0; index < 4; ++index) {
         padByte[index] = 0;
      }

      int paddingWritten = 0;
      // A zero or negative target size shows an error and writes nothing.
      if (!(width > 0 & height > 0)) {
         MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(397), StringTable.getString(398), StringTable.getString(399));
      } else {
         try {
            if (FileOps.exists(FileBrowserCanvas.pendingPath) >= 0) {
               FileOps.delete(FileBrowserCanvas.pendingPath);
            }

            int handle = FileOps.open(FileBrowserCanvas.pendingPath);
            FileOps.write(handle, this.headerBuffer, 0, 54);
            byte[] rowBuffer = new byte[rowSize];
            int[] argb = new int[1];
            busy = true;
            statusTitle = StringTable.getString(401);
            statusKind = StringTable.getString(420);
            progressValue = 0;
            progressMax = height - 1;
            this.refreshProgress();
            int lastX = -1;
            int lastY = -1;

            // nearest neighbour scaling, the source pixel is read only when it changes
            for(int row = 0; row < height; ++row) {
               for(int index = 0; index < rowSize; ++index) {
                  rowBuffer[index] = 0;
               }

               for(int column = 0; column < width; ++column) {
                  // Nearest neighbour: target (column, row) reads source (column * sourceWidth /
                  // width, sourceHeight - row * sourceHeight / height - 1), bottom up as BMP
                  // needs. Going from 200x100 to 50x25, column 3 of row 0 reads (12, 99).
                  if (lastX != column * sourceWidth / width | lastY != sourceHeight - row * sourceHeight / height - 1) {
                     image.getRGB(argb, 0, 1, column * sourceWidth / width, sourceHeight - row * sourceHeight / height - 1, 1, 1);
                     lastX = column * sourceWidth / width;
                     lastY = sourceHeight - row * sourceHeight / height - 1;
                  }

                  // The byte cast keeps the low eight bits, so an opaque pixel's negative ARGB
                  // value still yields the right channel despite its negative remainder. The order
                  // blue, green, red is BMP order.
                  rowBuffer[column * 3] = (byte)(argb[0] % 256);
                  rowBuffer[1 + column * 3] = (byte)((argb[0] >> 8) % 256);
                  rowBuffer[2 + column * 3] = (byte)((argb[0] >> 16) % 256);
               }

               FileOps.write(handle, rowBuffer, 0, rowSize);
               progressValue = row;
               this.refreshProgress();
            }

            busy = false;
            FileOps.close(handle);
            lastSavedPath = filePath;
            String text = "";
            String fileName = FileBrowserCanvas.pendingPath;
            if (fileName.lastIndexOf('/') > -1) {
               fileName = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length());
            }

            // Reports the new file's name, the part after the last '/'.
            MessageBox.show(PaintCanvas3.canvasImage, MessageBox.infoType, StringTable.getString(401), StringTable.getString(401), StringTable.getString(515), StringTable.getString(516), fileName, "");
         } catch (Exception e) {
            MessageBox.show(display, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(421), StringTable.getString(398), StringTable.getString(399));
         }
      }

      busy = false;
   }

   public void keyReleased(int keyCode) {
   }

   protected void paint(Graphics graphics) {
      // When an exit was requested, only the background is drawn, once.
      if (TallaVex.screenController.exitRequested) {
         TallaVex.screenController.exitRequested = false;
         Draw.drawBackground(graphics);
      } else {
         // A change in canvas size is passed to CanvasHelper.resize before drawing.
         if (PaintCanvas3.prevWidth != this.getWidth() | PaintCanvas3.prevHeight != this.getHeight()) {
            CanvasHelper.resize(this.getWidth(), this.getHeight());
         }

         Draw.drawBackground(graphics);
         // The first paint starts the action, either inside paint itself or, with animFlag, from
         // the timer a second later.
         if (firstPaint) {
            if (!PaintCanvas3.animFlag) {
               this.dispatchAction();
            } else {
               this.saveTask = new DelayedSaveTask(this);
               this.timer.schedule(this.saveTask, 1000L);
            }
         }

         // While busy, paint draws the title with the batch count, then an icon chosen by
         // statusKind. It also draws the status text right-aligned (anchor 24 is TOP | RIGHT) and
         // a progress bar of progressValue out of progressMax.
         if (busy) {
            Draw.drawTitle(graphics, statusTitle + " " + batchSuffix, display);
            // The icon depends on which status text the action set: writers and readers set
            // different ones, and any other text gets a third icon.
            if (statusKind == StringTable.getString(420)) {
               graphics.drawImage(ImportMenuCanvas.icons[2], 5, Draw.lineHeight() + 6, 20);
            } else if (statusKind == StringTable.getString(369)) {
               graphics.drawImage(ImportMenuCanvas.icons[1], 5, Draw.lineHeight() + 6, 20);
            } else {
               graphics.drawImage(ImportMenuCanvas.icons[3], 5, Draw.lineHeight() + 6, 20);
            }

            Draw.drawText(graphics, statusKind, PaintCanvas3.canvasWidth - 3, Draw.lineHeight() + 6, 24, 0, 0, 0, true);
            Draw.drawProgressBar(graphics, 10, PaintCanvas3.canvasHeight - Draw.lineHeight() * 2 - 7, PaintCanvas3.canvasWidth - 11, PaintCanvas3.canvasHeight - Draw.lineHeight() - 5, progressMax, progressValue);
         }

      }
   }

   /**
    * Timer task that starts the action a second after the first paint when PaintCanvas3.animFlag
    * is set.
    */
   static class DelayedSaveTask extends TimerTask {
      private final PaintCanvas2 owner;

      DelayedSaveTask(PaintCanvas2 owner) {
         this.owner = owner;
      }

      public void run() {
         // Several paints may schedule a task before one runs, and only the first to find
         // firstPaint still set acts. It cancels the owner's timer, then runs dispatchAction on
         // the timer's thread.
         if (PaintCanvas2.firstPaint) {
            try {
               this.owner.timer.cancel();
            } catch (Exception e) {
               ;
            }

            this.owner.dispatchAction();
         }

      }
   }
}
