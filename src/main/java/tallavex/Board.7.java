package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose static fields hold the shared image, region and progress state. The methods here
 * resize or fill the image, emboss the selected region, and convert fonts to and from one
 * monochrome BMP file per character code.
 */
public class Board
  extends Canvas
  implements CommandListener
{
  static int offsetX2;
  static int offsetY2;
  static int regionWidth;
  static int regionHeight;
  static int rotationAngle;
  static int fastStep;
  static int curX;
  static int curY;
  static int charCount;
  static int fontStyle;
  static int pastePosX;
  static int imageWidth;
  static int imageHeight;
  static Image buffer;
  static int brushColor;
  static byte[][] colorGrid;
  static byte[][] paletteCols;
  static boolean running = true;
  static String fileSuffix = "";
  static boolean busy = false;
  static String statusTitle = "";
  static String statusText = "";
  static int progress = 0;
  static int progressMax = 0;
  static int inputBuffer;
  static byte[] cacheBytes;
  /**
   * During exportBitmaps this holds, for each character code, the offset of its glyph record in
   * cacheBytes. 0 means absent.
   */
  static int[] blendTable = new int[256];
  static int fileDesc = 0;
  static int fileLength = 0;
  static int imageSize = 0;
  /**
   * Used by exportBitmaps as the read position in cacheBytes.
   */
  static int exportScreenHeight = 0;
  /**
   * During export, the number of 16-bit words in one glyph row.
   */
  static int maxLightness = 0;
  /**
   * Padded byte size of the BMP pixel data for the current glyph.
   */
  static int imageWidth2;
  static int bmpFileSize;
  /**
   * During export, the current glyph's width in pixels.
   */
  static int backgroundColor;
  static int glyphHeight;
  
  public void fillGrid()
  {
    // The backup is taken before the buffer is drawn on, so the state before the change can be
    // restored.
    BackupStore.backupBuffers();
    
    Graphics g = buffer.getGraphics();
    
    g.setColor(paletteColor(brushColor));
    busy = true;
    statusTitle = StringTable.getString(40);
    statusText = StringTable.getString(41);
    progress = 0;
    progressMax = (Config.height - 1);
    refreshProgress();
    for (int y = 0; y < Config.height; y++) {
      for (int x = 0; x < Config.width; x++)
      {
        // Only pixels outside the old image bounds are painted. Existing content is kept and the
        // image grows to Config.width x Config.height.
        boolean t = x >= imageWidth;
        t |= y >= imageHeight;
        if (t)
        {
          if (CalibrateCanvas.colorByGrid) {
            colorGrid[x][y] = ((byte)brushColor);
          }
          g.fillRect(x, y, 1, 1);
        }
      }
      progress = y;
      refreshProgress();
    }
    busy = false;
    imageWidth = Config.width;
    imageHeight = Config.height;
    // The visible grid is the smaller of the image size and the cells that fit on screen. The
    // view, cursor and mask are then reset to cover the whole new image.
    if (imageWidth < CalibrateCanvas.cellsPerRow + 1) {
      CalibrateCanvas.gridColumns = imageWidth;
    } else {
      CalibrateCanvas.gridColumns = CalibrateCanvas.cellsPerRow;
    }
    if (imageHeight < CalibrateCanvas.cellsPerCol + 1) {
      CalibrateCanvas.gridRows = imageHeight;
    } else {
      CalibrateCanvas.gridRows = CalibrateCanvas.cellsPerCol;
    }
    CalibrateCanvas.maskOriginX = 0;
    CalibrateCanvas.maskOriginY = 0;
    CalibrateCanvas.maskWidth = imageWidth;
    CalibrateCanvas.maskHeight = imageHeight;
    CalibrateCanvas.cursorCol = 0;
    CalibrateCanvas.cursorRow = 0;
    CalibrateCanvas.areaX = 0;
    CalibrateCanvas.areaY = 0;
    CalibrateCanvas.originX = 0;
    CalibrateCanvas.originY = 0;
  }
  
  public void renderMosaic()
  {
    BackupStore.backupBuffers();
    
    Graphics g = buffer.getGraphics();
    busy = true;
    statusTitle = StringTable.getString(42);
    statusText = StringTable.getString(41);
    progress = 0;
    progressMax = (Config.height - 1);
    refreshProgress();
    // The scratch buffer takes the new dimensions, which may be smaller or larger than the current
    // image.
    initBuffer(Config.width, Config.height);
    for (int y = 0; y < Config.height; y++) {
      for (int x = 0; x < Config.width; x++)
      {
        int i = (x + 1) * imageWidth;
        int j = (y + 1) * imageHeight;
        // Nearest-neighbour sampling: source x is ((x + 1) * oldWidth - 1) / newWidth. Going from
        // 4 to 8 columns, x = 0..7 reads columns 0,0,1,1,2,2,3,3. The last target pixel always
        // maps to the last source pixel.
        int k = getPixel((i - 1) / Config.width, (j - 1) / Config.height);
        writePixel(x, y, k);
        if (CalibrateCanvas.colorByGrid)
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
    // Results are copied back only after every target pixel has been computed, so sampling never
    // reads a value written by this same pass.
    for (int y = 0; y < Config.height; y++) {
      for (int x = 0; x < Config.width; x++)
      {
        setPixel(x, y, readPixel(x, y));
      }
    }
    imageWidth = Config.width;
    imageHeight = Config.height;
    if (imageWidth < CalibrateCanvas.cellsPerRow + 1) {
      CalibrateCanvas.gridColumns = imageWidth;
    } else {
      CalibrateCanvas.gridColumns = CalibrateCanvas.cellsPerRow;
    }
    if (imageHeight < CalibrateCanvas.cellsPerCol + 1) {
      CalibrateCanvas.gridRows = imageHeight;
    } else {
      CalibrateCanvas.gridRows = CalibrateCanvas.cellsPerCol;
    }
    CalibrateCanvas.maskOriginX = 0;
    CalibrateCanvas.maskOriginY = 0;
    CalibrateCanvas.maskWidth = imageWidth;
    CalibrateCanvas.maskHeight = imageHeight;
    CalibrateCanvas.cursorCol = 0;
    CalibrateCanvas.cursorRow = 0;
    CalibrateCanvas.areaX = 0;
    CalibrateCanvas.areaY = 0;
    CalibrateCanvas.originX = 0;
    CalibrateCanvas.originY = 0;
    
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
    int depth = CalibrateCanvas.brushSize - 25;
    if (depth >= 0)
    {
      // With a non-negative depth the neighbour lies below and to the right, so a forward scan
      // reads it before it is overwritten.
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
            // Where the neighbour would fall outside the region, the pixel is blended with its own
            // inverse, giving roughly 127. The same happens everywhere when depth is 0, that is
            // when brushSize is 25.
            r = redOf(getPixel(curX + offsetX2, curY + offsetY2));
            g = greenOf(getPixel(curX + offsetX2, curY + offsetY2));
            b = blueOf(getPixel(curX + offsetX2, curY + offsetY2));
            ir = 255 - redOf(getPixel(curX + offsetX2, curY + offsetY2));
            ig = 255 - greenOf(getPixel(curX + offsetX2, curY + offsetY2));
            ib = 255 - blueOf(getPixel(curX + offsetX2, curY + offsetY2));
          }
          // The grey level is the mean of this pixel's channel average and the inverted
          // neighbour's channel average. Pixel (200,200,200) with neighbour (100,100,100) gives
          // (200 + 155) / 2 = 177. Flat areas come out near 127.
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
      // With a negative depth the neighbour lies above and to the left, so the scan runs from the
      // bottom-right corner. Each neighbour is then read before its own pixel is overwritten.
      // Reversing either loop would blend with pixels that are already embossed.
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
  
  /**
   * Returns whether bit paramInt2 (counted from 0) of paramInt1 is set.
   */
  static boolean testBit(int paramInt1, int paramInt2)
  {
    return (paramInt1 >> paramInt2 & 0x1) != 0;
  }
  
  public void exportBitmaps()
  {
    new FileOps();
    try
    {
      String s3 = FileBrowserCanvas.pendingPath;
      if (!s3.equals(""))
      {
        String s4 = "";
        byte[] data = new byte[350];
        // Output files go next to the chosen file: the prefix runs up to and including the last
        // '/'. With no '/', it is empty.
        for (int i = s3.length() - 1; i >= 0; i--) {
          if (s3.substring(i, i + 1).equals("/"))
          {
            s4 = s3.substring(0, i + 1);
            break;
          }
        }
        fileDesc = FileOps.open(FileBrowserCanvas.pendingPath);
        fileLength = FileOps.length(fileDesc);
        cacheBytes = null;
        cacheBytes = new byte[fileLength];
        FileOps.read(fileDesc, cacheBytes, 0, fileLength);
        FileOps.close(fileDesc);
        // Font file layout: a 2-byte little-endian glyph height, then one record per glyph. Each
        // record holds the code, a zero byte, the width, the 16-bit words per row, then height
        // rows of those words. All fields are little-endian.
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
          // Offset 0 means "no glyph", which works because records start at offset 2 or later. A
          // repeated code keeps the offset of its last record.
          blendTable[unsignedByte(cacheBytes[exportScreenHeight])] = exportScreenHeight;
          int value = unsignedByte(cacheBytes[exportScreenHeight]);
          k++;
          exportScreenHeight += 4;
          maxLightness = (unsignedByte(cacheBytes[exportScreenHeight]) + unsignedByte(cacheBytes[(exportScreenHeight + 1)]) * 256);
          if (maxLightness != 0)
          {
            // A record spans 6 header bytes plus 2 * words * height. The cursor is already 4 bytes
            // in, so it advances by the data size plus 2.
            exportScreenHeight += 2 * maxLightness * imageSize;
            exportScreenHeight += 2;
          }
          else
          {
            // A record with zero words per row is dropped, and the zero bytes after it are skipped
            // to reach the next record.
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
        // The count includes dropped records, so progress may stop short of the maximum.
        progressMax = k;
        refreshProgress();
        int written = 0;
        for (int i = 0; i < 256; i++) {
          if (blendTable[i] != 0)
          {
            if (FileOps.exists(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(s4))).append(Integer.toString(i)).append(".bmp")))) >= 0) {
              FileOps.delete(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(s4))).append(Integer.toString(i)).append(".bmp"))));
            }
            backgroundColor = (unsignedByte(cacheBytes[(blendTable[i] + 2)]) + unsignedByte(cacheBytes[(blendTable[i] + 3)]) * 256);
            maxLightness = (unsignedByte(cacheBytes[(blendTable[i] + 4)]) + unsignedByte(cacheBytes[(blendTable[i] + 5)]) * 256);
            if (backgroundColor > 0)
            {
              int handle = FileOps.open(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(s4))).append(Integer.toString(i)).append(".bmp"))));
              
              // BMP rows are ceil(width / 8) bytes padded to a multiple of 4. A glyph 20 pixels
              // wide and 12 high gives 3 → 4 bytes per row, 48 data bytes and a 110-byte file.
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
              
              // Pixel data starts at byte 62: the 14-byte file header, the 40-byte info header and
              // two 4-byte palette entries.
              data[10] = 62;
              
              data[14] = 40;
              
              data[18] = ((byte)(backgroundColor & 0xFF));
              data[19] = ((byte)(backgroundColor >> 8 & 0xFF));
              data[20] = ((byte)(backgroundColor >> 16 & 0xFF));
              data[21] = ((byte)(backgroundColor >> 24 & 0xFF));
              
              // A positive height makes the rows bottom-up, so rows are written from the last
              // glyph row to the first.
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
              
              // Palette entry 0 stays black (zero bytes) and entry 1 is white. A set bit therefore
              // draws white.
              data[58] = -1;
              data[59] = -1;
              data[60] = -1;
              
              FileOps.write(handle, data, 0, 62);
              
              int rowBytes = 1 + (backgroundColor - 1) / 8;
              
              int i1 = rowBytes;
              if (rowBytes % 4 != 0) {
                i1 = i1 + 4 - rowBytes % 4;
              }
              for (int row = 0; row < glyphHeight; row++)
              {
                int bits = 0;
                for (int y = 0; y < 350; y++) {
                  data[y] = 0;
                }
                for (int y = 0; y < backgroundColor; y++)
                {
                  // Bit y % 16 of word y / 16 in the glyph row, counted from the top. A set source
                  // bit becomes a clear BMP bit, that is black ink.
                  if (!testBit(unsignedByte(cacheBytes[(blendTable[i] + (glyphHeight - row - 1) * maxLightness * 2 + y / 16 * 2 + 6)]) + unsignedByte(cacheBytes[(blendTable[i] + (glyphHeight - row - 1) * maxLightness * 2 + y / 16 * 2 + 7)]) * 256, y % 16)) {
                    bits += power(2, 7 - y % 8);
                  }
                  // Pixels are packed most significant bit first. A byte is stored after every 8th
                  // pixel and after the last pixel of the row.
                  if ((((y + 1) % 8 == 0 ? 1 : 0) | (y == backgroundColor - 1 ? 1 : 0)) != 0)
                  {
                    data[(y / 8)] = ((byte)bits);
                    bits = 0;
                  }
                }
                FileOps.write(handle, data, 0, i1);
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
      MessageBox.show(CalibrateCanvas.previousCanvas, MessageBox.title, StringTable.getString(424), StringTable.getString(425), StringTable.getString(426), StringTable.getString(427), StringTable.getString(428), StringTable.getString(429));
    }
  }
  
  public void exportFontBitmaps()
  {
    new FileOps();
    try
    {
      String s3 = FileBrowserCanvas.pendingPath;
      if (!s3.equals(""))
      {
        String s4 = "";
        byte[] data = new byte[350];
        for (int i = s3.length() - 1; i >= 0; i--) {
          if (s3.substring(i, i + 1).equals("/"))
          {
            s4 = s3.substring(0, i + 1);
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
        String s5 = "";
        for (int k = 32; k < 255; k++)
        {
          // Codes 176 to 223 are skipped, and so are left without a bitmap.
          if (((k < 176 ? 1 : 0) | (k > 223 ? 1 : 0)) != 0)
          {
            if (FileOps.exists(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(s4))).append(Integer.toString(k)).append(".bmp")))) >= 0) {
              FileOps.delete(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(s4))).append(Integer.toString(k)).append(".bmp"))));
            }
            // The character drawn for code k is the one at position k - 32 in glyphOrder.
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
                // 0x14 is TOP | LEFT, combined with the configured text anchor.
                renderer.drawString(glyph, 0, 0, 0x14 | CalibrateCanvas.textAnchor);
                
                rgbData = new int[backgroundColor * glyphHeight];
                image.getRGB(rgbData, 0, backgroundColor, 0, 0, backgroundColor, glyphHeight);
                
                Object released = null;
              }
              catch (Exception e) {}
            }
            if (backgroundColor > 0)
            {
              int handle = FileOps.open(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(s4))).append(Integer.toString(k)).append(".bmp"))));
              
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
              
              int i1 = rowBytes;
              if (rowBytes % 4 != 0) {
                i1 = i1 + 4 - rowBytes % 4;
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
                  // A pixel bright in all three channels sets its bit, which is white in the
                  // palette. The dark glyph ink stays at bit 0.
                  if ((((rgbData[(backgroundColor * (glyphHeight - 1 - row) + curX)] & 0xFF) > 127 ? 1 : 0) & ((rgbData[(backgroundColor * (glyphHeight - 1 - row) + curX)] >> 8 & 0xFF) > 127 ? 1 : 0) & ((rgbData[(backgroundColor * (glyphHeight - 1 - row) + curX)] >> 16 & 0xFF) > 127 ? 1 : 0)) != 0) {
                    bits += power(2, 7 - curX % 8);
                  }
                  if ((((curX + 1) % 8 == 0 ? 1 : 0) | (curX == backgroundColor - 1 ? 1 : 0)) != 0)
                  {
                    data[(curX / 8)] = ((byte)bits);
                    bits = 0;
                  }
                  curX++;
                }
                FileOps.write(handle, data, 0, i1);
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
      MessageBox.show(CalibrateCanvas.previousCanvas, MessageBox.title, StringTable.getString(424), StringTable.getString(425), StringTable.getString(426), StringTable.getString(427), StringTable.getString(428), StringTable.getString(429));
    }
  }
  
  public void exportFontFile()
  {
    new FileOps();
    try
    {
      String s3 = FileBrowserCanvas.pendingPath;
      if (!s3.equals(""))
      {
        String s4 = "";
        for (int i = s3.length() - 1; i >= 0; i--) {
          if (s3.substring(i, i + 1).equals("/"))
          {
            s4 = s3.substring(0, i + 1);
            break;
          }
        }
        int j1 = 0;
        int site = 0;
        statusTitle = StringTable.getString(592);
        statusText = StringTable.getString(50);
        progress = 0;
        progressMax = 255;
        refreshProgress();
        curX = 0;
        while (curX < 256)
        {
          // This pass only counts existing bitmaps to size the progress bar for the write pass.
          if (FileOps.exists(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(s4))).append(Integer.toString(curX)).append(".bmp")))) >= 0) {
            j1++;
          }
          progress = curX;
          refreshProgress();
          curX++;
        }
        statusTitle = StringTable.getString(586);
        statusText = StringTable.getString(50);
        progress = 0;
        progressMax = j1;
        refreshProgress();
        
        int done = 0;
        try
        {
          // Any previous output file is removed first, so the new file is created from scratch.
          if (FileOps.exists(String.valueOf(String.valueOf(s4)).concat(String.valueOf(String.valueOf(fileSuffix)))) >= 0) {
            FileOps.delete(String.valueOf(String.valueOf(s4)).concat(String.valueOf(String.valueOf(fileSuffix))));
          }
        }
        catch (Exception localException1) {}
        int fontFile = FileOps.create(String.valueOf(String.valueOf(s4)).concat(String.valueOf(String.valueOf(fileSuffix))));
        int ii = 1;
        Object released = null;
        byte[] data = new byte[2];
        int kk = 0;
        for (int k = 0; k < 256; k++) {
          if (FileOps.exists(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(s4))).append(Integer.toString(k)).append(".bmp")))) >= 0)
          {
            int handle = FileOps.open(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(s4))).append(Integer.toString(k)).append(".bmp"))));
            
            int size = FileOps.length(handle);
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
                FileOps.writeChunk(fontFile, data, 0, 2);
              }
              int dims = image.getHeight();
              int[] rgbData = new int[maxptlen * dims];
              image.getRGB(rgbData, 0, maxptlen, 0, 0, maxptlen, dims);
              
              Object releasedImage = null;
              // Glyphs of zero width, or files decoded before a height is known, write nothing but
              // still count toward progress.
              if (((maxptlen > 0 ? 1 : 0) & (kk > 0 ? 1 : 0)) != 0)
              {
                // Each record uses the layout exportBitmaps reads: code, zero, width, words per
                // row, then the rows.
                data[0] = ((byte)k);
                data[1] = 0;
                FileOps.writeChunk(fontFile, data, 0, 2);
                data[0] = ((byte)(maxptlen % 256));
                data[1] = ((byte)(maxptlen / 256));
                FileOps.writeChunk(fontFile, data, 0, 2);
                
                // Words per row is ceil(width / 16). For example, a width of 20 gives 2 words.
                data[0] = ((byte)(((maxptlen - 1) / 16 + 1) % 256));
                data[1] = ((byte)(((maxptlen - 1) / 16 + 1) / 256));
                FileOps.writeChunk(fontFile, data, 0, 2);
                for (int row = 0; row < kk; row++)
                {
                  curX = 0;
                  while (curX < (maxptlen - 1) / 16 + 1)
                  {
                    int pt = 0;
                    for (int y = 0; y < 16; y++) {
                      // Bitmaps shorter than the first one's height are padded with zero words.
                      // Taller ones are cut to that height.
                      if (((curX * 16 + y < maxptlen ? 1 : 0) & (row < dims ? 1 : 0)) != 0) {
                        // Dark pixels set the bit. This is the reverse of the BMP export, so
                        // exporting and re-importing keeps the ink.
                        if ((((rgbData[(maxptlen * row + curX * 16 + y)] & 0xFF) < 128 ? 1 : 0) & ((rgbData[(maxptlen * row + curX * 16 + y)] >> 8 & 0xFF) < 128 ? 1 : 0) & ((rgbData[(maxptlen * row + curX * 16 + y)] >> 16 & 0xFF) < 128 ? 1 : 0)) != 0) {
                          pt += power(2, y);
                        }
                      }
                    }
                    data[0] = ((byte)(pt % 256));
                    data[1] = ((byte)(pt / 256));
                    FileOps.writeChunk(fontFile, data, 0, 2);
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
        FileOps.flush(fontFile);
      }
    }
    catch (Exception e)
    {
      MessageBox.show(CalibrateCanvas.previousCanvas, MessageBox.title, StringTable.getString(424), StringTable.getString(425), StringTable.getString(426), StringTable.getString(427), StringTable.getString(428), StringTable.getString(429));
    }
  }
}
