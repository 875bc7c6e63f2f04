/*
 * Full-screen viewer that moves an overlay image over a background image with the digit keys. It
 * scrolls the background when the overlay reaches a visible edge, and on confirm it leaves a paste
 * command for the screen controller. Keys and taps end in keyPressed, which shifts viewX and viewY
 * by a step that grows while a key is held. paint then clamps the overlay's leading corner into
 * view, moves scrollX and scrollY to follow, and works viewX and viewY back from it. Setting
 * needsLayout makes the next paint reload the position and sizes from PaintCanvas3. Auto-repeat
 * runs on a 100 ms Timer gated by painted.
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

public class ImageCanvas extends Canvas implements CommandListener{
  static int KEY_ALT_1 = -26;
  static int KEY_ALT_2 = -59;
  static int KEY_ALT_3 = -60;
  static int KEY_ALT_4 = -61;
  static int KEY_ALT_5 = -62;
  /**
   * Toggled by star. When false, paint draws the background without the overlay.
   */
  static boolean showOverlay = true;
  static boolean needsLayout = true;
  /**
   * Direction of the last move on each axis. paint uses it to choose which edge of the overlay is
   * the leading one.
   */
  static boolean facingRight = true;
  static boolean facingDown = true;
  static boolean paused = false;
  static int step;
  static int frameCount = 0;
  static boolean showInfo = true;
  static Image image;
  static Image overlayImage;
  /**
   * Overlay top-left in screen coordinates. viewX + scrollX is its position within the image.
   */
  static int viewX;
  static int viewY;
  static int colorIndex;
  static int lastKey;
  /**
   * How far the background image is scrolled. paint draws it at (-scrollX, -scrollY).
   */
  static int scrollX;
  static int scrollY;
  static int imageWidth;
  static int imageHeight;
  static int viewWidth;
  static int viewHeight;
  /**
   * Values 0, 1 and 2 choose which paste command confirm leaves. Any other value leaves none.
   */
  static int pasteMode;
  /**
   * The image size capped at the canvas size, computed at layout time.
   */
  static int visibleHeight;
  static int visibleWidth;
  /**
   * The overlay's leading corner in screen coordinates. It is worked out and clamped on each
   * paint.
   */
  static int drawX;
  static int drawY;
  Timer timer;
  KeyRepeatTask repeatTask;
  static int repeatKey = 0;
  static boolean painted = false;
  static boolean repeating = false;
  static int holdTicks;

  public ImageCanvas() {
    try {
      setFullScreenMode(true);
    } catch (Exception e) {
    }
    try {
      initListeners();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initListeners() throws Exception {
    setCommandListener(this);
  }

  public void commandAction(Command cmd, Displayable dis) {
  }

  /**
   * repeating is set before the first keyPressed so the step formula applies at once: holdTicks 0
   * minus repeatLimit clamps to step 1. The timer is scheduled only if that press did not already
   * call stopRepeat, since leave and confirm clear repeating.
   */
  public void keyRepeated(int key) {
    if (!repeating) {
      repeatKey = key;
      repeating = true;
      timer = new Timer();
      repeatTask = new KeyRepeatTask(this);
      holdTicks = 0;
      keyPressed(repeatKey);
      if (repeating) {
        timer.schedule(repeatTask, 100L, 100L);
      }
    }
  }

  public void stopRepeat() {
    // Cleared on every call, even when no repeat is active.
    paused = false;
    if (repeating) {
      try {
        timer.cancel();
      } catch (Exception e) {
      }
      timer = null;
      repeating = false;
    }
  }

  public void keyReleased(int key) {
    stopRepeat();
  }

  public void pointerReleased(int x, int y) {
    keyReleased(Draw.keyAt(x, y));
    if (Draw.keyAt(x, y) == 2000000) {
      KeyMapper.repaintRequested = true;
      repaint();
      serviceRepaints();

    }

  }

  public void pointerPressed(int x, int y) {
    int tk = Draw.keyAt(x, y);
    // Touching digits 1-4 or 6-9 starts auto-repeat. The bounds leave out KEY_NUM0 and KEY_NUM5,
    // so those and any other key get a single press.
    if (tk > Canvas.KEY_NUM0 & tk <= Canvas.KEY_NUM9 & tk != Canvas.KEY_NUM5) {
      keyRepeated(tk);
    } else {
      keyPressed(tk);
    }

    if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
      // bottom bar: left part, right part, middle
      int bottomTopLimit = PaintCanvas3.canvasHeight - Draw.lineHeight();
      // Bottom-bar taps send keyNavUp for the left two fifths, keyNavDown for the right fifth and
      // keyFire for the middle, each pressed and released at once.
      if (y >= bottomTopLimit & x < 2 * PaintCanvas3.canvasWidth / 5) {
        keyPressed(PaintCanvas3.keyNavUp);
        keyReleased(PaintCanvas3.keyNavUp);
      } else {
        if (y >= bottomTopLimit & x > 4 * PaintCanvas3.canvasWidth / 5) {
          keyPressed(PaintCanvas3.keyNavDown);
          keyReleased(PaintCanvas3.keyNavDown);
        } else if (y >= bottomTopLimit) {
          keyPressed(PaintCanvas3.keyFire);
          keyReleased(PaintCanvas3.keyFire);

        }
      }
    }

  }

  public void keyPressed(int key) {
    if (repeating) {
      // While repeating, step = (holdTicks - repeatLimit)/3 + 1, clamped to 1..20. With
      // repeatLimit 5 and holdTicks 14 that gives 9/3 + 1 = 4 pixels per tick. Hitting the cap
      // resets holdTicks to 60, so the counter stays bounded.
      step = (holdTicks - PaintCanvas3.repeatLimit) / 3 + 1;
      if (step < 1) {
        step = 1;
      }
      if (step > 20) {
        step = 20;
        holdTicks = 60;
      }
    } else {
      step = 1;
    }

    // Digits move the overlay like a keypad: 1, 3, 7 and 9 go diagonally, 2 and 8 vertically, and
    // 4 and 6 horizontally. They also record the direction. Nothing is bounded here, because paint
    // does the clamping.
    if (key == Canvas.KEY_NUM1) {
      viewX -= step;
      viewY -= step;
      facingRight = false;
      facingDown = false;
      repaint();
      serviceRepaints();
    }
    if (key == Canvas.KEY_NUM2) {
      viewY -= step;
      facingDown = false;
      repaint();
      serviceRepaints();
    }
    if (key == Canvas.KEY_NUM3) {
      viewX += step;
      viewY -= step;
      facingRight = true;
      facingDown = false;
      repaint();
      serviceRepaints();
    }
    if (key == Canvas.KEY_NUM4) {
      viewX -= step;
      facingRight = false;
      repaint();
      serviceRepaints();
    }
    if (key == Canvas.KEY_NUM6) {
      viewX += step;
      facingRight = true;
      repaint();
      serviceRepaints();
    }
    if (key == Canvas.KEY_NUM7) {
      viewX -= step;
      viewY += step;
      facingRight = false;
      facingDown = true;
      repaint();
      serviceRepaints();
    }
    if (key == Canvas.KEY_NUM8) {
      viewY += step;
      facingDown = true;
      repaint();
      serviceRepaints();
    }
    if (key == Canvas.KEY_NUM9) {
      viewX += step;
      viewY += step;
      facingDown = true;
      facingRight = true;
      repaint();
      serviceRepaints();
    }
    if (key == Canvas.KEY_STAR) {
      showOverlay = !showOverlay;
      repaint();
      serviceRepaints();
    }
    if (key == PaintCanvas3.keyToggleStroke) {
      showInfo = !showInfo;
      repaint();
      serviceRepaints();
    }
    if (key == PaintCanvas3.keyNavUp) {
      // keyReleased only calls stopRepeat, so this cancels the timer before the screen is left.
      keyReleased(2000000);
      PaintCanvas3.needRedraw = true;
      TallaVex.display.setCurrent(TallaVex.screenController);
    }
    if (key == PaintCanvas3.keyNavDown) {
      keyReleased(2000000);
      // pasteMode chooses which command string confirm leaves in PaintCanvas3.pendingCommand.
      if (pasteMode == 0) {
        PaintCanvas3.pendingCommand = "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c2";
      }
      if (pasteMode == 2) {
        PaintCanvas3.pendingCommand = "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c3";
      }
      if (pasteMode == 1) {
        PaintCanvas3.pendingCommand = "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c4";
      }
      PaintCanvas3.needRedraw = true;
      TallaVex.display.setCurrent(TallaVex.screenController);
    }
  }

  protected void paint(Graphics g) {

    // A pending repaintRequested makes this pass draw only the background and return, without
    // setting painted.
    if (KeyMapper.repaintRequested) {
      KeyMapper.repaintRequested = false;
      Draw.drawBackground(g);
      return;
    }
    // A change in size forces the full relayout below.
    if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
      CanvasHelper.resize(getWidth(), getHeight());
      needsLayout = true;
    }
    // Relayout puts the overlay back at maskOriginX/maskOriginY and scroll back to 0. imageWidth
    // and imageHeight come from colCount and gridCols, and viewWidth and viewHeight from clipW and
    // clipH.
    if (needsLayout) {
      needsLayout = false;
      stopRepeat();
      showInfo = true;
      viewX = PaintCanvas3.maskOriginX;
      viewY = PaintCanvas3.maskOriginY;
      scrollX = 0;
      scrollY = 0;
      imageWidth = PaintCanvas3.colCount;
      imageHeight = PaintCanvas3.gridCols;
      viewWidth = PaintCanvas3.clipW;
      viewHeight = PaintCanvas3.clipH;
      showOverlay = true;
      // The smaller of image width and canvas width: colCount 300 on a 240-pixel canvas gives 240,
      // and colCount 100 gives 100.
      if (PaintCanvas3.colCount < PaintCanvas3.canvasWidth + 1) {
        visibleWidth = PaintCanvas3.colCount;
      } else {
        visibleWidth = PaintCanvas3.canvasWidth;
      }
      if (PaintCanvas3.gridCols < PaintCanvas3.canvasHeight + 1) {
        visibleHeight = PaintCanvas3.gridCols;
      } else {
        visibleHeight = PaintCanvas3.canvasHeight;
      }
    }
    // The leading corner is the overlay's left or top edge when moving left or up. When moving
    // right or down it is the far edge, for example viewX + viewWidth - 1.
    if (!facingRight) {
      drawX = viewX;
    } else {
      drawX = viewX + viewWidth - 1;
    }
    if (!facingDown) {
      drawY = viewY;
    } else {
      drawY = viewY + viewHeight - 1;
    }
    // If the corner is off the left and the background can scroll that far, scroll it and pin the
    // corner at 0: scrollX 10 and drawX -3 give scrollX 7 and drawX 0. Otherwise the overlay may
    // go off-screen until only its last column remains, at drawX = 1 - viewWidth.
    if (drawX < 0) {
      if (scrollX + drawX < 0) {
        if (scrollX + drawX < 0 - viewWidth + 1) {
          scrollX = 0;
          drawX = 0 - viewWidth + 1;

        }
      } else {
        scrollX += drawX;
        drawX = 0;
      }
    }

    // On the right, while still inside the image, scroll so the corner sits at visibleWidth - 1.
    // With visibleWidth 240, scrollX 0, drawX 242 and imageWidth 300, that gives scrollX 3 and
    // drawX 239. Past the image end, the overlay may run out by up to viewWidth - 1 pixels.
    if (drawX > visibleWidth - 1) {
      if (drawX + scrollX > imageWidth - 1) {
        if (drawX + scrollX > imageWidth + viewWidth - 2) {
          scrollX = imageWidth - visibleWidth;
          drawX = visibleWidth + viewWidth - 2;

        }
      } else {
        scrollX = scrollX + drawX - (visibleWidth - 1);
        drawX = visibleWidth - 1;

      }
    }
    // The vertical limits mirror the horizontal ones, using scrollY, viewHeight and visibleHeight.
    if (drawY < 0) {
      if (scrollY + drawY < 0) {
        if (scrollY + drawY < 0 - viewHeight + 1) {

          scrollY = 0;
          drawY = 0 - viewHeight + 1;

        }
      } else {

        scrollY += drawY;
        drawY = 0;

      }
    }
    if (drawY > visibleHeight - 1) {
      if (drawY + scrollY > imageHeight - 1) {
        if (drawY + scrollY > imageHeight + viewHeight - 2) {

          scrollY = imageHeight - visibleHeight;
          drawY = visibleHeight + viewHeight - 2;

        }
      } else {

        scrollY = scrollY + drawY - (visibleHeight - 1);
        drawY = visibleHeight - 1;

      }
    }
    // Turns the clamped leading corner back into the overlay's top-left.
    if (!facingRight) {
      viewX = drawX;
    } else {
      viewX = drawX - viewWidth + 1;
    }
    if (!facingDown) {
      viewY = drawY;
    } else {
      viewY = drawY - viewHeight + 1;
    }

    g.setColor(196, 196, 196);
    g.fillRect(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
    // Clips to the image size so the scrolled background and the overlay are cut at the image
    // edge. The full-canvas clip is restored below for the info text.
    g.clipRect(0, 0, imageWidth, imageHeight);
    g.drawImage(image, 0 - scrollX, 0 - scrollY, 20);
    if (showOverlay) {
      g.drawImage(overlayImage, viewX, viewY, 20);

    }
    CanvasHelper.drawGuides(g, 0, 0, imageWidth, imageHeight, scrollX, scrollY, 1);
    g.setClip(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
    if (showInfo) {
      Draw.drawSoftKeys(g, StringTable.getString(190), true, StringTable.getString(15), true);
      Draw.drawText(g, StringTable.getString(191), PaintCanvas3.canvasWidth / 2, 2, 17, 0, 0, 0, true);
      // Adding the scroll offset shows the overlay's position within the image rather than on the
      // screen.
      Draw.drawText(g, StringTable.getString(192) + Integer.toString(viewX + scrollX), PaintCanvas3.canvasWidth - 4, 20, 24, 0, 0, 0, true);
      Draw.drawText(g, StringTable.getString(193) + Integer.toString(viewY + scrollY), PaintCanvas3.canvasWidth - 4, 20 + PaintCanvas3.textHeight, 24, 0, 0, 0, true);

    }
    Draw.drawBackground(g);
    painted = true;
  }
  static class KeyRepeatTask extends TimerTask {
    private final ImageCanvas canvas;
    KeyRepeatTask(ImageCanvas canvas) {
      this.canvas = canvas;
    }

    /**
     * Gated on painted, so the overlay moves at most once per frame. With holdEnabled, ticks below
     * repeatLimit only wait, and later ticks feed the growing step in keyPressed.
     */
    public void run() {
      if (painted) {
        painted = false;
        holdTicks++;
        boolean fr1 = PaintCanvas3.holdEnabled;
        boolean fr2 = holdTicks > 0;
        boolean fr3 = holdTicks < PaintCanvas3.repeatLimit;
        if (fr1 & fr2 & fr3) {
          painted = true;
          return;
        }
        canvas.keyPressed(repeatKey);

      }

    }
  }
}
