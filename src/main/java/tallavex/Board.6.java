package tallavex;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose static fields hold the editor's shared state. Its effects work on the selection
 * rectangle pixel by pixel, or on the 256-entry palette when CanvasHelper.isPaletteDefault() is
 * false.
 */
public class Board extends Canvas implements CommandListener {
   /**
    * Selection rectangle: the effects visit x from offsetX2 to offsetX2+regionWidth-1 and y from
    * offsetY2 to offsetY2+regionHeight-1.
    */
   static int offsetX2;
   static int offsetY2;
   static int regionWidth;
   static int regionHeight;
   /**
    * curX and curY are shared static loop counters. A loop over them must not call another method
    * that also loops on them, or the outer loop's position is overwritten.
    */
   static int curX;
   static int curY;
   static int charCount2;
   static int brushSize;
   static int imageWidth;
   static int imageHeight2;
   static int anchorX;
   static int offsetX;
   static int offsetY;
   static int auxValue;
   static Image buffer;
   static int backColor;
   static int brushColor;
   static byte[][] colorGrid;
   static byte[][] cellMap;
   static byte[] palette;
   static boolean running = true;
   /**
    * busy, statusTitle, statusText, progress and progressMax describe the running job. Each long
    * loop sets them before it calls refreshProgress.
    */
   static boolean busy = false;
   static String statusTitle = "";
   static String statusText = "";
   static int progress = 0;
   static int progressMax = 0;
   static int pageIndex;
   static int byteCount = 0;
   static int rowBytes;
   static int fileSize;
   static int blue;
   static int imageHeight;

   /**
    * Repaints only when PaintCanvas3.shouldRepaint allows it for this progress value.
    * serviceRepaints then blocks until the paint is done, so the progress shows during the loop.
    */
   public void refreshProgress() {
      if(PaintCanvas3.shouldRepaint(progress, progressMax)) {
         this.repaint();
         this.serviceRepaints();
      }
   }

