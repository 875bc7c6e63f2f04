package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing operations of the board: flood fill, pasting with opacity, color replacement, channel filters,
// pattern fill, clipboard images and scaling.
public class Board extends Canvas implements CommandListener {

  static Image buffer;
  static boolean running = true;
  static boolean busy = false;
  static String statusTitle = "";
  static String statusText = "";
  static int progress = 0;
  static int progressMax = 0;
  static int[] blendTable = new int[256];
  /**
   * imageWidth and imageHeight2 are the canvas size used for all bounds checks.
   */
  static int imageWidth;
  static int imageHeight2;
  static int regionWidth;
  static int regionHeight;
  static int anchorX;
  static int anchorY;
  static int offsetX;
  static int offsetY;
  /**
   * The selection covers columns offsetX2 to offsetX2 + regionWidth - 1 and rows offsetY2 to
   * offsetY2 + regionHeight - 1.
   */
  static int offsetX2;
  static int offsetY2;
  static int imageHeight;
  static long duration;
  static int backColor;
  static int brushColor;
  static byte[][] colorGrid;
  static int byteCount = 0;
  static int rowBytes;
  static int blue;

  static int sourceWidth;
  static int planeHeight;
  static int sourceHeight;
  static int imageWidth2;
  static int fontStyle;
  static int charCount2;

  static int curX;
  static int curY;
  static int charCount;

