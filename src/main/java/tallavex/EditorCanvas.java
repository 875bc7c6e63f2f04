/*
 * Lets the user pick a cell size from 1 to 50 (brushSize) with keys or taps, previews it as a
 * checkerboard strip, and on confirm writes it to PaintCanvas3.zoom and recomputes the grid
 * dimensions before returning to the main screen. Holding a left or right key, or touching its
 * area, starts a Timer whose RepeatTask steps the size again, but only after paint has set
 * repeatPending, so each step waits for the previous frame. Repeat state is static and shared
 * between the canvas and the task; stopRepeat runs on release and before leaving so the timer
 * stops pressing keys.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** Full-screen screen for choosing the cell size (zoom) of the canvas grid. */
public class EditorCanvas extends Canvas implements CommandListener {
   /**
    * Candidate cell size shown on screen; keyPressed keeps it within 1..50, and it reaches
    * PaintCanvas3.zoom only on confirm.
    */
   static int brushSize;
   static int tick;
   /**
    * Set by RepeatTask so the next left or right step moves by 2; that step clears it.
    */
   static boolean doubleStep = false;
   static boolean firstPaint = true;
   Timer repeatTimer;
   RepeatTask repeatTask;
   static int repeatKey = 0;
   /**
    * Handshake flag: paint sets it after drawing and RepeatTask clears it before stepping, so the
    * timer advances at most once per painted frame.
    */
   static boolean repeatPending = false;
   static boolean repeating = false;
   /**
    * Counts timer ticks since repeating began; compared with PaintCanvas3.repeatLimit to hold back
    * fast stepping.
    */
   static int repeatCounter;