   public void repaintNow() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Redraws the selection from the colour grid, one palette lookup per cell. It does nothing
    * unless the drawing is grid-backed.
    */
   public void renderSelection(String title, String text) {
      if(PaintCanvas3.colorByGrid) {
         busy = true;
         statusTitle = title;
         statusText = text;
         progress = 0;
         // Progress counts rows from 0, so the last row reports exactly progressMax.
         progressMax = regionHeight - 1;
         this.refreshProgress();
         Graphics graphics = buffer.getGraphics();

         for(curY = offsetY2; curY < offsetY2 + regionHeight; ++curY) {
            for(curX = offsetX2; curX < offsetX2 + regionWidth; ++curX) {
               graphics.setColor(paletteColor(colorGrid[curX][curY]));
               // A 1x1 fillRect sets a single pixel of the buffer.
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

   /**
    * Stretches each channel away from 127. Either every selected pixel changes, or only the 256
    * palette entries change and the whole image is redrawn from them.
    */
   public void applyContrast() {
      // charCount2 maps onto a 0..100 factor, and 50 is neutral: 505 gives 50, 5 gives 100, 1005
      // gives 0.
      int factor = (1005 - charCount2) / 10;
      if(CanvasHelper.isPaletteDefault()) {
         busy = true;
         statusTitle = StringTable.getString(49);
         statusText = StringTable.getString(50);
         progress = 0;
         progressMax = regionHeight - 1;
         this.refreshProgress();
         // The row cache is on only while the pixel loop runs, and is switched off before the
         // redraw.
         PaintCanvas3.setRowCacheEnabled(true);

         for(curY = 0; curY < regionHeight; ++curY) {
            for(curX = 0; curX < regionWidth; ++curX) {
               // Distance from 127 is scaled by factor/50. With factor 100, 200 becomes 127+73*2 =
               // 273 before clampToByte, and 60 becomes 127-67*2 = -7. Integer division truncates
               // toward zero on the dark side.
               setPixel(curX + offsetX2, curY + offsetY2, makeColor(clampToByte(127 + (redOf(getPixel(curX + offsetX2, curY + offsetY2)) - 127) * factor / 50), clampToByte(127 + (greenOf(getPixel(curX + offsetX2, curY + offsetY2)) - 127) * factor / 50), clampToByte(127 + (blueOf(getPixel(curX + offsetX2, curY + offsetY2)) - 127) * factor / 50)));
            }

            progress = curY;
            this.refreshProgress();
         }

         busy = false;
         PaintCanvas3.setRowCacheEnabled(false);
         this.renderSelection(StringTable.getString(49), StringTable.getString(51));
      } else {
         // Palette path: entry i keeps its red, green and blue at bytes 3i, 3i+1 and 3i+2, so
         // palette needs at least 768 bytes. unsignedByte reads them as 0..255 before the
         // arithmetic.
         for(curX = 0; curX < 256; ++curX) {
            palette[curX * 3] = clampToByte(127 + (unsignedByte(palette[curX * 3]) - 127) * factor / 50);
            palette[curX * 3 + 1] = clampToByte(127 + (unsignedByte(palette[curX * 3 + 1]) - 127) * factor / 50);
            palette[curX * 3 + 2] = clampToByte(127 + (unsignedByte(palette[curX * 3 + 2]) - 127) * factor / 50);
         }

         this.renderFullImage(StringTable.getString(49), StringTable.getString(51));
         // The thumbnail is built from the palette, so it has to be rebuilt after any palette
         // change.
         if(PaintCanvas3.hasClip) {
            CanvasHelper.rebuildThumbnail();
         }
      }

   }

   /**
    * Adds (factor-50)*2 to every channel. The offset runs from -100 at factor 0 to +100 at factor
    * 100, and is 0 at factor 50.
    */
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

   /**
    * Grid-backed drawings also reset every stored cell up to sizeLimitW x sizeLimitH. The image
    * fill below runs in both modes.
    */
   static void clearToBackground() {
      int x;
      int y;
      if(PaintCanvas3.colorByGrid) {
         for(x = 0; x < PaintCanvas3.sizeLimitW; ++x) {
            for(y = 0; y < PaintCanvas3.sizeLimitH; ++y) {
               setPixel(x, y, paletteColor(PaintCanvas3.altColor));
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

   static void resetToFill() {
      int x;
      int y;
      if(PaintCanvas3.colorByGrid) {
         for(x = 0; x < PaintCanvas3.sizeLimitW; ++x) {
            for(y = 0; y < PaintCanvas3.sizeLimitH; ++y) {
               // The cast keeps the low 8 bits, so the stored index is in 0..255.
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
         // 255 - b gives the right byte even though b is signed: 0x80 (-128) becomes 383, which
         // casts to 0x7F.
         for(int i = 0; i < 768; ++i) {
            PaintCanvas3.palette[i] = (byte)(255 - PaintCanvas3.palette[i]);
         }
      } else {
         int x = 0;
         PaintCanvas3.setRowCacheEnabled(true);

         // This branch inverts the whole image, not just the selection.
         for(curY = 0; curY < imageHeight2; ++curY) {
            for(x = 0; x < imageWidth; ++x) {
               int pixel = getPixel(x, curY);
               // This equals ~(pixel & 0xFFFFFF): the RGB bits flip and the top byte becomes 0xFF,
               // e.g. 0x00112233 becomes 0xFFEEDDCC.
               int inverted = -1 - (pixel & 16777215);
               setPixel(x, curY, inverted);
            }
         }

         PaintCanvas3.setRowCacheEnabled(false);
      }

   }

   static void invertMask() {
      // maskFlags must hold at least 2049 entries.
      for(int i = 0; i < 2049; ++i) {
         PaintCanvas3.maskFlags[i] = !PaintCanvas3.maskFlags[i];
      }

   }

   /**
    * Multiplies each channel by its level/50 from ColorPickerCanvas2.levels. A level of 50 keeps
    * the channel and 100 doubles it, e.g. 120 becomes 240. A level of 0 blacks the channel out.
    */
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

   /**
    * Level 50 leaves a channel unchanged, 100 doubles its distance from the gray value, and 0
    * collapses it onto gray.
    */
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
               // getPixel is called again for every term, so setPixel here must not change the
               // value the later terms read.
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

   /**
    * Multiplies all three channels by factor/50: factor 50 keeps them, 25 halves them and 100
    * doubles them.
    */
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

   /**
    * Same as renderSelection, but it covers the whole imageWidth x imageHeight2 image, because a
    * palette change can affect any pixel.
    */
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

   /**
    * syncFromBuffer runs first so the grid and the buffer agree before cells are overwritten.
    */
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
            // sliderValue 30, about 30% of the cells get backColor.
            if(Math.abs(random.nextInt() % 100) < SettingsCanvas.sliderValue) {
               if(PaintCanvas3.colorByGrid) {
                  colorGrid[curX][curY] = (byte)backColor;
               }

               graphics.fillRect(curX, curY, 1, 1);
            }
         }
      }

   }

   /**
    * Fills every cell where SelectionMask is nonzero, reading the mask from
    * PaintCanvas3.backBuffer.
    */
   static void fillSelectedPixels() {
      syncFromBuffer();
      SelectionMask.setSource(PaintCanvas3.backBuffer);
      Graphics graphics = buffer.getGraphics();
      int color = paletteColor(backColor);
      if(PaintCanvas3.brushMode > 0) {
         // put the opacity into the alpha byte
         color += 255 - PaintCanvas3.brushMode * 255 / 100 << 24;
      }

      for(int y = offsetY2; y < offsetY2 + regionHeight; ++y) {
         for(int x = offsetX2; x < offsetX2 + regionWidth; ++x) {
            if(SelectionMask.valueAt(x, y) != 0) {
               if(PaintCanvas3.colorByGrid) {
                  // Only the low 8 bits of backColor are stored as the grid index.
                  colorGrid[x][y] = (byte)(backColor & 255);
               }

               graphics.setColor(color);
               graphics.fillRect(x, y, 1, 1);
            }
         }
      }

   }

   /**
    * percent 0 returns from and 100 returns to. Each term truncates on its own, so 50% of red 0
    * and 255 gives 0 + 127 = 127.
    */
   static int blendColors(int from, int to, int percent) {
      return makeColor(redOf(to) * percent / 100 + redOf(from) * (100 - percent) / 100, greenOf(to) * percent / 100 + greenOf(from) * (100 - percent) / 100, blueOf(to) * percent / 100 + blueOf(from) * (100 - percent) / 100);
   }

   /**
    * Only for drawings that are not grid-backed. opacity is the weight of the existing pixel: 100
    * keeps it and 0 replaces it with color.
    */
   static void blendSelection(int color) {
      if(!PaintCanvas3.colorByGrid) {
         syncFromBuffer();
         SelectionMask.setSource(PaintCanvas3.backBuffer);
         int opacity = PaintCanvas3.brushMode;
         PaintCanvas3.setRowCacheEnabled(true);

         for(int y = offsetY2; y < offsetY2 + regionHeight; ++y) {
            for(int x = offsetX2; x < offsetX2 + regionWidth; ++x) {
               if(SelectionMask.valueAt(x, y) != 0) {
                  int pixel = PaintCanvas3.getPixel(x, y);
                  PaintCanvas3.setPixel(x, y, makeColor(redOf(pixel) * opacity / 100 + redOf(color) * (100 - opacity) / 100, greenOf(pixel) * opacity / 100 + greenOf(color) * (100 - opacity) / 100, blueOf(pixel) * opacity / 100 + blueOf(color) * (100 - opacity) / 100));
               }
            }
         }

         PaintCanvas3.setRowCacheEnabled(false);
      }
   }

   /**
    * Draws each source pixel as a zoom x zoom block. The value read is passed to paletteColor, so
    * it is taken as a palette index.
    */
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

   /**
    * Each line is drawn solid white and then dotted black over it, so it shows on both light and
    * dark pixels. The last call puts the stroke back to solid for later drawing.
    */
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
      // resetChannels leaves every pixel at its gray value. Then red keeps 50/50, green 40/50 and
      // blue 30/50 of it, so gray 100 becomes (100, 80, 60).
      this.resetChannels();
      ColorPickerCanvas2.levels[0] = 50;
      ColorPickerCanvas2.levels[1] = 40;
      ColorPickerCanvas2.levels[2] = 30;
      this.applyChannelScale();
   }

   /**
    * All levels at 0 turn each channel into the pixel's gray value, e.g. (200,100,0) becomes
    * (100,100,100). The levels stay at 0 afterwards.
    */
   public void resetChannels() {
      ColorPickerCanvas2.levels[0] = 0;
      ColorPickerCanvas2.levels[1] = 0;
      ColorPickerCanvas2.levels[2] = 0;
      this.applySaturation();
   }

   /**
    * Sum of the absolute channel differences, from 0 to 765.
    */
   public int colorDistance(int first, int second) {
      return Math.abs(redOf(first) - redOf(second)) + Math.abs(greenOf(first) - greenOf(second)) + Math.abs(blueOf(first) - blueOf(second));
   }

   /**
    * Merges colours until the count drops to the power of two below the smallest power of two that
    * holds it. 20 colours give 5 bits, then 4, so 20-16 = 4 merges. An exact 16 gives 8 merges,
    * and 2 or fewer colours give none.
    */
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

         // The bit count is lowered before the target is computed, and that is what makes an exact
         // power of two halve.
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
               // Each call merges one pair, so the number of colours in use drops by one per pass.
               this.mergeClosestColor();
               this.refreshProgress();
            }
         }

      }
   }

   public void mergeClosestColor() {
      if(PaintCanvas3.colorByGrid) {
         // == compares String references, so this progress setup runs only when statusText is the
         // very object getString(478) returns.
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
               // The strict < keeps the lowest index among equal distances. Colours not present
               // keep Integer.MAX_VALUE.
               if(present[curX] & present[curY] & curY != curX & this.colorDistance(curX, curY) < minDistance[curX]) {
                  minDistance[curX] = this.colorDistance(curX, curY);
                  nearest[curX] = curY;
               }
            }

            if(statusText == StringTable.getString(478)) {
               // Progress runs from 0 to 15 over the 256 outer steps, to match progressMax 16.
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
               // Each cell's palette RGB is looked up again through rgbToColor, and the result is
               // stored back as a byte index.
               colorGrid[curX][curY] = (byte)CanvasHelper.rgbToColor(palette[3 * unsignedByte(colorGrid[curX][curY])], palette[1 + 3 * unsignedByte(colorGrid[curX][curY])], palette[2 + 3 * unsignedByte(colorGrid[curX][curY])]);
            }

            progress = curY;
            this.refreshProgress();
         }

         PaintCanvas3.buildPalette();
         if(PaintCanvas3.hasClip) {
            CanvasHelper.rebuildThumbnail();
         }

         // Once the palette is rebuilt, these flags make the next paint clear the screen and
         // redraw outside the menu.
         PaintCanvas3.clearRequested = true;
         PaintCanvas3.needRedraw = true;
         PaintCanvas3.inMenu = false;
      }
   }

