package tallavex;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so the copies syncFromBuffer makes are shared by the static helpers
 * and the instance effects, and whatever one operation leaves in curX, charCount2 or progress
 * stays there until the next sync or assignment. Only the two Timer fields, their tasks and the
 * smoothing radius mode belong to an instance.
 */
public class Board extends Canvas
  implements CommandListener
{
  /**
   * Top-left corner of the selection in picture coordinates, copied from maskOriginX and
   * maskOriginY. Effects loop over region-relative indexes and add these, so with the origin at
   * (10, 20) the region-relative pixel (3, 4) is picture pixel (13, 24); the scratch buffer uses
   * the region-relative form.
   */
  static int        offsetX2;
  static int        offsetY2;
  /**
   * Size of the selection; its pixels run from offsetX2 to offsetX2 + regionWidth - 1 and likewise
   * downward. Effects that look two pixels sideways only visit indexes 2 to regionWidth - 3, so a
   * region narrower than five pixels gets no change from them.
   */
  static int        regionWidth;
  static int        regionHeight;
  /**
   * Multipliers chosen by shadeBorders and applied as value * n / 4 or value * 4 / n; with 8 and 6
   * the top and left edges brighten and the bottom and right edges darken, with 2 and 3 the
   * reverse.
   */
  static int        fastStep;
  static int        charCount;
  /**
   * Loop counters shared by most effects and by the palette loops; as static fields they keep the
   * value an effect ended with, so an effect can call another that uses them only between its own
   * loops, as applySepia does with its two calls.
   */
  static int        curX;
  static int        curY;
  /**
   * Effect strength copied from PaintCanvas3.effectValue. Several effects derive a percentage as
   * (1005 - charCount2) / 10, so 505 gives 50, the neutral point; applySmoothing overwrites it
   * with lineWidthInput and applyNeighborBlend with (charCount2 - 5) / 10, and the next
   * syncFromBuffer restores the editor's value.
   */
  static int        charCount2;
  static int        fontStyle;
  /**
   * Line width copied from lineWidthInput; computeBrushMask, applySmoothing and applyEmboss read
   * PaintCanvas3.lineWidthInput directly instead of this copy.
   */
  static int        brushSize;
  /**
   * Picture width and height from colCount and gridCols. resize, fillGrid and renderMosaic change
   * them to a new size, and runPendingAction writes both back to PaintCanvas3 after every command
   * that does not switch screens.
   */
  static int        imageWidth;
  static int        imageHeight2;
  /**
   * anchorX + offsetX and anchorY + offsetY give the picture pixel a flood fill starts from, the
   * sum of areaX and originX (and areaY and originY) in PaintCanvas3; resize also clamps offsetX
   * and offsetY so the cursor stays inside the picture.
   */
  static int        anchorX;
  static int        offsetX;
  static int        anchorY;
  static int        offsetY;
  /**
   * Picture size again, used by floodFill and floodFill2 to size their bit plane. The BMP export
   * routines reuse imageWidth2 for the pixel data size, so a fill after an export depends on its
   * own syncFromBuffer call to restore the width.
   */
  static int        imageWidth2;
  static int        fieldR;
  /**
   * Size of the selection image, from clipH and clipW; pasteWithOpacity loops over it and
   * restoreRegion uses it as the tile size in a modulo, so both must be positive there.
   */
  static int        clipHeight;
  static int        clipWidth;
  /**
   * The picture image PaintCanvas3.mainImage; in grid mode effects paint changed pixels onto it so
   * the displayed image matches the index grid.
   */
  static Image      buffer;
  /**
   * The two working colours, copied from colorIndex and altColor. In grid mode they are palette
   * indexes, otherwise packed RGB; most effects paint with backColor and use brushColor as the
   * second colour or, in floodFill, as the boundary.
   */
  static int        backColor;
  static int        brushColor;
  /**
   * In grid mode colorGrid is PaintCanvas3.pixelGrid indexed [x][y] and paletteCols is its backup
   * grid; outside grid mode they keep whatever they held before.
   */
  static byte[][]   colorGrid;
  static byte[][]   cellMap;
  static byte[][]   paletteCols;
  /**
   * RGB triplets, three bytes per palette index, read through unsignedByte because Java bytes are
   * signed; syncFromBuffer refreshes the reference only in grid mode, and the palette branches of
   * the colour effects write into it in place.
   */
  static byte[]     palette;
  /**
   * Arms the pending action: paint starts it only while this is true, and runPendingAction clears
   * it before any work so the repaints the action triggers do not start it a second time.
   */
  static boolean    running      = true;
  static int        frameCount;
  static String     fileSuffix   = "";
  /**
   * While true, paint draws the title, icon, status text, bar and time estimate over the
   * background.
   */
  static boolean    busy         = false;
  /**
   * Texts shown on the progress screen. paint and mergeClosestColor test statusText with ==, which
   * compares references, so a test matches only when statusText holds the very object
   * StringTable.getString returned.
   */
  static String     statusTitle  = "";
  static String     statusText   = "";
  /**
   * Bar position and end value; each phase resets progress to 0 and sets progressMax to its last
   * step, for example regionHeight - 1 for a row-by-row pass.
   */
  static int        progress     = 0;
  static int        progressMax  = 0;
  /**
   * Shared generator used by meltDrip; the other randomised effects make their own Random per
   * call.
   */
  static Random     random       = new Random();
  /**
   * Neighbour radius for applySmoothing: runPendingAction sets 1 for command 2 and 2 for command
   * 34. drawBackdrop's parameter of the same name hides this field inside that method.
   */
  public int        mode         = 1;
  /**
   * Scratch results of setBit and getBit, the byte holding a pixel's bit and the bit's position in
   * it; every bit access overwrites them.
   */
  static int        byteIndex;
  static int        pageIndex;
  static byte[]     tempBytes;
  /**
   * In exportBitmaps it maps a character code to the offset of that glyph's record in the font
   * bytes; 0 marks a code without a glyph, which works because records start at offset 2 or later.
   */
  static int[]      blendTable   = new int[256];
  static int        counterD     = 0;
  static int        counterT     = 0;
  static int        clickCount   = 0;
  static int        dragState    = 0;
  static int        byteCount    = 0;
  /**
   * BMP sizes used by exportBitmaps2; rowBytes first holds the padded bytes per row and then,
   * multiplied by the height, the whole pixel data size.
   */
  static int        rowBytes;
  static int        fileSize;
  static int        blue;
  /**
   * Height of the image being converted in exportBitmaps2.
   */
  static int        imageHeight;
  // sine of each degree from 0 to 359, scaled by 1000
  static int[]      sineTable            =
      { 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259,
          276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485,
          500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682,
          695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839,
          848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946,
          951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996,
          998, 999, 999, 1000, 1000, 1000, 999, 999, 998, 996, 995, 993, 990,
          988, 985, 982, 978, 974, 970, 966, 961, 956, 951, 946, 940, 934, 927,
          921, 914, 906, 899, 891, 883, 875, 866, 857, 848, 839, 829, 819, 809,
          799, 788, 777, 766, 755, 743, 731, 719, 707, 695, 682, 669, 656, 643,
          629, 616, 602, 588, 574, 559, 545, 530, 515, 500, 485, 469, 454, 438,
          423, 407, 391, 375, 358, 342, 326, 309, 292, 276, 259, 242, 225, 208,
          191, 174, 156, 139, 122, 105, 87, 70, 52, 35, 17, 0, -17, -35, -52,
          -70, -87, -105, -122, -139, -156, -174, -191, -208, -225, -242, -259,
          -276, -292, -309, -326, -342, -358, -375, -391, -407, -423, -438, -454,
          -469, -485, -500, -515, -530, -545, -559, -574, -588, -602, -616,
          -629, -643, -656, -669, -682, -695, -707, -719, -731, -743, -755,
          -766, -777, -788, -799, -809, -819, -829, -839, -848, -857, -866,
          -875, -883, -891, -899, -906, -914, -921, -927, -934, -940, -946,
          -951, -956, -961, -966, -970, -974, -978, -982, -985, -988, -990,
          -993, -995, -996, -998, -999, -999, -1000, -1000, -1000, -999, -999,
          -998, -996, -995, -993, -990, -988, -985, -982, -978, -974, -970,
          -966, -961, -956, -951, -946, -940, -934, -927, -921, -914, -906,
          -899, -891, -883, -875, -866, -857, -848, -839, -829, -819, -809,
          -799, -788, -777, -766, -755, -743, -731, -719, -707, -695, -682,
          -669, -656, -643, -629, -616, -602, -588, -574, -559, -545, -530,
          -515, -500, -485, -469, -454, -438, -423, -407, -391, -375, -358,
          -342, -326, -309, -292, -276, -259, -242, -225, -208, -191, -174,
          -156, -139, -122, -105, -87, -70, -52, -35, -17 };
  //timer
  Timer        timer  = new Timer();
  RepaintTask  timerTask;
  
  /**
   * Timer task that runs its owner's pending action. As a static nested class it holds the Board
   * explicitly; run does nothing once running is false, otherwise it cancels the owner's timer,
   * ignoring any exception, and then calls runPendingAction on the timer's thread.
   */
  static class RepaintTask extends TimerTask
  {

    private final Board owner;

    RepaintTask(Board board)
    {
      owner = board;
    }

    public void run()
    {
        if (running)
        {
            try
            {
                // Timer.cancel lets the task already running finish but discards any further
                // scheduled runs, so the action starts once from here.
                owner.timer.cancel();
            }
            catch(Exception e)
            {
            }
            owner.runPendingAction();
        }
    }
  }

  /**
   * Millisecond timestamps for the estimate in paint: startTime is when the operation began,
   * pushed one second ahead when the start is delayed, and lastTimeB is the time of the latest
   * frame.
   */
  static long  startTime;
  static long  lastTimeB;

  /**
   * Last computed percentage; it is not reset, so a frame with progressMax 0 reuses the previous
   * value. duration holds the remaining seconds and label the hh:mm:ss text.
   */
  static long  percentDone  = 0L;
  static long  duration;
  static String      label       = "";

  /**
   * Requests full-screen mode and registers the canvas as its own command listener; an exception
   * from either step is caught so the canvas is still built, the first silently and the second
   * with a stack trace.
   */
  public Board()
  {
    try
    {
      setFullScreenMode(true);
    }
    catch(Exception e)
    {
    }
    try
    {
      initListener();
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  private void initListener()
      throws Exception
  {
    setCommandListener(this);
  }

  /**
   * Commands delivered to this listener are ignored.
   */
  public void commandAction(Command command, Displayable displayable)
  {
  }

  /**
   * Packs three channel values through CanvasHelper.rgbToColor; every blend and effect builds its
   * colours here, so each colour they write takes the form that helper returns.
   */
  static int makeColor(int i, int j, int k)
  {
    return CanvasHelper.rgbToColor(i, j, k);
  }

  /**
   * Copies the editor's state from PaintCanvas3 into Board's static fields; beginOperation calls
   * it before each pending action, and the static fills call it themselves. Width and height are
   * stored twice, in imageWidth and imageWidth2 and in imageHeight2 and fieldR, and the selection,
   * colours, effect value, line width and anchor are copied by value, so later changes in
   * PaintCanvas3 are not seen until the next call.
   */
  static void syncFromBuffer()
  {
    // Only in grid mode are the palette, index grid and backup grid references taken; outside it
    // these fields keep their earlier values, and redOf, greenOf, blueOf and paletteColor do not
    // read them.
    if(PaintCanvas3.colorByGrid)
    {
      palette = PaintCanvas3.palette;
      colorGrid = PaintCanvas3.pixelGrid;
      paletteCols = PaintCanvas3.backupIndices;
    }
    offsetX2 = PaintCanvas3.maskOriginX;
    offsetY2 = PaintCanvas3.maskOriginY;
    regionWidth = PaintCanvas3.maskWidth;
    regionHeight = PaintCanvas3.maskHeight;
    backColor = PaintCanvas3.colorIndex;
    brushColor = PaintCanvas3.altColor;
    charCount2 = PaintCanvas3.effectValue;
    fontStyle = PaintCanvas3.strokeLength;
    brushSize = PaintCanvas3.lineWidthInput;
    imageWidth = PaintCanvas3.colCount;
    imageHeight2 = PaintCanvas3.gridCols;
    anchorX = PaintCanvas3.areaX;
    offsetX = PaintCanvas3.originX;
    anchorY = PaintCanvas3.areaY;
    offsetY = PaintCanvas3.originY;
    imageWidth2 = PaintCanvas3.colCount;
    fieldR = PaintCanvas3.gridCols;
    buffer = PaintCanvas3.mainImage;
    clipHeight = PaintCanvas3.clipH;
    clipWidth = PaintCanvas3.clipW;
  }

  /**
   * Packs 0..255 channels into 0xRRGGBB without range checks; packRgb(0, 255, 255) is 65535 and
   * packRgb(255, 0, 0) is 16711680.
   */
  static int packRgb(int i, int j, int k)
  {
    return k + j * 256 + i * 256 * 256;
  }

  /**
   * Turns a signed byte value into 0..255: -1 becomes 255 and -56 becomes 200; non-negative values
   * pass unchanged.
   */
  static int unsignedByte(int i)
  {
    if(i < 0)
    {
      i += 256;
    }
    return i;
  }

  /**
   * In grid mode turns a palette index into 0xRRGGBB by reading its three palette bytes, so index
   * 2 reads palette[6], [7] and [8]; the index goes through unsignedByte, so a stored byte of -1
   * means entry 255. Outside grid mode the value already is RGB and is returned as is.
   */
  static int paletteColor(int i)
  {
    if(PaintCanvas3.colorByGrid)
    {
      return unsignedByte(palette[unsignedByte(i)*3+2])
          + unsignedByte(palette[unsignedByte(i)*3+1]) * 256
          + unsignedByte(palette[unsignedByte(i)*3]) * 256 * 256;
    }
    else
    {
      return i;
    }
  }

  /**
   * Reads the palette entry of index i and returns 0x00FFFF when it is mostly red, red above 127
   * with green and blue below 128, and 0xFF0000 otherwise; it reads PaintCanvas3.palette, not
   * Board's copy. The & operators evaluate all three tests.
   */
  static int toBinaryColor(int i)
  {
    int unused = 0;
    if((unsignedByte(PaintCanvas3.palette[unsignedByte(i)*3]) > 127) & (unsignedByte(PaintCanvas3.palette[unsignedByte(i)*3+1]) < 128)
        & (unsignedByte(PaintCanvas3.palette[unsignedByte(i)*3+2]) < 128))
    {
      return packRgb(0, 255, 255);
    }
    else
    {
      return packRgb(255, 0, 0);
    }
  }

  /**
   * Same test and results as toBinaryColor.
   */
  static int toBinaryColorAlt(int i)
  {
    int unused = 0;
    if((unsignedByte(PaintCanvas3.palette[unsignedByte(i)*3]) > 127) & (unsignedByte(PaintCanvas3.palette[unsignedByte(i)*3+1]) < 128)
        & (unsignedByte(PaintCanvas3.palette[unsignedByte(i)*3+2]) < 128))
    {
      return packRgb(0, 255, 255);
    }
    else
    {
      return packRgb(255, 0, 0);
    }
  }

  /**
   * Brightness of a palette entry as the plain mean of its channels, e.g. (30 + 60 + 90) / 3 = 60;
   * it reads PaintCanvas3.palette whatever the mode.
   */
  static int grayLevel(int i)
  {
    int j = unsignedByte(i);
    return (unsignedByte(PaintCanvas3.palette[j*3])
        + unsignedByte(PaintCanvas3.palette[j*3+1])
        + unsignedByte(PaintCanvas3.palette[j*3+2])) / 3;
  }

  /**
   * Limits a value to 0..255 and narrows it to a byte; the narrowing keeps the low eight bits, so
   * 200 comes back as the byte -56, and a caller that needs 0..255 again must pass it through
   * unsignedByte.
   */
  static byte clampToByte(int i)
  {
    int j = i;
    if(j < 0)
    {
      j = 0;
    }
    if(j > 255)
    {
      j = 255;
    }
    return (byte) j;
  }

  /**
   * Red channel of a colour: the palette entry's first byte in grid mode, bits 16..23 of the
   * packed RGB otherwise; greenOf and blueOf follow the same rule with the second and third byte
   * and bits 8..15 and 0..7.
   */
  static int redOf(int i)
  {
    if(PaintCanvas3.colorByGrid)
    {
      return unsignedByte(palette[unsignedByte(i)*3]);
    }
    else
    {
      return (i >> 16) & 0xff;
    }
  }

  static int greenOf(int i)
  {
    if(PaintCanvas3.colorByGrid)
    {
      return unsignedByte(palette[unsignedByte(i)*3+1]);
    }
    else
    {
      return (i >> 8) & 0xff;
    }
  }

  static int blueOf(int i)
  {
    if(PaintCanvas3.colorByGrid)
    {
      return unsignedByte(palette[unsignedByte(i)*3+2]);
    }
    else
    {
      return i & 0xff;
    }
  }

  /**
   * Averages the given channels with those of colour l, so a back colour red of 200 over a pixel
   * red of 100 gives 150; blendThreeQuarters keeps three quarters of the given channels,
   * blendOneThird one third and blendOneQuarter one quarter, the rest coming from l, all with
   * integer division.
   */
  static int blendHalf(int i, int j, int k, int l)
  {
    return makeColor((i + redOf(l)) / 2, (j + greenOf(l)) / 2, (k + blueOf(l)) / 2);
  }

  static int blendThreeQuarters(int i, int j, int k, int l)
  {
    return makeColor((3 * i + redOf(l)) / 4, (3 * j + greenOf(l)) / 4, (3 * k + blueOf(l)) / 4);
  }

  static int blendOneThird(int i, int j, int k, int l)
  {
    return makeColor((i + 2 * redOf(l)) / 3, (j + 2 * greenOf(l)) / 3, (k + 2 * blueOf(l)) / 3);
  }

  static int blendOneQuarter(int i, int j, int k, int l)
  {
    return makeColor((i + 3 * redOf(l)) / 4, (j + 3 * greenOf(l)) / 4, (k + 3 * blueOf(l)) / 4);
  }

  /**
   * Averages two colours channel by channel; blendTwoThirds gives its second colour two thirds and
   * the first one third, so reds 90 and 30 become (2 * 30 + 90) / 3 = 50.
   */
  static int blendAverage(int i, int j)
  {
    return makeColor((redOf(j) + redOf(i)) / 2, (greenOf(j) + greenOf(i)) / 2, (blueOf(j) + blueOf(i)) / 2);
  }

  static int blendTwoThirds(int i, int j)
  {
    return makeColor((2 * redOf(j) + redOf(i)) / 3, (2 * greenOf(j) + greenOf(i)) / 3, (2 * blueOf(j) + blueOf(i)) / 3);
  }

  /**
   * setPixel and getPixel work on the picture; putPixel (setPixelAlt) is what createRegionBuffer
   * and createBitmapImage use to fill a new clipboard image, and mixAtTwoThirds returns
   * PaintCanvas3.getCachedPixel, through which pasteWithOpacity, restoreRegion and drawBackdrop
   * read the selection image.
   */
  static void setPixel(int i, int j, int k)
  {
    PaintCanvas3.setPixel(i, j, k);
  }

  static int getPixel(int i, int j)
  {
    return PaintCanvas3.getPixel(i, j);
  }

  static void putPixel(int i, int j, int k)
  {
    PaintCanvas3.setPixelAlt(i, j, k);
  }

  static int mixAtTwoThirds(int i, int j)
  {
    return PaintCanvas3.getCachedPixel(i, j);
  }

  /**
   * Bevels the selection with a two-pixel frame by scaling the channels of the outer and inner
   * edge rows and columns: the top and left edges by charCount / 4 and fastStep / 4, the bottom
   * and right edges by the inverse factors. With EffectSettings.enabled a red of 100 becomes 150
   * on the outer top edge and 50 on the outer bottom edge; without it the light and dark sides
   * swap. Results pass through clampToByte.
   */
  public void shadeBorders()
  {
    statusTitle = StringTable.getString(214);
    statusText = StringTable.getString(215);
    progress = 0;
    // The bar covers both passes: the row pass reports 0 to regionWidth - 1 and the column pass
    // continues from there.
    progressMax = regionWidth - 1 + regionHeight - 1;
    refreshProgress();
    if(EffectSettings.enabled)
    {
      fastStep = 8;
      charCount = 6;
    }
    else
    {
      fastStep = 2;
      charCount = 3;
    }
    // Top and bottom edge pass, one column at a time. The conditions below decide which pass owns
    // pixels near the corners: the bottom row skips its first and last pixel, which the left and
    // right column passes reach, and the row above it skips its first two and its last pixel.
    for(curX = offsetX2; curX < offsetX2 + regionWidth; curX++)
    {
      // All three channels are scaled from the current value and clamped, so with charCount 6 a
      // red of 180 gives 270, held at 255.
      setPixel(curX, offsetY2,
              makeColor(clampToByte(redOf(getPixel(curX, offsetY2)) * charCount / 4),
               clampToByte(greenOf(getPixel(curX, offsetY2)) * charCount / 4), clampToByte(blueOf(getPixel(curX, offsetY2))
                  * charCount / 4)));
      if((curX > offsetX2) & (curX < offsetX2 + regionWidth - 1))
      {
        setPixel(curX, offsetY2 + regionHeight - 1,
                 makeColor(clampToByte(redOf(getPixel(curX, offsetY2 + regionHeight - 1)) * 4 / fastStep),
                  clampToByte(greenOf(getPixel(curX, offsetY2 + regionHeight - 1)) * 4 / fastStep),
                  clampToByte(blueOf(getPixel(curX, offsetY2 + regionHeight - 1)) * 4 / fastStep)));
      }
      if(curX > offsetX2)
      {
        setPixel(curX, offsetY2 + 1,
                makeColor(clampToByte(redOf(getPixel(curX, offsetY2 + 1)) * fastStep / 4),
                 clampToByte(greenOf(getPixel(curX, offsetY2 + 1)) * fastStep / 4),
                 clampToByte(blueOf(getPixel(curX, offsetY2 + 1)) * fastStep / 4)));
      }
      if((curX > offsetX2 + 1) & (curX < offsetX2 + regionWidth - 1))
      {
        setPixel(curX, offsetY2 + regionHeight - 2,
                 makeColor(clampToByte(redOf(getPixel(curX, offsetY2 + regionHeight - 2)) * 4 / charCount),
                   clampToByte(greenOf(getPixel(curX, offsetY2 + regionHeight - 2)) * 4 / charCount),
                   clampToByte(blueOf(getPixel(curX, offsetY2 + regionHeight - 2)) * 4 / charCount)));
      }
      progress = curX - offsetX2;
      refreshProgress();
    }

    // Column pass for the left and right edges, starting one row down because the row pass already
    // scaled row 0 of every column.
    curY = offsetY2 + 1;
    while(curY < offsetY2 + regionHeight)
    {
      setPixel(offsetX2, curY,
               makeColor(clampToByte(redOf(getPixel(offsetX2, curY)) * charCount / 4),
                clampToByte(greenOf(getPixel(offsetX2, curY)) * charCount / 4),
                clampToByte(blueOf(getPixel(offsetX2, curY)) * charCount / 4)));
      setPixel(offsetX2 + 1, curY,
               makeColor(clampToByte(redOf(getPixel(offsetX2 + 1, curY)) * fastStep / 4),
                clampToByte(greenOf(getPixel(offsetX2 + 1, curY)) * fastStep / 4),
                clampToByte(blueOf(getPixel(offsetX2 + 1, curY)) * fastStep / 4)));
      setPixel(offsetX2 + regionWidth - 1, curY,
               makeColor(clampToByte(redOf(getPixel(offsetX2 + regionWidth - 1, curY)) * 4 / fastStep),
                clampToByte(greenOf(getPixel(offsetX2 + regionWidth - 1, curY)) * 4 / fastStep),
                clampToByte(blueOf(getPixel(offsetX2 + regionWidth - 1, curY)) * 4 / fastStep)));
      // The second-from-right column starts at the third row of the selection.
      if(curY > offsetY2 + 1)
      {
        setPixel(offsetX2 + regionWidth - 2, curY,
                 makeColor(clampToByte(redOf(getPixel(offsetX2 + regionWidth - 2, curY)) * 4 / charCount),
                  clampToByte(greenOf(getPixel(offsetX2 + regionWidth - 2, curY)) * 4 / charCount),
                  clampToByte(blueOf(getPixel(offsetX2 + regionWidth - 2, curY)) * 4 / charCount)));
      }
      progress = (regionWidth - 1) + curY - offsetY2;
      refreshProgress();
      curY++;
    }
  }

  /**
   * Fills the selection with a blend from backColor at the left or top to brushColor at the right
   * or bottom. gradientNeedsSelection true gives a smooth linear ramp, false a random dither whose
   * share of brushColor grows across the region; horizontalGradient picks the direction. Unless
   * fillAll is set, only pixels that currently equal PaintCanvas4.pickedColor are changed.
   */
  public void applyGradient()
  {
    statusTitle = StringTable.getString(216);
    statusText = StringTable.getString(215);
    progress = 0;
    progressMax = regionHeight - 1;
    refreshProgress();
    // The end colours are split into channels once; every loop step interpolates between these
    // values.
    int startRed = redOf(backColor);
    int startGreen = greenOf(backColor);
    int startBlue = blueOf(backColor);
    int endRed = redOf(brushColor);
    int endGreen = greenOf(brushColor);
    int endBlue = blueOf(brushColor);
    // bundleInstalled true paints every pixel of the region; false limits the change to pixels of
    // the picked colour, the same rule scatterPixels, paintSplatter and restoreRegion follow.
    boolean fillAll = PaintCanvas3.bundleInstalled;
    Random noise = new Random();
    if(PaintCanvas3.gradientNeedsSelection)
    {
      if(PaintCanvas3.horizontalGradient)
      {
        // Both smooth variants walk row by row; only the coordinate used for the interpolation
        // differs.
        for(int y = offsetY2; y < offsetY2 + regionHeight; y++)
        {
          for(int x = offsetX2; x < offsetX2 + regionWidth; x++)
          {
            if(fillAll | (!fillAll & getPixel(x,y) == PaintCanvas4.pickedColor))
            {
              // Linear interpolation per channel with divisor regionWidth - 1, so the last column
              // gets exactly brushColor: with width 11 and red running from 0 to 200, column 5
              // gets 0 + 200 * 5 / 10 = 100. The divisor needs a region at least two pixels wide,
              // and the vertical form one at least two pixels high.
              setPixel(x,y,
                       CanvasHelper.rgbToColor(startRed + ((endRed - startRed) * (x - offsetX2)) / (regionWidth - 1),
                        startGreen + ((endGreen - startGreen) * (x - offsetX2)) / (regionWidth - 1),
                        startBlue + ((endBlue - startBlue) * (x - offsetX2)) / (regionWidth - 1)));
            }
          }

          progress = y - offsetY2;
          refreshProgress();
        }

      }
      else
      {
        for(int y = offsetY2; y < offsetY2 + regionHeight; y++)
        {
          for(int x = offsetX2; x < offsetX2 + regionWidth; x++)
          {
            if(fillAll | (!fillAll & getPixel(x,y) == PaintCanvas4.pickedColor))
            {
              setPixel(x,y,
                       CanvasHelper.rgbToColor(startRed + ((endRed - startRed) * (y - offsetY2)) / (regionHeight - 1),
                        startGreen + ((endGreen - startGreen) * (y - offsetY2)) / (regionHeight - 1),
                        startBlue + ((endBlue - startBlue) * (y - offsetY2)) / (regionHeight - 1)));
            }
          }

          progress = y - offsetY2;
          refreshProgress();
        }

      }
    }
    else if(PaintCanvas3.horizontalGradient)
    {
      for(int y = offsetY2; y < offsetY2 + regionHeight; y++)
      {
        for(int x = offsetX2; x < offsetX2 + regionWidth; x++)
        {
          if(fillAll | (!fillAll & getPixel(x,y) == PaintCanvas4.pickedColor))
          {
            // nextInt() % regionWidth lies in -(regionWidth - 1)..regionWidth - 1, so its absolute
            // value is 0..regionWidth - 1; the test is never true in the first column and nearly
            // always true in the last, which moves the dither from backColor to brushColor.
            if(Math.abs(noise.nextInt() % regionWidth) < x - offsetX2)
            {
              setPixel(x,y,brushColor);
            }
            else
            {
              setPixel(x,y,backColor);
            }
          }
        }

        progress = y - offsetY2;
        refreshProgress();
      }

    }
    else
    {
      for(int y = offsetY2; y < offsetY2 + regionHeight; y++)
      {
        for(int x = offsetX2; x < offsetX2 + regionWidth; x++)
        {
          if(fillAll | (!fillAll & getPixel(x,y) == PaintCanvas4.pickedColor))
          {
            if(Math.abs(noise.nextInt() % regionHeight) < y - offsetY2)
            {
              setPixel(x,y,brushColor);
            }
            else
            {
              setPixel(x,y,backColor);
            }
          }
        }

        progress = y - offsetY2;
        refreshProgress();
      }

    }
  }

  /**
   * Scratch buffer accessors, addressed from 0: initBuffer allocates it at the given size,
   * writePixel and readPixel use it and flushBuffer releases it. An effect that stages its output
   * here reads its decisions from the unchanged picture and copies the buffer back only at the
   * end.
   */
  static void writePixel(int i, int j, int k)
  {
    PaintCanvas3.setPixelValue(i, j, k);
  }

  static int readPixel(int i, int j)
  {
    return PaintCanvas3.getPixelValue(i, j);
  }

  static void initBuffer(int i, int j)
  {
    PaintCanvas3.allocatePixels(i, j);
  }

  static void flushBuffer()
  {
    PaintCanvas3.freePixels();
  }

  /**
   * Copies the region into the scratch buffer, shifts some of its rows there and copies the buffer
   * back, so each shift reads only buffer pixels. Rows with index 0 and 2 modulo 4 stay where they
   * are, and pixels shifted in from past an edge repeat that edge's pixel.
   */
  public void applyShiftEffect()
  {
    statusTitle = StringTable.getString(217);
    statusText = StringTable.getString(575);
    progress = 0;
    progressMax = regionHeight - 1;
    refreshProgress();
    initBuffer(regionWidth, regionHeight);
    // The row cache is switched on for passes that walk the picture row by row and off before the
    // next phase; drawOutlines and applyEdgeSpread switch to the column cache for their column
    // passes.
    PaintCanvas3.setRowCacheEnabled(true);
    for(curY = 0; curY < regionHeight; curY++)
    {
      for(curX = 0; curX < regionWidth; curX++)
      {
        // Buffer cell (curX, curY) holds picture pixel (curX + offsetX2, curY + offsetY2).
        writePixel(curX, curY, getPixel(curX + offsetX2, curY + offsetY2));
      }

      progress = curY;
      refreshProgress();
    }

    PaintCanvas3.setRowCacheEnabled(false);
    statusTitle = StringTable.getString(217);
    statusText = StringTable.getString(215);
    progress = 0;
    progressMax = regionHeight - 1;
    refreshProgress();
    // every fourth row is shifted left, the one two rows further shifted right
    int i = (1005 - charCount2) / 50;
    // Shift distance: charCount2 505 gives (1005 - 505) / 50 = 10 pixels, and 955 gives 1.
    for(curY = 0; curY < regionHeight; curY++)
    {
      if(curY % 4 == 1)
      {
        // The left shift walks left to right, so it reads curX + i before that cell is
        // overwritten; a source past the right edge repeats the last column.
        for(curX = 0; curX < regionWidth; curX++)
        {
          if(curX + i > regionWidth - 1)
          {
            writePixel(curX, curY, readPixel(regionWidth - 1, curY));
          }
          else
          {
            writePixel(curX, curY, readPixel(curX + i, curY));
          }
        }
      }
      if(curY % 4 == 3)
      {
        // The right shift walks right to left for the same reason, reading curX - i before it is
        // overwritten and repeating column 0 past the left edge.
        for(curX = regionWidth - 1; curX > -1; curX--)
        {
          if(curX - i < 0)
          {
            writePixel(curX, curY, readPixel(0, curY));
          }
          else
          {
            writePixel(curX, curY, readPixel(curX - i, curY));
          }
        }
      }
      progress = curY;
      refreshProgress();
    }
    statusTitle = StringTable.getString(217);
    statusText = StringTable.getString(579);
    progress = 0;
    progressMax = regionHeight - 1;
    refreshProgress();
    // Copies the buffer back into the selection; the buffer is then released.
    for(curY = 0; curY < regionHeight; curY++)
    {
      for(curX = 0; curX < regionWidth; curX++)
      {
        setPixel(curX + offsetX2, curY + offsetY2, readPixel(curX, curY));
      }
      progress = curY;
      refreshProgress();
    }
    flushBuffer();
  }






    static int auxIndex;
    static int auxValue;

        /**
         * Roughens the region by blending backColor into random pixels and small patterns around
         * them. For each pixel at least two pixels from the region's edge, a = |nextInt % (11 + 2
         * * cool)| picks one of eleven patterns, 0 to 10, or nothing for larger values, so cool 0
         * touches every pixel and cool 5 leaves about half alone. Pixels change only when
         * bundleInstalled is set or they equal pickedColor, and later pixels read what earlier
         * patterns left, so overlapping patterns compound.
         */
        public void scatterPixels(int cool) {
            int rndXY = cool;

            Random rnd = new Random();
            statusTitle = StringTable.getString(219);
            statusText = StringTable.getString(215);
            progress = 0;
            progressMax = regionHeight - 5;

            refreshProgress();

            // In grid mode the changed pixels are painted onto the picture image with their
            // palette colour.
            Graphics g2 = buffer.getGraphics();

            // Indexes start at 2 and stop two short of the far edges, so every pattern, which
            // reaches at most two pixels out, stays inside the region.
            for (curY = 2; curY < regionHeight - 2; curY++) {
                for (curX = 2; curX < regionWidth - 2; curX++) {
                    // each pixel rolls one of several scatter patterns around it
                    int a = Math.abs(rnd.nextInt() % (3 + 8 + rndXY * 2));

                    // Values 0, 1, 3, 8 and 10 blend only the centre, keeping one third of
                    // backColor.
                    boolean Q = a == 0 | a == 1 | a == 3 | a == 8 | a == 10;

                    if (Q && ((getPixel(curX + offsetX2, curY + offsetY2) == PaintCanvas4.pickedColor) && (!PaintCanvas3.bundleInstalled)
                            || PaintCanvas3.bundleInstalled)) {
                        setPixel(curX + offsetX2, curY + offsetY2, blendOneThird(redOf(backColor),
                                greenOf(backColor),
                                blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2)));
                        if (PaintCanvas3.colorByGrid) {
                            g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2)));
                            g2.fillRect(curX + offsetX2, curY + offsetY2, 1, 1);
                        }
                    }
                    // Values 2 and 5 blend the centre halfway and its four side neighbours by one
                    // third; 6 and 7 do the same with the four diagonal neighbours.
                    Q = a == 2 | a == 5;
                    if (Q) {
                        if (((getPixel(curX + offsetX2, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled & true)) {
                            setPixel(curX + offsetX2, curY + offsetY2, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2)));
                                g2.fillRect(curX + offsetX2, curY + offsetY2, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2 + 1, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled & true)) {
                            setPixel(curX + offsetX2 + 1, curY + offsetY2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 1, curY + offsetY2)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2 + 1, curY + offsetY2)));
                                g2.fillRect(curX + offsetX2 + 1, curY + offsetY2, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2 - 1, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 1, curY + offsetY2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 1, curY + offsetY2)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2 - 1, curY + offsetY2)));
                                g2.fillRect(curX + offsetX2 - 1, curY + offsetY2, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2, curY + offsetY2 + 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2 + 1, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2 + 1)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2 + 1)));
                                g2.fillRect(curX + offsetX2, curY + offsetY2 + 1, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2, curY + offsetY2 - 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2 - 1, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2 - 1)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2 - 1)));
                                g2.fillRect(curX + offsetX2, curY + offsetY2 - 1, 1, 1);
                            }
                        }
                    }
                    Q = a == 6 | a == 7;
                    if (Q) {
                        if (((getPixel(curX + offsetX2, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2)));
                                g2.fillRect(curX + offsetX2, curY + offsetY2, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2 + 1, curY + offsetY2 + 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 + 1, curY + offsetY2 + 1, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 1, curY + offsetY2 + 1)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2 + 1, curY + offsetY2 + 1)));
                                g2.fillRect(curX + offsetX2 + 1, curY + offsetY2 + 1, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2 - 1, curY + offsetY2 - 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 1, curY + offsetY2 - 1, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 1, curY + offsetY2 - 1)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2 - 1, curY + offsetY2 - 1)));
                                g2.fillRect(curX + offsetX2 - 1, curY + offsetY2 - 1, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2 - 1, curY + offsetY2 + 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 1, curY + offsetY2 + 1, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 1, curY + offsetY2 + 1)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2 - 1, curY + offsetY2 + 1)));
                                g2.fillRect(curX + offsetX2 - 1, curY + offsetY2 + 1, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2 + 1, curY + offsetY2 - 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 + 1, curY + offsetY2 - 1, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 1, curY + offsetY2 - 1)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2 + 1, curY + offsetY2 - 1)));
                                g2.fillRect(curX + offsetX2 + 1, curY + offsetY2 - 1, 1, 1);
                            }
                        }
                    }
                    // Value 4 sets the centre to backColor, blends the side neighbours halfway and
                    // the pixels two steps away along the axes by one third; value 9 does the same
                    // along the diagonals. These two branches paint the picture image whether or
                    // not grid mode is on.
                    if (a == 4) {
                        if (((getPixel(curX + offsetX2, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled & true)) {
                            setPixel(curX + offsetX2, curY + offsetY2, backColor);
                            g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2)));
                            g2.fillRect(curX + offsetX2, curY + offsetY2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 + 1, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {

                            setPixel(curX + offsetX2 + 1, curY + offsetY2, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 1, curY + offsetY2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 + 1, curY + offsetY2)));
                            g2.fillRect(curX + offsetX2 + 1, curY + offsetY2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 - 1, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 1, curY + offsetY2, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 1, curY + offsetY2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 - 1, curY + offsetY2)));
                            g2.fillRect(curX + offsetX2 - 1, curY + offsetY2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2, curY + offsetY2 + 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2 + 1, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2 + 1)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2 + 1)));
                            g2.fillRect(curX + offsetX2, curY + offsetY2 + 1, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2, curY + offsetY2 - 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2 - 1, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2 - 1)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2 - 1)));
                            g2.fillRect(curX + offsetX2, curY + offsetY2 - 1, 1, 1);
                        }

                        if (((getPixel(curX + offsetX2 + 2, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 + 2, curY + offsetY2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 2, curY + offsetY2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 + 2, curY + offsetY2)));
                            g2.fillRect(curX + offsetX2 + 2, curY + offsetY2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 - 2, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 2, curY + offsetY2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 2, curY + offsetY2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 - 2, curY + offsetY2)));
                            g2.fillRect(curX + offsetX2 - 2, curY + offsetY2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2, curY + offsetY2 + 2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2 + 2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2 + 2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2 + 2)));
                            g2.fillRect(curX + offsetX2, curY + offsetY2 + 2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2, curY + offsetY2 - 2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2 - 2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2 - 2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2 - 2)));
                            g2.fillRect(curX + offsetX2, curY + offsetY2 - 2, 1, 1);
                        }

                    }
                    if (a == 9) {
                        if (((getPixel(curX + offsetX2, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2, backColor);
                            g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2)));
                            g2.fillRect(curX + offsetX2, curY + offsetY2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 + 1, curY + offsetY2 + 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 + 1, curY + offsetY2 + 1, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 1, curY + offsetY2 + 1)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 + 1, curY + offsetY2 + 1)));
                            g2.fillRect(curX + offsetX2 + 1, curY + offsetY2 + 1, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 - 1, curY + offsetY2 - 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 1, curY + offsetY2 - 1, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 1, curY + offsetY2 - 1)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 - 1, curY + offsetY2 - 1)));
                            g2.fillRect(curX + offsetX2 - 1, curY + offsetY2 - 1, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 - 1, curY + offsetY2 + 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 1, curY + offsetY2 + 1, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 1, curY + offsetY2 + 1)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 - 1, curY + offsetY2 + 1)));
                            g2.fillRect(curX + offsetX2 - 1, curY + offsetY2 + 1, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 + 1, curY + offsetY2 - 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 + 1, curY + offsetY2 - 1, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 1, curY + offsetY2 - 1)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 + 1, curY + offsetY2 - 1)));
                            g2.fillRect(curX + offsetX2 + 1, curY + offsetY2 - 1, 1, 1);
                        }

                        if (((getPixel(curX + offsetX2 + 2, curY + offsetY2 + 2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 + 2, curY + offsetY2 + 2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 2, curY + offsetY2 + 2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 + 2, curY + offsetY2 + 2)));
                            g2.fillRect(curX + offsetX2 + 2, curY + offsetY2 + 2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 - 2, curY + offsetY2 - 2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 2, curY + offsetY2 - 2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 2, curY + offsetY2 - 2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 - 2, curY + offsetY2 - 2)));
                            g2.fillRect(curX + offsetX2 - 2, curY + offsetY2 - 2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 - 2, curY + offsetY2 + 2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 2, curY + offsetY2 + 2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 2, curY + offsetY2 + 2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 - 2, curY + offsetY2 + 2)));
                            g2.fillRect(curX + offsetX2 - 2, curY + offsetY2 + 2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 + 2, curY + offsetY2 - 2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 + 2, curY + offsetY2 - 2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 2, curY + offsetY2 - 2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 + 2, curY + offsetY2 - 2)));
                            g2.fillRect(curX + offsetX2 + 2, curY + offsetY2 - 2, 1, 1);
                        }
                    }

                }
                // Progress runs from 0 to regionHeight - 5, the value progressMax was set to.
                progress = curY - 2;

                refreshProgress();

            }
        }

    /**
     * Blends a fill colour over the whole picture, weighted by the brightness of the cached pixel
     * at the same coordinates: dark cached pixels let the fill colour through, bright ones keep
     * the picture. mode selects the fill: 0 black, 1 white, 2 backColor, 3 brushColor and 4 a
     * checkerboard of grey and white cells; any other value leaves fn at black.
     */
    public void drawBackdrop(int mode) {
        Graphics g2;

        int cool, col;
        int cm = 20;
        int w = cm / 2;

        int fn[] = { 0, 0, 0 }, sn[] = { 0, 0, 0 }, tn[] = { 0, 0, 0 };
        int ra, ga, ba;

        if (mode == 0) {
            fn[0] = 0;
            fn[1] = 0;
            fn[2] = 0;
        }
        if (mode == 1) {
            fn[0] = 255;
            fn[1] = 255;
            fn[2] = 255;
        }
        if (mode == 2) {
            fn[0] = redOf(backColor);
            fn[1] = greenOf(backColor);
            fn[2] = blueOf(backColor);
        }
        if (mode == 3) {
            fn[0] = redOf(brushColor);
            fn[1] = greenOf(brushColor);
            fn[2] = blueOf(brushColor);
        }
        if (mode == 4) {
            // checkerboard: tn for one kind of cell, sn for the other
            tn[0] = 182;
            tn[1] = 182;
            tn[2] = 170;
            sn[0] = 255;
            sn[1] = 255;
            sn[2] = 255;

        }

        // Both the row cache and the diag cache are enabled for this row-by-row pass and disabled
        // at its end.
        PaintCanvas3.setRowCacheEnabled(true);

        PaintCanvas3.setDiagCacheEnabled(true);
        statusTitle = StringTable.getString(667);
        statusText = StringTable.getString(215);
        progress = 0;
        // progress takes the values 0 to imageHeight2 - 1, one per row.
        progressMax = imageHeight2 - 1;

        refreshProgress();

        g2 = buffer.getGraphics();
        // The loops cover the whole picture, not just the selection.
        for (curY = 0; curY < imageHeight2; curY++) {

            for (curX = 0; curX < imageWidth; curX++) {
                if (mode == 4) {
                    boolean e;
                    // Cells are cm = 20 pixels with halves of w = 10: e is false when x and y both
                    // fall in the first half or both in the second, which selects tn, so (3, 3)
                    // and (13, 13) are grey and (13, 3) is white.
                    e = !((((curX % cm) < w) & ((curY % cm) < w)) | ((curX % cm) > w - 1) & ((curY % cm)) > w - 1);
                    if (!e) {
                        fn[0] = tn[0];
                        fn[1] = tn[1];
                        fn[2] = tn[2];
                    } else {
                        fn[0] = sn[0];
                        fn[1] = sn[1];
                        fn[2] = sn[2];

                    }
                }

                // col is the cached pixel's brightness, 0..255, and serves as the weight of the
                // original pixel.
                cool = (mixAtTwoThirds(curX, curY));
                col = (redOf(cool) + greenOf(cool) + blueOf(cool)) / 3;
                if (col < 0) {
                    col = 0;
                }
                if (col > 255) {
                    col = 255;
                }

                cool = getPixel(curX, curY);
                ra = redOf(cool);
                ga = greenOf(cool);
                ba = blueOf(cool);

                // Weighted mix out of 255: col 0 gives the fill colour, col 255 the original
                // pixel, and col 128 with a white fill over a red of 0 gives 255 * 127 / 255 =
                // 127.
                setPixel(curX, curY,
                        makeColor(clampToByte(((fn[0] * (255 - col)) + ra * (col)) / 255),
                                clampToByte(((fn[1] * (255 - col)) + ga * (col)) / 255),
                                clampToByte(((fn[2] * (255 - col)) + ba * (col)) / 255)));

                // In grid mode the result is painted onto the picture image as well.
                if (PaintCanvas3.colorByGrid) {
                    g2.setColor(paletteColor(getPixel(curX, curY)));
                    g2.fillRect(curX, curY, 1, 1);
                }
            }

            progress = curY;
            refreshProgress();

        }
        PaintCanvas3.setRowCacheEnabled(false);
        PaintCanvas3.setDiagCacheEnabled(false);
    }
   static int bWidth;
   static int bHeight;
   static int scanX;
   static int scanY;

   static byte[] rowData;
   static boolean enabled = true;
   static int stepCount = 0;
   static int savedState;
   static int current;

   /**
    * Dabs backColor around random pixels like scatterPixels, with softer blends: r = |nextInt % (5
    * + 2 * pickadd)| picks one of three falloffs or nothing. r 0 to 2 blend the centre by one
    * third and the side neighbours by a quarter; r 3 and 4 the centre halfway, the side neighbours
    * by one third and the diagonals by a quarter; r 5 the centre by three quarters, down to a
    * quarter at distance two. With pickadd 0 the value 5 never occurs, and larger pickadd leaves
    * more pixels alone.
    */
   public void paintSplatter(int pickadd)
   {
      int r;
      Random generator = new Random();
      statusTitle=StringTable.getString(459);
      statusText=StringTable.getString(215);
      // Rows run from 2 to regionHeight-3, so the last row reports regionHeight-5, which equals progressMax.
      progress=0;progressMax=(regionHeight-1)-4;refreshProgress();

      // Every changed pixel is painted onto the picture image with its palette colour, whatever
      // the mode.
      Graphics g=buffer.getGraphics();

      // Same margin as scatterPixels: the widest dab reaches two pixels out, so scanning 2 to
      // regionWidth - 3 keeps every write inside the region.
      for (scanY=2;scanY<(regionHeight-1-1);scanY++)
      {for(scanX=2;scanX<(regionWidth-1-1);scanX++)
       {r=Math.abs(generator.nextInt()%(5+(pickadd*2)));

        // r picks how strongly and how far around this pixel the back colour is dabbed
        if(r<3)
        { if((!PaintCanvas3.bundleInstalled&getPixel(scanX+offsetX2,scanY+offsetY2)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
          { setPixel(scanX+offsetX2,scanY+offsetY2,
             blendOneThird(redOf(backColor),
                            greenOf(backColor),
                            blueOf(backColor),
                            getPixel(scanX+offsetX2,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2,1,1);
          }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2+1,scanY+offsetY2)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2+1,scanY+offsetY2,
             blendOneQuarter(redOf(backColor),
                              greenOf(backColor),
                              blueOf(backColor),
                              getPixel(scanX+offsetX2+1,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+1,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2+1,scanY+offsetY2,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-1,scanY+offsetY2)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2-1,scanY+offsetY2,
             blendOneQuarter(redOf(backColor),
                              greenOf(backColor),
                              blueOf(backColor),
                              getPixel(scanX+offsetX2-1,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-1,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2-1,scanY+offsetY2,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2+1)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2,scanY+offsetY2+1,
             blendOneQuarter(redOf(backColor),
                              greenOf(backColor),
                              blueOf(backColor),
                              getPixel(scanX+offsetX2,scanY+offsetY2+1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2+1)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2+1,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2-1)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	       { setPixel(scanX+offsetX2,scanY+offsetY2-1,
            blendOneQuarter(redOf(backColor),
                             greenOf(backColor),
                             blueOf(backColor),
                             getPixel(scanX+offsetX2,scanY+offsetY2-1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2-1)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2-1,1,1);
	       }
       }
       // Middle strength, reaching the diagonal neighbours as well.
       if((r==3)|(r==4))
       { if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
          { setPixel(scanX+offsetX2,scanY+offsetY2,
             blendHalf(redOf(backColor),
                        greenOf(backColor),
                        blueOf(backColor),
                        getPixel(scanX+offsetX2,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2,1,1);
          }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2+1,scanY+offsetY2)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2+1,scanY+offsetY2,
            blendOneThird(redOf(backColor),
                           greenOf(backColor),
                           blueOf(backColor),
                           getPixel(scanX+offsetX2+1,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+1,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2+1,scanY+offsetY2,1,1);
         }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-1,scanY+offsetY2)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2-1,scanY+offsetY2,
            blendOneThird(redOf(backColor),
                           greenOf(backColor),
                           blueOf(backColor),
                           getPixel(scanX+offsetX2-1,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-1,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2-1,scanY+offsetY2,1,1);
         }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2+1)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2,scanY+offsetY2+1,
            blendOneThird(redOf(backColor),
                           greenOf(backColor),
                           blueOf(backColor),
                           getPixel(scanX+offsetX2,scanY+offsetY2+1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2+1)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2+1,1,1);
         }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2-1)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2,scanY+offsetY2-1,
            blendOneThird(redOf(backColor),
                           greenOf(backColor),
                           blueOf(backColor),
                           getPixel(scanX+offsetX2,scanY+offsetY2-1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2-1)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2-1,1,1);
         }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2+1,scanY+offsetY2+1)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2+1,scanY+offsetY2+1,
            blendOneQuarter(redOf(backColor),
                             greenOf(backColor),
                             blueOf(backColor),
                             getPixel(scanX+offsetX2+1,scanY+offsetY2+1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+1,scanY+offsetY2+1)));
             g.fillRect(scanX+offsetX2+1,scanY+offsetY2+1,1,1);
         }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-1,scanY+offsetY2-1)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2-1,scanY+offsetY2-1,
            blendOneQuarter(redOf(backColor),
                             greenOf(backColor),
                             blueOf(backColor),
                             getPixel(scanX+offsetX2-1,scanY+offsetY2-1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-1,scanY+offsetY2-1)));
             g.fillRect(scanX+offsetX2-1,scanY+offsetY2-1,1,1);
         }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-1,scanY+offsetY2+1)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2-1,scanY+offsetY2+1,
            blendOneQuarter(redOf(backColor),
                             greenOf(backColor),
                             blueOf(backColor),
                             getPixel(scanX+offsetX2-1,scanY+offsetY2+1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-1,scanY+offsetY2+1)));
             g.fillRect(scanX+offsetX2-1,scanY+offsetY2+1,1,1);
         }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2+1,scanY+offsetY2-1)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2+1,scanY+offsetY2-1,
            blendOneQuarter(redOf(backColor),
                             greenOf(backColor),
                             blueOf(backColor),
                             getPixel(scanX+offsetX2+1,scanY+offsetY2-1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+1,scanY+offsetY2-1)));
             g.fillRect(scanX+offsetX2+1,scanY+offsetY2-1,1,1);
         }
       }
       // Strongest dab, the only one that reaches two pixels along the axes.
       if(r==5)
       { if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
          { setPixel(scanX+offsetX2,scanY+offsetY2,
             blendThreeQuarters(redOf(backColor),
                                 greenOf(backColor),
                                 blueOf(backColor),
                                 getPixel(scanX+offsetX2,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2,1,1);
          }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2+1,scanY+offsetY2)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2+1,scanY+offsetY2,
             blendHalf(redOf(backColor),
                        greenOf(backColor),
                        blueOf(backColor),
                        getPixel(scanX+offsetX2+1,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+1,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2+1,scanY+offsetY2,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-1,scanY+offsetY2)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2-1,scanY+offsetY2,
             blendHalf(redOf(backColor),
                        greenOf(backColor),
                        blueOf(backColor),
                        getPixel(scanX+offsetX2-1,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-1,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2-1,scanY+offsetY2,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2+1)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2,scanY+offsetY2+1,
             blendHalf(redOf(backColor),
                        greenOf(backColor),
                        blueOf(backColor),
                        getPixel(scanX+offsetX2,scanY+offsetY2+1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2+1)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2+1,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2-1)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	       { setPixel(scanX+offsetX2,scanY+offsetY2-1,
            blendHalf(redOf(backColor),
                       greenOf(backColor),
                       blueOf(backColor),
                       getPixel(scanX+offsetX2,scanY+offsetY2-1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2-1)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2-1,1,1);

          }
          if((!PaintCanvas3.bundleInstalled&getPixel(scanX+offsetX2+1,scanY+offsetY2+1)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2+1,scanY+offsetY2+1,
             blendOneThird(redOf(backColor),
                            greenOf(backColor),
                            blueOf(backColor),
                            getPixel(scanX+offsetX2+1,scanY+offsetY2+1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+1,scanY+offsetY2+1)));
             g.fillRect(scanX+offsetX2+1,scanY+offsetY2+1,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-1,scanY+offsetY2-1)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2-1,scanY+offsetY2-1,
             blendOneThird(redOf(backColor),
                            greenOf(backColor),
                            blueOf(backColor),
                            getPixel(scanX+offsetX2-1,scanY+offsetY2-1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-1,scanY+offsetY2-1)));
             g.fillRect(scanX+offsetX2-1,scanY+offsetY2-1,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-1,scanY+offsetY2+1)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2-1,scanY+offsetY2+1,
             blendOneThird(redOf(backColor),
                            greenOf(backColor),
                            blueOf(backColor),
                            getPixel(scanX+offsetX2-1,scanY+offsetY2+1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-1,scanY+offsetY2+1)));
             g.fillRect(scanX+offsetX2-1,scanY+offsetY2+1,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2+1,scanY+offsetY2-1)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2+1,scanY+offsetY2-1,
             blendOneThird(redOf(backColor),
                            greenOf(backColor),
                            blueOf(backColor),
                            getPixel(scanX+offsetX2+1,scanY+offsetY2-1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+1,scanY+offsetY2-1)));
             g.fillRect(scanX+offsetX2+1,scanY+offsetY2-1,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2+2,scanY+offsetY2)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2+2,scanY+offsetY2,
             blendOneQuarter(redOf(backColor),
                              greenOf(backColor),
                              blueOf(backColor),
                              getPixel(scanX+offsetX2+2,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+2,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2+2,scanY+offsetY2,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-2,scanY+offsetY2)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2-2,scanY+offsetY2,
             blendOneQuarter(redOf(backColor),
                              greenOf(backColor),
                              blueOf(backColor),
                              getPixel(scanX+offsetX2-2,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-2,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2-2,scanY+offsetY2,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2+2)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2,scanY+offsetY2+2,
             blendOneQuarter(redOf(backColor),
                              greenOf(backColor),
                              blueOf(backColor),
                              getPixel(scanX+offsetX2,scanY+offsetY2+2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2+2)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2+2,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2-2)==PaintCanvas4.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2,scanY+offsetY2-2,
             blendOneQuarter(redOf(backColor),
                              greenOf(backColor),
                              blueOf(backColor),
                              getPixel(scanX+offsetX2,scanY+offsetY2-2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2-2)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2-2,1,1);
	        }
       }
     }
     progress=scanY-2;refreshProgress();
   }
  }

