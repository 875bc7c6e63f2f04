package tallavex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main drawing canvas.
 */
public class PaintCanvas3 extends Canvas implements CommandListener {

  static int brushMode = 0;
  static boolean pointerHeld = false;
  static long lastKeyTime = 0L;
  static int brushSize2 = 1;
  // Key codes for soft keys and alternative direction keys
  static int keyFire = -26;
  static int keyAltUp = -59;
  static int keyAltDown = -60;
  static int keyAltLeft = -61;
  static int keyAltRight = -62;
  static int keyNavUp = -1;
  static int keyNavDown = -4;
  static int colorLimit = 1599;
  static boolean dragging = false;
  static boolean compactMode = false;
  static boolean editMode = false;
  static Image backBuffer;
  static boolean needRedraw;
  static boolean menuOpen2;
  static int zoom = 1;
  static int modeIndex;
  static int animFrames;
  static boolean cursorMoved = false;
  static boolean keyHeld = false;
  static boolean editMode2 = false;
  static Image[] cursorIcons = new Image[2];
  static int colorIndex;
  static int altColor;
  static byte[][] brushMask;
  static byte[] fontBuffer;
  static Image mainImage;
  static boolean colorByGrid;
  static int gridLeft = 4;
  static int gridOriginY = 18;
  static int lastPointerX;
  static int lastPointerY;
  static int cursorCol;
  static int cursorRow;
  static int areaX;
  static int areaY;
  static int iconIndex;
  static int itemIndex;
  static String pendingCommand;
  static int stepSize = 1;
  static int cellsPerRow;
  static int cellsPerCol;
  static int cellsPerRow2;
  static int gridRows;
  static int maskOriginX;
  static int maskOriginY;
  static int maskWidth;
  static int maskHeight;
  static int canvasWidth;
  static int canvasHeight;
  static int[] intTable;
  RepaintTask repaintTask;
  public boolean pendingRelease = false;
  int pointerAction;
  boolean firstPress = true;
  // Timer that drives auto-repeat while a key is held
  Timer repeatTimer;
  KeyHoldTask repeatTask;
  static int heldKey = 0;
  static boolean holdMode = false;
  static int holdTicks;

  /**
   * Re-sends the held key on every timer tick, optionally after a hold delay.
   */
  static class KeyHoldTask extends TimerTask {

    private final PaintCanvas3 outer;

    KeyHoldTask(final PaintCanvas3 outer) {
      this.outer = outer;
    }

    /**
     * The task only resends the key when delayedRepeat is set. While holdOn is set and fewer than
     * holdDelay ticks have passed, it re-arms the flag and skips sending.
     */
    public void run() {
      if (delayedRepeat) {
        delayedRepeat = false;
        holdTicks++;
        if (Draw.holdOn & holdTicks > 0 & holdTicks < KeyMapper.holdDelay) {
          delayedRepeat = true;
          return;
        }

        outer.keyPressed(heldKey);
      }
    }
  }

  public void drawSwatches(Graphics g) {
    if (!compactMode) {
      // Both swatches are one fifth of the cursor icon width. The current colour is drawn above
      // and the alternate colour below, in the bottom-right corner.
      int s = cursorIcons[0].getWidth() / 5;
      int x = canvasWidth - 8 - s * 2;
      int y = canvasHeight - s;
      g.setColor(paletteColor(colorIndex));
      g.fillRect(x, y, s - 1, s / 2 - 2);
      g.setColor(160, 160, 255);
      g.drawRect(x - 1, y - 1, s, s / 2 - 1);
      g.setColor(paletteColor(altColor));
      g.fillRect(x, canvasHeight - s / 2 - 1, s - 1, s / 2 - 2);
      g.setColor(160, 160, 255);
      g.drawRect(x - 1, canvasHeight - s / 2 - 2, s, s / 2 - 1);
    }
  }

  public boolean isAtGridEdge() {
    return cursorCol == cellsPerRow - 1 | cursorCol == 0
        | cursorRow == cellsPerCol - 1
        | cursorRow == 0;
  }

  public boolean isOutOfGrid() {
    // This bounds check uses cellsPerRow2 and gridRows, the same limits as the pointer hit test.
    // isAtGridEdge uses cellsPerRow and cellsPerCol instead.
    return cursorCol >= cellsPerRow2 | cursorCol < 0 | cursorRow >= gridRows | cursorRow < 0;
  }

  public void stopRepeat() {
    if (holdMode) {
      try {
        // Any failure to cancel is ignored. The timer is still dropped so the next hold creates a
        // new one.
        repeatTimer.cancel();
      } catch (Exception ex) {
      }

      repeatTimer = null;
      holdMode = false;
    }
  }

  public void keyReleased(int keyCode) {
    keyHeld = false;
    stopRepeat();
  }

