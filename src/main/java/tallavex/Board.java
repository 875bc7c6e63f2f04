package tallavex;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class Board extends Canvas
  implements CommandListener
{
  static int        offsetX2;
  static int        offsetY2;
  static int        regionWidth;
  static int        regionHeight;
  static int        fastStep;
  static int        charCount;
  static int        curX;
  static int        curY;
  static int        charCount2;
  static int        fontStyle;
  static int        brushSize;
  static int        imageWidth;
  static int        imageHeight2;
  static int        anchorX;
  static int        offsetX;
  static int        anchorY;
  static int        offsetY;
  static int        imageWidth2;
  static int        fieldR;
  static int        clipHeight;
  static int        clipWidth;
  static Image      buffer;
  static int        backColor;
  static int        brushColor;
  static byte[][]   colorGrid;
  static byte[][]   cellMap;
  static byte[][]   paletteCols;
  static byte[]     palette;
  static boolean    running      = true;
  static int        frameCount;
  static String     fileSuffix   = "";
  static boolean    busy         = false;
  static String     statusTitle  = "";
  static String     statusText   = "";
  static int        progress     = 0;
  static int        progressMax  = 0;
  static Random     random       = new Random();
  public int        mode         = 1;
  static int        byteIndex;
  static int        pageIndex;
  static byte[]     tempBytes;
  static int[]      blendTable   = new int[256];
  static int        counterD     = 0;
  static int        counterT     = 0;
  static int        clickCount   = 0;
  static int        dragState    = 0;
  static int        byteCount    = 0;
  static int        rowBytes;
  static int        fileSize;
  static int        blue;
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
  
  static class RepaintTask extends TimerTask
  {

    private final Board owner;

    RepaintTask(Board board)
    {
      owner = board;
    }

    public void run()
    {
        // Does nothing once running is false.
        if (running)
        {
            try
            {
                // Cancels the owner's whole Timer before the pending action runs, so this task
                // fires at most once per timer. A failure to cancel is ignored.
                owner.timer.cancel();
            }
            catch(Exception e)
            {
            }
            owner.runPendingAction();
        }
    }
  }

  static long  startTime;
  static long  lastTimeB;

  static long  percentDone  = 0L;
  static long  duration;
  static String      label       = "";

  public Board()
  {
    try
    {
      // Full-screen mode is optional: a failure is ignored and the listener is still set.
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

  public void commandAction(Command command, Displayable displayable)
  {
  }

  static int makeColor(int i, int j, int k)
  {
    return CanvasHelper.rgbToColor(i, j, k);
  }

  /**
   * Copies the editor's current region, colours and settings into these statics, which the effects
   * read. Call it before running an effect. The palette arrays are only re-pointed in palette
   * mode, otherwise the earlier references stay.
   */
  static void syncFromBuffer()
  {
    if(PaintCanvas3.paletteMode)
    {
      palette = PaintCanvas3.palette;
      colorGrid = PaintCanvas3.colorGrid;
      paletteCols = PaintCanvas3.paletteCols;
    }
    offsetX2 = PaintCanvas3.regionX;
    offsetY2 = PaintCanvas3.regionY;
    regionWidth = PaintCanvas3.regionWidth;
    regionHeight = PaintCanvas3.regionHeight;
    backColor = PaintCanvas3.backColor;
    brushColor = PaintCanvas3.brushColor;
    charCount2 = PaintCanvas3.effectLevel;
    fontStyle = PaintCanvas3.fontStyle;
    brushSize = PaintCanvas3.brushSize;
    imageWidth = PaintCanvas3.imageWidth;
    imageHeight2 = PaintCanvas3.imageHeight;
    anchorX = PaintCanvas3.anchorX;
    offsetX = PaintCanvas3.offsetX;
    anchorY = PaintCanvas3.anchorY;
    offsetY = PaintCanvas3.offsetY;
    imageWidth2 = PaintCanvas3.imageWidth2;
    fieldR = PaintCanvas3.fieldR;
    buffer = PaintCanvas3.bufferImage;
    clipHeight = PaintCanvas3.clipHeight;
    clipWidth = PaintCanvas3.clipWidth;
  }

  static int packRgb(int i, int j, int k)
  {
    // Packs 0xRRGGBB with no masking, so a component above 255 spills into the next one. Example:
    // (1, 2, 3) gives 0x010203.
    return k + j * 256 + i * 256 * 256;
  }

  static int unsignedByte(int i)
  {
    // Maps a signed byte value -128..-1 to 128..255. Example: -1 gives 255.
    if(i < 0)
    {
      i += 256;
    }
    return i;
  }

  static int paletteColor(int i)
  {
    // Palette entries are three bytes R, G, B at index * 3, so an index byte of -1 reads entries
    // 765..767. Outside palette mode the value already is 0xRRGGBB and is returned unchanged.
    if(PaintCanvas3.paletteMode)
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

  static int toBinaryColor(int i)
  {
    int unused = 0;
    // Reads PaintCanvas3.palette directly, not the copy made by syncFromBuffer. Mostly-red entries
    // (red above 127, green and blue below 128) map to 0x00FFFF, everything else to 0xFF0000.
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

  static int toBinaryColorAlt(int i)
  {
    int unused = 0;
    // Same test and result as toBinaryColor.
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

  static int grayLevel(int i)
  {
    int j = unsignedByte(i);
    // Integer mean of the three channels. Example: (255, 0, 0) gives 85.
    return (unsignedByte(PaintCanvas3.palette[j*3])
        + unsignedByte(PaintCanvas3.palette[j*3+1])
        + unsignedByte(PaintCanvas3.palette[j*3+2])) / 3;
  }

  static byte clampToByte(int i)
  {
    int j = i;
    // Limits the value to 0..255 before the narrowing cast.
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

  static int redOf(int i)
  {
    // In palette mode the argument is a palette index, otherwise a packed 0xRRGGBB value. The same
    // holds for greenOf and blueOf.
    if(PaintCanvas3.paletteMode)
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
    if(PaintCanvas3.paletteMode)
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
    if(PaintCanvas3.paletteMode)
    {
      return unsignedByte(palette[unsignedByte(i)*3+2]);
    }
    else
    {
      return i & 0xff;
    }
  }

  static int blendHalf(int i, int j, int k, int l)
  {
    // Arguments i, j, k are RGB channels and l is a colour. Example: red 200 with a colour whose
    // red is 100 gives (200 + 100) / 2 = 150.
    return makeColor((i + redOf(l)) / 2, (j + greenOf(l)) / 2, (k + blueOf(l)) / 2);
  }

  static int blendThreeQuarters(int i, int j, int k, int l)
  {
    // Weights the channels 3/4 and the colour 1/4. Example: (3 * 200 + 100) / 4 = 175.
    return makeColor((3 * i + redOf(l)) / 4, (3 * j + greenOf(l)) / 4, (3 * k + blueOf(l)) / 4);
  }

  static int blendOneThird(int i, int j, int k, int l)
  {
    // Weights the channels 1/3 and the colour 2/3. Example: (200 + 2 * 100) / 3 = 133.
    return makeColor((i + 2 * redOf(l)) / 3, (j + 2 * greenOf(l)) / 3, (k + 2 * blueOf(l)) / 3);
  }

  static int blendOneQuarter(int i, int j, int k, int l)
  {
    // Weights the channels 1/4 and the colour 3/4. Example: (200 + 3 * 100) / 4 = 125.
    return makeColor((i + 3 * redOf(l)) / 4, (j + 3 * greenOf(l)) / 4, (k + 3 * blueOf(l)) / 4);
  }

  static int blendAverage(int i, int j)
  {
    return makeColor((redOf(j) + redOf(i)) / 2, (greenOf(j) + greenOf(i)) / 2, (blueOf(j) + blueOf(i)) / 2);
  }

  static int blendTwoThirds(int i, int j)
  {
    // Weights j by 2/3 and i by 1/3.
    return makeColor((2 * redOf(j) + redOf(i)) / 3, (2 * greenOf(j) + greenOf(i)) / 3, (2 * blueOf(j) + blueOf(i)) / 3);
  }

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

  public void shadeBorders()
  {
    statusTitle = StringTable.getString(214);
    statusText = StringTable.getString(215);
    progress = 0;
    // One step per column of the row pass plus one per row of the column pass.
    progressMax = regionWidth - 1 + regionHeight - 1;
    refreshProgress();
    if(Options.mediaEnabled)
    {
      fastStep = 8;
      charCount = 6;
    }
    else
    {
      fastStep = 2;
      charCount = 3;
    }
    // Scales the two outer rows and columns to form a bevel. With media enabled the top/left edges
    // are multiplied by 6/4 and 8/4 and the bottom/right ones by 4/8 and 4/6. Otherwise the
    // factors are 3/4, 2/4, 4/2 and 4/3, giving the opposite shading.
    for(curX = offsetX2; curX < offsetX2 + regionWidth; curX++)
    {
      setPixel(curX, offsetY2,
              makeColor(clampToByte(redOf(getPixel(curX, offsetY2)) * charCount / 4),
               clampToByte(greenOf(getPixel(curX, offsetY2)) * charCount / 4), clampToByte(blueOf(getPixel(curX, offsetY2))
                  * charCount / 4)));
      // The end columns are left out here because the column pass below scales them.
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

    curY = offsetY2 + 1;
    // Starts one row down so the top corner pixels, already handled by the row pass, are not
    // scaled again.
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
      if(curY > offsetY2 + 1)
      {
        setPixel(offsetX2 + regionWidth - 2, curY,
                 makeColor(clampToByte(redOf(getPixel(offsetX2 + regionWidth - 2, curY)) * 4 / charCount),
                  clampToByte(greenOf(getPixel(offsetX2 + regionWidth - 2, curY)) * 4 / charCount),
                  clampToByte(blueOf(getPixel(offsetX2 + regionWidth - 2, curY)) * 4 / charCount)));
      }
      // Continues the count after the row pass, so it ends at progressMax = (W - 1) + (H - 1).
      progress = (regionWidth - 1) + curY - offsetY2;
      refreshProgress();
      curY++;
    }
  }

  public void applyGradient()
  {
    statusTitle = StringTable.getString(216);
    statusText = StringTable.getString(215);
    progress = 0;
    progressMax = regionHeight - 1;
    refreshProgress();
    int startRed = redOf(backColor);
    int startGreen = greenOf(backColor);
    int startBlue = blueOf(backColor);
    int endRed = redOf(brushColor);
    int endGreen = greenOf(brushColor);
    int endBlue = blueOf(brushColor);
    boolean fillAll = PaintCanvas3.fillAll;
    Random noise = new Random();
    if(PaintCanvas3.smoothGradient)
    {
      if(PaintCanvas3.horizontalGradient)
      {
        // The smooth branch interpolates linearly along the region. Example: start 0, end 255,
        // width 256 gives 0 + 255 * 128 / 255 = 128 at column offset 128.
        for(int y = offsetY2; y < offsetY2 + regionHeight; y++)
        {
          for(int x = offsetX2; x < offsetX2 + regionWidth; x++)
          {
            // Without fillAll only pixels equal to the picked colour change. The non-short-circuit
            // operators call getPixel either way.
            if(fillAll | (!fillAll & getPixel(x,y) == PaintCanvas4.pickedColor))
            {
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
            // The remainder's absolute value lies in 0..W-1, so a pixel at offset d becomes
            // brushColor with probability about d / W. Example: W = 100 at column 25 gives roughly
            // 25 %, a dithered ramp.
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

  static void writePixel(int i, int j, int k)
  {
    PaintCanvas3.setBufferPixel(i, j, k);
  }

  static int readPixel(int i, int j)
  {
    return PaintCanvas3.getBufferPixel(i, j);
  }

  static void initBuffer(int i, int j)
  {
    PaintCanvas3.createBuffer(i, j);
  }

  static void flushBuffer()
  {
    PaintCanvas3.releaseBuffer();
  }

  public void applyShiftEffect()
  {
    statusTitle = StringTable.getString(217);
    statusText = StringTable.getString(575);
    progress = 0;
    progressMax = regionHeight - 1;
    refreshProgress();
    // Works on a region-sized copy so the row shifts never touch the image until the final pass.
    // Buffer coordinates run from 0, and the image ones are offset by offsetX2/offsetY2.
    initBuffer(regionWidth, regionHeight);
    PaintCanvas3.setBufferMode(true);
    for(curY = 0; curY < regionHeight; curY++)
    {
      for(curX = 0; curX < regionWidth; curX++)
      {
        writePixel(curX, curY, getPixel(curX + offsetX2, curY + offsetY2));
      }

      progress = curY;
      refreshProgress();
    }

    PaintCanvas3.setBufferMode(false);
    statusTitle = StringTable.getString(217);
    statusText = StringTable.getString(215);
    progress = 0;
    progressMax = regionHeight - 1;
    refreshProgress();
    // every fourth row is shifted left, the one two rows further shifted right
    int i = (1005 - charCount2) / 50;
    for(curY = 0; curY < regionHeight; curY++)
    {
      if(curY % 4 == 1)
      {
        // Going left to right is what keeps an in-place left shift correct. Column curX + i is
        // read before it is overwritten. Reads past the right edge repeat the last column.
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
        // Going right to left is what keeps an in-place right shift correct. Column curX - i is
        // still unwritten when it is read. Reads past the left edge repeat column 0.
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
    for(curY = 0; curY < regionHeight; curY++)
    {
      for(curX = 0; curX < regionWidth; curX++)
      {
        // Writes the shifted copy back at the region's offset, then releases the buffer.
        setPixel(curX + offsetX2, curY + offsetY2, readPixel(curX, curY));
      }
      progress = curY;
      refreshProgress();
    }
    flushBuffer();
  }

}