   /**
    * Rotating in place would overwrite source pixels that are still to be read, so the rotated
    * result goes to a region-sized buffer first and is copied back in a second pass.
    */
   public void rotateRegion() {
      busy = true;
      statusTitle = StringTable.getString(35);
      statusText = StringTable.getString(36);
      progress = 0;
      progressMax = regionHeight - 1;
      this.refreshProgress();
      // The buffer and the copy back both keep the regionWidth x regionHeight shape, so the result
      // is a true quarter turn only when width equals height.
      initBuffer(regionWidth, regionHeight);
      // The direction is read once, so changing the option during the loop has no effect.
      boolean clockwise = Options.rotateClockwise;
      PaintCanvas3.setRowCacheEnabled(true);

      for(int y = offsetY2; y < offsetY2 + regionHeight; ++y) {
         for(int x = offsetX2; x < offsetX2 + regionWidth; ++x) {
            if(clockwise) {
               // Clockwise on a 3x3 region: the top-left cell (0,0) goes to (2,0), the top-right
               // corner.
               writePixel(regionWidth - (y - offsetY2) - 1, x - offsetX2, getPixel(x, y));
            } else {
               // Counter-clockwise: the top-left cell (0,0) goes to (0,2), the bottom-left corner.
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
      // The second pass walks by column, so progress counts columns.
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

      // The mirror column is 2*offsetX2+regionWidth-1-x. With offsetX2 10 and width 5, 10 swaps
      // with 14 and 11 with 13. Only the first half is walked, so each pair swaps once and an odd
      // middle column stays put.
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

      // Same pairing by rows: the mirror row is 2*offsetY2+regionHeight-1-y, and the loop stops at
      // half the height so no pair is swapped twice.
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
}