  /**
   * Holding '#' in edit mode leaves edit mode; holding any key other than
   * '#' or '*' starts the auto-repeat timer.
   */
  public void keyRepeated(int keyCode) {
    // Key code 35 is '#'. Holding it in edit mode leaves edit mode and clears the pending command.
    if (keyCode == 35 && editMode) {
      repaintTask.cancel();
      editMode = !editMode;
      pendingCommand = "";
      try {
        // The backlight is activated only when this class loads. On other platforms the exception
        // is ignored.
        Class.forName("com.siemens.mp.game.Light");
        Activation.activate();
      } catch (Exception ex) {
      }

      repaint();
      serviceRepaints();
    }

    else if (keyCode != 35 & keyCode != 42 & !holdMode) {
      heldKey = keyCode;
      holdMode = true;
      repeatTimer = new Timer();
      repeatTask = new KeyHoldTask(this);
      holdTicks = 0;
      // Repeats start 100 ms after the hold and then recur every 100 ms.
      repeatTimer.schedule(repeatTask, 100, 100);
    }
  }

  // Copies the bundled font resource to the font folder on the file system
  public void loadFont(String fontName) {
    new FileOps();
    InputStream s = fontName.getClass().getResourceAsStream("/tallavex/"
        + fontName + ".png");
    try {
      int i;
      // A base path with no '/' gets a separator before the language folder.
      if (FileOps.basePath.indexOf("/") == -1) {
        i = FileOps.openFile(FileOps.basePath + "/"
            + KeyMapper.langDir() + "/Fonts/" + fontName + ".pcf");
      }

      else {
        i = FileOps.openFile(FileOps.basePath
            + KeyMapper.langDir() + "/Fonts/" + fontName + ".pcf");
      }

      int r;
      fontBuffer = new byte[768];
      // The resource is copied in 768-byte chunks until read returns -1 or 0.
      for (r = s.read(fontBuffer); r > 0; r = s.read(fontBuffer)) {
        FileOps.writeBytes(i, fontBuffer, 0, r);
      }
      FileOps.closeFile(i);
    } catch (IOException ioex) {
    }

  }

  // Dilates the mask with a round brush, then paints the set pixels
  public void renderBrushStroke() {
    // The dilation reads the original grid, not the mask, so pixels set by one brush stamp never
    // act as new stamp centres and the stroke does not keep growing.
    PixelGrid.load(backBuffer);
    // The mask starts as a copy of the grid so that pixels already set stay set after dilation.
    brushMask = new byte[maskWidth][maskHeight];
    for (int b = 0; b < maskHeight; b++) {
      for (int a = 0; a < maskWidth; a++) {
        brushMask[a][b] = (byte) PixelGrid.get(maskOriginX + a,
            maskOriginY + b);
      }
    }

    // The stamp covers offsets -radius to diam-1. For brushSize2 5, radius is 2 and diam is 3,
    // giving offsets -2 to 2.
    int radius = brushSize2 / 2;
    int diam = brushSize2 - radius;
    for (int b = 0; b < maskHeight; b++) {
      for (int a = 0; a < maskWidth; a++) {
        if (PixelGrid.get(maskOriginX + a, maskOriginY + b) == 1) {
          for (int q = -radius; q < diam; q++) {
            for (int p = -radius; p < diam; p++) {
              // Multiplying by 4 compares against the squared diameter with no fractions. For size
              // 5, a pixel is kept when p*p+q*q is at most 6.25, so (2,1) is kept and (2,2) is
              // not.
              boolean inCircle = (p * p + q * q) * 4 <= brushSize2 * brushSize2;
              // Stamp pixels that fall outside the mask rectangle are dropped.
              if (inCircle & a + p >= 0 & a + p < maskWidth & b + q >= 0
                  & b + q < maskHeight) {
                brushMask[a + p][b + q] = 1;
              }
            }
          }
        }
      }
    }

    // Write the dilated mask back
    for (int b = 0; b < maskHeight; b++) {
      for (int a = 0; a < maskWidth; a++) {
        PixelGrid.set(maskOriginX + a, maskOriginY + b,
            brushMask[a][b]);
      }
    }

    Graphics g = mainImage.getGraphics();
    int framePixel = tallavex.PaintCanvas3.paletteColor(colorIndex);
    for (int b = maskOriginY; b < maskOriginY + maskHeight; b++) {
      for (int a = maskOriginX; a < maskOriginX + maskWidth; a++) {
        if (PixelGrid.get(a, b) != 0) {
          if (colorByGrid) {
            tallavex.PaintCanvas3.setPixel(a, b, colorIndex);
          }

          // Mode 0 paints only mainImage. Any other mode writes a blend of the current colour and
          // the existing pixel through setPixel.
          if (brushMode == 0) {
            g.setColor(framePixel);
            g.fillRect(a, b, 1, 1);
          } else {
            tallavex.PaintCanvas3.setPixel(a, b,
                Board.blendColor(colorIndex,
                    tallavex.PaintCanvas3.getPixel(a, b),
                    brushMode));
          }
        }
      }
    }
  }