/**
 * Builds a heat map bottom-up and then colours the region from it: a random bottom row spreads
 * upward, each cell taking the mean of its two lower diagonal neighbours plus a little noise,
 * scaled by severity / 255. Severity below 256, from command 14, shrinks values with height so the
 * pattern fades toward the top; above 255, from command 33, grows them. The second pass maps each
 * cell to a colour between the existing pixel, backColor and brushColor.
 */
public void renderShading(int  severity)
{ int h,gr,r,l;
  Random generator = new Random();
  if (severity<256)
  {statusTitle=StringTable.getString(460);
  }
  else
  {statusTitle=StringTable.getString(553);
  }
  statusText=StringTable.getString(215);
  progress=0;progressMax=(regionHeight-1);refreshProgress();

  // A new map per call, dropped again at the end of the method.
  cellMap=new byte[regionWidth][regionHeight];
  for (scanX=0;scanX<(regionWidth-1);scanX++)
  {for (scanY=0;scanY<(regionHeight-1);scanY++)
   {cellMap[scanX][scanY]=0;
   }
  }
  // Seeds the bottom row with 128..255, since |nextInt % 128| is 0..127; the last column is left
  // at 0.
  for (scanX=0;scanX<(regionWidth-1);scanX++)
  {cellMap[scanX][regionHeight-1]=(byte)(128+Math.abs(generator.nextInt()%128));
  }
  // Threshold between the two colour mappings of the second pass.
  r=128;
  Graphics g=buffer.getGraphics();
  // Each row depends only on the row below, so the pass must run bottom to top. Columns 0,
  // regionWidth-2 and regionWidth-1 stay 0 above the bottom row.
  for (scanY=regionHeight-2;scanY>-1;--scanY)
  {for(scanX=1;scanX<(regionWidth-2);++scanX)
    { gr=(generator.nextInt()%5);
      // gr is nextInt % 5, so -4..4; with lower neighbours 200 and 100 and gr 2 the cell becomes
      // (200 + 100 + 2) / 2 = 151, and severity 240 then scales it to 151 * 240 / 255 = 142.
      h=unsignedByte(cellMap[scanX+1][scanY+1]);
      l=unsignedByte(cellMap[scanX-1][scanY+1]);
      h=(h+l+gr)/2;
      if(h<0){h=0;}
      if(h>255){h=255;}
      // The scaled value is stored as a byte; above 255 it wraps, so 255 scaled by severity 300 is
      // 300, which reads back through unsignedByte as 44.
      cellMap[scanX][scanY]=(byte)(h*severity/255);
    }
   // Progress counts the rows done from the bottom.
   progress=(regionHeight-1)-scanY;refreshProgress();
  }
  if (severity<256)
  {statusTitle=StringTable.getString(460);
  }
  else
  {statusTitle=StringTable.getString(553);
  }
  statusText=StringTable.getString(229);
  progress=0;progressMax=(regionHeight-1);refreshProgress();
  PaintCanvas3.setRowCacheEnabled(true);
  // Smooths each cell with its left and right neighbours, then colours the pixel: above the
  // threshold r the colour runs from backColor to brushColor, at or below it backColor is blended
  // over the existing pixel in proportion to h.
  for (scanY=regionHeight-1;scanY>-1;--scanY)
  {for(scanX=1;scanX<(regionWidth-1-1);++scanX)
    { h=(unsignedByte(cellMap[scanX-1][scanY])+
        unsignedByte(cellMap[scanX+1][scanY])+
        unsignedByte(cellMap[scanX][scanY]))/3;
      // Above the threshold the brushColor weight is (h - 129) / 126, so h 129 gives backColor and
      // h 255 brushColor; at or below it the backColor weight is h / 128, so h 0 keeps the pixel
      // and h 64 gives an even mix.
      if (h>r)
      {setPixel(scanX+offsetX2,scanY+offsetY2,
            makeColor(
            (redOf(brushColor)*(h-r-1)+redOf(backColor)*(254-r-(h-r-1)))/(254-r),
	          (greenOf(brushColor)*(h-r-1)+greenOf(backColor)*(254-r-(h-r-1)))/(254-r),
	          (blueOf(brushColor)*(h-r-1)+blueOf(backColor)*(254-r-(h-r-1)))/(254-r)));
      }
      else
      {setPixel(scanX+offsetX2,scanY+offsetY2,
            makeColor(
            (redOf(backColor)*h+redOf(getPixel(scanX+offsetX2,scanY+offsetY2))*(r-h))/r,
	          (greenOf(backColor)*h+greenOf(getPixel(scanX+offsetX2,scanY+offsetY2))*(r-h))/r,
	          (blueOf(backColor)*h+blueOf(getPixel(scanX+offsetX2,scanY+offsetY2))*(r-h))/r));
      }
     // In grid mode the new pixel is painted onto the picture image as well.
     if(PaintCanvas3.colorByGrid)
     { g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2)));
       g.fillRect(scanX+offsetX2,scanY+offsetY2,1,1);
     }
    }
   progress=(regionHeight-1)-scanY;refreshProgress();
  }
  PaintCanvas3.setRowCacheEnabled(false);
  cellMap=null;
}

 /**
  * Gives backColor pixels that border other colours a light or dark edge on each axis.
  * The choice in EffectSettings (mode 3) swaps which side is light.
  */
 public void drawOutlines()
 {
  // d chooses which neighbour lightens and which darkens: with d = 1 a backColor pixel whose left
  // or upper neighbour has another colour is brightened halfway to white, and one whose right or
  // lower neighbour differs is darkened to two thirds; d = -1 swaps the sides.
  int d;
  int xp;
  statusTitle=StringTable.getString(220);
  statusText=StringTable.getString(575);
  progress=0;progressMax=(regionHeight-1);refreshProgress();
  if(EffectSettings.enabled)
  {d=1;}
  else
  {d=-1;}

  PaintCanvas3.setRowCacheEnabled(true);
  // Decisions are read from the picture, which stays unchanged until the final copy, and results
  // go into the scratch buffer, so an edge written on one pixel does not affect the test for the
  // next.
  initBuffer(regionWidth,regionHeight);
  for(scanY=0;scanY<regionHeight;++scanY)
  { for(scanX=0;scanX<regionWidth;++scanX)
    {writePixel(scanX,scanY,getPixel(scanX+offsetX2,scanY+offsetY2));
    }
   progress=scanY;refreshProgress();
  }
  statusTitle=StringTable.getString(220);
  statusText=StringTable.getString(215);
  // Both edge passes share one bar: rows first, then columns continue from regionHeight-1.
  progress=0;progressMax=(regionWidth-1)+(regionHeight-1);refreshProgress();
    // Horizontal pass. The first and last columns are skipped because each test looks one pixel to
    // either side. When both neighbours differ, the pixel is first brightened and then darkened
    // from that value, so a backColor red of 90 becomes (255 + 90) / 2 = 172 and then 114.
    for(scanY=0;scanY<regionHeight;++scanY)
    { for(scanX=1;scanX<(regionWidth-1);++scanX)
      {if(getPixel(scanX+offsetX2,scanY+offsetY2)==backColor
        &getPixel(offsetX2+scanX-d,scanY+offsetY2)!=backColor)
        {writePixel(scanX,scanY,blendHalf(255,255,255,backColor));
        }
       if(getPixel(scanX+offsetX2,scanY+offsetY2)==backColor
        &getPixel(offsetX2+scanX+d,scanY+offsetY2)!=backColor)
        {
         // Darkening reads the buffer, not the picture, so it builds on any brightening already
         // written for this pixel in either pass.
         xp=((redOf(readPixel(scanX,scanY))*2/3));
         writePixel(scanX,scanY,makeColor(clampToByte(xp),
                    clampToByte(greenOf(readPixel(scanX,scanY))*2/3),
                    clampToByte(blueOf(readPixel(scanX,scanY))*2/3)));
        }
      }
     progress=scanY;refreshProgress();
    }
  PaintCanvas3.setRowCacheEnabled(false);
  // Vertical pass, column by column with the column cache; where it writes, it replaces or darkens
  // what the horizontal pass left in the buffer.
  PaintCanvas3.setColumnCacheEnabled(true);
    for(scanX=0;scanX<regionWidth;++scanX)
    {for(scanY=1;scanY<(regionHeight-1);++scanY)
      {if(getPixel(scanX+offsetX2,scanY+offsetY2)==backColor
        &getPixel(offsetX2+scanX,scanY+offsetY2-d)!=backColor)
        {writePixel(scanX,scanY,blendHalf(255,255,255,backColor));
        }
       if(getPixel(scanX+offsetX2,scanY+offsetY2)==backColor
        &getPixel(offsetX2+scanX,scanY+offsetY2+d)!=backColor)
        {
         xp=((redOf(readPixel(scanX,scanY))*2/3));
         writePixel(scanX,scanY,makeColor(clampToByte(xp),
                    clampToByte(greenOf(readPixel(scanX,scanY))*2/3),
                    clampToByte(blueOf(readPixel(scanX,scanY))*2/3)));
        }
      }
     progress=(regionHeight-1)+scanX;refreshProgress();
    }
  PaintCanvas3.setColumnCacheEnabled(false);
  statusText=StringTable.getString(579);
  progress=0;progressMax=(regionHeight-1);refreshProgress();
  PaintCanvas3.setRowCacheEnabled(true);
    // Copies the buffer back over the selection.
    for(scanY=0;scanY<regionHeight;++scanY)
     { for(scanX=0;scanX<regionWidth;++scanX)
	       {setPixel(scanX+offsetX2,scanY+offsetY2,readPixel(scanX,scanY));
	       }
       progress=scanY;refreshProgress();
     }
   PaintCanvas3.setRowCacheEnabled(false);
   flushBuffer();
 }

 /**
  * Grows a ring of brushColor around every backColor area in the selection: a map marks backColor
  * pixels 1, every pixel within a disc of radius lineWidthInput around a marked pixel becomes 2
  * unless it is itself 1, and the 2 pixels are painted brushColor. Only the original 1 pixels seed
  * discs, so the ring is lineWidthInput wide and does not keep growing during the pass.
  */
 public void computeBrushMask()
{ int ksize,ofs,i,j;
  cellMap=new byte[regionWidth][regionHeight];
  statusTitle=StringTable.getString(221);
  progress=0;progressMax=(regionHeight-1);refreshProgress();
  PaintCanvas3.setRowCacheEnabled(true);
  statusText=StringTable.getString(218);
    // First pass: 1 for backColor pixels, 0 for all others.
    for (scanY=0;scanY<(regionHeight);++scanY)
    {for(scanX=0;scanX<(regionWidth);++scanX)
   {

       if(getPixel(scanX+offsetX2,scanY+offsetY2)==backColor) //start expand
       {cellMap[scanX][scanY]=1;
       }
       else
       {cellMap[scanX][scanY]=0;
       }
     }
     progress=scanY;refreshProgress();
   }
  // ksize and ofs bound the square searched around each seed, and the test i*i + j*j against the
  // squared radius cuts the disc out of it, so radius 2 includes (2, 0) and (1, 1) but not (2, 1),
  // whose sum is 5.
  ksize=PaintCanvas3.lineWidthInput;
  ofs=PaintCanvas3.lineWidthInput;
  statusText=StringTable.getString(215);
  for (scanY=0;scanY<(regionHeight);++scanY)
  {for(scanX=0;scanX<(regionWidth);++scanX)
   {
    // Offsets outside the region are skipped, so the ring is clipped at the selection's edge.
    if(cellMap[scanX][scanY]==1)
    {for(j=-ksize;j<ofs+1;++j)
	   {for(i=-ksize;i<ofs+1;++i)
	    {if((((i*i)+(j*j)<=PaintCanvas3.lineWidthInput*PaintCanvas3.lineWidthInput))
      &(((scanX+i)>=0)&((scanX+i)<regionWidth))&(((scanY+j)>=0)&((scanY+j)<regionHeight)))
      { if(cellMap[scanX+i][scanY+j]!=1)
	      {cellMap[scanX+i][scanY+j]=2;
	      }
	     }
	   }
    }
    }
   }
    progress=scanY;refreshProgress();
  }
  statusText=StringTable.getString(226);
  // Paints the ring; the backColor pixels themselves stay as they are.
  for (scanY=0;scanY<regionHeight;++scanY)
  {for(scanX=0;scanX<regionWidth;++scanX)
   {if (cellMap[scanX][scanY]==2)
    {setPixel(scanX+offsetX2,scanY+offsetY2,brushColor);
   }
   }
  // Each pass reuses the bar from 0 to regionHeight-1 without resetting it.
  progress=scanY;refreshProgress();
  }
cellMap=null;

}