  // Flood-fills the area around the touched pixel with backColor, stopping at brushColor and the selection edges.
  static void floodFill() {
    syncFromBuffer();
    BitPlane plane = new BitPlane();
    // Pixels of brushColor are the boundary; the fill never paints over them.
    int oldA = brushColor;
    initPlane(plane, imageWidth2, planeHeight);
    clearPlane(plane);
    int changed = 1;
    Graphics graphics = buffer.getGraphics();
    graphics.setColor(paletteColor(backColor));
    // Nothing is filled when the touched pixel lies outside the selection or already has the
    // boundary color.
    if ((anchorX + offsetX >= offsetX2) & (anchorY + offsetY >= offsetY2) & (anchorX + offsetX < offsetX2 + regionWidth)
        & (anchorY + offsetY < offsetY2 + regionHeight) & (getPixel(anchorX + offsetX, anchorY + offsetY) != oldA)) {
      setBit(plane, anchorX + offsetX, anchorY + offsetY, 1);
      // With blendLevel 0 the fill color replaces the pixel; otherwise it is blended with the
      // existing pixel.
      if (CanvasState.blendLevel == 0) {
        setPixel(anchorX + offsetX, anchorY + offsetY, backColor);
      } else {
        setPixel(anchorX + offsetX, anchorY + offsetY,
            blendColors(backColor, getPixel(anchorX + offsetX, anchorY + offsetY), CanvasState.blendLevel));
      }
      if (CanvasState.gridMode) {
        graphics.fillRect(anchorX + offsetX, anchorY + offsetY, 1, 1);
      }
      if (!CanvasState.gridMode) {
        // Outside grid mode the selection is copied into the buffer at region-relative
        // coordinates, and flushBuffer is called once the fill is done.
        initBuffer(regionWidth, regionHeight);
        CanvasState.lockCanvas(true);
        for (int yy = 0; yy < regionHeight; yy++) {
          for (int xx = 0; xx < regionWidth; xx++) {
            writePixel(xx, yy, getPixel(xx + offsetX2, yy + offsetY2));
          }
        }
        CanvasState.lockCanvas(false);
      }
      // Repeat until no pixels change.
      while (changed != 0) {
        changed = 0;
        // Scan the bit plane top-to-bottom, left-to-right.
        for (int rowY = offsetY2; rowY < offsetY2 + regionHeight; rowY++) {
          for (int colX = offsetX2; colX < offsetX2 + regionWidth; colX++) {
            if (getBit(plane, colX, rowY) > 0) {
              // A neighbour is taken only if it lies inside the selection rectangle, is not yet
              // marked and is not the boundary color.
              if ((colX > offsetX2)
                  && ((getBit(plane, colX - 1, rowY) == 0)
                  & (pixelAt(colX - 1, rowY) != oldA))) {
                setBit(plane, colX - 1, rowY, 1);
                if (CanvasState.blendLevel == 0) {
                  setPixel(colX - 1, rowY, backColor);
                } else {
                  setPixel(colX - 1, rowY, blendColors(backColor, pixelAt(colX - 1, rowY), CanvasState.blendLevel));
                }
                changed = 1;
              }
              if ((colX < offsetX2 + regionWidth - 1)
                  && ((getBit(plane, colX + 1, rowY) == 0)
                  & (pixelAt(colX + 1, rowY) != oldA))) {
                setBit(plane, colX + 1, rowY, 1);
                if (CanvasState.blendLevel == 0) {
                  setPixel(colX + 1, rowY, backColor);
                } else {
                  setPixel(colX + 1, rowY, blendColors(backColor, pixelAt(colX + 1, rowY), CanvasState.blendLevel));
                }
                changed = 1;
              }
              if ((rowY > offsetY2)
                  && ((getBit(plane, colX, rowY - 1) == 0)
                  & (pixelAt(colX, rowY - 1) != oldA))) {
                if (CanvasState.blendLevel == 0) {
                  setPixel(colX, rowY - 1, backColor);
                } else {
                  setPixel(colX, rowY - 1, blendColors(backColor, pixelAt(colX, rowY - 1), CanvasState.blendLevel));
                }
                setBit(plane, colX, rowY - 1, 1);
                changed = 1;
              }
              if ((rowY < offsetY2 + regionHeight - 1)
                  && ((getBit(plane, colX, rowY + 1) == 0)
                  & (pixelAt(colX, rowY + 1) != oldA))) {
                if (CanvasState.blendLevel == 0) {
                  setPixel(colX, rowY + 1, backColor);
                } else {
                  setPixel(colX, rowY + 1, blendColors(backColor, pixelAt(colX, rowY + 1), CanvasState.blendLevel));
                }
                setBit(plane, colX, rowY + 1, 1);
                changed = 1;
              }
            }
          }
        }
        // Scan again from the bottom-right.
        if (changed != 0) {
          // The forward scan carries the fill right and down within one pass; this reverse pass
          // carries it left and up, so a winding area needs fewer rounds.
          for (int yy = offsetY2 + regionHeight - 1; yy > offsetY2 - 1; yy--) {
            for (int xx = offsetX2 + regionWidth - 1; xx > offsetX2 - 1; xx--) {
              if (getBit(plane, xx, yy) > 0) {
                if ((xx > offsetX2)
                    && ((getBit(plane, xx - 1, yy) == 0)
                    & (pixelAt(xx - 1, yy) != oldA))) {
                  setBit(plane, xx - 1, yy, 1);
                  if (CanvasState.blendLevel == 0) {
                    setPixel(xx - 1, yy, backColor);
                  } else {
                    setPixel(xx - 1, yy, blendColors(backColor, pixelAt(xx - 1, yy), CanvasState.blendLevel));
                  }
                  changed = 1;
                }
                if ((xx < offsetX2 + regionWidth - 1)
                    && ((getBit(plane, xx + 1, yy) == 0)
                    & (pixelAt(xx + 1, yy) != oldA))) {
                  setBit(plane, xx + 1, yy, 1);
                  if (CanvasState.blendLevel == 0) {
                    setPixel(xx + 1, yy, backColor);
                  } else {
                    setPixel(xx + 1, yy, blendColors(backColor, pixelAt(xx + 1, yy), CanvasState.blendLevel));
                  }
                  changed = 1;
                }
                if ((yy > offsetY2)
                    && ((getBit(plane, xx, yy - 1) == 0)
                    & (pixelAt(xx, yy - 1) != oldA))) {
                  if (CanvasState.blendLevel == 0) {
                    setPixel(xx, yy - 1, backColor);
                  } else {
                    setPixel(xx, yy - 1, blendColors(backColor, pixelAt(xx, yy - 1), CanvasState.blendLevel));
                  }
                  setBit(plane, xx, yy - 1, 1);
                  changed = 1;
                }
                if ((yy < offsetY2 + regionHeight - 1)
                    && ((getBit(plane, xx, yy + 1) == 0)
                    & (pixelAt(xx, yy + 1) != oldA))) {
                  if (CanvasState.blendLevel == 0) {
                    setPixel(xx, yy + 1, backColor);
                  } else {
                    setPixel(xx, yy + 1, blendColors(backColor, pixelAt(xx, yy + 1), CanvasState.blendLevel));
                  }
                  setBit(plane, xx, yy + 1, 1);
                  changed = 1;
                }
              }
            }
          }
        }
      }
      // In grid mode every marked pixel is painted onto the buffer image in backColor after the
      // fill.
      if (CanvasState.gridMode) {
        for (int rowY = offsetY2; rowY < offsetY2 + regionHeight; rowY++) {
          for (int colX = offsetX2; colX < offsetX2 + regionWidth; colX++) {
            if (getBit(plane, colX, rowY) == 1) {
              graphics.fillRect(colX, rowY, 1, 1);
            }
          }
        }
      }
      if (!CanvasState.gridMode) {
        flushBuffer();
      }
      // Drops the reference to the bit plane.
      plane = null;
    }
  }