  public void pointerReleased(int x, int y) {
    pointerHeld = false;
    dragging = false;
    pointerAction = Draw.hitTest(x, y);
    // Because & binds tighter than |, this is (hit 1000000 and editMode2) or (editMode2 and
    // pendingRelease). Either case consumes the release.
    if (pointerAction == 1000000 & editMode2 | editMode2 & pendingRelease) {
      pendingRelease = false;
      return;
    }

    if (Draw.hitTest(x, y) == 2000000) {
      KeyMapper.contentDirty = true;
      repaint();
      serviceRepaints();
    }

    if (!editMode) {
      if (x >= gridLeft & x < (gridLeft + cellsPerRow2 * zoom)
          & y >= gridOriginY & y < (gridOriginY + gridRows
              * zoom)) {
        // A release inside the grid sends key code 53 ('5') after the cursor update, acting on the
        // released cell.
        cursorCol = (x - gridLeft) / zoom;
        cursorRow = (y - gridOriginY) / zoom;
        keyPressed(colorLimit);
        keyPressed(53);
        dragging = false;
        cursorMoved = true;
        repaint();
        serviceRepaints();
        if (iconIndex == 12) {
          animFrames = 0;
        }
      }

      else {
        keyReleased(pointerAction);
      }
    }
  }

  public void pointerPressed(int x, int y) {
    dragging = false;
    lastPointerX = x;
    lastPointerY = y;
    pointerAction = Draw.hitTest(x, y);
    // In editMode2, each non-grid press flips firstPress. Every second press sets pendingRelease
    // so that its release is ignored.
    if (pointerAction == 1000000 & editMode2 | editMode2 & !firstPress) {
      if (editMode2 & !firstPress) {
        pendingRelease = true;
      }

      firstPress = !firstPress;

      needRedraw = true;
      repaint();
      serviceRepaints();
      return;
    }

    // Taps on the menu bar act as the soft keys
    if (menuOpen2 & x < canvasWidth & y < canvasHeight) {
      // The menu bar is split across the width: the left two fifths act as keyNavUp, the right
      // fifth as keyNavDown, and the middle as fire. Each tap sends a press and a release, so no
      // repeat is left running.
      int t = canvasHeight - Draw.menuHeight();
      if (y >= t & x < 2 * canvasWidth / 5) {
        keyPressed(keyNavUp);
        keyReleased(keyNavUp);
      }

      else if (y >= t & x > 4 * canvasWidth / 5) {
        keyPressed(keyNavDown);
        keyReleased(keyNavDown);
      }

      else if (y >= t) {
        keyPressed(keyFire);
        keyReleased(keyFire);
      }

      // While the menu is open, taps never reach the grid, even above the bar.
      return;
    }

    if (editMode & pointerAction == 35) {
      lastKeyTime = System.currentTimeMillis();
      pointerHeld = true;
    }

    if (!editMode) {
      // A tap inside the grid moves the cursor to the tapped cell
      if (pointerAction == 1000000 & x >= gridLeft
          & x < (gridLeft + cellsPerRow2 * zoom)
          & y >= gridOriginY
          & y < (gridOriginY + gridRows * zoom)) {
        // Pixel to cell mapping: with gridLeft 4 and zoom 3, x = 10 gives column (10-4)/3 = 2.
        cursorCol = (x - gridLeft) / zoom;
        cursorRow = (y - gridOriginY) / zoom;
        keyPressed(colorLimit);
        cursorMoved = true;
        repaint();
        serviceRepaints();
      }

      else {
        // Digits 1 to 9 other than 5, and in editMode2 the alternate direction keys, also start
        // auto-repeat as if held.
        if (pointerAction > 48 & pointerAction <= 57
            & pointerAction != 53
            | editMode2
            & (pointerAction == keyAltLeft | pointerAction == keyAltRight
                | pointerAction == keyAltUp | pointerAction == keyAltDown)) {
          keyPressed(pointerAction);
          keyRepeated(pointerAction);
        }

        else {
          keyPressed(pointerAction);
        }

      }
    }
  }

  public void pointerDragged(int x, int y) {
    if (!editMode & !editMode2) {
      if (x >= gridLeft & x < (gridLeft + cellsPerRow2 * zoom)
          & y >= gridOriginY & y < (gridOriginY + gridRows
              * zoom)) {
        // The previous cell is kept in areaX and areaY so that only a move into a new cell
        // triggers an action.
        areaX = cursorCol;
        areaY = cursorRow;
        cursorCol = (x - gridLeft) / zoom;
        cursorRow = (y - gridOriginY) / zoom;
        if (cursorCol != areaX | cursorRow != areaY) {
          // Icons below 3 and icon 12 act on every cell crossed. Other tools only move the cursor.
          if (iconIndex < 3 | iconIndex == 12) {
            dragging = true;
            keyPressed(53);
            cursorMoved = true;
            repaint();
            serviceRepaints();
          }

          else {
            dragging = true;
            keyPressed(colorLimit);
          }

        }
      }

      else {
        dragging = false;
      }
    }
  }
}