/**
 * Casts a shadow: for each backColor pixel in the selection, the pixel xd, yd away is darkened
 * halfway to black when it has another colour. The target is checked against the whole picture,
 * not the selection, so the shadow can fall outside it, and each target has exactly one source, so
 * no pixel is darkened twice. In grid mode the target is painted onto the picture image as well.
 */
public void shiftLayer(int xd,int yd)
{
  statusTitle=StringTable.getString(222);
  statusText=StringTable.getString(215);
  progress=0;progressMax=(regionHeight-1);refreshProgress();
  Graphics g=buffer.getGraphics();
  // Works in place on the picture, row by row, without the scratch buffer.
  for(scanY=0;scanY<regionHeight;++scanY)
  {for(scanX=0;scanX<regionWidth;++scanX)
      {if ((scanX+offsetX2+xd<imageWidth)&(scanX+offsetX2+xd>-1)&(scanY+offsetY2+yd<imageHeight2)&(scanY+offsetY2+yd>-1))
       {if((getPixel(scanX+offsetX2,scanY+offsetY2)==backColor)&
        (getPixel(offsetX2+scanX+xd,scanY+offsetY2+yd)!=backColor))
        { setPixel(scanX+offsetX2+xd,scanY+offsetY2+yd,
    	     blendHalf(0,0,0,getPixel(offsetX2+scanX+xd,scanY+offsetY2+yd)));
          if(PaintCanvas3.colorByGrid)
          { g.setColor(paletteColor(getPixel(scanX+offsetX2+xd,scanY+offsetY2+yd)));
            g.fillRect(scanX+offsetX2+xd,scanY+offsetY2+yd,1,1);
  }
	      }
       }
      }
  progress=scanY;refreshProgress();
  }
}

    static int imageHeight3;
    static String message = "";


    static int menuIndex = 0;
    static int scrollIndex = 0;
    static int lastKey;
    static int repeatCount;
    static long lastTime;

    /**
     * Sizes a one-bit-per-pixel plane: 10 by 10 pixels need (100 - 1) / 8 + 1 = 13 bytes.
     */
    static void initPlane(BitPlane plane, int width, int height) {
        plane.width = width;
        plane.height = height;
        plane.size = (width * height - 1) / 8 + 1;
        plane.data = new byte[plane.size];
    }

    /**
     * Sets every bit of the plane to 0.
     */
    static void clearPlane(BitPlane plane) {
        for (int i = 0; i < plane.size; ++i) {
            plane.data[i] = 0;
        }
    }

    // one bit per pixel, eight pixels to a byte
    static void setBit(BitPlane plane, int x, int y, int value) {
        // The bit index is y * width + x, so with width 10 the pixel (4, 1) is bit 14: byte 1, bit
        // 6, mask 64.
        byteIndex = (y * plane.width + x) / 8;
        pageIndex = (y * plane.width + x) % 8;
        if (value == 0) {
            // Clears the bit by and-ing with 255 minus its mask, since the subtraction binds
            // tighter than &; the else branch or-s the mask in.
            plane.data[byteIndex] = (byte)(Board.unsignedByte(plane.data[byteIndex]) & 255 - PaintCanvas3.power(2, pageIndex));
        } else {
            plane.data[byteIndex] = (byte)(Board.unsignedByte(plane.data[byteIndex]) | PaintCanvas3.power(2, pageIndex));
        }
    }

    static int getBit(BitPlane plane, int x, int y) {
        byteIndex = (y * plane.width + x) / 8;
        pageIndex = (y * plane.width + x) % 8;
        // Returns 0 or 1: the masked bit is shifted down to position 0, and for bit 7 the mask 128
        // is a positive int, so the byte's sign does not leak into the result.
        return (plane.data[byteIndex] & PaintCanvas3.power(2, pageIndex)) >> pageIndex;
    }

    /**
     * Fills the 4-connected area of the anchor pixel's colour inside the selection with backColor,
     * or with a brushMode blend of backColor and the old pixel. A bit plane marks filled pixels;
     * each pass scans the plane and extends every marked pixel to matching unmarked neighbours,
     * alternating forward and backward scans until a pass adds nothing. Outside grid mode, colour
     * tests read a copy of the region in the scratch buffer, so repainted pixels keep their
     * original colour for the test. Unlike floodFill, which stops only at brushColor, this fill
     * spreads only over the starting colour.
     */
    static void floodFill2() {
        Board.syncFromBuffer();
        BitPlane plane = new BitPlane();
        Board.initPlane(plane, imageWidth2, fieldR);
        Board.clearPlane(plane);
        boolean changed = true;
        // The colour the fill spreads over, read before anything changes.
        int colorAt = Board.getPixel(anchorX + offsetX, anchorY + offsetY);
        int newColor = Board.paletteColor(backColor);
        Graphics graphics = buffer.getGraphics();
        // The anchor must lie in the selection and differ from backColor; otherwise nothing
        // happens.
        if (colorAt != backColor & anchorX + offsetX >= offsetX2 & anchorY + offsetY >= offsetY2 & anchorX + offsetX < offsetX2 + regionWidth & anchorY + offsetY < offsetY2 + regionHeight) {
            // brushMode 0 paints backColor outright; other values keep brushMode percent of the
            // old pixel through blendColors.
            if (PaintCanvas3.brushMode == 0) {
                Board.setPixel(anchorX + offsetX, anchorY + offsetY, backColor);
            } else {
                Board.setPixel(anchorX + offsetX, anchorY + offsetY, Board.blendColors(backColor, Board.getPixel(anchorX + offsetX, anchorY + offsetY), PaintCanvas3.brushMode));
            }
            // The region copy is taken after the anchor is repainted; the anchor's bit is set
            // before scanning, so its changed buffer value cannot cause a refill.
            if (!PaintCanvas3.colorByGrid) {
                Board.initBuffer(regionWidth, regionHeight);
                PaintCanvas3.setRowCacheEnabled(true);
                for (int row = 0; row < regionHeight; ++row) {
                    for (int col = 0; col < regionWidth; ++col) {
                        Board.writePixel(col, row, Board.getPixel(col + offsetX2, row + offsetY2));
                    }
                }
                PaintCanvas3.setRowCacheEnabled(false);
            }
            graphics.setColor(newColor);
            // The anchor is the only marked pixel when the scans begin.
            Board.setBit(plane, anchorX + offsetX, anchorY + offsetY, 1);
            if (PaintCanvas3.colorByGrid) {
                graphics.fillRect(anchorX + offsetX, anchorY + offsetY, 1, 1);
            }
            // forward and backward scans repeat until no pixel is added
            while (changed) {
                changed = false;
                for (int y = offsetY2; y < offsetY2 + regionHeight; ++y) {
                    for (int x = offsetX2; x < offsetX2 + regionWidth; ++x) {
                        // Only marked pixels spread; unmarked ones are skipped.
                        if (Board.getBit(plane, x, y) <= 0) continue;
                        // A side neighbour is filled when it is inside the selection, not yet
                        // marked and still has the starting colour; the && puts the edge test
                        // first, so no pixel outside the selection is read.
                        if (x > offsetX2 && (Board.getBit(plane, x - 1, y) == 0 & Board.pixelAt(x - 1, y) == colorAt)) {
                            Board.setBit(plane, x - 1, y, 1);
                            if (PaintCanvas3.brushMode == 0) {
                                Board.setPixel(x - 1, y, backColor);
                            } else {
                                Board.setPixel(x - 1, y, Board.blendColors(backColor, Board.pixelAt(x - 1, y), PaintCanvas3.brushMode));
                            }
                            changed = true;
                        }
                        if (x < offsetX2 + regionWidth - 1 && (Board.getBit(plane, x + 1, y) == 0 & Board.pixelAt(x + 1, y) == colorAt)) {
                            Board.setBit(plane, x + 1, y, 1);
                            if (PaintCanvas3.brushMode == 0) {
                                Board.setPixel(x + 1, y, backColor);
                            } else {
                                Board.setPixel(x + 1, y, Board.blendColors(backColor, Board.pixelAt(x + 1, y), PaintCanvas3.brushMode));
                            }
                            changed = true;
                        }
                        if (y > offsetY2 && (Board.getBit(plane, x, y - 1) == 0 & Board.pixelAt(x, y - 1) == colorAt)) {
                            if (PaintCanvas3.brushMode == 0) {
                                Board.setPixel(x, y - 1, backColor);
                            } else {
                                Board.setPixel(x, y - 1, Board.blendColors(backColor, Board.pixelAt(x, y - 1), PaintCanvas3.brushMode));
                            }
                            Board.setBit(plane, x, y - 1, 1);
                            changed = true;
                        }
                        if (!(y < offsetY2 + regionHeight - 1 && (Board.getBit(plane, x, y + 1) == 0 & Board.pixelAt(x, y + 1) == colorAt))) continue;
                        if (PaintCanvas3.brushMode == 0) {
                            Board.setPixel(x, y + 1, backColor);
                        } else {
                            Board.setPixel(x, y + 1, Board.blendColors(backColor, Board.pixelAt(x, y + 1), PaintCanvas3.brushMode));
                        }
                        Board.setBit(plane, x, y + 1, 1);
                        changed = true;
                    }
                }
                // Stops as soon as a forward pass adds nothing; otherwise a backward pass follows,
                // which carries the fill left and up across many pixels in one sweep, where the
                // forward scan advances only one step per pass in those directions.
                if (!changed) continue;
                for (int y = offsetY2 + regionHeight - 1; y > offsetY2 - 1; --y) {
                    for (int x = offsetX2 + regionWidth - 1; x > offsetX2 - 1; --x) {
                        if (Board.getBit(plane, x, y) <= 0) continue;
                        if (x > offsetX2 && (Board.getBit(plane, x - 1, y) == 0 & Board.pixelAt(x - 1, y) == colorAt)) {
                            Board.setBit(plane, x - 1, y, 1);
                            if (PaintCanvas3.brushMode == 0) {
                                Board.setPixel(x - 1, y, backColor);
                            } else {
                                Board.setPixel(x - 1, y, Board.blendColors(backColor, Board.pixelAt(x - 1, y), PaintCanvas3.brushMode));
                            }
                            changed = true;
                        }
                        if (x < offsetX2 + regionWidth - 1 && (Board.getBit(plane, x + 1, y) == 0 & Board.pixelAt(x + 1, y) == colorAt)) {
                            Board.setBit(plane, x + 1, y, 1);
                            if (PaintCanvas3.brushMode == 0) {
                                Board.setPixel(x + 1, y, backColor);
                            } else {
                                Board.setPixel(x + 1, y, Board.blendColors(backColor, Board.pixelAt(x + 1, y), PaintCanvas3.brushMode));
                            }
                            changed = true;
                        }
                        if (y > offsetY2 && (Board.getBit(plane, x, y - 1) == 0 & Board.pixelAt(x, y - 1) == colorAt)) {
                            if (PaintCanvas3.brushMode == 0) {
                                Board.setPixel(x, y - 1, backColor);
                            } else {
                                Board.setPixel(x, y - 1, Board.blendColors(backColor, Board.pixelAt(x, y - 1), PaintCanvas3.brushMode));
                            }
                            Board.setBit(plane, x, y - 1, 1);
                            changed = true;
                        }
                        if (!(y < offsetY2 + regionHeight - 1 && (Board.getBit(plane, x, y + 1) == 0 & Board.pixelAt(x, y + 1) == colorAt))) continue;
                        if (PaintCanvas3.brushMode == 0) {
                            Board.setPixel(x, y + 1, backColor);
                        } else {
                            Board.setPixel(x, y + 1, Board.blendColors(backColor, Board.pixelAt(x, y + 1), PaintCanvas3.brushMode));
                        }
                        Board.setBit(plane, x, y + 1, 1);
                        changed = true;
                    }
                }
            }
            // In grid mode every marked pixel is painted onto the picture image with backColor's
            // palette colour in one sweep at the end.
            if (PaintCanvas3.colorByGrid) {
                for (int y = offsetY2; y < offsetY2 + regionHeight; ++y) {
                    for (int x = offsetX2; x < offsetX2 + regionWidth; ++x) {
                        if (Board.getBit(plane, x, y) != 1) continue;
                        graphics.fillRect(x, y, 1, 1);
                    }
                }
            }
            // Outside grid mode the region copy is released.
            if (!PaintCanvas3.colorByGrid) {
                Board.flushBuffer();
            }
            plane = null;
        }
    }

    /**
     * Colour lookup for the fills and the neighbour effects: in grid mode the picture itself,
     * otherwise the scratch buffer at region-relative coordinates, so outside grid mode the caller
     * must have copied the region into the buffer first and must pass picture coordinates inside
     * the selection.
     */
    static int pixelAt(int x, int y) {
        if (PaintCanvas3.colorByGrid) {
            return Board.getPixel(x, y);
        }
        return Board.readPixel(x - offsetX2, y - offsetY2);
    }

    /**
     * Softens the selection by mixing each pixel with the mean of its neighbours within radius
     * mode, leaving out the pixel's own row and column, so radius 1 uses the four diagonal
     * neighbours and radius 2 sixteen pixels. Neighbours are read from unchanged pixels in both
     * modes: outside grid mode from the buffer copy while results go to the picture, in grid mode
     * from the picture while results go to the buffer and are copied back at the end.
     */
    public void applySmoothing() {
        statusTitle = StringTable.getString(224);
        statusText = StringTable.getString(575);
        progress = 0;
        progressMax = regionHeight - 1;
        refreshProgress();
        Board.initBuffer(regionWidth, regionHeight);
        // The mix weight out of 50 comes from lineWidthInput, replacing the effect value for the
        // rest of this run.
        charCount2 = PaintCanvas3.lineWidthInput;
        PaintCanvas3.setRowCacheEnabled(true);
        for (curY = 0; curY < regionHeight; ++curY) {
            for (curX = 0; curX < regionWidth; ++curX) {
                Board.writePixel(curX, curY, Board.getPixel(curX + offsetX2, curY + offsetY2));
            }
            progress = curY;
            refreshProgress();
        }
        PaintCanvas3.setRowCacheEnabled(false);
        statusTitle = StringTable.getString(224);
        statusText = StringTable.getString(215);
        progress = 0;
        progressMax = regionHeight - 1;
        refreshProgress();
        // These loop variables are picture coordinates, unlike the region-relative copy pass
        // above.
        for (curY = offsetY2; curY < offsetY2 + regionHeight; ++curY) {
            for (curX = offsetX2; curX < offsetX2 + regionWidth; ++curX) {
                int weightSum = 0;
                int redWeighted = 0;
                int greenWeighted = 0;
                int blueWeighted = 0;
                // neighbours within the radius, leaving out the pixel's own row and column
                for (int neighborX = curX - mode; neighborX < curX + mode + 1; ++neighborX) {
                    for (int neighborY = curY - mode; neighborY < curY + mode + 1; ++neighborY) {
                        // Neighbours outside the selection are skipped, so edge pixels average
                        // fewer values.
                        if (!(neighborX >= offsetX2 & neighborX < offsetX2 + regionWidth & neighborY >= offsetY2 & neighborY < offsetY2 + regionHeight & neighborX != curX & neighborY != curY)) continue;
                        redWeighted += Board.redOf(Board.pixelAt(neighborX, neighborY));
                        greenWeighted += Board.greenOf(Board.pixelAt(neighborX, neighborY));
                        blueWeighted += Board.blueOf(Board.pixelAt(neighborX, neighborY));
                        ++weightSum;
                    }
                }
                int redOriginal = Board.redOf(Board.pixelAt(curX, curY));
                int greenOriginal = Board.greenOf(Board.pixelAt(curX, curY));
                int blueOriginal = Board.blueOf(Board.pixelAt(curX, curY));
                int newRed;
                int newGreen;
                int newBlue;
                // New value = (original * (50 - w) + mean * w) / 50 with w = charCount2: an
                // original red of 100, a neighbour mean of 200 and w 25 give (2500 + 5000) / 50 =
                // 150. A pixel without neighbours in the window, as in a one-pixel-wide region, is
                // kept.
                if (weightSum != 0) {
                    newRed = (redOriginal * (50 - charCount2) + redWeighted * charCount2 / weightSum) / 50;
                    newGreen = (greenOriginal * (50 - charCount2) + greenWeighted * charCount2 / weightSum) / 50;
                    newBlue = (blueOriginal * (50 - charCount2) + blueWeighted * charCount2 / weightSum) / 50;
                } else {
                    newRed = redOriginal;
                    newGreen = greenOriginal;
                    newBlue = blueOriginal;
                }
                // In grid mode the result goes to the buffer so that later pixels still read
                // unchanged neighbours from the picture.
                if (PaintCanvas3.colorByGrid) {
                    Board.writePixel(curX - offsetX2, curY - offsetY2, Board.makeColor(Board.clampToByte(newRed), Board.clampToByte(newGreen), Board.clampToByte(newBlue)));
                    continue;
                }
                Board.setPixel(curX, curY, Board.makeColor(Board.clampToByte(newRed), Board.clampToByte(newGreen), Board.clampToByte(newBlue)));
            }
            progress = curY - offsetY2;
            refreshProgress();
        }
        // Grid-mode commit of the buffered results.
        if (PaintCanvas3.colorByGrid) {
            for (curY = offsetY2; curY < offsetY2 + regionHeight; ++curY) {
                for (curX = offsetX2; curX < offsetX2 + regionWidth; ++curX) {
                    Board.setPixel(curX, curY, Board.readPixel(curX - offsetX2, curY - offsetY2));
                }
            }
        }
        Board.flushBuffer();
    }

    /**
     * Spreads backColor areas into their neighbours: where a backColor pixel borders another
     * colour, that neighbour gets the average of the two, and, without EffectSettings.enabled, the
     * pixel two steps out also changes. Decisions read the unchanged picture and results go to the
     * scratch buffer, first along rows, then along columns, and are copied back at the end.
     */
    public void applyEdgeSpread() {
        buffer.getGraphics();
        statusTitle = StringTable.getString(223);
        statusText = StringTable.getString(575);
        progress = 0;
        progressMax = regionHeight - 1;
        refreshProgress();
        Board.initBuffer(regionWidth, regionHeight);
        PaintCanvas3.setRowCacheEnabled(true);
        for (curY = 0; curY < regionHeight; ++curY) {
            for (curX = 0; curX < regionWidth; ++curX) {
                Board.writePixel(curX, curY, Board.getPixel(curX + offsetX2, curY + offsetY2));
            }
            progress = curY;
            refreshProgress();
        }
        statusTitle = StringTable.getString(223);
        statusText = StringTable.getString(215);
        progress = 0;
        progressMax = regionHeight - 1 + regionWidth - 1;
        refreshProgress();
        // Indexes stop two short of each edge because the tests reach two pixels sideways.
        for (curY = 0; curY < regionHeight; ++curY) {
            for (curX = 2; curX < regionWidth - 2; ++curX) {
                // With EffectSettings.enabled only the neighbour one step away changes.
                if (EffectSettings.enabled) {
                    if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX - 1, curY + offsetY2) != backColor) {
                        Board.writePixel(curX - 1, curY, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX - 1, curY + offsetY2)));
                    }
                    if (!(Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX + 1, curY + offsetY2) != backColor)) continue;
                    Board.writePixel(curX + 1, curY, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX + 1, curY + offsetY2)));
                    continue;
                }
                if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX - 1, curY + offsetY2) != backColor) {
                    Board.writePixel(curX - 1, curY, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX - 1, curY + offsetY2)));
                }
                if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX - 2, curY + offsetY2) != backColor) {
                    // The value written two steps out is built from the neighbour one step out:
                    // backColor red 30 and a near neighbour red 120 give (2 * 120 + 30) / 3 = 90.
                    Board.writePixel(curX - 2, curY, Board.blendTwoThirds(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX - 1, curY + offsetY2)));
                }
                if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX + 1, curY + offsetY2) != backColor) {
                    Board.writePixel(curX + 1, curY, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX + 1, curY + offsetY2)));
                }
                if (!(Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX + 2, curY + offsetY2) != backColor)) continue;
                Board.writePixel(curX + 2, curY, Board.blendTwoThirds(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX + 1, curY + offsetY2)));
            }
            progress = curY;
            refreshProgress();
        }
        PaintCanvas3.setRowCacheEnabled(false);
        // Column pass; where it writes a buffer cell the row pass already wrote, the later value
        // replaces the earlier one.
        PaintCanvas3.setColumnCacheEnabled(true);
        for (curX = 0; curX < regionWidth; ++curX) {
            for (curY = 2; curY < regionHeight - 2; ++curY) {
                if (EffectSettings.enabled) {
                    if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX, curY + offsetY2 - 1) != backColor) {
                        Board.writePixel(curX, curY - 1, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX, curY + offsetY2 - 1)));
                    }
                    if (!(Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX, curY + offsetY2 + 1) != backColor)) continue;
                    Board.writePixel(curX, curY + 1, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX, curY + offsetY2 + 1)));
                    continue;
                }
                if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX, curY + offsetY2 - 1) != backColor) {
                    Board.writePixel(curX, curY - 1, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX, curY + offsetY2 - 1)));
                }
                if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX, curY + offsetY2 - 2) != backColor) {
                    Board.writePixel(curX, curY - 2, Board.blendTwoThirds(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX, curY + offsetY2 - 1)));
                }
                if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX, curY + offsetY2 + 1) != backColor) {
                    Board.writePixel(curX, curY + 1, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX, curY + offsetY2 + 1)));
                }
                if (!(Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX, curY + offsetY2 + 2) != backColor)) continue;
                Board.writePixel(curX, curY + 2, Board.blendTwoThirds(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX, curY + offsetY2 + 1)));
            }
            progress = regionHeight - 1 + curX;
            refreshProgress();
        }
        PaintCanvas3.setColumnCacheEnabled(false);
        statusText = StringTable.getString(579);
        progress = 0;
        progressMax = regionHeight - 1;
        refreshProgress();
        // Copies the buffer back over the selection and releases it.
        for (curY = 0; curY < regionHeight; ++curY) {
            for (curX = 0; curX < regionWidth; ++curX) {
                Board.setPixel(curX + offsetX2, curY + offsetY2, Board.readPixel(curX, curY));
            }
            progress = curY;
            refreshProgress();
        }
        Board.flushBuffer();
    }

    /**
     * Sharpens the selection by pushing each channel away from the mean brightness of the up to
     * eight surrounding pixels. As in applySmoothing, neighbours are read from unchanged pixels in
     * both modes, through pixelAt and the scratch buffer. The selection needs at least two pixels,
     * since a single pixel has no neighbours and the mean would divide by zero.
     */
    public void applyNeighborBlend() {
        statusTitle = StringTable.getString(506);
        statusText = StringTable.getString(575);
        progress = 0;
        progressMax = regionHeight - 1;
        refreshProgress();
        Board.initBuffer(regionWidth, regionHeight);
        // Reduces the effect value to a percentage, e.g. 505 to 50; the push factor below is (100
        // - that) / 20, so 50 gives 2.5 and 100 leaves pixels unchanged.
        charCount2 = (charCount2 - 5) / 10;
        PaintCanvas3.setRowCacheEnabled(true);
        for (curY = 0; curY < regionHeight; ++curY) {
            for (curX = 0; curX < regionWidth; ++curX) {
                Board.writePixel(curX, curY, Board.getPixel(curX + offsetX2, curY + offsetY2));
            }
            progress = curY;
            refreshProgress();
        }
        PaintCanvas3.setRowCacheEnabled(false);
        statusTitle = StringTable.getString(506);
        statusText = StringTable.getString(215);
        progress = 0;
        progressMax = regionHeight - 1;
        refreshProgress();
        for (curY = offsetY2; curY < offsetY2 + regionHeight; ++curY) {
            for (curX = offsetX2; curX < offsetX2 + regionWidth; ++curX) {
                int neighborCount = 0;
                int redSum = 0;
                int greenSum = 0;
                int blueSum = 0;
                // Each of the eight neighbours is counted only when inside the selection, so a
                // corner pixel averages three and an edge pixel five.
                if (curY > offsetY2) {
                    redSum += Board.redOf(Board.pixelAt(curX, curY - 1));
                    greenSum += Board.greenOf(Board.pixelAt(curX, curY - 1));
                    blueSum += Board.blueOf(Board.pixelAt(curX, curY - 1));
                    ++neighborCount;
                }
                if (curY < offsetY2 + regionHeight - 1) {
                    redSum += Board.redOf(Board.pixelAt(curX, curY + 1));
                    greenSum += Board.greenOf(Board.pixelAt(curX, curY + 1));
                    blueSum += Board.blueOf(Board.pixelAt(curX, curY + 1));
                    ++neighborCount;
                }
                if (curX > offsetX2) {
                    redSum += Board.redOf(Board.pixelAt(curX - 1, curY));
                    greenSum += Board.greenOf(Board.pixelAt(curX - 1, curY));
                    blueSum += Board.blueOf(Board.pixelAt(curX - 1, curY));
                    ++neighborCount;
                }
                if (curX < offsetX2 + regionWidth - 1) {
                    redSum += Board.redOf(Board.pixelAt(curX + 1, curY));
                    greenSum += Board.greenOf(Board.pixelAt(curX + 1, curY));
                    blueSum += Board.blueOf(Board.pixelAt(curX + 1, curY));
                    ++neighborCount;
                }
                if (curY > offsetY2 & curX > offsetX2) {
                    redSum += Board.redOf(Board.pixelAt(curX - 1, curY - 1));
                    greenSum += Board.greenOf(Board.pixelAt(curX - 1, curY - 1));
                    blueSum += Board.blueOf(Board.pixelAt(curX - 1, curY - 1));
                    ++neighborCount;
                }
                if (curY < offsetY2 + regionHeight - 1 & curX < offsetX2 + regionWidth - 1) {
                    redSum += Board.redOf(Board.pixelAt(curX + 1, curY + 1));
                    greenSum += Board.greenOf(Board.pixelAt(curX + 1, curY + 1));
                    blueSum += Board.blueOf(Board.pixelAt(curX + 1, curY + 1));
                    ++neighborCount;
                }
                if (curX > offsetX2 & curY < offsetY2 + regionHeight - 1) {
                    redSum += Board.redOf(Board.pixelAt(curX - 1, curY + 1));
                    greenSum += Board.greenOf(Board.pixelAt(curX - 1, curY + 1));
                    blueSum += Board.blueOf(Board.pixelAt(curX - 1, curY + 1));
                    ++neighborCount;
                }
                if (curX < offsetX2 + regionWidth - 1 & curY > offsetY2) {
                    redSum += Board.redOf(Board.pixelAt(curX + 1, curY - 1));
                    greenSum += Board.greenOf(Board.pixelAt(curX + 1, curY - 1));
                    blueSum += Board.blueOf(Board.pixelAt(curX + 1, curY - 1));
                    ++neighborCount;
                }
                int red = Board.redOf(Board.pixelAt(curX, curY));
                int green = Board.greenOf(Board.pixelAt(curX, curY));
                int blue = Board.blueOf(Board.pixelAt(curX, curY));
                // mean brightness of the neighbours
                int average = (redSum + greenSum + blueSum) / (3 * neighborCount);
                // Example with a percentage of 50: red 150 over a neighbour mean of 100 gives 50 *
                // 50 / 20 + 150 = 275, clamped to 255, while red 80 gives 50 * (-20) / 20 + 80 =
                // 30.
                int rFinal2 = (100 - charCount2) * (red - average) / 20 + red;
                int gFinal2 = (100 - charCount2) * (green - average) / 20 + green;
                int bFinal2 = (100 - charCount2) * (blue - average) / 20 + blue;
                // In grid mode results are buffered and copied back at the end, so later pixels
                // still read the unchanged picture.
                if (PaintCanvas3.colorByGrid) {
                    Board.writePixel(curX - offsetX2, curY - offsetY2, Board.makeColor(Board.clampToByte(rFinal2), Board.clampToByte(gFinal2), Board.clampToByte(bFinal2)));
                    continue;
                }
                Board.setPixel(curX, curY, Board.makeColor(Board.clampToByte(rFinal2), Board.clampToByte(gFinal2), Board.clampToByte(bFinal2)));
            }
            progress = curY - offsetY2;
            refreshProgress();
        }
        if (PaintCanvas3.colorByGrid) {
            for (curY = offsetY2; curY < offsetY2 + regionHeight; ++curY) {
                for (curX = offsetX2; curX < offsetX2 + regionWidth; ++curX) {
                    Board.setPixel(curX, curY, Board.readPixel(curX - offsetX2, curY - offsetY2));
                }
            }
        }
        Board.flushBuffer();
    }


  static int sourceWidth;
  static int planeHeight;
  static int sourceHeight;

  // Flood-fills the area around the touched pixel with backColor, stopping at brushColor and the selection edges.
  static void floodFill() {
    // Refreshes the copied state itself, as beginOperation does for the pending-action effects.
    syncFromBuffer();
    BitPlane plane = new BitPlane();
    // Pixels of brushColor are the boundary; the fill never paints over them. In grid mode it is
    // compared as getPixel gives the grid's index, 0..255 (the starting -1 is 255).
    int oldA = PaintCanvas3.toUnsigned(brushColor);
    // The plane covers the whole picture and is indexed with picture coordinates, while the scans
    // stay inside the selection.
    initPlane(plane, imageWidth2, fieldR);
    clearPlane(plane);
    int changed = 1;
    Graphics graphics = buffer.getGraphics();
    // Set once, because every pixel this fill paints onto the image gets backColor's palette
    // colour.
    graphics.setColor(paletteColor(backColor));
    // The anchor must lie in the selection and must not have the boundary colour; unlike
    // floodFill2, an anchor already holding backColor still starts a fill.
    if ((anchorX + offsetX >= offsetX2) & (anchorY + offsetY >= offsetY2) & (anchorX + offsetX < offsetX2 + regionWidth)
        & (anchorY + offsetY < offsetY2 + regionHeight) & (getPixel(anchorX + offsetX, anchorY + offsetY) != oldA)) {
      setBit(plane, anchorX + offsetX, anchorY + offsetY, 1);
      if (PaintCanvas3.brushMode == 0) {
        setPixel(anchorX + offsetX, anchorY + offsetY, backColor);
      } else {
        setPixel(anchorX + offsetX, anchorY + offsetY,
            blendColors(backColor, getPixel(anchorX + offsetX, anchorY + offsetY), PaintCanvas3.brushMode));
      }
      if (PaintCanvas3.colorByGrid) {
        graphics.fillRect(anchorX + offsetX, anchorY + offsetY, 1, 1);
      }
      // Outside grid mode, the region copy lets pixelAt see each pixel's colour from before this
      // fill.
      if (!PaintCanvas3.colorByGrid) {
        initBuffer(regionWidth, regionHeight);
        PaintCanvas3.setRowCacheEnabled(true);
        for (int yy = 0; yy < regionHeight; yy++) {
          for (int xx = 0; xx < regionWidth; xx++) {
            writePixel(xx, yy, getPixel(xx + offsetX2, yy + offsetY2));
          }
        }
        PaintCanvas3.setRowCacheEnabled(false);
      }
      // Repeat until no pixels change.
      while (changed != 0) {
        changed = 0;
        // Scan the bit plane top-to-bottom, left-to-right.
        for (int rowY = offsetY2; rowY < offsetY2 + regionHeight; rowY++) {
          for (int colX = offsetX2; colX < offsetX2 + regionWidth; colX++) {
            // Only marked pixels spread to their neighbours.
            if (getBit(plane, colX, rowY) > 0) {
              // A neighbour joins when it is unmarked and not the boundary colour; the && puts the
              // selection-edge test ahead of the reads.
              if ((colX > offsetX2)
                  && ((getBit(plane, colX - 1, rowY) == 0)
                  & (pixelAt(colX - 1, rowY) != oldA))) {
                setBit(plane, colX - 1, rowY, 1);
                if (PaintCanvas3.brushMode == 0) {
                  setPixel(colX - 1, rowY, backColor);
                } else {
                  setPixel(colX - 1, rowY, blendColors(backColor, pixelAt(colX - 1, rowY), PaintCanvas3.brushMode));
                }
                changed = 1;
              }
              if ((colX < offsetX2 + regionWidth - 1)
                  && ((getBit(plane, colX + 1, rowY) == 0)
                  & (pixelAt(colX + 1, rowY) != oldA))) {
                setBit(plane, colX + 1, rowY, 1);
                if (PaintCanvas3.brushMode == 0) {
                  setPixel(colX + 1, rowY, backColor);
                } else {
                  setPixel(colX + 1, rowY, blendColors(backColor, pixelAt(colX + 1, rowY), PaintCanvas3.brushMode));
                }
                changed = 1;
              }
              if ((rowY > offsetY2)
                  && ((getBit(plane, colX, rowY - 1) == 0)
                  & (pixelAt(colX, rowY - 1) != oldA))) {
                if (PaintCanvas3.brushMode == 0) {
                  setPixel(colX, rowY - 1, backColor);
                } else {
                  setPixel(colX, rowY - 1, blendColors(backColor, pixelAt(colX, rowY - 1), PaintCanvas3.brushMode));
                }
                setBit(plane, colX, rowY - 1, 1);
                changed = 1;
              }
              if ((rowY < offsetY2 + regionHeight - 1)
                  && ((getBit(plane, colX, rowY + 1) == 0)
                  & (pixelAt(colX, rowY + 1) != oldA))) {
                if (PaintCanvas3.brushMode == 0) {
                  setPixel(colX, rowY + 1, backColor);
                } else {
                  setPixel(colX, rowY + 1, blendColors(backColor, pixelAt(colX, rowY + 1), PaintCanvas3.brushMode));
                }
                setBit(plane, colX, rowY + 1, 1);
                changed = 1;
              }
            }
          }
        }
        // Scan again from the bottom-right.
        if (changed != 0) {
          for (int yy = offsetY2 + regionHeight - 1; yy > offsetY2 - 1; yy--) {
            for (int xx = offsetX2 + regionWidth - 1; xx > offsetX2 - 1; xx--) {
              if (getBit(plane, xx, yy) > 0) {
                if ((xx > offsetX2)
                    && ((getBit(plane, xx - 1, yy) == 0)
                    & (pixelAt(xx - 1, yy) != oldA))) {
                  setBit(plane, xx - 1, yy, 1);
                  if (PaintCanvas3.brushMode == 0) {
                    setPixel(xx - 1, yy, backColor);
                  } else {
                    setPixel(xx - 1, yy, blendColors(backColor, pixelAt(xx - 1, yy), PaintCanvas3.brushMode));
                  }
                  changed = 1;
                }
                if ((xx < offsetX2 + regionWidth - 1)
                    && ((getBit(plane, xx + 1, yy) == 0)
                    & (pixelAt(xx + 1, yy) != oldA))) {
                  setBit(plane, xx + 1, yy, 1);
                  if (PaintCanvas3.brushMode == 0) {
                    setPixel(xx + 1, yy, backColor);
                  } else {
                    setPixel(xx + 1, yy, blendColors(backColor, pixelAt(xx + 1, yy), PaintCanvas3.brushMode));
                  }
                  changed = 1;
                }
                if ((yy > offsetY2)
                    && ((getBit(plane, xx, yy - 1) == 0)
                    & (pixelAt(xx, yy - 1) != oldA))) {
                  if (PaintCanvas3.brushMode == 0) {
                    setPixel(xx, yy - 1, backColor);
                  } else {
                    setPixel(xx, yy - 1, blendColors(backColor, pixelAt(xx, yy - 1), PaintCanvas3.brushMode));
                  }
                  setBit(plane, xx, yy - 1, 1);
                  changed = 1;
                }
                if ((yy < offsetY2 + regionHeight - 1)
                    && ((getBit(plane, xx, yy + 1) == 0)
                    & (pixelAt(xx, yy + 1) != oldA))) {
                  if (PaintCanvas3.brushMode == 0) {
                    setPixel(xx, yy + 1, backColor);
                  } else {
                    setPixel(xx, yy + 1, blendColors(backColor, pixelAt(xx, yy + 1), PaintCanvas3.brushMode));
                  }
                  setBit(plane, xx, yy + 1, 1);
                  changed = 1;
                }
              }
            }
          }
        }
      }
      // In grid mode every marked pixel is painted onto the picture image at the end.
      if (PaintCanvas3.colorByGrid) {
        for (int rowY = offsetY2; rowY < offsetY2 + regionHeight; rowY++) {
          for (int colX = offsetX2; colX < offsetX2 + regionWidth; colX++) {
            if (getBit(plane, colX, rowY) == 1) {
              graphics.fillRect(colX, rowY, 1, 1);
            }
          }
        }
      }
      if (!PaintCanvas3.colorByGrid) {
        flushBuffer();
      }
      plane = null;
    }
  }

  // Blends the selection image over the canvas at the given offset, skipping the transparent color,
  // using either the mask image or a fixed opacity.
  public void pasteWithOpacity(int offX, int offY, int opacity) {
    // opacity is the share kept from the canvas, in percent; the selection image is placed with
    // its top-left at (offX, offY).
    statusTitle = StringTable.getString(225);
    statusText = StringTable.getString(575);
    progress = 0;
    progressMax = imageHeight2 - 1;
    refreshProgress();
    int inten = 0;
    // Selection pixels equal to this value are not pasted in the plain and fixed-opacity cases.
    int transparent = EditorCanvas2.pendingValue;
    int col = 1;
    Graphics graphics = buffer.getGraphics();
    int baseX = offX;
    int baseY = offY;
    // The scratch buffer covers the whole picture here, so buffer and picture coordinates agree;
    // the paste offset may be negative or run past the edges, since each pixel is checked against
    // imageWidth and imageHeight2.
    initBuffer(imageWidth, imageHeight2);
    PaintCanvas3.setRowCacheEnabled(true);
    for (int row = 0; row < imageHeight2; row++) {
      for (int colI = 0; colI < imageWidth; colI++) {
        writePixel(colI, row, getPixel(colI, row));
      }
      progress = row;
      refreshProgress();
    }
    PaintCanvas3.setRowCacheEnabled(false);

    // Merge the selection pixels into the buffer.
    statusTitle = StringTable.getString(225);
    statusText = StringTable.getString(215);
    progress = 0;
    progressMax = clipHeight - 1;
    refreshProgress();

    // A mask whose size differs from the selection is not used for blending.
    boolean hasMismatch = false;
    if (PaintCanvas3.captureActive == true) {
      if ((PaintCanvas3.capturedImage.getWidth() != clipWidth)
          | (PaintCanvas3.capturedImage.getHeight() != clipHeight)) {
        hasMismatch = true;
      }
    }
    // Plain copy when opacity is 0 without a mask, and also when the mask's size differs from the
    // selection, whatever the opacity.
    if ((opacity == 0 & PaintCanvas3.captureActive == false)
        | (PaintCanvas3.captureActive == true & hasMismatch == true)) {
      PaintCanvas3.setDiagCacheEnabled(true);
      for (int row = 0; row < clipHeight; row++) {
        for (int colI = 0; colI < clipWidth; colI++) {
          if ((colI + baseX > -1) & (colI + baseX < imageWidth)
              & (row + baseY > -1) & (row + baseY < imageHeight2)) {
            if (PaintCanvas3.getCachedPixel(colI, row) != transparent) {
              writePixel(colI + baseX, row + baseY, PaintCanvas3.getCachedPixel(colI, row));
            }
          }
        }
        progress = row;
        refreshProgress();
      }
      PaintCanvas3.setDiagCacheEnabled(false);
    } else {
      // One row of the mask image, fetched per row with getRGB; if that throws, the previous row's
      // values stay in the array.
      int[] rowPixels = new int[clipWidth];
      PaintCanvas3.setDiagCacheEnabled(true);
      for (int row = 0; row < clipHeight; row++) {
        if (PaintCanvas3.captureActive == true) {
          try {
            PaintCanvas3.capturedImage.getRGB(rowPixels, 0, clipWidth, 0, row, clipWidth, 1);
          } catch (Exception ex) {
          }
        }
        for (int colI = 0; colI < clipWidth; colI++) {
          if ((colI + baseX > -1) & (colI + baseX < imageWidth)
              & (row + baseY > -1) & (row + baseY < imageHeight2)) {
            if (PaintCanvas3.captureActive == true) {
              int alpha = 255;
              int alphaValue = 255;
              try {
                // The mask's brightness, 0..255, sets how much of the selection shows.
                alpha = (rowPixels[colI] & 255) + ((rowPixels[colI] >> 8) & 255) + ((rowPixels[colI] >> 16) & 255);
                alpha = alpha / 3;
                if (alpha < 0) {
                  alpha = 0;
                }
                if (alpha > 255) {
                  alpha = 255;
                }
                // alphaValue is the canvas share out of 255: a white mask pixel with opacity 0
                // gives 0, the selection fully; a black one gives 255, the canvas kept; white with
                // opacity 50 gives 255 - 127 = 128, about half.
                alphaValue = 255 - alpha * (100 - opacity) / 100;
              } catch (Exception ex) {
                alphaValue = 255;
              }
              // In the masked branch the transparent colour is not tested; the mask alone decides.
              writePixel(colI + baseX, row + baseY,
                  makeColor(
                      redOf(readPixel(colI + baseX, row + baseY)) * alphaValue / 255
                          + redOf(mixAtTwoThirds(colI, row)) * (255 - alphaValue) / 255,
                      greenOf(readPixel(colI + baseX, row + baseY)) * alphaValue / 255
                          + greenOf(mixAtTwoThirds(colI, row)) * (255 - alphaValue) / 255,
                      blueOf(readPixel(colI + baseX, row + baseY)) * alphaValue / 255
                          + blueOf(mixAtTwoThirds(colI, row)) * (255 - alphaValue) / 255));
            } else {
              // Without a mask, opacity percent comes from the canvas and the rest from the
              // selection: opacity 30 over a canvas red of 100 and a selection red of 200 gives 30
              // + 140 = 170.
              if (PaintCanvas3.getCachedPixel(colI, row) != transparent) {
                writePixel(colI + baseX, row + baseY,
                    makeColor(
                        redOf(readPixel(colI + baseX, row + baseY)) * opacity / 100
                            + redOf(mixAtTwoThirds(colI, row)) * (100 - opacity) / 100,
                        greenOf(readPixel(colI + baseX, row + baseY)) * opacity / 100
                            + greenOf(mixAtTwoThirds(colI, row)) * (100 - opacity) / 100,
                        blueOf(readPixel(colI + baseX, row + baseY)) * opacity / 100
                            + blueOf(mixAtTwoThirds(colI, row)) * (100 - opacity) / 100));
              }
            }
          }
        }
        progress = row;
        refreshProgress();
      }
      PaintCanvas3.setDiagCacheEnabled(false);
      rowPixels = null;
    }

    // Commit the merged pixels under the selection to the canvas.
    statusTitle = StringTable.getString(225);
    statusText = StringTable.getString(226);
    progress = 0;
    progressMax = clipHeight - 1;
    refreshProgress();
    for (int row = 0; row < clipHeight; row++) {
      for (int colI = 0; colI < clipWidth; colI++) {
        if ((colI + baseX > -1) & (colI + baseX < imageWidth)
            & (row + baseY > -1) & (row + baseY < imageHeight2)) {
          // Writes back only the area the selection image covered, clipped to the picture; in grid
          // mode the image pixel is painted too.
          setPixel(colI + baseX, row + baseY, readPixel(colI + baseX, row + baseY));
          if (PaintCanvas3.colorByGrid) {
            graphics.setColor(paletteColor(readPixel(colI + baseX, row + baseY)));
            graphics.fillRect(colI + baseX, row + baseY, 1, 1);
          }
        }
      }
      progress = row;
      refreshProgress();
    }
    flushBuffer();
  }

  // Replaces pixels of backColor within the selection with brushColor.
  public void replaceColor() {
    statusTitle = StringTable.getString(227);
    statusText = StringTable.getString(215);
    progress = 0;
    // Progress is reported per column, ending at regionWidth - 1.
    progressMax = regionWidth - 1;
    refreshProgress();
    Graphics graphics = buffer.getGraphics();
    int changed = 0;
    int oldA = 1;
    // One colour for every replaced pixel, so it is set once.
    graphics.setColor(paletteColor(brushColor));
    PaintCanvas3.setRowCacheEnabled(true);
    for (curX = offsetX2; curX < offsetX2 + regionWidth; curX++) {
      for (curY = offsetY2; curY < offsetY2 + regionHeight; curY++) {
        if (getPixel(curX, curY) == backColor) {
          setPixel(curX, curY, brushColor);
          if (PaintCanvas3.colorByGrid) {
            graphics.fillRect(curX, curY, 1, 1);
          }
        }
      }
      progress = curX - offsetX2;
      refreshProgress();
    }
    PaintCanvas3.setRowCacheEnabled(false);
  }

  // Remaps the red, green and blue channels of each selected pixel as chosen in the channel dialog.
  public void applyColorFilter() {
    // busy is raised for the whole pass so paint shows the progress screen.
    busy = true;
    statusTitle = StringTable.getString(584);
    statusText = StringTable.getString(50);
    progress = 0;
    progressMax = regionHeight - 1;
    refreshProgress();
    PaintCanvas3.setRowCacheEnabled(true);
    for (curY = 0; curY < regionHeight; curY++) {
      for (curX = 0; curX < regionWidth; curX++) {
        // Each output channel takes the source chosen for it: 0 to 2 copy red, green or blue, 3
        // and 4 give 0 and 255, and 5 to 7 the inverse of red, green or blue; any other index
        // leaves the channel at 0.
        byte red = clampToByte(redOf(getPixel(curX + offsetX2, curY + offsetY2)));
        byte green = clampToByte(greenOf(getPixel(curX + offsetX2, curY + offsetY2)));
        byte blue = clampToByte(blueOf(getPixel(curX + offsetX2, curY + offsetY2)));
        int a = 0;
        int b = 0;
        int c = 0;
        if (ChannelMixer.redSource.selectedIndex == 0) {
          a = red;
        }
        if (ChannelMixer.redSource.selectedIndex == 1) {
          a = green;
        }
        if (ChannelMixer.redSource.selectedIndex == 2) {
          a = blue;
        }
        if (ChannelMixer.redSource.selectedIndex == 3) {
          a = 0;
        }
        if (ChannelMixer.redSource.selectedIndex == 4) {
          a = 255;
        }
        if (ChannelMixer.redSource.selectedIndex == 5) {
          a = 255 - red;
        }
        if (ChannelMixer.redSource.selectedIndex == 6) {
          a = 255 - green;
        }
        if (ChannelMixer.redSource.selectedIndex == 7) {
          a = 255 - blue;
        }
        if (ChannelMixer.greenSource.selectedIndex == 0) {
          b = red;
        }
        if (ChannelMixer.greenSource.selectedIndex == 1) {
          b = green;
        }
        if (ChannelMixer.greenSource.selectedIndex == 2) {
          b = blue;
        }
        if (ChannelMixer.greenSource.selectedIndex == 3) {
          b = 0;
        }
        if (ChannelMixer.greenSource.selectedIndex == 4) {
          b = 255;
        }
        if (ChannelMixer.greenSource.selectedIndex == 5) {
          b = 255 - red;
        }
        if (ChannelMixer.greenSource.selectedIndex == 6) {
          b = 255 - green;
        }
        if (ChannelMixer.greenSource.selectedIndex == 7) {
          b = 255 - blue;
        }
        if (ChannelMixer.blueSource.selectedIndex == 0) {
          c = red;
        }
        if (ChannelMixer.blueSource.selectedIndex == 1) {
          c = green;
        }
        if (ChannelMixer.blueSource.selectedIndex == 2) {
          c = blue;
        }
        if (ChannelMixer.blueSource.selectedIndex == 3) {
          c = 0;
        }
        if (ChannelMixer.blueSource.selectedIndex == 4) {
          c = 255;
        }
        if (ChannelMixer.blueSource.selectedIndex == 5) {
          c = 255 - red;
        }
        if (ChannelMixer.blueSource.selectedIndex == 6) {
          c = 255 - green;
        }
        if (ChannelMixer.blueSource.selectedIndex == 7) {
          c = 255 - blue;
        }
        // The three chosen values are packed through makeColor without a further clamp.
        setPixel(curX + offsetX2, curY + offsetY2, makeColor(a, b, c));
      }
      progress = curY;
      refreshProgress();
    }
    PaintCanvas3.setRowCacheEnabled(false);
    busy = false;
    // In grid mode renderSelection repaints the selection from the index grid, since the loop
    // wrote only through setPixel.
    renderSelection(StringTable.getString(584), StringTable.getString(51));
  }

  // Fills the selected area with a color; in grid mode the pixels are stored as well.
  public void fillRegion(int color) {
    // Outside grid mode only the image fillRect below changes the selection.
    if (PaintCanvas3.colorByGrid == true) {
      for (curY = offsetY2; curY < offsetY2 + regionHeight; curY++) {
        for (curX = offsetX2; curX < offsetX2 + regionWidth; curX++) {
          setPixel(curX, curY, color);
        }
      }
    }
    Graphics graphics = buffer.getGraphics();
    graphics.setColor(paletteColor(color));
    // One rectangle covers the whole selection.
    graphics.fillRect(offsetX2, offsetY2, regionWidth, regionHeight);
  }

  // Tiles the selection image over the selected area, skipping its transparent color; unless overwriteAll
  // is set, only pixels of the picked color are replaced.
  public void restoreRegion() {
    // busy covers the tiling pass so paint shows the progress screen.
    Graphics graphics = buffer.getGraphics();
    busy = true;
    statusTitle = StringTable.getString(47);
    statusText = StringTable.getString(48);
    progress = 0;
    progressMax = regionHeight - 1;
    refreshProgress();
    PaintCanvas3.setDiagCacheEnabled(true);
    for (curY = offsetY2; curY < offsetY2 + regionHeight; curY++) {
      for (curX = offsetX2; curX < offsetX2 + regionWidth; curX++) {
        // The selection image repeats every clipWidth by clipHeight pixels, so both must be
        // positive; clipWidth 4 with curX - offsetX2 = 9 reads column 1. With overwriteAll,
        // every non-transparent tile pixel is written; without it, only canvas pixels equal to
        // pickedColor are replaced.
        if ((PaintCanvas3.bundleInstalled & mixAtTwoThirds((curX - offsetX2) % clipWidth, (curY - offsetY2) % clipHeight) != EditorCanvas2.pendingValue)
            | ((PaintCanvas3.bundleInstalled == false) & (getPixel(curX, curY) == PaintCanvas4.pickedColor) & (mixAtTwoThirds((curX - offsetX2) % clipWidth, (curY - offsetY2) % clipHeight) != EditorCanvas2.pendingValue))) {
          setPixel(curX, curY, mixAtTwoThirds((curX - offsetX2) % clipWidth, (curY - offsetY2) % clipHeight));
          if (PaintCanvas3.colorByGrid == true) {
            // In grid mode the index just stored in colorGrid is painted onto the picture image.
            graphics.setColor(paletteColor(colorGrid[curX][curY]));
            graphics.fillRect(curX, curY, 1, 1);
          }
        }
      }
      progress = curY - offsetY2;
      refreshProgress();
    }
    busy = false;
    PaintCanvas3.setDiagCacheEnabled(false);
  }

  // Copies the clipboard image and its size into the paste buffer.
  public void copyBackBuffer() {
    // Takes the clipboard's size as the paste rectangle; pasteRight and pasteBottom are inclusive
    // last indexes, so a 16-pixel-wide clip gives 0 to 15.
    PaintCanvas3.pasteState = PaintCanvas3.hasClip;
    PaintCanvas3.pasteWidth = PaintCanvas3.clipW;
    PaintCanvas3.pasteHeight = PaintCanvas3.clipH;
    PaintCanvas3.pasteLeft = 0;
    PaintCanvas3.pasteTop = 0;
    PaintCanvas3.pasteRight = PaintCanvas3.clipW - 1;
    PaintCanvas3.pasteBottom = PaintCanvas3.clipH - 1;
    int spare = 0;
    if (PaintCanvas3.colorByGrid) {
      // In grid mode the palette and each column of the backup grid are copied into pasteData and
      // pasteGrid, which must already be at least as large.
      System.arraycopy(PaintCanvas3.palette, 0, PaintCanvas3.pasteData, 0, PaintCanvas3.palette.length);
      for (int a = 0; a < PaintCanvas3.backupIndices.length; a++) {
        System.arraycopy(PaintCanvas3.backupIndices[a], 0, PaintCanvas3.pasteGrid[a], 0, PaintCanvas3.backupIndices[a].length);
      }
    } else {
      // Outside grid mode the clipboard image is drawn onto pasteGraphics with anchor 20,
      // Graphics.TOP | Graphics.LEFT.
      PaintCanvas3.pasteGraphics.drawImage(PaintCanvas3.clipboardImage, 0, 0, 20);
    }
  }

  // Copies the selected area into a new clipboard image.
  public void createRegionBuffer() {
    // The new image replaces the previous clipboard, and PaintCanvas3.mainGraphics now draws onto
    // it.
    PaintCanvas3.clipboardImage = Image.createImage(regionWidth, regionHeight);
    PaintCanvas3.mainGraphics = PaintCanvas3.clipboardImage.getGraphics();
    PaintCanvas3.clipW = regionWidth;
    PaintCanvas3.clipH = regionHeight;
    PaintCanvas3.hasClip = true;
    Graphics graphics = PaintCanvas3.mainGraphics;
    busy = true;
    statusTitle = StringTable.getString(43);
    progress = 0;
    progressMax = regionHeight - 1;
    refreshProgress();
    PaintCanvas3.setRowCacheEnabled(true);
    for (int y = offsetY2; y < offsetY2 + regionHeight; y++) {
      for (int x = offsetX2; x < offsetX2 + regionWidth; x++) {
        // Clip coordinates are region-relative, so picture pixel (offsetX2, offsetY2) lands at (0,
        // 0).
        putPixel(x - offsetX2, y - offsetY2, getPixel(x, y));
        if (PaintCanvas3.colorByGrid) {
          graphics.setColor(paletteColor(getPixel(x, y)));
          graphics.fillRect(x - offsetX2, y - offsetY2, 1, 1);
        }
      }
      progress = y - offsetY2;
      refreshProgress();
    }
    PaintCanvas3.setRowCacheEnabled(false);
    busy = false;
  }

  // Builds a black-and-white clipboard image of the whole picture: pixels of the picked color become black,
  // all others white.
  public void createBitmapImage() {
    // Covers the whole picture rather than the selection.
    PaintCanvas3.clipboardImage = Image.createImage(imageWidth, imageHeight2);
    PaintCanvas3.mainGraphics = PaintCanvas3.clipboardImage.getGraphics();
    PaintCanvas3.clipW = imageWidth;
    PaintCanvas3.clipH = imageHeight2;
    PaintCanvas3.hasClip = true;
    Graphics graphics = PaintCanvas3.mainGraphics;
    busy = true;
    statusTitle = StringTable.getString(680);
    statusText = StringTable.getString(50);
    progress = 0;
    progressMax = imageHeight2 - 1;
    refreshProgress();
    PaintCanvas3.setRowCacheEnabled(true);
    int r = 0;
    for (int y = 0; y < imageHeight2; y++) {
      for (int x = 0; x < imageWidth; x++) {
        int color;
        // Each pixel becomes pure white or pure black; in grid mode the result is also painted
        // onto the clipboard image.
        if (getPixel(x, y) != PaintCanvas4.pickedColor) {
          color = makeColor(255, 255, 255);
        } else {
          color = makeColor(0, 0, 0);
        }
        putPixel(x, y, color);
        if (PaintCanvas3.colorByGrid) {
          graphics.setColor(paletteColor(color));
          graphics.fillRect(x, y, 1, 1);
        }
      }
      progress = y;
      refreshProgress();
    }
    PaintCanvas3.setRowCacheEnabled(false);
    busy = false;
  }

  // Resets the bounds to cover the whole image.
  static void resetToFill() {
    // Changes PaintCanvas3's mask only; Board's copies in offsetX2 and the other selection fields
    // keep the old selection until the next syncFromBuffer.
    PaintCanvas3.maskOriginX = 0;
    PaintCanvas3.maskOriginY = 0;
    PaintCanvas3.maskWidth = imageWidth;
    PaintCanvas3.maskHeight = imageHeight2;
  }

  // Doubles the image size, updates grid dimensions, and clamps the scroll offset to remain visible.
  public void resize() {
    // The new size goes into SizeForm first because drawScaledPreview reads the old imageWidth and
    // imageHeight2 as the source size. imageWidth and imageHeight2 change only after scaling.
    SizeForm.width = imageWidth * 2;
    SizeForm.height = imageHeight2 * 2;

    drawScaledPreview();

    imageWidth = SizeForm.width;
    imageHeight2 = SizeForm.height;
    // The visible grid is the smaller of the picture and the screen's cell count: with cellsPerRow
    // 20 a 12-pixel-wide picture shows 12 columns.
    if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
      PaintCanvas3.cellsPerRow2 = imageWidth;
    } else {
      PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
    }
    if (imageHeight2 < PaintCanvas3.cellsPerCol + 1) {
      PaintCanvas3.gridRows = imageHeight2;
    } else {
      PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
    }
    running = true;
  
    resetToFill();
    // Check whether the view reaches past the image edges.
    boolean goToTopLeft = false;
    // Decided before the clamps, from PaintCanvas3's cursor and origin.
    if ((PaintCanvas3.cursorCol + PaintCanvas3.originX > imageWidth - 1) | (PaintCanvas3.cursorRow + PaintCanvas3.originY > imageHeight2 - 1)) {
      goToTopLeft = true;
    }
    // The clamps adjust Board's offsetX and offsetY so cursor plus offset ends on the last column
    // or row: width 40 and cursor column 10 give offsetX at most 29.
    if (PaintCanvas3.cursorCol + offsetX > imageWidth - 1) {
      offsetX = imageWidth - 1 - PaintCanvas3.cursorCol;
    }
    if (PaintCanvas3.cursorRow + offsetY > imageHeight2 - 1) {
      offsetY = imageHeight2 - 1 - PaintCanvas3.cursorRow;
    }
    if (goToTopLeft) {
      CanvasHelper.clampView();
    }
  }

  // Scales the image to the configured size in the buffer, two rows at a time, then commits it to the canvas.
  public void drawScaledPreview() {
    // The buffer has the target size and every even row is written from the old picture, so the
    // picture can be overwritten in one final copy.
    statusTitle = StringTable.getString(228);
    statusText = StringTable.getString(215);
    progress = 0;
    progressMax = SizeForm.height - 1;
    refreshProgress();
    int m = 0;
    int n = 0;
    // Sized to the target, which resize sets to twice the old size.
    initBuffer(SizeForm.width, SizeForm.height);
    Graphics graphics = buffer.getGraphics();
    boolean smooth = EffectSettings.enabled;
    // Steps two rows at a time; each step writes the even row and the odd row below it.
    for (curY = 0; curY < SizeForm.height; curY = curY + 2) {
      for (curX = 0; curX < SizeForm.width; curX++) {
        // Nearest source column is ((curX + 1) * imageWidth - 1) / SizeForm.width: doubling 4 to 8
        // maps target columns 0 and 1 to 0, 2 and 3 to 1, and 7 to (32 - 1) / 8 = 3.
        m = (curX + 1) * imageWidth;
        n = (curY + 1) * imageHeight2;
        int values = getPixel(((m) - 1) / SizeForm.width, ((n) - 1) / SizeForm.height);
        // Even rows take the nearest source pixel; the row below is derived from it.
        writePixel(curX, curY, values);
        if (PaintCanvas3.colorByGrid) {
          graphics.setColor(paletteColor(values));
          graphics.fillRect(curX, curY, 1, 1);
        }
        // Because curX stays below SizeForm.width, this branch is taken exactly when smooth is
        // set; it fills the odd row with the even row's colour at half brightness.
        if (smooth | (!smooth & curX > SizeForm.width)) {
          writePixel(curX, curY + 1, makeColor(redOf(values) / 2, greenOf(values) / 2, blueOf(values) / 2));
          if (PaintCanvas3.colorByGrid) {
            graphics.setColor(paletteColor(readPixel(curX, curY + 1)));
            graphics.fillRect(curX, curY + 1, 1, 1);
          }
        } else if ((!smooth) & (curY + 2 > SizeForm.height)) {
              // Without smoothing, on the last pair when curY + 2 exceeds the target height, the
              // odd row gets one third of the even row's channels.
              writePixel(curX, curY + 1, makeColor(redOf(values) / 3, greenOf(values) / 3, blueOf(values) / 3));
          if (PaintCanvas3.colorByGrid) {
              graphics.setColor(paletteColor(readPixel(curX, curY + 1)));
              graphics.fillRect(curX, curY + 1, 1, 1);
          }
        } else {
           // Otherwise the odd row adds the pixel to the source pixel of the next row pair and
           // divides by three, so two reds of 150 give 100.
           m = (curX + 1) * imageWidth;
           n = (curY + 3) * imageHeight2;
           int newValues = getPixel(((m) - 1) / SizeForm.width, ((n) - 1) / SizeForm.height);
           writePixel(curX, curY + 1, 
           makeColor((redOf(newValues)+redOf(values)) / 3, (greenOf(newValues)+greenOf(values)) / 3, (blueOf(newValues)+blueOf(values)) / 3));
         if (PaintCanvas3.colorByGrid) {
              graphics.setColor(paletteColor(readPixel(curX, curY + 1)));
              graphics.fillRect(curX, curY + 1, 1, 1);
           }
        }
      }
      progress = curY;
      refreshProgress();
    }
    statusText = StringTable.getString(579);
    progress = 0;
    progressMax = SizeForm.height - 1;
    refreshProgress();
    // Copies the scaled buffer onto the picture row by row.
    for (curY = 0; curY < SizeForm.height; curY++) {
      for (curX = 0; curX < SizeForm.width; curX++) {
        setPixel(curX, curY, readPixel(curX, curY));
      }
      progress = curY;
      refreshProgress();
    }
    flushBuffer();
  }



   /**
    * Repaints only for steps PaintCanvas3.shouldRepaint accepts; serviceRepaints then runs paint
    * before the effect continues, so the drawn bar matches progress.
    */
   public void refreshProgress() {
      if(PaintCanvas3.shouldRepaint(progress, progressMax)) {
         this.repaint();
         this.serviceRepaints();
      }
   }

   /**
    * Repaints at once, without the shouldRepaint test.
    */
   public void repaintNow() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * In grid mode repaints each selection pixel from colorGrid onto the picture image, with its
    * own progress phase; outside grid mode it does nothing. runPendingAction calls it after
    * effects that write only through setPixel.
    */
   public void renderSelection(String title, String text) {
      if(PaintCanvas3.colorByGrid) {
         busy = true;
         statusTitle = title;
         statusText = text;
         progress = 0;
         progressMax = regionHeight - 1;
         this.refreshProgress();
         Graphics graphics = buffer.getGraphics();

         for(curY = offsetY2; curY < offsetY2 + regionHeight; ++curY) {
            for(curX = offsetX2; curX < offsetX2 + regionWidth; ++curX) {
               graphics.setColor(paletteColor(colorGrid[curX][curY]));
               graphics.fillRect(curX, curY, 1, 1);
            }

            progress = curY - offsetY2;
            this.refreshProgress();
         }

         busy = false;
      }
   }

   public void keyReleased(int keyCode) {
   }

   public void applyContrast() {
      // Stretches each channel around 127 by factor / 50: charCount2 505 gives 50 and no change, 5
      // gives 100 and doubles the distance, so 200 becomes 127 + 73 * 2 = 273, clamped to 255.
      int factor = (1005 - charCount2) / 10;
      if(CanvasHelper.isPaletteDefault()) {
         busy = true;
         statusTitle = StringTable.getString(49);
         statusText = StringTable.getString(50);
         progress = 0;
         progressMax = regionHeight - 1;
         this.refreshProgress();
         PaintCanvas3.setRowCacheEnabled(true);

         for(curY = 0; curY < regionHeight; ++curY) {
            for(curX = 0; curX < regionWidth; ++curX) {
               setPixel(curX + offsetX2, curY + offsetY2, makeColor(clampToByte(127 + (redOf(getPixel(curX + offsetX2, curY + offsetY2)) - 127) * factor / 50), clampToByte(127 + (greenOf(getPixel(curX + offsetX2, curY + offsetY2)) - 127) * factor / 50), clampToByte(127 + (blueOf(getPixel(curX + offsetX2, curY + offsetY2)) - 127) * factor / 50)));
            }

            progress = curY;
            this.refreshProgress();
         }

         busy = false;
         PaintCanvas3.setRowCacheEnabled(false);
         this.renderSelection(StringTable.getString(49), StringTable.getString(51));
      } else {
         for(curX = 0; curX < 256; ++curX) {
            palette[curX * 3] = clampToByte(127 + (unsignedByte(palette[curX * 3]) - 127) * factor / 50);
            palette[curX * 3 + 1] = clampToByte(127 + (unsignedByte(palette[curX * 3 + 1]) - 127) * factor / 50);
            palette[curX * 3 + 2] = clampToByte(127 + (unsignedByte(palette[curX * 3 + 2]) - 127) * factor / 50);
         }

         this.renderFullImage(StringTable.getString(49), StringTable.getString(51));
         if(PaintCanvas3.hasClip) {
            CanvasHelper.rebuildThumbnail();
         }
      }

   }

   public void applyBrightness() {
      int factor = (1005 - charCount2) / 10;
      if(CanvasHelper.isPaletteDefault()) {
         busy = true;
         statusTitle = StringTable.getString(52);
         statusText = StringTable.getString(50);
         progress = 0;
         progressMax = regionHeight - 1;
         this.refreshProgress();
         PaintCanvas3.setRowCacheEnabled(true);

         for(curY = 0; curY < regionHeight; ++curY) {
            for(curX = 0; curX < regionWidth; ++curX) {
               setPixel(curX + offsetX2, curY + offsetY2, makeColor(clampToByte(redOf(getPixel(curX + offsetX2, curY + offsetY2)) + (factor - 50) * 2), clampToByte(greenOf(getPixel(curX + offsetX2, curY + offsetY2)) + (factor - 50) * 2), clampToByte(blueOf(getPixel(curX + offsetX2, curY + offsetY2)) + (factor - 50) * 2)));
            }

            progress = curY;
            this.refreshProgress();
         }

         PaintCanvas3.setRowCacheEnabled(false);
         busy = false;
         this.renderSelection(StringTable.getString(52), StringTable.getString(51));
      } else {
         for(curX = 0; curX < 256; ++curX) {
            palette[curX * 3] = clampToByte(unsignedByte(palette[curX * 3]) + (factor - 50) * 2);
            palette[curX * 3 + 1] = clampToByte(unsignedByte(palette[curX * 3 + 1]) + (factor - 50) * 2);
            palette[curX * 3 + 2] = clampToByte(unsignedByte(palette[curX * 3 + 2]) + (factor - 50) * 2);
         }

         this.renderFullImage(StringTable.getString(52), StringTable.getString(51));
         if(PaintCanvas3.hasClip) {
            CanvasHelper.rebuildThumbnail();
         }
      }

   }

   static void clearToBackground() {
      int x;
      int y;
      if(PaintCanvas3.colorByGrid) {
         for(x = 0; x < PaintCanvas3.sizeLimitW; ++x) {
            for(y = 0; y < PaintCanvas3.sizeLimitH; ++y) {
               setPixel(x, y, PaintCanvas3.altColor);
            }
         }
      }

      Graphics graphics = PaintCanvas3.mainImage.getGraphics();
      graphics.setColor(PaintCanvas3.paletteColor(PaintCanvas3.altColor));
      graphics.fillRect(0, 0, PaintCanvas3.colCount, PaintCanvas3.gridCols);
   }

   static void fillWithBrush() {
      int x;
      int y;
      if(PaintCanvas3.colorByGrid) {
         for(x = 0; x < PaintCanvas3.sizeLimitW; ++x) {
            for(y = 0; y < PaintCanvas3.sizeLimitH; ++y) {
               putPixel(x, y, brushColor);
            }
         }
      }

      Graphics graphics = PaintCanvas3.clipboardImage.getGraphics();
      graphics.setColor(PaintCanvas3.paletteColor(PaintCanvas3.altColor));
      graphics.fillRect(0, 0, PaintCanvas3.clipW, PaintCanvas3.clipH);
   }

   static void fillWithColor() {
      int x;
      int y;
      if(PaintCanvas3.colorByGrid) {
         for(x = 0; x < PaintCanvas3.sizeLimitW; ++x) {
            for(y = 0; y < PaintCanvas3.sizeLimitH; ++y) {
               PaintCanvas3.pixelGrid[x][y] = (byte)PaintCanvas3.colorIndex;
            }
         }
      }

      Graphics graphics = PaintCanvas3.mainImage.getGraphics();
      graphics.setColor(PaintCanvas3.paletteColor(PaintCanvas3.colorIndex));
      graphics.fillRect(0, 0, PaintCanvas3.colCount, PaintCanvas3.gridCols);
   }

   static void invertColors() {
      if(PaintCanvas3.colorByGrid) {
         for(int i = 0; i < 768; ++i) {
            PaintCanvas3.palette[i] = (byte)(255 - PaintCanvas3.palette[i]);
         }
      } else {
         int x = 0;
         PaintCanvas3.setRowCacheEnabled(true);

         for(curY = 0; curY < imageHeight2; ++curY) {
            for(x = 0; x < imageWidth; ++x) {
               int pixel = getPixel(x, curY);
               int inverted = -1 - (pixel & 16777215);
               setPixel(x, curY, inverted);
            }
         }

         PaintCanvas3.setRowCacheEnabled(false);
      }

   }

   static void invertMask() {
      for(int i = 0; i < 2049; ++i) {
         PaintCanvas3.keyFlags[i] = !PaintCanvas3.keyFlags[i];
      }

   }

   public void applyChannelScale() {
      int redLevel = ColorPickerCanvas2.levels[0];
      int greenLevel = ColorPickerCanvas2.levels[1];
      int blueLevel = ColorPickerCanvas2.levels[2];
      if(CanvasHelper.isPaletteDefault()) {
         busy = true;
         statusTitle = StringTable.getString(53);
         statusText = StringTable.getString(50);
         progress = 0;
         progressMax = regionHeight - 1;
         this.refreshProgress();
         PaintCanvas3.setRowCacheEnabled(true);

         for(curY = 0; curY < regionHeight; ++curY) {
            for(curX = 0; curX < regionWidth; ++curX) {
               setPixel(curX + offsetX2, curY + offsetY2, makeColor(clampToByte(redOf(getPixel(curX + offsetX2, curY + offsetY2)) * redLevel / 50), clampToByte(greenOf(getPixel(curX + offsetX2, curY + offsetY2)) * greenLevel / 50), clampToByte(blueOf(getPixel(curX + offsetX2, curY + offsetY2)) * blueLevel / 50)));
            }

            progress = curY;
            this.refreshProgress();
         }

         PaintCanvas3.setRowCacheEnabled(false);
         busy = false;
         this.renderSelection(StringTable.getString(53), StringTable.getString(51));
      } else {
         for(curX = 0; curX < 256; ++curX) {
            palette[curX * 3] = clampToByte(unsignedByte(palette[curX * 3]) * redLevel / 50);
            palette[curX * 3 + 1] = clampToByte(unsignedByte(palette[curX * 3 + 1]) * greenLevel / 50);
            palette[curX * 3 + 2] = clampToByte(unsignedByte(palette[curX * 3 + 2]) * blueLevel / 50);
         }

         this.renderFullImage(StringTable.getString(53), StringTable.getString(51));
         if(PaintCanvas3.hasClip) {
            CanvasHelper.rebuildThumbnail();
         }
      }

   }

   public void applySaturation() {
      int redLevel = ColorPickerCanvas2.levels[0];
      int greenLevel = ColorPickerCanvas2.levels[1];
      int blueLevel = ColorPickerCanvas2.levels[2];
      if(CanvasHelper.isPaletteDefault()) {
         busy = true;
         statusTitle = StringTable.getString(458);
         statusText = StringTable.getString(50);
         progress = 0;
         progressMax = regionHeight - 1;
         this.refreshProgress();
         PaintCanvas3.setRowCacheEnabled(true);

         for(curY = 0; curY < regionHeight; ++curY) {
            for(curX = 0; curX < regionWidth; ++curX) {
               // move each channel away from (or toward) the pixel's gray level
               int gray = (redOf(getPixel(curX + offsetX2, curY + offsetY2)) + greenOf(getPixel(curX + offsetX2, curY + offsetY2)) + blueOf(getPixel(curX + offsetX2, curY + offsetY2))) / 3;
               setPixel(curX + offsetX2, curY + offsetY2, makeColor(clampToByte(redOf(getPixel(curX + offsetX2, curY + offsetY2)) + (redOf(getPixel(curX + offsetX2, curY + offsetY2)) - gray) * (redLevel - 50) / 50), clampToByte(greenOf(getPixel(curX + offsetX2, curY + offsetY2)) + (greenOf(getPixel(curX + offsetX2, curY + offsetY2)) - gray) * (greenLevel - 50) / 50), clampToByte(blueOf(getPixel(curX + offsetX2, curY + offsetY2)) + (blueOf(getPixel(curX + offsetX2, curY + offsetY2)) - gray) * (blueLevel - 50) / 50)));
            }

            progress = curY;
            this.refreshProgress();
         }

         PaintCanvas3.setRowCacheEnabled(false);
         busy = false;
         this.renderSelection(StringTable.getString(458), StringTable.getString(51));
      } else {
         for(curX = 0; curX < 256; ++curX) {
            int gray = (unsignedByte(palette[curX * 3]) + unsignedByte(palette[curX * 3 + 1]) + unsignedByte(palette[curX * 3 + 2])) / 3;
            palette[curX * 3] = clampToByte(unsignedByte(palette[curX * 3]) + (unsignedByte(palette[curX * 3]) - gray) * (redLevel - 50) / 50);
            palette[curX * 3 + 1] = clampToByte(unsignedByte(palette[curX * 3 + 1]) + (unsignedByte(palette[curX * 3 + 1]) - gray) * (greenLevel - 50) / 50);
            palette[curX * 3 + 2] = clampToByte(unsignedByte(palette[curX * 3 + 2]) + (unsignedByte(palette[curX * 3 + 2]) - gray) * (blueLevel - 50) / 50);
         }

         this.renderFullImage(StringTable.getString(458), StringTable.getString(51));
         if(PaintCanvas3.hasClip) {
            CanvasHelper.rebuildThumbnail();
         }
      }

   }

   public void applyIntensity() {
      int factor = (1005 - charCount2) / 10;
      if(CanvasHelper.isPaletteDefault()) {
         busy = true;
         statusTitle = StringTable.getString(54);
         statusText = StringTable.getString(50);
         progress = 0;
         progressMax = regionHeight - 1;
         this.refreshProgress();
         PaintCanvas3.setRowCacheEnabled(true);

         for(curY = 0; curY < regionHeight; ++curY) {
            for(curX = 0; curX < regionWidth; ++curX) {
               setPixel(curX + offsetX2, curY + offsetY2, makeColor(clampToByte(redOf(getPixel(curX + offsetX2, curY + offsetY2)) * factor / 50), clampToByte(greenOf(getPixel(curX + offsetX2, curY + offsetY2)) * factor / 50), clampToByte(blueOf(getPixel(curX + offsetX2, curY + offsetY2)) * factor / 50)));
            }

            progress = curY;
            this.refreshProgress();
         }

         PaintCanvas3.setRowCacheEnabled(false);
         busy = false;
         this.renderSelection(StringTable.getString(54), StringTable.getString(51));
      } else {
         for(curX = 0; curX < 256; ++curX) {
            palette[curX * 3] = clampToByte(unsignedByte(palette[curX * 3]) * factor / 50);
            palette[curX * 3 + 1] = clampToByte(unsignedByte(palette[curX * 3 + 1]) * factor / 50);
            palette[curX * 3 + 2] = clampToByte(unsignedByte(palette[curX * 3 + 2]) * factor / 50);
         }

         this.renderFullImage(StringTable.getString(54), StringTable.getString(51));
         if(PaintCanvas3.hasClip) {
            CanvasHelper.rebuildThumbnail();
         }
      }

   }

   public void renderFullImage(String title, String text) {
      if(PaintCanvas3.colorByGrid) {
         busy = true;
         statusTitle = title;
         statusText = text;
         progress = 0;
         progressMax = imageHeight2 - 1;
         this.refreshProgress();
         Graphics graphics = buffer.getGraphics();

         for(curY = 0; curY < imageHeight2; ++curY) {
            for(curX = 0; curX < imageWidth; ++curX) {
               graphics.setColor(paletteColor(colorGrid[curX][curY]));
               graphics.fillRect(curX, curY, 1, 1);
            }

            progress = curY;
            this.refreshProgress();
         }

         busy = false;
      }
   }

   static void fillRandomPixels() {
      syncFromBuffer();
      Graphics graphics = buffer.getGraphics();
      int count = 0;
      int step = 1;
      graphics.setColor(paletteColor(backColor));
      Random random = new Random();

      for(curX = offsetX2; curX < offsetX2 + regionWidth; ++curX) {
         for(curY = offsetY2; curY < offsetY2 + regionHeight; ++curY) {
            // nextInt() % 100 lies in -99..99, so abs gives 0..99 without overflow. With
            // level 30, about 30% of the cells get backColor.
            if(Math.abs(random.nextInt() % 100) < SettingsCanvas.level) {
               if(PaintCanvas3.colorByGrid) {
                  colorGrid[curX][curY] = (byte)backColor;
               }

               graphics.fillRect(curX, curY, 1, 1);
            }
         }
      }

   }

   /**
    * Fills every cell where PixelGrid is nonzero, reading the mask from
    * PaintCanvas3.backBuffer.
    */
   static void fillSelectedPixels() {
      syncFromBuffer();
      PixelGrid.load(PaintCanvas3.backBuffer);
      Graphics graphics = buffer.getGraphics();
      int color = paletteColor(backColor);
      if(PaintCanvas3.brushMode > 0) {
         // put the opacity into the alpha byte
         color += 255 - PaintCanvas3.brushMode * 255 / 100 << 24;
      }

      for(int y = offsetY2; y < offsetY2 + regionHeight; ++y) {
         for(int x = offsetX2; x < offsetX2 + regionWidth; ++x) {
            if(PixelGrid.get(x, y) != 0) {
               if(PaintCanvas3.colorByGrid) {
                  colorGrid[x][y] = (byte)(backColor & 255);
               }

               graphics.setColor(color);
               graphics.fillRect(x, y, 1, 1);
            }
         }
      }

   }

   static int blendColors(int from, int to, int percent) {
      return makeColor(redOf(to) * percent / 100 + redOf(from) * (100 - percent) / 100, greenOf(to) * percent / 100 + greenOf(from) * (100 - percent) / 100, blueOf(to) * percent / 100 + blueOf(from) * (100 - percent) / 100);
   }

   static void blendSelection(int color) {
      if(!PaintCanvas3.colorByGrid) {
         syncFromBuffer();
         PixelGrid.load(PaintCanvas3.backBuffer);
         int opacity = PaintCanvas3.brushMode;
         PaintCanvas3.setRowCacheEnabled(true);

         for(int y = offsetY2; y < offsetY2 + regionHeight; ++y) {
            for(int x = offsetX2; x < offsetX2 + regionWidth; ++x) {
               if(PixelGrid.get(x, y) != 0) {
                  int pixel = PaintCanvas3.getPixel(x, y);
                  PaintCanvas3.setPixel(x, y, makeColor(redOf(pixel) * opacity / 100 + redOf(color) * (100 - opacity) / 100, greenOf(pixel) * opacity / 100 + greenOf(color) * (100 - opacity) / 100, blueOf(pixel) * opacity / 100 + blueOf(color) * (100 - opacity) / 100));
               }
            }
         }

         PaintCanvas3.setRowCacheEnabled(false);
      }
   }

   static void drawColorGrid(Graphics g, int left, int top, int cols, int rows, int srcX, int srcY) {
      PaintCanvas3.setRowCacheEnabled(true);

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            g.setColor(PaintCanvas3.paletteColor(PaintCanvas3.getPixel(col + srcX, row + srcY)));
            g.fillRect(left + col * PaintCanvas3.zoom, top + row * PaintCanvas3.zoom, PaintCanvas3.zoom, PaintCanvas3.zoom);
         }
      }

      PaintCanvas3.setRowCacheEnabled(false);
   }

   static void drawGridLines(Graphics g, int left, int top, int cols, int rows, int srcX, int srcY) {
      for(int row = 0; row < rows; ++row) {
         g.setColor(255, 255, 255);
         g.setStrokeStyle(0);
         g.drawLine(left, top + row * PaintCanvas3.zoom, left + cols * PaintCanvas3.zoom, top + row * PaintCanvas3.zoom);
         g.setColor(0, 0, 0);
         g.setStrokeStyle(1);
         g.drawLine(left, top + row * PaintCanvas3.zoom, left + cols * PaintCanvas3.zoom, top + row * PaintCanvas3.zoom);
      }

      for(int col = 0; col < cols; ++col) {
         g.setColor(255, 255, 255);
         g.setStrokeStyle(0);
         g.drawLine(left + col * PaintCanvas3.zoom, top, left + col * PaintCanvas3.zoom, top + rows * PaintCanvas3.zoom);
         g.setColor(0, 0, 0);
         g.setStrokeStyle(1);
         g.drawLine(left + col * PaintCanvas3.zoom, top, left + col * PaintCanvas3.zoom, top + rows * PaintCanvas3.zoom);
      }

      g.setStrokeStyle(0);
   }

   // desaturate, then tint the channels
   public void applySepia() {
      this.resetChannels();
      ColorPickerCanvas2.levels[0] = 50;
      ColorPickerCanvas2.levels[1] = 40;
      ColorPickerCanvas2.levels[2] = 30;
      this.applyChannelScale();
   }

   public void resetChannels() {
      ColorPickerCanvas2.levels[0] = 0;
      ColorPickerCanvas2.levels[1] = 0;
      ColorPickerCanvas2.levels[2] = 0;
      this.applySaturation();
   }

   public int colorDistance(int first, int second) {
      return Math.abs(redOf(first) - redOf(second)) + Math.abs(greenOf(first) - greenOf(second)) + Math.abs(blueOf(first) - blueOf(second));
   }

   public void reducePalette() {
      if(PaintCanvas3.colorByGrid) {
         boolean[] used = new boolean[256];

         for(curX = 0; curX < 256; ++curX) {
            used[curX] = false;
         }

         for(curY = 0; curY < imageHeight2; ++curY) {
            for(curX = 0; curX < imageWidth; ++curX) {
               used[unsignedByte(colorGrid[curX][curY])] = true;
            }
         }

         int usedCount = 0;

         for(int i = 0; i < 256; ++i) {
            if(used[i]) {
               ++usedCount;
            }
         }

         // number of bits needed for the colours in use
         int bits;
         if(usedCount <= 2) {
            bits = 1;
         } else {
            if(usedCount <= 4) {
               bits = 2;
            } else {
               if(usedCount <= 8) {
                  bits = 3;
               } else {
                  if(usedCount <= 16) {
                     bits = 4;
                  } else {
                     if(usedCount <= 32) {
                        bits = 5;
                     } else {
                        if(usedCount <= 64) {
                           bits = 6;
                        } else {
                           if(usedCount <= 128) {
                              bits = 7;
                           } else {
                              bits = 8;
                           }
                        }
                     }
                  }
               }
            }
         }

         --bits;
         if(bits > 0) {
            int merges = usedCount - PaintCanvas3.power(2, bits);
            busy = true;
            statusTitle = StringTable.getString(478);
            progressMax = merges;
            progress = 0;
            this.refreshProgress();

            for(int i = 0; i < merges; ++i) {
               progress = i;
               statusText = Integer.toString(i + 1) + "/" + Integer.toString(merges);
               this.mergeClosestColor();
               this.refreshProgress();
            }
         }

      }
   }

   public void mergeClosestColor() {
      if(PaintCanvas3.colorByGrid) {
         if(statusText == StringTable.getString(478)) {
            busy = true;
            statusTitle = StringTable.getString(478);
            progress = 0;
            progressMax = 16;
            this.refreshProgress();
         }

         boolean[] present = new boolean[256];

         for(curX = 0; curX < 256; ++curX) {
            present[curX] = false;
         }

         for(curY = 0; curY < imageHeight2; ++curY) {
            for(curX = 0; curX < imageWidth; ++curX) {
               present[unsignedByte(PaintCanvas3.pixelGrid[curX][curY])] = true;
            }
         }

         int[] minDistance = new int[256];
         int[] nearest = new int[256];

         for(curX = 0; curX < 256; ++curX) {
            minDistance[curX] = Integer.MAX_VALUE;
            nearest[curX] = 0;
         }

         for(curX = 0; curX < 256; ++curX) {
            for(curY = 0; curY < 256; ++curY) {
               if(present[curX] & present[curY] & curY != curX & this.colorDistance(curX, curY) < minDistance[curX]) {
                  minDistance[curX] = this.colorDistance(curX, curY);
                  nearest[curX] = curY;
               }
            }

            if(statusText == StringTable.getString(478)) {
               progress = curX / 16;
               this.refreshProgress();
            }
         }

         int bestDistance = Integer.MAX_VALUE;
         int bestColor = 256;

         for(curX = 0; curX < 256; ++curX) {
            if(minDistance[curX] < bestDistance) {
               bestDistance = minDistance[curX];
               bestColor = curX;
            }
         }

         // replace the closest colour by its partner
         for(curX = 0; curX < imageWidth; ++curX) {
            for(curY = 0; curY < imageHeight2; ++curY) {
               if(unsignedByte(PaintCanvas3.pixelGrid[curX][curY]) == nearest[bestColor]) {
                  PaintCanvas3.pixelGrid[curX][curY] = (byte)bestColor;
               }
            }
         }

      }
   }

   public void remapToPalette() {
      if(PaintCanvas3.colorByGrid) {
         busy = true;
         statusTitle = StringTable.getString(106);
         statusText = StringTable.getString(48);
         progress = 0;
         progressMax = imageHeight2 - 1;
         this.refreshProgress();

         for(curY = 0; curY < imageHeight2; ++curY) {
            for(curX = 0; curX < imageWidth; ++curX) {
               colorGrid[curX][curY] = (byte)CanvasHelper.rgbToColor(palette[3 * unsignedByte(colorGrid[curX][curY])], palette[1 + 3 * unsignedByte(colorGrid[curX][curY])], palette[2 + 3 * unsignedByte(colorGrid[curX][curY])]);
            }

            progress = curY;
            this.refreshProgress();
         }

         PaintCanvas3.buildPalette();
         if(PaintCanvas3.hasClip) {
            CanvasHelper.rebuildThumbnail();
         }

         PaintCanvas3.clearRequested = true;
         PaintCanvas3.needRedraw = true;
         PaintCanvas3.inMenu = false;
      }
   }

   public void rotateRegion() {
      busy = true;
      statusTitle = StringTable.getString(35);
      statusText = StringTable.getString(36);
      progress = 0;
      progressMax = regionHeight - 1;
      this.refreshProgress();
      initBuffer(regionWidth, regionHeight);
      boolean clockwise = EffectSettings.enabled;
      PaintCanvas3.setRowCacheEnabled(true);

      for(int y = offsetY2; y < offsetY2 + regionHeight; ++y) {
         for(int x = offsetX2; x < offsetX2 + regionWidth; ++x) {
            if(clockwise) {
               writePixel(regionWidth - (y - offsetY2) - 1, x - offsetX2, getPixel(x, y));
            } else {
               writePixel(y - offsetY2, regionHeight - (x - offsetX2) - 1, getPixel(x, y));
            }
         }

         progress = y - offsetY2;
         this.refreshProgress();
      }

      PaintCanvas3.setRowCacheEnabled(false);
      statusTitle = StringTable.getString(35);
      statusText = StringTable.getString(37);
      progress = 0;
      progressMax = regionWidth - 1;

      for(int x = offsetX2; x < offsetX2 + regionWidth; ++x) {
         for(int y = offsetY2; y < offsetY2 + regionHeight; ++y) {
            setPixel(x, y, readPixel(x - offsetX2, y - offsetY2));
         }

         progress = x - offsetX2;
         this.refreshProgress();
      }

      busy = false;
      flushBuffer();
   }

   public void flipRegionHorizontal() {
      busy = true;
      statusTitle = StringTable.getString(38);
      statusText = StringTable.getString(39);
      progress = 0;
      progressMax = regionWidth / 2 - 1;
      this.refreshProgress();

      for(int x = offsetX2; x < offsetX2 + regionWidth / 2; ++x) {
         for(int y = offsetY2; y < offsetY2 + regionHeight; ++y) {
            int pixel = getPixel(x, y);
            setPixel(x, y, getPixel(2 * offsetX2 + regionWidth - 1 - x, y));
            setPixel(2 * offsetX2 + regionWidth - 1 - x, y, pixel);
         }

         progress = x - offsetX2;
         this.refreshProgress();
      }

      busy = false;
   }

   public void flipRegionVertical() {
      busy = true;
      statusTitle = StringTable.getString(38);
      statusText = StringTable.getString(39);
      progress = 0;
      progressMax = regionHeight / 2 - 1;
      this.refreshProgress();

      for(int y = offsetY2; y < offsetY2 + regionHeight / 2; ++y) {
         for(int x = offsetX2; x < offsetX2 + regionWidth; ++x) {
            int pixel = getPixel(x, y);
            setPixel(x, y, getPixel(x, 2 * offsetY2 + regionHeight - 1 - y));
            setPixel(x, 2 * offsetY2 + regionHeight - 1 - y, pixel);
         }

         progress = y - offsetY2;
         this.refreshProgress();
      }

      busy = false;
   }
  static int rotationAngle;
  static int pastePosX;
  static int inputBuffer;
  static byte[] cacheBytes;

  static int fileDesc = 0;
  static int fileLength = 0;
  static int imageSize = 0;
  static int exportScreenHeight = 0;
  static int maxLightness = 0;

  static int bmpFileSize;
  static int backgroundColor;
  static int glyphHeight;
  
  public void fillGrid()
  {
    CanvasHelper.backupBuffers();
    
    Graphics g = buffer.getGraphics();
    
    g.setColor(paletteColor(brushColor));
    busy = true;
    statusTitle = StringTable.getString(40);
    statusText = StringTable.getString(41);
    progress = 0;
    progressMax = (SizeForm.height - 1);
    refreshProgress();
    for (int y = 0; y < SizeForm.height; y++) {
      for (int x = 0; x < SizeForm.width; x++)
      {
        // Only pixels outside the old image bounds are painted. Existing content is kept and the
        // image grows to SizeForm.width x SizeForm.height.
        if (x >= imageWidth | y >= imageHeight2)
        {
          if (PaintCanvas3.colorByGrid) {
            colorGrid[x][y] = ((byte)brushColor);
          }
          g.fillRect(x, y, 1, 1);
        }
      }
      progress = y;
      refreshProgress();
    }
    busy = false;
    imageWidth = SizeForm.width;
    imageHeight2 = SizeForm.height;
    if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
      PaintCanvas3.cellsPerRow2 = imageWidth;
    } else {
      PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
    }
    if (imageHeight2 < PaintCanvas3.cellsPerCol + 1) {
      PaintCanvas3.gridRows = imageHeight2;
    } else {
      PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
    }
    PaintCanvas3.maskOriginX = 0;
    PaintCanvas3.maskOriginY = 0;
    PaintCanvas3.maskWidth = imageWidth;
    PaintCanvas3.maskHeight = imageHeight2;
    PaintCanvas3.cursorCol = 0;
    PaintCanvas3.cursorRow = 0;
    PaintCanvas3.areaX = 0;
    PaintCanvas3.areaY = 0;
    PaintCanvas3.originX = 0;
    PaintCanvas3.originY = 0;
  }
  
  public void renderMosaic()
  {
    CanvasHelper.backupBuffers();
    
    Graphics g = buffer.getGraphics();
    busy = true;
    statusTitle = StringTable.getString(42);
    statusText = StringTable.getString(41);
    progress = 0;
    progressMax = (SizeForm.height - 1);
    refreshProgress();
    initBuffer(SizeForm.width, SizeForm.height);
    for (int y = 0; y < SizeForm.height; y++) {
      for (int x = 0; x < SizeForm.width; x++)
      {
        int i = (x + 1) * imageWidth;
        int j = (y + 1) * imageHeight2;
        int k = getPixel((i - 1) / SizeForm.width, (j - 1) / SizeForm.height);
        writePixel(x, y, k);
        if (PaintCanvas3.colorByGrid)
        {
          g.setColor(paletteColor(k));
          g.fillRect(x, y, 1, 1);
        }
      }
      progress = y;
      refreshProgress();
    }
    busy = false;
    int k = 0;
    for (int y = 0; y < SizeForm.height; y++) {
      for (int x = 0; x < SizeForm.width; x++)
      {
        setPixel(x, y, readPixel(x, y));
      }
    }
    imageWidth = SizeForm.width;
    imageHeight2 = SizeForm.height;
    if (imageWidth < PaintCanvas3.cellsPerRow + 1) {
      PaintCanvas3.cellsPerRow2 = imageWidth;
    } else {
      PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
    }
    if (imageHeight2 < PaintCanvas3.cellsPerCol + 1) {
      PaintCanvas3.gridRows = imageHeight2;
    } else {
      PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
    }
    PaintCanvas3.maskOriginX = 0;
    PaintCanvas3.maskOriginY = 0;
    PaintCanvas3.maskWidth = imageWidth;
    PaintCanvas3.maskHeight = imageHeight2;
    PaintCanvas3.cursorCol = 0;
    PaintCanvas3.cursorRow = 0;
    PaintCanvas3.areaX = 0;
    PaintCanvas3.areaY = 0;
    PaintCanvas3.originX = 0;
    PaintCanvas3.originY = 0;
    
    flushBuffer();
  }
  
  public void applyEmboss()
  {
    busy = true;
    statusTitle = StringTable.getString(505);
    statusText = StringTable.getString(50);
    progress = 0;
    progressMax = (regionHeight - 1);
    refreshProgress();
    // Offset between a pixel and the inverted pixel it is blended with
    int depth = PaintCanvas3.lineWidthInput - 25;
    if (depth >= 0)
    {
      for (curY = 0; curY < regionHeight; curY++) {
        for (curX = 0; curX < regionWidth; curX++)
        {
          int r;
          int g;
          int b;
          int ir;
          int ig;
          int ib;
          if ((curY < regionHeight - depth) & (curX < regionWidth - depth))
          {
            r = redOf(getPixel(curX + offsetX2, curY + offsetY2));
            g = greenOf(getPixel(curX + offsetX2, curY + offsetY2));
            b = blueOf(getPixel(curX + offsetX2, curY + offsetY2));
            ir = 255 - redOf(getPixel(curX + offsetX2 + depth, curY + offsetY2 + depth));
            ig = 255 - greenOf(getPixel(curX + offsetX2 + depth, curY + offsetY2 + depth));
            ib = 255 - blueOf(getPixel(curX + offsetX2 + depth, curY + offsetY2 + depth));
          }
          else
          {
            r = redOf(getPixel(curX + offsetX2, curY + offsetY2));
            g = greenOf(getPixel(curX + offsetX2, curY + offsetY2));
            b = blueOf(getPixel(curX + offsetX2, curY + offsetY2));
            ir = 255 - redOf(getPixel(curX + offsetX2, curY + offsetY2));
            ig = 255 - greenOf(getPixel(curX + offsetX2, curY + offsetY2));
            ib = 255 - blueOf(getPixel(curX + offsetX2, curY + offsetY2));
          }
          r = (b + r + g) / 3 + (ib + ir + ig) / 3;
          
          r /= 2;
          setPixel(curX + offsetX2, curY + offsetY2, makeColor(clampToByte(r), clampToByte(r), clampToByte(r)));
        }
        progress = curY;
        refreshProgress();
      }
    }
    else
    {
      for (curY = regionHeight - 1; curY > -1; curY--) {
        for (curX = regionWidth - 1; curX > -1; curX--)
        {
          int r;
          int g;
          int b;
          int ir;
          int ig;
          int ib;
          if ((curY > -1 * depth - 1) & (curX > -1 * depth - 1))
          {
            r = redOf(getPixel(curX + offsetX2, curY + offsetY2));
            g = greenOf(getPixel(curX + offsetX2, curY + offsetY2));
            b = blueOf(getPixel(curX + offsetX2, curY + offsetY2));
            ir = 255 - redOf(getPixel(curX + offsetX2 + depth, curY + offsetY2 + depth));
            ig = 255 - greenOf(getPixel(curX + offsetX2 + depth, curY + offsetY2 + depth));
            ib = 255 - blueOf(getPixel(curX + offsetX2 + depth, curY + offsetY2 + depth));
          }
          else
          {
            r = redOf(getPixel(curX + offsetX2, curY + offsetY2));
            g = greenOf(getPixel(curX + offsetX2, curY + offsetY2));
            b = blueOf(getPixel(curX + offsetX2, curY + offsetY2));
            ir = 255 - redOf(getPixel(curX + offsetX2, curY + offsetY2));
            ig = 255 - greenOf(getPixel(curX + offsetX2, curY + offsetY2));
            ib = 255 - blueOf(getPixel(curX + offsetX2, curY + offsetY2));
          }
          r = (b + r + g) / 3 + (ib + ir + ig) / 3;
          
          r /= 2;
          setPixel(curX + offsetX2, curY + offsetY2, makeColor(clampToByte(r), clampToByte(r), clampToByte(r)));
        }
        progress = (regionHeight - 1 - curY);
        refreshProgress();
      }
    }
    renderSelection(StringTable.getString(505), StringTable.getString(51));
  }
  
  static boolean testBit(int paramInt1, int paramInt2)
  {
    return (paramInt1 >> paramInt2 & 0x1) != 0;
  }
  
  public void exportBitmaps()
  {
    new FileOps();
    try
    {
      String chosenPath = FileBrowserCanvas.pendingPath;
      if (!chosenPath.equals(""))
      {
        String folder = "";
        byte[] data = new byte[350];
        for (int i = chosenPath.length() - 1; i >= 0; i--) {
          if (chosenPath.substring(i, i + 1).equals("/"))
          {
            folder = chosenPath.substring(0, i + 1);
            break;
          }
        }
        fileDesc = FileOps.open(FileBrowserCanvas.pendingPath);
        fileLength = FileOps.size(fileDesc);
        cacheBytes = null;
        cacheBytes = new byte[fileLength];
        FileOps.read(fileDesc, cacheBytes, 0, fileLength);
        FileOps.close(fileDesc);
        imageSize = (unsignedByte(cacheBytes[0]) + unsignedByte(cacheBytes[1]) * 256);
        exportScreenHeight = 2;
        for (int i = 0; i < 256; i++) {
          blendTable[i] = 0;
        }
        // Index the glyph records of the font file by character code
        int k = 0;
        int lastCode = -1;
        while (exportScreenHeight < fileLength - 2)
        {
          blendTable[unsignedByte(cacheBytes[exportScreenHeight])] = exportScreenHeight;
          int value = unsignedByte(cacheBytes[exportScreenHeight]);
          k++;
          exportScreenHeight += 4;
          maxLightness = (unsignedByte(cacheBytes[exportScreenHeight]) + unsignedByte(cacheBytes[(exportScreenHeight + 1)]) * 256);
          if (maxLightness != 0)
          {
            exportScreenHeight += 2 * maxLightness * imageSize;
            exportScreenHeight += 2;
          }
          else
          {
            blendTable[value] = 0;
            while ((exportScreenHeight < fileLength - 2) & (cacheBytes[exportScreenHeight] == 0)) {
              exportScreenHeight++;
            }
          }
        }
        glyphHeight = imageSize;
        statusTitle = StringTable.getString(585);
        statusText = StringTable.getString(50);
        progress = 0;
        progressMax = k;
        refreshProgress();
        int written = 0;
        for (int i = 0; i < 256; i++) {
          if (blendTable[i] != 0)
          {
            if (FileOps.exists(folder + Integer.toString(i) + ".bmp") >= 0) {
              FileOps.delete(folder + Integer.toString(i) + ".bmp");
            }
            backgroundColor = (unsignedByte(cacheBytes[(blendTable[i] + 2)]) + unsignedByte(cacheBytes[(blendTable[i] + 3)]) * 256);
            maxLightness = (unsignedByte(cacheBytes[(blendTable[i] + 4)]) + unsignedByte(cacheBytes[(blendTable[i] + 5)]) * 256);
            if (backgroundColor > 0)
            {
              int handle = FileOps.open(folder + Integer.toString(i) + ".bmp");
              
              imageWidth2 = (1 + (backgroundColor - 1) / 8);
              if (imageWidth2 % 4 != 0) {
                imageWidth2 += 4 - imageWidth2 % 4;
              }
              imageWidth2 *= glyphHeight;
              
              // Monochrome BMP header and two-entry palette
              bmpFileSize = imageWidth2 + 54 + 8;
              data[0] = 66;
              data[1] = 77;
              
              data[2] = ((byte)(bmpFileSize & 0xFF));
              data[3] = ((byte)(bmpFileSize >> 8 & 0xFF));
              data[4] = ((byte)(bmpFileSize >> 16 & 0xFF));
              data[5] = ((byte)(bmpFileSize >> 24 & 0xFF));
              
              data[10] = 62;
              
              data[14] = 40;
              
              data[18] = ((byte)(backgroundColor & 0xFF));
              data[19] = ((byte)(backgroundColor >> 8 & 0xFF));
              data[20] = ((byte)(backgroundColor >> 16 & 0xFF));
              data[21] = ((byte)(backgroundColor >> 24 & 0xFF));
              
              data[22] = ((byte)(glyphHeight & 0xFF));
              data[23] = ((byte)(glyphHeight >> 8 & 0xFF));
              data[24] = ((byte)(glyphHeight >> 16 & 0xFF));
              data[25] = ((byte)(glyphHeight >> 24 & 0xFF));
              
              data[26] = 1;
              
              data[28] = 1;
              
              data[34] = ((byte)(imageWidth2 & 0xFF));
              data[35] = ((byte)(imageWidth2 >> 8 & 0xFF));
              data[36] = ((byte)(imageWidth2 >> 16 & 0xFF));
              data[37] = ((byte)(imageWidth2 >> 24 & 0xFF));
              
              data[58] = -1;
              data[59] = -1;
              data[60] = -1;
              
              FileOps.write(handle, data, 0, 62);
              
              int rowBytes = 1 + (backgroundColor - 1) / 8;
              
              int paddedRowBytes = rowBytes;
              if (rowBytes % 4 != 0) {
                paddedRowBytes = paddedRowBytes + 4 - rowBytes % 4;
              }
              for (int row = 0; row < glyphHeight; row++)
              {
                int bits = 0;
                for (int y = 0; y < 350; y++) {
                  data[y] = 0;
                }
                for (int y = 0; y < backgroundColor; y++)
                {
                  if (!testBit(unsignedByte(cacheBytes[(blendTable[i] + (glyphHeight - row - 1) * maxLightness * 2 + y / 16 * 2 + 6)]) + unsignedByte(cacheBytes[(blendTable[i] + (glyphHeight - row - 1) * maxLightness * 2 + y / 16 * 2 + 7)]) * 256, y % 16)) {
                    bits += power(2, 7 - y % 8);
                  }
                  if ((y + 1) % 8 == 0 | y == backgroundColor - 1)
                  {
                    data[(y / 8)] = ((byte)bits);
                    bits = 0;
                  }
                }
                FileOps.write(handle, data, 0, paddedRowBytes);
              }
              FileOps.close(handle);
            }
            written++;
            progress = written;
            refreshProgress();
          }
        }
      }
    }
    catch (Exception e)
    {
      MessageBox.show(PaintCanvas3.canvasImage, MessageBox.errorType, StringTable.getString(424), StringTable.getString(425), StringTable.getString(426), StringTable.getString(427), StringTable.getString(428), StringTable.getString(429));
    }
  }
  
  public void exportFontBitmaps()
  {
    new FileOps();
    try
    {
      String chosenPath = FileBrowserCanvas.pendingPath;
      if (!chosenPath.equals(""))
      {
        String folder = "";
        byte[] data = new byte[350];
        for (int i = chosenPath.length() - 1; i >= 0; i--) {
          if (chosenPath.substring(i, i + 1).equals("/"))
          {
            folder = chosenPath.substring(0, i + 1);
            break;
          }
        }
        int firstIndex = 0;
        int lastIndex = 223;
        Font f = Font.getFont(PaintCanvas5.fontStyle, PaintCanvas5.fontFlags, PaintCanvas5.fontSize);
        glyphHeight = f.getHeight();
        int[] rgbData = new int[1];
        int kk = 0;
        statusTitle = StringTable.getString(594);
        statusText = StringTable.getString(50);
        progress = 0;
        progressMax = lastIndex;
        refreshProgress();
        int i = 0;
        for (int k = 32; k < 255; k++)
        {
          if (k < 176 | k > 223)
          {
            if (FileOps.exists(folder + Integer.toString(k) + ".bmp") >= 0) {
              FileOps.delete(folder + Integer.toString(k) + ".bmp");
            }
            String glyph = BitmapFont.glyphOrder.substring(k - 32, k - 31);
            
            backgroundColor = f.stringWidth(glyph);
            if (backgroundColor > 0) {
              try
              {
                Image image = Image.createImage(backgroundColor, glyphHeight);
                Graphics renderer = image.getGraphics();
                
                renderer.setColor(255, 255, 255);
                renderer.fillRect(0, 0, backgroundColor, glyphHeight);
                
                renderer.setColor(0, 0, 0);
                renderer.setFont(f);
                renderer.drawString(glyph, 0, 0, 0x14 | PaintCanvas3.textAnchor);
                
                rgbData = new int[backgroundColor * glyphHeight];
                image.getRGB(rgbData, 0, backgroundColor, 0, 0, backgroundColor, glyphHeight);
                
                Object released = null;
              }
              catch (Exception e) {}
            }
            if (backgroundColor > 0)
            {
              int handle = FileOps.open(folder + Integer.toString(k) + ".bmp");
              
              imageWidth2 = (1 + (backgroundColor - 1) / 8);
              if (imageWidth2 % 4 != 0) {
                imageWidth2 += 4 - imageWidth2 % 4;
              }
              imageWidth2 *= glyphHeight;
              
              // Monochrome BMP header and two-entry palette
              bmpFileSize = imageWidth2 + 54 + 8;
              data[0] = 66;
              data[1] = 77;
              
              data[2] = ((byte)(bmpFileSize & 0xFF));
              data[3] = ((byte)(bmpFileSize >> 8 & 0xFF));
              data[4] = ((byte)(bmpFileSize >> 16 & 0xFF));
              data[5] = ((byte)(bmpFileSize >> 24 & 0xFF));
              
              data[10] = 62;
              
              data[14] = 40;
              
              data[18] = ((byte)(backgroundColor & 0xFF));
              data[19] = ((byte)(backgroundColor >> 8 & 0xFF));
              data[20] = ((byte)(backgroundColor >> 16 & 0xFF));
              data[21] = ((byte)(backgroundColor >> 24 & 0xFF));
              
              data[22] = ((byte)(glyphHeight & 0xFF));
              data[23] = ((byte)(glyphHeight >> 8 & 0xFF));
              data[24] = ((byte)(glyphHeight >> 16 & 0xFF));
              data[25] = ((byte)(glyphHeight >> 24 & 0xFF));
              
              data[26] = 1;
              
              data[28] = 1;
              
              data[34] = ((byte)(imageWidth2 & 0xFF));
              data[35] = ((byte)(imageWidth2 >> 8 & 0xFF));
              data[36] = ((byte)(imageWidth2 >> 16 & 0xFF));
              data[37] = ((byte)(imageWidth2 >> 24 & 0xFF));
              
              data[58] = -1;
              data[59] = -1;
              data[60] = -1;
              
              FileOps.write(handle, data, 0, 62);
              
              int rowBytes = 1 + (backgroundColor - 1) / 8;
              
              int paddedRowBytes = rowBytes;
              if (rowBytes % 4 != 0) {
                paddedRowBytes = paddedRowBytes + 4 - rowBytes % 4;
              }
              for (int row = 0; row < glyphHeight; row++)
              {
                int bits = 0;
                curX = 0;
                while (curX < 350)
                {
                  data[curX] = 0;
                  curX++;
                }
                curX = 0;
                while (curX < backgroundColor)
                {
                  if ((rgbData[(backgroundColor * (glyphHeight - 1 - row) + curX)] & 0xFF) > 127 & (rgbData[(backgroundColor * (glyphHeight - 1 - row) + curX)] >> 8 & 0xFF) > 127 & (rgbData[(backgroundColor * (glyphHeight - 1 - row) + curX)] >> 16 & 0xFF) > 127) {
                    bits += power(2, 7 - curX % 8);
                  }
                  if ((curX + 1) % 8 == 0 | curX == backgroundColor - 1)
                  {
                    data[(curX / 8)] = ((byte)bits);
                    bits = 0;
                  }
                  curX++;
                }
                FileOps.write(handle, data, 0, paddedRowBytes);
              }
              FileOps.close(handle);
            }
            progress = (k - 32);
            refreshProgress();
          }
        }
      }
    }
    catch (Exception e)
    {
      MessageBox.show(PaintCanvas3.canvasImage, MessageBox.errorType, StringTable.getString(424), StringTable.getString(425), StringTable.getString(426), StringTable.getString(427), StringTable.getString(428), StringTable.getString(429));
    }
  }
  
  public void exportFontFile()
  {
    new FileOps();
    try
    {
      String chosenPath = FileBrowserCanvas.pendingPath;
      if (!chosenPath.equals(""))
      {
        String folder = "";
        for (int i = chosenPath.length() - 1; i >= 0; i--) {
          if (chosenPath.substring(i, i + 1).equals("/"))
          {
            folder = chosenPath.substring(0, i + 1);
            break;
          }
        }
        int bitmapCount = 0;
        int site = 0;
        statusTitle = StringTable.getString(592);
        statusText = StringTable.getString(50);
        progress = 0;
        progressMax = 255;
        refreshProgress();
        curX = 0;
        while (curX < 256)
        {
          if (FileOps.exists(folder + Integer.toString(curX) + ".bmp") >= 0) {
            bitmapCount++;
          }
          progress = curX;
          refreshProgress();
          curX++;
        }
        statusTitle = StringTable.getString(586);
        statusText = StringTable.getString(50);
        progress = 0;
        progressMax = bitmapCount;
        refreshProgress();
        
        int done = 0;
        try
        {
          if (FileOps.exists(folder + fileSuffix) >= 0) {
            FileOps.delete(folder + fileSuffix);
          }
        }
        catch (Exception localException1) {}
        int fontFile = FileOps.open(folder + fileSuffix);
        int ii = 1;
        Object released = null;
        byte[] data = new byte[2];
        int kk = 0;
        for (int k = 0; k < 256; k++) {
          if (FileOps.exists(folder + Integer.toString(k) + ".bmp") >= 0)
          {
            int handle = FileOps.open(folder + Integer.toString(k) + ".bmp");
            
            int size = FileOps.size(handle);
            byte[] bmpBytes = new byte[size];
            FileOps.read(handle, bmpBytes, 0, size);
            FileOps.close(handle);
            try
            {
              Image image = Image.createImage(bmpBytes, 0, bmpBytes.length);
              Object releasedBytes = null;
              int maxptlen = image.getWidth();
              // The first glyph sets the font height written at the start of the file
              if (ii != 0)
              {
                ii = 0;
                kk = image.getHeight();
                data[0] = ((byte)(kk % 256));
                data[1] = ((byte)(kk / 256));
                FileOps.write(fontFile, data, 0, 2);
              }
              int dims = image.getHeight();
              int[] rgbData = new int[maxptlen * dims];
              image.getRGB(rgbData, 0, maxptlen, 0, 0, maxptlen, dims);
              
              Object releasedImage = null;
              if (maxptlen > 0 & kk > 0)
              {
                data[0] = ((byte)k);
                data[1] = 0;
                FileOps.write(fontFile, data, 0, 2);
                data[0] = ((byte)(maxptlen % 256));
                data[1] = ((byte)(maxptlen / 256));
                FileOps.write(fontFile, data, 0, 2);
                
                data[0] = ((byte)(((maxptlen - 1) / 16 + 1) % 256));
                data[1] = ((byte)(((maxptlen - 1) / 16 + 1) / 256));
                FileOps.write(fontFile, data, 0, 2);
                for (int row = 0; row < kk; row++)
                {
                  curX = 0;
                  while (curX < (maxptlen - 1) / 16 + 1)
                  {
                    int pt = 0;
                    for (int y = 0; y < 16; y++) {
                      if (curX * 16 + y < maxptlen & row < dims) {
                        if ((rgbData[(maxptlen * row + curX * 16 + y)] & 0xFF) < 128 & (rgbData[(maxptlen * row + curX * 16 + y)] >> 8 & 0xFF) < 128 & (rgbData[(maxptlen * row + curX * 16 + y)] >> 16 & 0xFF) < 128) {
                          pt += power(2, y);
                        }
                      }
                    }
                    data[0] = ((byte)(pt % 256));
                    data[1] = ((byte)(pt / 256));
                    FileOps.write(fontFile, data, 0, 2);
                    curX++;
                  }
                }
              }
            }
            catch (Exception localException3) {}
            done++;
            progress = done;
            refreshProgress();
          }
        }
        FileOps.close(fontFile);
      }
    }
    catch (Exception e)
    {
      MessageBox.show(PaintCanvas3.canvasImage, MessageBox.errorType, StringTable.getString(424), StringTable.getString(425), StringTable.getString(426), StringTable.getString(427), StringTable.getString(428), StringTable.getString(429));
    }
  }

	ActionTask repaintTask;
	Timer t = new Timer();

	/*Runs the pending action once, after the delay it was scheduled with.*/
	class ActionTask extends TimerTask {
		public void run() {
			if(running==true) {
				try {t.cancel();} catch(Exception e) {}
				runPendingAction();
			}
		}
	}

	static byte [] shiftBuffer;

	/* Takes the editor's picture, selection and colours before the pending action runs, and starts
	   the time estimate. */
	static void beginOperation() {
		syncFromBuffer();
		startTime=System.currentTimeMillis();
	}

	public void runPendingAction()
	{
		if(running==true)
		{
			running=false;
			busy=true;

			if(command==1) {
				pasteWithOpacity(ImageCanvas.viewX+ImageCanvas.scrollX,ImageCanvas.viewY+ImageCanvas.scrollY,SettingsCanvas.level);
			}
			if(command==2) {
				// mode is the smoothing radius; command 34 does the same with mode 2.
				mode=1;
				applySmoothing();
				renderSelection(StringTable.getString(224),StringTable.getString(229));
			}
			if(command==3) {
				shadeBorders();
				renderSelection(StringTable.getString(214),StringTable.getString(229));
			}
			if(command==4) {
				applyGradient();
				renderSelection(StringTable.getString(216),StringTable.getString(229));
			}
			if(command==5) {
				applyShiftEffect();
				renderSelection(StringTable.getString(217),StringTable.getString(229));
			}
			if(command==6) {
				scatterPixels(PaintCanvas3.effectValue);
			}
			if(command==7) {
				resize();
			}
			if(command==8) {
				drawOutlines();
				renderSelection(StringTable.getString(220),StringTable.getString(226));
			}
			if(command==9) {
				computeBrushMask();
				renderSelection(StringTable.getString(221),StringTable.getString(226));
			}
			if(command==10) {
				shiftLayer(ShadowForm.shiftX,ShadowForm.shiftY);
			}
			if(command==11) {
				applyEdgeSpread();
				renderSelection(StringTable.getString(223),StringTable.getString(226));
			}
			if(command==12) {
				replaceColor();
			}
			if(command==13) {
				paintSplatter(PaintCanvas3.effectValue);
			}
			if(command==14) {
				renderShading(255-(PaintCanvas3.effectValue/6));
			}
			if(command==15) {
				applyContrast();
			}
			if(command==16) {
				applyBrightness();
			}
			if(command==17) {
				applyChannelScale();
			}
			if(command==18) {
				applySaturation();
			}
			if(command==19) {
				applyIntensity();
			}
			if(command==20) {
				applySepia();
			}
			if(command==21) {
				resetChannels();
			}
			if(command==22) {
				remapToPalette();
			}
			if(command==23) {
				rotateRegion();
				renderSelection(StringTable.getString(35),StringTable.getString(51));
			}
			if(command==24) {
				flipRegionHorizontal();
				renderSelection(StringTable.getString(38),StringTable.getString(51));
			}
			if(command==25) {
				flipRegionVertical();
				renderSelection(StringTable.getString(38),StringTable.getString(51));
			}
			if(command==26) {
				fillGrid();
			}
			if(command==27) {
				renderMosaic();
			}
			if(command==28) {
				renderSelection(StringTable.getString(226),StringTable.getString(226));
			}
			if(command==29) {
				statusText=StringTable.getString(478);
				mergeClosestColor();
				renderSelection(StringTable.getString(226),StringTable.getString(226));
			}
			if(command==30) {
				reducePalette();
				renderSelection(StringTable.getString(226),StringTable.getString(226));
			}
			if(command==31) {
				applyEmboss();
			}
			if(command==32) {
				applyNeighborBlend();
				renderSelection(StringTable.getString(506),StringTable.getString(51));
			}
			if(command==33) {
				renderShading(257+(PaintCanvas3.effectValue/6));
			}
			if(command==34) {
				mode=2;
				applySmoothing();
				renderSelection(StringTable.getString(224),StringTable.getString(229));
			}
			if(command==35) {
				meltDrip(PaintCanvas3.embossDepth, PaintCanvas3.embossHeight, PaintCanvas4.pickedColor, PaintCanvas3.bundleInstalled);
				renderSelection(StringTable.getString(556),StringTable.getString(229));
			}
			if(command==36) {
				applyColorFilter();
			}
			if(command==37) {
				statusText=StringTable.getString(107);
				createRegionBuffer();
			}
			if(command==38) {
				statusText=StringTable.getString(108);
				createRegionBuffer();
				fillRegion(PaintCanvas3.altColor);
			}
			if(command==39) {
				statusText=StringTable.getString(108);
				createRegionBuffer();
				fillRegion(PaintCanvas3.altColor);
			}
			if(command==40) {
				statusText=StringTable.getString(107);
				createRegionBuffer();
			}
			if(command==41) {
				exportBitmaps();
			}
			if(command==42) {
				restoreRegion();
			}
			if(command==43) {
				exportFontFile();
			}
			if(command==44) {
				cleanupBitmaps();
			}
			if(command==45) {
				exportFontBitmaps();
			}
			if(command==46) {
				exportBitmaps2();
			}
			if(command==47) {
				drawBackdrop(PaintCanvas3.alphaIndex);
			}
			if(command==48) {
				createBitmapImage();
			}

			if(command==37) {
				/*Continue in the editor screen.*/
				PaintEditorCanvas.tabIndex=2;
				PaintCanvas3.showScreen(new PaintEditorCanvas());
				return;
			}

			if(command==39) {
				/*Continue in the image screen with the buffer and the clipboard image.*/
				ImageCanvas.pasteMode=2;
				ImageCanvas.needsLayout=true;
				ImageCanvas.image=buffer;ImageCanvas.overlayImage=PaintCanvas3.clipboardImage;PaintCanvas3.showScreen(new ImageCanvas());
				return;
			}

			if(command==40) {
				/*Continue in the image screen with the buffer and the clipboard image.*/
				ImageCanvas.pasteMode=0;
				ImageCanvas.needsLayout=true;
				ImageCanvas.image=buffer;ImageCanvas.overlayImage=PaintCanvas3.clipboardImage;PaintCanvas3.showScreen(new ImageCanvas());
				return;
			}

			PaintCanvas3.colCount = imageWidth;
			PaintCanvas3.gridCols = imageHeight2;

			busy=false;
			PaintCanvas3.needRedraw=true;PaintCanvas3.pendingCommand="";TallaVex.display.setCurrent(TallaVex.screenController);
		}
	}

	public void meltDrip(int repetition,int height,int affectedColor, boolean autoBalancing) {
			new Random();
			height=height+1;int subr=0;int subr2=0;int r=0;int g=0;int b=0;
			statusTitle=StringTable.getString(556);statusText=StringTable.getString(575);progress=0;progressMax=regionHeight-1;refreshProgress();
			initBuffer(regionWidth,regionHeight);
			PaintCanvas3.setRowCacheEnabled(true);
			for(curY=0;curY<regionHeight;curY++)
			{
				for(curX=0;curX<regionWidth;curX++) {
					writePixel(curX,curY,getPixel(offsetX2+curX,offsetY2+curY));
				}progress=curY;refreshProgress();
			}PaintCanvas3.setRowCacheEnabled(false);
			statusTitle=StringTable.getString(556);statusText=StringTable.getString(215);progress=0;progressMax=regionHeight-1;refreshProgress();

			for(curY=0;curY<regionHeight;curY++)
			{
				for(curX=0;curX<regionWidth;curX++) {
					if(getPixel(offsetX2+curX,offsetY2+curY)==affectedColor) {
						/*Determine dripping length*/
						int drippingLength=((random.nextInt()%height+50)*repetition)/100;int drippingLengthHalf=drippingLength/2;if(curY-drippingLength<-1){drippingLength=curY+1;drippingLengthHalf=drippingLength/2;}if(drippingLengthHalf==0){drippingLengthHalf=1;} /*Prevent drip length being bigger than the existing down space*/
						/*Draw dripping area*/
						for(subr=curY;subr>curY-drippingLength;subr--)
						{
							if(!(autoBalancing)|((((autoBalancing))&(!(getPixel(curX+offsetX2,subr+offsetY2)==affectedColor)))))
							{
								if(curY-subr<drippingLengthHalf)
								{
									subr2=curY-subr;
									if(subr>-1) {writePixel(curX,subr,makeColor((redOf(backColor)*subr2+redOf(brushColor)*(drippingLengthHalf-subr2))/drippingLengthHalf,(greenOf(backColor)*subr2+greenOf(brushColor)*(drippingLengthHalf-subr2))/drippingLengthHalf,(blueOf(backColor)*subr2+blueOf(brushColor)*(drippingLengthHalf-subr2))/drippingLengthHalf));}
								} else {
									subr2=curY-subr-drippingLengthHalf;
									if(subr>-1) {writePixel(curX,subr,makeColor((redOf(readPixel(curX,subr))*subr2+redOf(backColor)*(drippingLengthHalf-subr2))/drippingLengthHalf,(greenOf(readPixel(curX,subr))*subr2+greenOf(backColor)*(drippingLengthHalf-subr2))/drippingLengthHalf,(blueOf(readPixel(curX,subr))*subr2+blueOf(backColor)*(drippingLengthHalf-subr2))/drippingLengthHalf));}
								}
							}
						}
					}
				}progress=curY;refreshProgress();
			}
			statusText=StringTable.getString(579);progress=0;progressMax=regionHeight-1;refreshProgress();
			for(curY=0;curY<regionHeight;curY++)
			{
				for(curX=0;curX<regionWidth;curX++) {
					setPixel(offsetX2+curX,offsetY2+curY,readPixel(curX,curY));
				}progress=curY;refreshProgress();
			}flushBuffer();
	}

	public int sineLookup(int index) {
		return sineTable[Math.abs(index % 360)];
	}

	static int command;

	protected void paint(Graphics gdc)
	{
		if(TallaVex.screenController.exitRequested==true) {TallaVex.screenController.exitRequested=false;Draw.drawBackground(gdc);return;}
		if((PaintCanvas3.prevWidth!=Board.this.getWidth())|(PaintCanvas3.prevHeight!=Board.this.getHeight()))
		{
			CanvasHelper.resize(Board.this.getWidth(),Board.this.getHeight());
		}
		Draw.drawBackground(gdc);

		if(running==true) {
			beginOperation();
			if(PaintCanvas3.antiAlias2==false) {
				runPendingAction();
			} else {
				/*Run the action a second later so this frame can be shown first.*/
				startTime=System.currentTimeMillis()+1000;
				repaintTask=new ActionTask();
				t.schedule(repaintTask, 1000);
			}
		}

		if(busy==true)
		{
			Draw.drawTitle(gdc,statusTitle,PaintCanvas3.canvasImage);
			if(statusText==StringTable.getString(230))
			{
				gdc.drawImage(ImportMenuCanvas.icons[2],5,Draw.lineHeight()+6,20);
			} else
			{
				if(statusText==StringTable.getString(231))
				{
					gdc.drawImage(ImportMenuCanvas.icons[1],5,Draw.lineHeight()+6,20);
				} else
				{
					gdc.drawImage(ImportMenuCanvas.icons[3],5,Draw.lineHeight()+6,20);
				}
			}
			Draw.drawText(gdc,statusText,PaintCanvas3.canvasWidth-3,Draw.lineHeight()+6,Graphics.TOP+Graphics.RIGHT,0,0,0,true);
			Draw.drawProgressBar(gdc,10,PaintCanvas3.canvasHeight-Draw.lineHeight()*2-7,PaintCanvas3.canvasWidth-11,PaintCanvas3.canvasHeight-Draw.lineHeight()-5,progressMax,progress);

			/*Estimate the remaining time from the progress so far.*/
			lastTimeB=System.currentTimeMillis();
			if(progressMax!=0)
			{
				percentDone=(progress*100)/progressMax;
			}
			if(percentDone!=0)
			{
				duration=((100-percentDone)*(lastTimeB-startTime))/(1000*percentDone);
				label=PaintCanvas3.padTwo(Long.toString(duration/3600))+":"+PaintCanvas3.padTwo(Long.toString((duration/60)%60))+":"+PaintCanvas3.padTwo(Long.toString(duration%60));
				Draw.drawText(gdc,label,PaintCanvas3.canvasWidth/2,(PaintCanvas3.canvasHeight-Draw.lineHeight()*2-10),Graphics.BOTTOM+Graphics.HCENTER,0,0,0,true);
			}
		}
	}

	public void cleanupBitmaps() {
		new FileOps();
		try
		{
			String fName = FileBrowserCanvas.pendingPath;
			if(fName.equals("")==false)
			{
				String fileName2="";byte r[] = new byte[350];
				for(int jB=fName.length()-1;jB>=0;jB--)
				{
					/*Cut the file name from the path.*/
					if(fName.substring(jB,jB+1).equals("/"))
					{
						fileName2=fName.substring(0,jB+1);break;
					}
				}

				int counterA=0;statusTitle=StringTable.getString(587);statusText=StringTable.getString(50);progress=0;progressMax=255;refreshProgress();
				for(curX=0;curX<256;curX++) {
					if(FileOps.exists(fileName2+Integer.toString(curX)+".bmp")>=0)
					{
						FileOps.delete(fileName2+Integer.toString(curX)+".bmp");
					}
					progress=curX;refreshProgress();
				}
			}
		} catch(Exception e) {
			MessageBox.show(PaintCanvas3.canvasImage,MessageBox.errorType,StringTable.getString(424),StringTable.getString(425),StringTable.getString(426),StringTable.getString(427),StringTable.getString(428),StringTable.getString(429));
		}
	}

	public void exportBitmaps2() {
			new FileOps();
			try
			{
				String fName = FileBrowserCanvas.pendingPath;
				if(fName.equals("")==false)
				{
					String fileName2="";byte r[] = new byte[350];
					for(int jB=fName.length()-1;jB>=0;jB--)
					{
						/*Cut the file name from the path.*/
						if(fName.substring(jB,jB+1).equals("/"))
						{
							fileName2=fName.substring(0,jB+1);
							break;
						}
					} /*Scan the directory for the count.*/
					int counterA=0;int counterB=0;statusTitle=StringTable.getString(592);statusText=StringTable.getString(50);progress=0;progressMax=255;refreshProgress();
					for(curX=0;curX<256;curX++) {if(FileOps.exists(fileName2+Integer.toString(curX)+".bmp")>=0){counterA++;}progress=curX;refreshProgress();}
					/*Now that we have a count, start exporting.*/
					statusTitle=StringTable.getString(607);statusText=StringTable.getString(50);progress=0;progressMax=counterA;refreshProgress();counterA=0;

					int baseFileNumber=1;

					Image temp1=null;Image temp=null;Image image2a=null;Image image2b=null;
					byte myData2[] = new byte[2];

					Image image2b2=Image.createImage(PaintCanvas3.colCount,PaintCanvas3.gridCols);image2b2.getGraphics().drawImage(PaintCanvas3.mainImage,0,0,20);
					int firstFile=0;

					for(int jB=0;jB<256;jB++)
					{
						try
						{
							/*Delete the temporary mask file if there is one.*/
							if(FileOps.exists(fileName2+Integer.toString(jB)+"a.bmp")>=0)
							{
								FileOps.delete(fileName2+Integer.toString(jB)+"a.bmp");
							}
						} catch(Exception e) {}
						/*Find a file for the character, go from there.*/
						if(FileOps.exists(fileName2+Integer.toString(jB)+".bmp")>=0)
						{
							int fileHandle5=FileOps.open(fileName2+Integer.toString(jB)+".bmp");int length5 = FileOps.size(fileHandle5);byte[] myData3 = new byte[length5];FileOps.read(fileHandle5,myData3,0,length5);FileOps.close(fileHandle5);
							try
							{
								image2a=Config.merge(Image.createImage(myData3,0,myData3.length),image2b2);
								extentX=image2a.getWidth();int height=image2a.getHeight();
								int[] pixels=new int[extentX*height];
								image2a.getRGB(pixels,0,extentX,0,0,extentX,height);
								imageHeight=height;
								if(extentX>0 & imageHeight>0)
								{
									byte lineBuffer[] = new byte[350];
									for(curX=0;curX<350;curX++) {lineBuffer[curX]=0;}

									int fileHandle4=FileOps.open(fileName2+Integer.toString(jB)+"a.bmp");

									/*Header of a 1-bit bitmap with a black and white palette.*/
									rowBytes=1+((extentX-1)/8);if(rowBytes%4!=0) {rowBytes+=4-(rowBytes%4);}
									rowBytes=rowBytes*imageHeight;
									fileSize=rowBytes+54+8;

									lineBuffer[0]=(byte)'B';lineBuffer[1]=(byte)'M';
									lineBuffer[2]=(byte)(fileSize&255);lineBuffer[3]=(byte)((fileSize>>8)&255);lineBuffer[4]=(byte)((fileSize>>16)&255);lineBuffer[5]=(byte)((fileSize>>24)&255);lineBuffer[10]=(byte)62;lineBuffer[14]=(byte)40;
									lineBuffer[18]=(byte)(extentX&255);lineBuffer[19]=(byte)((extentX>>8)&255);lineBuffer[20]=(byte)((extentX>>16)&255);lineBuffer[21]=(byte)((extentX>>24)&255);lineBuffer[22]=(byte)(imageHeight&255);lineBuffer[23]=(byte)((imageHeight>>8)&255);lineBuffer[24]=(byte)((imageHeight>>16)&255);lineBuffer[25]=(byte)((imageHeight>>24)&255);
									lineBuffer[26]=(byte)1;lineBuffer[28]=(byte)1;
									lineBuffer[34]=(byte)(rowBytes&255);lineBuffer[35]=(byte)((rowBytes>>8)&255);lineBuffer[36]=(byte)((rowBytes>>16)&255);lineBuffer[37]=(byte)((rowBytes>>24)&255);
									lineBuffer[58]=(byte)255;lineBuffer[59]=(byte)255;lineBuffer[60]=(byte)255;
									FileOps.write(fileHandle4,lineBuffer,0,62);

									/*Each row is padded to a multiple of 4 bytes.*/
									int correctedBytes=1+((extentX-1)/8);
									int correctedBytesB=correctedBytes;
									if(correctedBytes%4!=0)
									{
										correctedBytesB=correctedBytesB+4-(correctedBytes%4);
									}

									int bValue=0;
									for(int j2=0;j2<imageHeight;j2++)
									{
										bValue=0;
										/*Clear transfer buffer.*/
										for(curX=0;curX<350;curX++) {lineBuffer[curX]=0;}
										/*Pack a line, bottom row first; light pixels set their bit.*/
										for(curX=0;curX<extentX;curX++)
										{
											if(((pixels[(extentX*(imageHeight-1-j2))+curX]&255)>127)&((pixels[(extentX*(imageHeight-1-j2))+curX]>>8&255)>127)&((pixels[(extentX*(imageHeight-1-j2))+curX]>>16&255)>127))
											{
												bValue=bValue+power(2,7-(curX % 8));
											}

											if((curX+1) % 8 == 0|curX==extentX-1) {lineBuffer[curX/8]=(byte)bValue;bValue=0;}
										}
										FileOps.write(fileHandle4,lineBuffer,0,correctedBytesB);
									}

									FileOps.close(fileHandle4);

									/*Delete the original file, then copy the converted file in its place.*/
									FileOps.delete(fileName2+Integer.toString(jB)+".bmp");
									FileOps.copyFile(fileName2+Integer.toString(jB)+"a.bmp",fileName2+Integer.toString(jB)+".bmp");
								}
							} catch(Exception e) {}
							counterA++;progress=counterA;refreshProgress();
						}
					}
				}
			} catch(Exception e) {
				MessageBox.show(PaintCanvas3.canvasImage,MessageBox.errorType,StringTable.getString(424),StringTable.getString(425),StringTable.getString(426),StringTable.getString(427),StringTable.getString(428),StringTable.getString(429));
			}
		}

	static int power(int value1, int value2) {
		int value3=value1;
		if(value2==0) {value3=1;} else {
			for(int nBo=0; nBo<value2-1;nBo++) {
				value3=value3*value1;
			}
		}return value3;
	}
	static int savedColCount, savedGridCols;
	static int extentX, extentY;
	static int  fieldK;
	static int[] heightMap = new int[256];}
