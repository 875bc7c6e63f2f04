/*
 * Full-screen canvas for setting three levels from 0 to 100, labelled R, G and B, by keys, taps or
 * drags, and then returning to the screen controller. Taps, drags and key events all end in
 * keyPressed or in direct writes to levels[selectedChannel], each followed by a synchronous
 * repaint. Holding a key starts a Timer whose ColorRepeatTask re-sends repeatKey every 150 ms, but
 * only after paint has set painted, so repeats cannot run ahead of drawing. All state is static,
 * so levels, mode and the selected row carry over to the next instance.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ColorPickerCanvas2 extends Canvas implements CommandListener{
  /**
   * Levels indexed by selectedChannel (0 R, 1 G, 2 B). Stepping and touch writes are clamped to
   * 0..100, and digit keys give 0..90.
   */
  static int[] levels = {50, 50, 50};
  /**
   * Set true only by ColorRepeatTask just before a repeated keyPressed, and cleared at the end of
   * keyPressed, so a repeated press steps by 10 and any other press steps by 2.
   */
  static boolean fineStep = false;
  static boolean firstPaint = true;
  static int selectedChannel = 0;
  /**
   * Values 1 and 2 choose the title string and the pending command left on confirm. Any other
   * value gives an empty title and sets no command.
   */
  static int mode;
  static int step = 2;
  Timer timer;
  ColorRepeatTask repeatTask;
  static int repeatKey = 0;
  /**
   * Set at the end of a full paint and consumed by ColorRepeatTask.run, which does nothing on a
   * tick while it is false.
   */
  static boolean painted = false;
  static boolean repeating = false;
  /**
   * Counts repeat ticks since keyRepeated. While holdEnabled is set, ticks 1 to repeatLimit-1 only
   * wait, which delays the start of auto-repeat.
   */
  static int holdTicks;

  public ColorPickerCanvas2() {
    try {
      // An exception here is swallowed and the canvas stays in normal mode.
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
   * Starts auto-repeat once per hold. The guard ignores further repeat events until stopRepeat
   * clears repeating. The key is applied once at once, and the timer then re-sends it every 150 ms
   * after a first 150 ms delay. pointerPressed also calls this for touch arrows.
   */
  public void keyRepeated(int key) {
    if (!repeating) {
      repeatKey = key;
      holdTicks = 0;
      keyPressed(repeatKey);
      repeating = true;
      timer = new Timer();
      repeatTask = new ColorRepeatTask(this);
      timer.schedule(repeatTask, 150L, 150L);
    }
  }

  /**
   * Does nothing when no repeat is running, so keyReleased, the leave and confirm keys, and the
   * first paint can all call it.
   */
  public void stopRepeat() {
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
    // Ends any repeat started by touch. When keyAt returns 2000000 at the release point, the next
    // paint draws only the background.
    keyReleased(Draw.keyAt(x, y));
    if (Draw.keyAt(x, y) == 2000000) {
      KeyMapper.repaintRequested = true;
      repaint();
      serviceRepaints();
    }
  }

  public void pointerDragged(int x, int y) {
    // Drags above the soft-key bar set the level of the row under the finger. A y above the R row
    // or below the B row falls through to channel 0.
    if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight - Draw.lineHeight()) {
      // Each row is one lineHeight tall, and the three are centred on canvasHeight/2. For example,
      // height 200 and lineHeight 20 give R at 70..89, G at 90..109 and B at 110..129.
      int topRowTopLimit = PaintCanvas3.canvasHeight / 2 - 3 * Draw.lineHeight() / 2;
      int topRowBottomLimit = PaintCanvas3.canvasHeight / 2 - Draw.lineHeight() / 2;
      int middleRowBottomLimit = PaintCanvas3.canvasHeight / 2 + Draw.lineHeight() / 2;
      int bottomRowBottomLimit = PaintCanvas3.canvasHeight / 2 + 3 * Draw.lineHeight() / 2;
      int channelIndex = 0;

      if (y >= topRowTopLimit & y < topRowBottomLimit) {
        channelIndex = 0;
      }

      if (y >= topRowBottomLimit & y < middleRowBottomLimit) {
        channelIndex = 1;
      }

      if (y >= middleRowBottomLimit & y < bottomRowBottomLimit) {
        channelIndex = 2;
      }
      selectedChannel = channelIndex;
      try {
        // Maps x linearly onto 0..100, from the bar's left edge (7 plus the width of "G:") to its
        // right edge (canvasWidth - 5). With width 240 and a 13-pixel label, the left edge is 20
        // and the span is 215, so x 127 gives 107*100/215 = 49. If the span is zero, the
        // ArithmeticException is caught and the level stays as it was.
        levels[selectedChannel] = (x - (7 + Draw.textWidth("G:"))) * 100 / (PaintCanvas3.canvasWidth - 5 - (7 + Draw.textWidth("G:")));
      } catch (Exception e) {
      }
      if (levels[selectedChannel] < 0) {
        levels[selectedChannel] = 0;}
      if (levels[selectedChannel] > 100) {
        levels[selectedChannel] = 100;}
      repaint(); serviceRepaints();
    }

  }

  public void pointerPressed(int x, int y) {
    int tk = Draw.keyAt(x, y);
    // Arrow, star and pound keys found at the touch point go through keyRepeated, so holding a
    // finger repeats like a held key. Any other key is pressed once.
    if ((tk == PaintCanvas3.keyAltLeft) | (tk == PaintCanvas3.keyAltRight)) {
      keyRepeated(tk);
    } else if ((tk == PaintCanvas3.keyAltUp) | (tk == PaintCanvas3.keyAltDown)) {
      keyRepeated(tk);
    } else if ((tk == Canvas.KEY_STAR) | (tk == Canvas.KEY_POUND)) {
      keyRepeated(tk);
    } else {
      keyPressed(tk);
    }

    if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
      // bottom bar: left part, right part, middle
      int bottomTopLimit = PaintCanvas3.canvasHeight - Draw.lineHeight();

      // A tap in the bottom bar acts as a soft key, pressed and released at once. The left two
      // fifths send keyNavUp (leave without a command), the right fifth sends keyNavDown and the
      // middle sends keyFire; both of those confirm.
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

    boolean aX = x < PaintCanvas3.canvasWidth;
    boolean aY = y < PaintCanvas3.canvasHeight - Draw.lineHeight();

    // Uses the same row hit-test and level mapping as pointerDragged, so a tap jumps the row's
    // level to the touched position.
    if (aX & aY) {
      int topRowTopLimit = PaintCanvas3.canvasHeight / 2 - 3 * Draw.lineHeight() / 2;
      int topRowBottomLimit = PaintCanvas3.canvasHeight / 2 - Draw.lineHeight() / 2;
      int middleRowBottomLimit = PaintCanvas3.canvasHeight / 2 + Draw.lineHeight() / 2;
      int bottomRowBottomLimit = PaintCanvas3.canvasHeight / 2 + 3 * Draw.lineHeight() / 2;
      int channelIndex = 0;
      if (y >= topRowTopLimit & y < topRowBottomLimit) {
        channelIndex = 0;
      }
      if (y >= topRowBottomLimit & y < middleRowBottomLimit) {
        channelIndex = 1;
      }
      if (y >= middleRowBottomLimit & y < bottomRowBottomLimit) {
        channelIndex = 2;
      }

      selectedChannel = channelIndex;
      try {
        levels[selectedChannel] = (x - (7 + Draw.textWidth("G:"))) * 100 / (PaintCanvas3.canvasWidth - 5 - (7 + Draw.textWidth("G:")));
      } catch (Exception e) {
      }
      if (levels[selectedChannel] < 0) {
        levels[selectedChannel] = 0;
      }
      if (levels[selectedChannel] > 100) {
        levels[selectedChannel] = 100;
      }
      repaint();
      serviceRepaints();
    }
  }

  public void keyPressed(int key) {
    if (fineStep) {
      step = 10;
    } else {
      step = 2;
    }
    // Star and pound act as left and right, so keypads without arrow keys can still change the
    // level.
    if (key == PaintCanvas3.keyAltLeft | key == Canvas.KEY_STAR) {
      levels[selectedChannel] -= step;
      if (levels[selectedChannel] < 0) {
        levels[selectedChannel] = 0;
      }
      repaint();
      serviceRepaints();
    }
    if (key == PaintCanvas3.keyAltRight | key == Canvas.KEY_POUND) {
      levels[selectedChannel] += step;
      if (levels[selectedChannel] > 100) {
        levels[selectedChannel] = 100;
      }
      repaint();
      serviceRepaints();
    }
    if (key == PaintCanvas3.keyAltUp) {
      // Up and down wrap around the three rows: up from 0 gives 2, and down from 2 gives 0.
      selectedChannel--;
      if (selectedChannel < 0) {
        selectedChannel = 2;
      }
      repaint();
      serviceRepaints();
    }
    if (key == PaintCanvas3.keyAltDown) {
      selectedChannel++;
      if (selectedChannel > 2) {
        selectedChannel = 0;
      }
      repaint();
      serviceRepaints();
    }
    // Leaving flags the main canvas for redraw and cancels the repeat timer before switching
    // displays, so no task keeps sending keys to a hidden screen.
    if (key == PaintCanvas3.keyNavUp | key == PaintCanvas3.keyCancel) {
      PaintCanvas3.needRedraw = true;
      stopRepeat();
      TallaVex.display.setCurrent(TallaVex.screenController);
    }
    if (key == PaintCanvas3.keyNavDown | key == PaintCanvas3.keyFire) {
      PaintCanvas3.needRedraw = true;
      // Confirm leaves a command string chosen by mode in PaintCanvas3.pendingCommand before
      // returning. The levels stay in the static array.
      if (mode == 1) {
        PaintCanvas3.pendingCommand = "\u0426\u0432\u0435\u04422";
      }
      if (mode == 2) {
        PaintCanvas3.pendingCommand = "\u0426\u0432\u0435\u0442\u043d\u043e\u0441\u0442\u044c2";
      }
      stopRepeat();
      TallaVex.display.setCurrent(TallaVex.screenController);
    }
    if (key >= Canvas.KEY_NUM0 & key <= Canvas.KEY_NUM9) {
      // Digits set the level in tens: KEY_NUM7 gives 70. So 100 can only be reached by stepping or
      // by touch.
      levels[selectedChannel] = (key - Canvas.KEY_NUM0) * 10;
      repaint();
      serviceRepaints();
    }
    // Cleared after each key, so the next ordinary press steps by 2 again.
    fineStep = false;
  }

  protected void paint(Graphics g) {
    // A pending repaintRequested makes this pass draw only the background and return, without
    // setting painted.
    if (KeyMapper.repaintRequested) {
      KeyMapper.repaintRequested = false;
      Draw.drawBackground(g);
      return;
    }
    // The first paint after firstPaint is set cancels any repeat left running from an earlier
    // visit, since the timer flags are static.
    if (firstPaint) {
      firstPaint = false;
      stopRepeat();
    }
    // A change in canvas size recomputes the shared layout before anything is drawn.
    if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
      CanvasHelper.resize(getWidth(), getHeight());
    }
    Draw.drawBackground(g);
    String label = "";
    if (mode == 1) {
      label = StringTable.getString(53);
    }
    if (mode == 2) {
      label = StringTable.getString(458);
    }
    Draw.drawTitle(g, label, PaintCanvas3.canvasImage);
    g.drawImage(ImportMenuCanvas.icons[3], 5, Draw.lineHeight() + 6, 20);
    // The selected row's label is drawn black and the other two in mid grey.
    int rColor = 127;
    int gColor = 127;
    int bColor = 127;

    if (selectedChannel == 0) {
      rColor = 0;
    }
    if (selectedChannel == 1) {
      gColor = 0;
    }
    if (selectedChannel == 2) {
      bColor = 0;
    }
    Draw.drawText(g, "R:", 5, PaintCanvas3.canvasHeight / 2 - 3 * Draw.lineHeight() / 2, 20, rColor, rColor, rColor, true);
    Draw.drawText(g, "G:", 5, PaintCanvas3.canvasHeight / 2 - Draw.lineHeight() / 2, 20, gColor, gColor, gColor, true);
    Draw.drawText(g, "B:", 5, PaintCanvas3.canvasHeight / 2 + Draw.lineHeight() / 2, 20, bColor, bColor, bColor, true);
    // Each bar gets 50 and half its level, so level 75 is passed as 37 of 50.
    Draw.drawBar(g, 7 + Draw.textWidth("G:"), PaintCanvas3.canvasHeight / 2 - 3 * Draw.lineHeight() / 2, PaintCanvas3.canvasWidth - 5, PaintCanvas3.canvasHeight / 2 - Draw.lineHeight() / 2, 50, levels[0] / 2);
    Draw.drawBar(g, 7 + Draw.textWidth("G:"), PaintCanvas3.canvasHeight / 2 - Draw.lineHeight() / 2, PaintCanvas3.canvasWidth - 5, PaintCanvas3.canvasHeight / 2 + Draw.lineHeight() / 2, 50, levels[1] / 2);
    Draw.drawBar(g, 7 + Draw.textWidth("G:"), PaintCanvas3.canvasHeight / 2 + Draw.lineHeight() / 2, PaintCanvas3.canvasWidth - 5, PaintCanvas3.canvasHeight / 2 + 3 * Draw.lineHeight() / 2, 50, levels[2] / 2);
    Draw.drawSoftKeys(g, StringTable.getString(14), true, StringTable.getString(15), true);
    // Tells ColorRepeatTask that the frame for the last step is on screen.
    painted = true;
  }

  /**
   * Timer task that sends repeatKey again at most once per completed paint, using the shared
   * static flags.
   */
  static class ColorRepeatTask extends TimerTask {
    private final ColorPickerCanvas2 canvas;
    ColorRepeatTask(ColorPickerCanvas2 canvas) {
      this.canvas = canvas;
    }

    public void run() {

      if (painted) {
        painted = false;
        holdTicks++;
        // With holdEnabled and repeatLimit 5, ticks 1 to 4 restore painted and send nothing, and
        // tick 5 is the first repeat. That adds 600 ms at 150 ms per tick.
        if (PaintCanvas3.holdEnabled & holdTicks > 0 & holdTicks < PaintCanvas3.repeatLimit) {
          painted = true;
          return;
        }
        // Makes this repeated press step by 10.
        fineStep = true;
        canvas.keyPressed(repeatKey);
      }

    }
  }


}