   public EditorCanvas() {
      try {
         this.setFullScreenMode(true);
      } catch (Exception e) {
         ;
      }

      try {
         this.initListener();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void initListener() throws Exception {
      this.setCommandListener(this);
   }

   public void commandAction(Command cmd, Displayable displayable) {
   }

   /**
    * Starts only once per hold: the key is applied at once, then a timer fires every 150 ms until
    * stopRepeat; further calls while repeating are ignored.
    */
   public void keyRepeated(int key) {
      if(!repeating) {
         repeatKey = key;
         repeatCounter = 0;
         keyPressed(repeatKey);
         repeating = true;
         this.repeatTimer = new Timer();
         this.repeatTask = new RepeatTask(this);
         this.repeatTimer.schedule(this.repeatTask, 150L, 150L);
      }

   }

   /**
    * Does nothing unless a repeat is running; cancelling the timer keeps RepeatTask from calling
    * keyPressed again.
    */
   public void stopRepeat() {
      if(repeating) {
         try {
            this.repeatTimer.cancel();
         } catch (Exception e) {
            ;
         }

         this.repeatTimer = null;
         repeating = false;
      }

   }

   /**
    * Any key release ends repeating, not only the key that started it.
    */
   public void keyReleased(int key) {
      this.stopRepeat();
   }

   public void pointerReleased(int x, int y) {
      this.keyReleased(Draw.keyAt(x, y));
      // 2000000 is the key code keyAt returns for this area; it forces a background-only repaint
      // through KeyMapper.repaintRequested.
      if(Draw.keyAt(x, y) == 2000000) {
         KeyMapper.repaintRequested = true;
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * A tap is handled twice: first as the key Draw.keyAt maps it to, then by screen area. The
    * bottom strip of one line height acts as soft keys: on a 240-wide canvas x < 96 sends keyNavUp
    * (leave), x > 192 keyNavDown and the middle keyFire (both confirm). Above that strip the right
    * half (x > 120) increases the size and the left half decreases it.
    */
   public void pointerPressed(int x, int y) {
      int key = Draw.keyAt(x, y);
      // The left and right keys start a timed repeat, and keyRepeated also applies the first step.
      if((key == PaintCanvas3.keyAltLeft | key == PaintCanvas3.keyAltRight)) {
         this.keyRepeated(key);
      } else {
         this.keyPressed(key);
      }

      if((x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight)) {
         int softKeyTop = PaintCanvas3.canvasHeight - Draw.lineHeight();
         if((y >= softKeyTop & x < 2 * PaintCanvas3.canvasWidth / 5)) {
            this.keyPressed(PaintCanvas3.keyNavUp);
            this.keyReleased(PaintCanvas3.keyNavUp);
         } else if((y >= softKeyTop & x > 4 * PaintCanvas3.canvasWidth / 5)) {
            this.keyPressed(PaintCanvas3.keyNavDown);
            this.keyReleased(PaintCanvas3.keyNavDown);
         } else if(y >= softKeyTop) {
            this.keyPressed(PaintCanvas3.keyFire);
            this.keyReleased(PaintCanvas3.keyFire);
         }
      }

      if((x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight - Draw.lineHeight())) {
         if(x > PaintCanvas3.canvasWidth / 2) {
            this.keyPressed(PaintCanvas3.keyAltRight);
            this.keyReleased(PaintCanvas3.keyAltRight);
         } else {
            this.keyPressed(PaintCanvas3.keyAltLeft);
            this.keyReleased(PaintCanvas3.keyAltLeft);
         }
      }

   }

   public void keyPressed(int key) {
      // Digit keys 1–9 set the size directly: KEY_NUM0 equals '0', so KEY_NUM5 - '0' is 5; 0 is
      // excluded to keep the size at least 1.
      if((key > Canvas.KEY_NUM0 & key <= Canvas.KEY_NUM9)) {
         brushSize = (key - '0');
         this.repaint();
         this.serviceRepaints();
      }

      if(key == PaintCanvas3.keyAltRight) {
         if(doubleStep) {
            doubleStep = false;
            ++brushSize;
            ++brushSize;
         } else {
            ++brushSize;
         }

         // Wraps past 50 back to 1; with doubleStep, 49 becomes 51 and then wraps to 1.
         if(brushSize > 50) {
            brushSize = 1;
         }

         this.repaint();
         this.serviceRepaints();
      }

      if(key == PaintCanvas3.keyAltLeft) {
         if(doubleStep) {
            doubleStep = false;
            --brushSize;
            --brushSize;
         } else {
            --brushSize;
         }

         // Wraps below 1 to 50, so 1 minus a double step (-1) also becomes 50.
         if(brushSize < 1) {
            brushSize = 50;
         }

         this.repaint();
         this.serviceRepaints();
      }

      // Confirm applies the size as zoom and recomputes how many cells fit. Outside compact mode 8
      // pixels of width and two text lines plus 12 pixels of height are reserved, e.g. width 240
      // at zoom 4 gives (240 - 8) / 4 = 58 cells; compact mode reserves 8 pixels and one line when
      // the hint shows, and nothing otherwise.
      if((key == PaintCanvas3.keyNavDown | key == PaintCanvas3.keyFire)) {
         PaintCanvas3.zoom = brushSize;
         if(!PaintCanvas3.compactMode) {
            PaintCanvas3.cellsPerRow = (PaintCanvas3.canvasWidth - 8) / PaintCanvas3.zoom;
            PaintCanvas3.cellsPerRow2 = (PaintCanvas3.canvasWidth - 8) / PaintCanvas3.zoom;
            PaintCanvas3.cellsPerCol = (PaintCanvas3.canvasHeight - Draw.lineHeight() * 2 - 12) / PaintCanvas3.zoom;
            PaintCanvas3.gridRows = (PaintCanvas3.canvasHeight - Draw.lineHeight() * 2 - 12) / PaintCanvas3.zoom;
         } else if(PaintCanvas3.hintVisible) {
            PaintCanvas3.cellsPerRow = (PaintCanvas3.canvasWidth - 8) / PaintCanvas3.zoom;
            PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
            PaintCanvas3.cellsPerCol = (PaintCanvas3.canvasHeight - 8 - Draw.lineHeight()) / PaintCanvas3.zoom;
            PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
         } else {
            PaintCanvas3.cellsPerRow = PaintCanvas3.canvasWidth / PaintCanvas3.zoom;
            PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
            PaintCanvas3.cellsPerCol = PaintCanvas3.canvasHeight / PaintCanvas3.zoom;
            PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
         }

         CanvasHelper.clampView();
         PaintCanvas3.needRedraw = true;
         // Stopped before leaving so the timer cannot keep pressing keys on this screen once it is
         // hidden.
         this.stopRepeat();
         PaintCanvas3.showScreen(TallaVex.screenController);
      } else if((key == PaintCanvas3.keyNavUp | key == PaintCanvas3.keyCancel)) {
         PaintCanvas3.needRedraw = true;
         this.stopRepeat();
         PaintCanvas3.showScreen(TallaVex.screenController);
      }

   }

   protected void paint(Graphics g) {
      int phase;
      // Background-only pass requested by pointerReleased; it skips the rest and does not set
      // repeatPending.
      if(KeyMapper.repaintRequested) {
         KeyMapper.repaintRequested = false;
         Draw.drawBackground(g);
      } else {
         // The first full paint stops any repeat still running from an earlier visit.
         if(firstPaint) {
            firstPaint = false;
            this.stopRepeat();
         }

         if((PaintCanvas3.prevWidth != this.getWidth() | PaintCanvas3.prevHeight != this.getHeight())) {
            CanvasHelper.resize(this.getWidth(), this.getHeight());
         }

         Draw.drawBackground(g);
         Draw.drawTitle(g, StringTable.getString(552), PaintCanvas3.canvasImage);
         phase = 0;

         // checkerboard strip previewing the current cell size
         for(int col = 0; col < PaintCanvas3.canvasWidth; col += brushSize) {
            // phase alternates 1, 0, 1, ... per column, so the black and white squares swap
            // between the row just above and the row just below the middle line, giving a two-row
            // checkerboard with cells brushSize wide.
            phase = Math.abs(phase - 1);
            g.setColor(0, 0, 0);
            g.fillRect(col, PaintCanvas3.canvasHeight / 2 - brushSize * phase, brushSize, brushSize);
            g.setColor(255, 255, 255);
            g.fillRect(col, PaintCanvas3.canvasHeight / 2 - brushSize + brushSize * phase, brushSize, brushSize);
         }

         // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the arrow icons in the corners
         // just above the soft-key line.
         g.drawImage(ImportMenuCanvas.leftIcon, 5, PaintCanvas3.canvasHeight - Draw.lineHeight() - 2, 36);
         g.drawImage(ImportMenuCanvas.rightIcon, PaintCanvas3.canvasWidth - 5, PaintCanvas3.canvasHeight - Draw.lineHeight() - 2, 40);
         Draw.drawBoxedText(g, "x" + Integer.toString(brushSize), PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight - Draw.lineHeight() - 2, 33, 48, 111, 160, 96, 222, 255);
         Draw.drawSoftKeys(g, StringTable.getString(14), true, StringTable.getString(15), true);
         // Lets RepeatTask take its next step now that this frame is drawn.
         repeatPending = true;
      }

   }

   /**
    * Runs on the Timer thread every 150 ms. With holdEnabled, the first repeatLimit - 1 ticks only
    * re-arm repeatPending as a pause; after that, or at once when holdEnabled is off, each tick
    * presses the key with doubleStep so the size moves by 2. Example: repeatLimit 4 means ticks
    * 1–3 wait and tick 4 steps.
    */
   static class RepeatTask extends TimerTask {
      private final EditorCanvas editor;

      RepeatTask(EditorCanvas c) {
         this.editor = c;
      }

      public void run() {
         if(EditorCanvas.repeatPending) {
            EditorCanvas.repeatPending = false;
            ++EditorCanvas.repeatCounter;
            if((PaintCanvas3.holdEnabled & EditorCanvas.repeatCounter > 0 & EditorCanvas.repeatCounter < PaintCanvas3.repeatLimit)) {
               EditorCanvas.repeatPending = true;
            } else {
               EditorCanvas.doubleStep = true;
               this.editor.keyPressed(EditorCanvas.repeatKey);
            }

         }
      }
   }
}