  // Blends the selection image over the canvas at the given offset, skipping the transparent color,
  // using either the mask image or a fixed opacity.
  public void pasteWithOpacity(int offX, int offY, int opacity) {
    statusTitle = StringTable.getString(225);
    statusText = StringTable.getString(575);
    progress = 0;
    // progressMax is the last row index so the final row reports completion.
    progressMax = imageHeight2 - 1;
    refreshProgress();
    int inten = 0;
    // Selection pixels equal to this value are left out in the copy and opacity paths; the mask
    // path does not test it.
    int transparent = EditorCanvas2.pendingValue;
    int col = 1;
    Graphics graphics = buffer.getGraphics();
    int baseX = offX;
    int baseY = offY;
    // The whole canvas is first copied into the buffer so the blends below read current canvas
    // pixels through readPixel.
    initBuffer(imageWidth, imageHeight2);
    CanvasState.lockCanvas(true);
    for (int row = 0; row < imageHeight2; row++) {
      for (int colI = 0; colI < imageWidth; colI++) {
        writePixel(colI, row, getPixel(colI, row));
      }
      progress = row;
      refreshProgress();
    }
    CanvasState.lockCanvas(false);

    // Merge the selection pixels into the buffer.
    statusTitle = StringTable.getString(225);
    statusText = StringTable.getString(215);
    progress = 0;
    progressMax = sourceHeight - 1;
    refreshProgress();

    // A mask whose size differs from the selection is not used for blending.
    boolean hasMismatch = false;
    if (CanvasState.maskEnabled == true) {
      if ((CanvasState.maskImage.getWidth() != sourceWidth)
          | (CanvasState.maskImage.getHeight() != sourceHeight)) {
        hasMismatch = true;
      }
    }
    // Straight copy happens for opacity 0 without a mask, or for a mask whose size differs from
    // the selection. Both the mask and opacity are then ignored, and only the transparent color is
    // skipped.
    if ((opacity == 0 & CanvasState.maskEnabled == false)
        | (CanvasState.maskEnabled == true & hasMismatch == true)) {
      CanvasState.lockSelection(true);
      for (int row = 0; row < sourceHeight; row++) {
        for (int colI = 0; colI < sourceWidth; colI++) {
          // Selection pixels that land outside the canvas after the offset are skipped.
          if ((colI + baseX > -1) & (colI + baseX < imageWidth)
              & (row + baseY > -1) & (row + baseY < imageHeight2)) {
            if (CanvasState.selectionPixel(colI, row) != transparent) {
              writePixel(colI + baseX, row + baseY, CanvasState.selectionPixel(colI, row));
            }
          }
        }
        progress = row;
        refreshProgress();
      }
      CanvasState.lockSelection(false);
    } else {
      int[] rowPixels = new int[sourceWidth];
      CanvasState.lockSelection(true);
      for (int row = 0; row < sourceHeight; row++) {
        if (CanvasState.maskEnabled == true) {
          try {
            // Reads one mask row per selection row; if the read throws, rowPixels keeps its
            // earlier contents.
            CanvasState.maskImage.getRGB(rowPixels, 0, sourceWidth, 0, row, sourceWidth, 1);
          } catch (Exception ex) {
          }
        }
        for (int colI = 0; colI < sourceWidth; colI++) {
          if ((colI + baseX > -1) & (colI + baseX < imageWidth)
              & (row + baseY > -1) & (row + baseY < imageHeight2)) {
            if (CanvasState.maskEnabled == true) {
              int alpha = 255;
              int alphaValue = 255;
              try {
                // The mask's gray level is the mean of its three channels, and alphaValue is the
                // weight kept for the canvas pixel. Gray 128 at opacity 50 gives 255 - 128 * 50 /
                // 100 = 191, about three quarters canvas. A white mask at opacity 0 gives 0, which
                // is all selection.
                alpha = (rowPixels[colI] & 255) + ((rowPixels[colI] >> 8) & 255) + ((rowPixels[colI] >> 16) & 255);
                alpha = alpha / 3;
                if (alpha < 0) {
                  alpha = 0;
                }
                if (alpha > 255) {
                  alpha = 255;
                }
                alphaValue = 255 - alpha * (100 - opacity) / 100;
              } catch (Exception ex) {
                alphaValue = 255;
              }
              writePixel(colI + baseX, row + baseY,
                  makeColor(
                      redOf(readPixel(colI + baseX, row + baseY)) * alphaValue / 255
                          + redOf(mixAtTwoThirds(colI, row)) * (255 - alphaValue) / 255,
                      greenOf(readPixel(colI + baseX, row + baseY)) * alphaValue / 255
                          + greenOf(mixAtTwoThirds(colI, row)) * (255 - alphaValue) / 255,
                      blueOf(readPixel(colI + baseX, row + baseY)) * alphaValue / 255
                          + blueOf(mixAtTwoThirds(colI, row)) * (255 - alphaValue) / 255));
            } else {
              if (CanvasState.selectionPixel(colI, row) != transparent) {
                // opacity is the share kept from the canvas pixel. Opacity 25 with canvas red 200
                // and selection red 100 gives 200 * 25 / 100 + 100 * 75 / 100 = 125.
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
      CanvasState.lockSelection(false);
      rowPixels = null;
    }

    // Commit the merged pixels under the selection to the canvas.
    statusTitle = StringTable.getString(225);
    statusText = StringTable.getString(226);
    progress = 0;
    progressMax = sourceHeight - 1;
    refreshProgress();
    // Only the area under the selection, clipped to the canvas, is written back.
    for (int row = 0; row < sourceHeight; row++) {
      for (int colI = 0; colI < sourceWidth; colI++) {
        if ((colI + baseX > -1) & (colI + baseX < imageWidth)
            & (row + baseY > -1) & (row + baseY < imageHeight2)) {
          setPixel(colI + baseX, row + baseY, readPixel(colI + baseX, row + baseY));
          if (CanvasState.gridMode) {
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
    progressMax = regionWidth - 1;
    refreshProgress();
    Graphics graphics = buffer.getGraphics();
    int changed = 0;
    int oldA = 1;
    // Only replaced pixels are drawn onto the buffer image, and only in grid mode.
    graphics.setColor(paletteColor(brushColor));
    CanvasState.lockCanvas(true);
    // Columns are the outer loop, so progress counts columns and progressMax is regionWidth - 1.
    for (curX = offsetX2; curX < offsetX2 + regionWidth; curX++) {
      for (curY = offsetY2; curY < offsetY2 + regionHeight; curY++) {
        if (getPixel(curX, curY) == backColor) {
          setPixel(curX, curY, brushColor);
          if (CanvasState.gridMode) {
            graphics.fillRect(curX, curY, 1, 1);
          }
        }
      }
      progress = curX - offsetX2;
      refreshProgress();
    }
    CanvasState.lockCanvas(false);
  }

  // Remaps the red, green and blue channels of each selected pixel as chosen in the channel dialog.
  public void applyColorFilter() {
    // busy stays true for the whole pass and is cleared before the result is shown.
    busy = true;
    statusTitle = StringTable.getString(584);
    statusText = StringTable.getString(50);
    progress = 0;
    progressMax = regionHeight - 1;
    refreshProgress();
    CanvasState.lockCanvas(true);
    for (curY = 0; curY < regionHeight; curY++) {
      for (curX = 0; curX < regionWidth; curX++) {
        byte red = clampToByte(redOf(getPixel(curX + offsetX2, curY + offsetY2)));
        byte green = clampToByte(greenOf(getPixel(curX + offsetX2, curY + offsetY2)));
        byte blue = clampToByte(blueOf(getPixel(curX + offsetX2, curY + offsetY2)));
        int a = 0;
        int b = 0;
        int c = 0;
        // Indexes 0 to 2 take red, green or blue, 3 gives 0, 4 gives 255, and 5 to 7 give 255
        // minus red, green or blue. Any other index leaves the channel at 0. The green and blue
        // sources follow the same table.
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
        setPixel(curX + offsetX2, curY + offsetY2, makeColor(a, b, c));
      }
      progress = curY;
      refreshProgress();
    }
    CanvasState.lockCanvas(false);
    busy = false;
    renderSelection(StringTable.getString(584), StringTable.getString(51));
  }

  // Fills the selected area with a color; in grid mode the pixels are stored as well.
  public void fillRegion(int color) {
    // Outside grid mode only the buffer image is painted; setPixel is not called.
    if (CanvasState.gridMode == true) {
      for (curY = offsetY2; curY < offsetY2 + regionHeight; curY++) {
        for (curX = offsetX2; curX < offsetX2 + regionWidth; curX++) {
          setPixel(curX, curY, color);
        }
      }
    }
    Graphics graphics = buffer.getGraphics();
    graphics.setColor(paletteColor(color));
    graphics.fillRect(offsetX2, offsetY2, regionWidth, regionHeight);
  }

  // Tiles the selection image over the selected area, skipping its transparent color; unless overwriteAll
  // is set, only pixels of the picked color are replaced.
  public void restoreRegion() {
    Graphics graphics = buffer.getGraphics();
    busy = true;
    statusTitle = StringTable.getString(47);
    statusText = StringTable.getString(48);
    progress = 0;
    progressMax = regionHeight - 1;
    refreshProgress();
    CanvasState.lockSelection(true);
    for (curY = offsetY2; curY < offsetY2 + regionHeight; curY++) {
      for (curX = offsetX2; curX < offsetX2 + regionWidth; curX++) {
        // The selection image repeats every sourceWidth by sourceHeight pixels, so both must be
        // positive; sourceWidth 4 with curX - offsetX2 = 9 reads column 1. With overwriteAll,
        // every non-transparent tile pixel is written; without it, only canvas pixels equal to
        // pickedColor are replaced.
        if ((CanvasState.overwriteAll & mixAtTwoThirds((curX - offsetX2) % sourceWidth, (curY - offsetY2) % sourceHeight) != EditorCanvas2.pendingValue)
            | ((CanvasState.overwriteAll == false) & (getPixel(curX, curY) == PaintCanvas4.pickedColor) & (mixAtTwoThirds((curX - offsetX2) % sourceWidth, (curY - offsetY2) % sourceHeight) != EditorCanvas2.pendingValue))) {
          setPixel(curX, curY, mixAtTwoThirds((curX - offsetX2) % sourceWidth, (curY - offsetY2) % sourceHeight));
          if (CanvasState.gridMode == true) {
            graphics.setColor(paletteColor(colorGrid[curX][curY]));
            graphics.fillRect(curX, curY, 1, 1);
          }
        }
      }
      progress = curY - offsetY2;
      refreshProgress();
    }
    busy = false;
    CanvasState.lockSelection(false);
  }

  // Copies the clipboard image and its size into the paste buffer.
  public void copyBackBuffer() {
    CanvasState.pasteState = CanvasState.clipState;
    CanvasState.pasteWidth = CanvasState.clipWidth;
    CanvasState.pasteHeight = CanvasState.clipHeight;
    CanvasState.pasteLeft = 0;
    CanvasState.pasteTop = 0;
    // pasteRight and pasteBottom are inclusive last indexes, so a 40-pixel-wide clip spans 0 to
    // 39.
    CanvasState.pasteRight = CanvasState.clipWidth - 1;
    CanvasState.pasteBottom = CanvasState.clipHeight - 1;
    int spare = 0;
    if (CanvasState.gridMode) {
      // arraycopy writes into the existing paste arrays. pasteData and each pasteGrid row must be
      // at least as long as their clip counterparts, and pasteGrid needs at least as many rows as
      // clipGrid.
      System.arraycopy(CanvasState.clipData, 0, CanvasState.pasteData, 0, CanvasState.clipData.length);
      for (int a = 0; a < CanvasState.clipGrid.length; a++) {
        System.arraycopy(CanvasState.clipGrid[a], 0, CanvasState.pasteGrid[a], 0, CanvasState.clipGrid[a].length);
      }
    } else {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
      CanvasState.pasteGraphics.drawImage(CanvasState.clipImage, 0, 0, 20);
    }
  }

  // Copies the selected area into a new clipboard image.
  public void createRegionBuffer() {
    // Each call replaces any earlier clipboard image with a new one of the selection's size.
    CanvasState.clipImage = Image.createImage(regionWidth, regionHeight);
    CanvasState.clipGraphics = CanvasState.clipImage.getGraphics();
    CanvasState.clipWidth = regionWidth;
    CanvasState.clipHeight = regionHeight;
    CanvasState.hasClip = true;
    Graphics graphics = CanvasState.clipGraphics;
    busy = true;
    statusTitle = StringTable.getString(43);
    progress = 0;
    progressMax = regionHeight - 1;
    refreshProgress();
    CanvasState.lockCanvas(true);
    for (int y = offsetY2; y < offsetY2 + regionHeight; y++) {
      for (int x = offsetX2; x < offsetX2 + regionWidth; x++) {
        // Destination coordinates are region-relative, so the clip starts at 0,0.
        putPixel(x - offsetX2, y - offsetY2, getPixel(x, y));
        if (CanvasState.gridMode) {
          graphics.setColor(paletteColor(getPixel(x, y)));
          graphics.fillRect(x - offsetX2, y - offsetY2, 1, 1);
        }
      }
      progress = y - offsetY2;
      refreshProgress();
    }
    CanvasState.lockCanvas(false);
    busy = false;
  }

  // Builds a black-and-white clipboard image of the whole picture: pixels of the picked color become black,
  // all others white.
  public void createBitmapImage() {
    // The clipboard covers the whole image, not just the selection.
    CanvasState.clipImage = Image.createImage(imageWidth, imageHeight2);
    CanvasState.clipGraphics = CanvasState.clipImage.getGraphics();
    CanvasState.clipWidth = imageWidth;
    CanvasState.clipHeight = imageHeight2;
    CanvasState.hasClip = true;
    Graphics graphics = CanvasState.clipGraphics;
    busy = true;
    statusTitle = StringTable.getString(680);
    statusText = StringTable.getString(50);
    progress = 0;
    progressMax = imageHeight2 - 1;
    refreshProgress();
    CanvasState.lockCanvas(true);
    int r = 0;
    for (int y = 0; y < imageHeight2; y++) {
      for (int x = 0; x < imageWidth; x++) {
        int color;
        if (CanvasState.layerPixel(x, y) != PaintCanvas4.pickedColor) {
          color = makeColor(255, 255, 255);
        } else {
          color = makeColor(0, 0, 0);
        }
        putPixel(x, y, color);
        if (CanvasState.gridMode) {
          graphics.setColor(paletteColor(color));
          graphics.fillRect(x, y, 1, 1);
        }
      }
      progress = y;
      refreshProgress();
    }
    CanvasState.lockCanvas(false);
    busy = false;
  }

  // Resets the bounds to cover the whole image.
  static void resetToFill() {
    CanvasState.boundsLeft = 0;
    CanvasState.boundsTop = 0;
    CanvasState.boundsWidth = imageWidth;
    CanvasState.boundsHeight = imageHeight2;
  }

  // Doubles the image size, updates grid dimensions, and clamps the scroll offset to remain visible.
  public void resize() {
    // The new size goes into Config first because drawScaledPreview reads the old imageWidth and
    // imageHeight2 as the source size. imageWidth and imageHeight2 change only after scaling.
    Config.configWidth = imageWidth * 2;
    Config.configHeight = imageHeight2 * 2;

    drawScaledPreview();

    imageWidth = Config.configWidth;
    imageHeight2 = Config.configHeight;
    // The visible grid is capped at the image size, so cellsPerRow2 is the smaller of imageWidth
    // and cellsPerRow.
    if (imageWidth < CanvasState.cellsPerRow + 1) {
      CanvasState.cellsPerRow2 = imageWidth;
    } else {
      CanvasState.cellsPerRow2 = CanvasState.cellsPerRow;
    }
    if (imageHeight2 < CanvasState.cellsPerCol + 1) {
      CanvasState.gridRows = imageHeight2;
    } else {
      CanvasState.gridRows = CanvasState.cellsPerCol;
    }
    running = true;
  
    resetToFill();
    // Check whether the view reaches past the image edges.
    boolean goToTopLeft = false;
    // Tested before the offsets are clamped, using the cursor plus its span.
    if ((CanvasState.cursorX + CanvasState.spanX > imageWidth - 1) | (CanvasState.cursorY + CanvasState.spanY > imageHeight2 - 1)) {
      goToTopLeft = true;
    }
    // Pulls the offset back so cursor plus offset lands on the last column or row at most.
    if (CanvasState.cursorX + offsetX > imageWidth - 1) {
      offsetX = imageWidth - 1 - CanvasState.cursorX;
    }
    if (CanvasState.cursorY + offsetY > imageHeight2 - 1) {
      offsetY = imageHeight2 - 1 - CanvasState.cursorY;
    }
    if (goToTopLeft) {
      CanvasHelper.clampView();
    }
  }

  // Scales the image to the configured size in the buffer, two rows at a time, then commits it to the canvas.
  public void drawScaledPreview() {
    statusTitle = StringTable.getString(228);
    statusText = StringTable.getString(215);
    progress = 0;
    progressMax = Config.configHeight - 1;
    refreshProgress();
    int m = 0;
    int n = 0;
    initBuffer(Config.configWidth, Config.configHeight);
    Graphics graphics = buffer.getGraphics();
    boolean smooth = Options.smoothing;
    // Rows are written in pairs, so configHeight must be even for curY + 1 to stay inside the
    // buffer; resize doubles the height, which keeps it even.
    for (curY = 0; curY < Config.configHeight; curY = curY + 2) {
      for (curX = 0; curX < Config.configWidth; curX++) {
        // Destination column curX reads source column ((curX + 1) * imageWidth - 1) / configWidth.
        // When doubling a 10-wide image, columns 0 and 1 read source 0, and columns 2 and 3 read
        // source 1.
        m = (curX + 1) * imageWidth;
        n = (curY + 1) * imageHeight2;
        int values = getPixel(((m) - 1) / Config.configWidth, ((n) - 1) / Config.configHeight);
        // Even rows take the nearest source pixel; the row below is derived from it.
        writePixel(curX, curY, values);
        if (CanvasState.gridMode) {
          graphics.setColor(paletteColor(values));
          graphics.fillRect(curX, curY, 1, 1);
        }
        // With smoothing on, the odd row is the even row at half brightness, so red 200 becomes
        // 100.
        if (smooth | (!smooth & curX > Config.configWidth)) {
          writePixel(curX, curY + 1, makeColor(redOf(values) / 2, greenOf(values) / 2, blueOf(values) / 2));
          if (CanvasState.gridMode) {
            graphics.setColor(paletteColor(readPixel(curX, curY + 1)));
            graphics.fillRect(curX, curY + 1, 1, 1);
          }
        } else if ((!smooth) & (curY + 2 > Config.configHeight)) {
              writePixel(curX, curY + 1, makeColor(redOf(values) / 3, greenOf(values) / 3, blueOf(values) / 3));
          if (CanvasState.gridMode) {
              graphics.setColor(paletteColor(readPixel(curX, curY + 1)));
              graphics.fillRect(curX, curY + 1, 1, 1);
          }
        } else {
           // Otherwise the odd row adds the source pixel of the next even row to this one and
           // divides by three, so red 90 and 120 give 70.
           m = (curX + 1) * imageWidth;
           n = (curY + 3) * imageHeight2;
           int newValues = getPixel(((m) - 1) / Config.configWidth, ((n) - 1) / Config.configHeight);
           writePixel(curX, curY + 1, 
           makeColor((redOf(newValues)+redOf(values)) / 3, (greenOf(newValues)+greenOf(values)) / 3, (blueOf(newValues)+blueOf(values)) / 3));
         if (CanvasState.gridMode) {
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
    progressMax = Config.configHeight - 1;
    refreshProgress();
    // Second pass copies the scaled buffer into the canvas at the new size.
    for (curY = 0; curY < Config.configHeight; curY++) {
      for (curX = 0; curX < Config.configWidth; curX++) {
        setPixel(curX, curY, readPixel(curX, curY));
      }
      progress = curY;
      refreshProgress();
    }
    flushBuffer();
  }
}
