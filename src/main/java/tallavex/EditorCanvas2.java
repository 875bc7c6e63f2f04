/*
 * Full-screen canvas that moves a one-pixel cursor over PaintCanvas3.mainImage. keyPressed changes
 * offsetX/offsetY, and paint then folds any overshoot into scrollX/scrollY, wrapping at the image
 * border, so the offsets are in range only after a paint. A held key starts a Timer whose
 * RepeatTask re-sends that key, but only once paint has set the shared painted flag. Key 5 samples
 * the pixel under the cursor, and the exit key hands a pending command back to the screen
 * controller.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class EditorCanvas2 extends Canvas implements CommandListener
{
	static boolean showCrosshair = false;
	static boolean repeatArmed = false;
	/** px per move step */
	static int stepSize;
	static int offsetX, offsetY;   // crosshair position in screen pixels
	static int scrollX, scrollY;   // image scroll offset
	static int imageWidth, imageHeight;
	static int lineHeight;
	static int canvasWidth, canvasHeight;
	static int maxY, maxX;

	static int pendingValue;       // color under crosshair shown in value display
	static boolean showValue = false;

	/**
	 * Chooses what the exit key does: 1 and 2 each set a pending command and switch displays, and
	 * any other value only stops repeat.
	 */
	static int menuMode;
	static boolean needsLayout;
	static boolean showHelp = true;

	// Inline message screen
	static boolean inDialog = false;
	static int holdCount = 0;
	static String dialogTitle, dialogText;

	Timer repeatTimer;
	RepeatTask repeatTask;
	static int repeatKey = 0;
	/**
	 * Set at the end of paint and cleared by RepeatTask before it sends a key, so the timer sends
	 * at most one key per completed paint.
	 */
	static boolean painted = false;
	static boolean repeating = false;
	/** ticks since repeat started; repeat period = 100 ms per tick */
	static int repeatTicks;

	public EditorCanvas2()
	{
		try { setFullScreenMode(true); }
		catch (Exception e) { }

		try { setupCommands(); }
		catch (Exception e) { e.printStackTrace(); }
	}

	private void setupCommands() throws Exception
	{
		setCommandListener(this);
	}

	/**
	 * Later calls return until stopRepeat runs. The key is sent at once, and the 100 ms timer is
	 * scheduled only if that press did not already stop the repeat.
	 */
	public void keyRepeated(int keyCode)
	{
		if (repeating) return;
		repeatKey = keyCode;
		repeating = true;
		repeatTimer = new Timer();
		repeatTask = new RepeatTask(this);
		repeatTicks = 0;
		keyPressed(repeatKey);
		if (repeating) {
			repeatTimer.schedule(repeatTask, 100, 100);
		}
	}

	/**
	 * A cancelled Timer cannot be reused, so keyRepeated builds a new Timer and task each time.
	 */
	public void stopRepeat() {
		repeatArmed = false;
		if (repeating) {
			try { repeatTimer.cancel(); } catch(Exception e) {}
			repeatTimer = null;
			repeating = false;
		}
	}

	public void keyReleased(int keyCode)
	{
		stopRepeat();
	}

	/**
	 * When keyAt returns 2000000, repaintRequested makes the forced repaint draw only the
	 * background.
	 */
	public void pointerReleased(int px, int py)
	{
		keyReleased(Draw.keyAt(px, py));
		if (Draw.keyAt(px, py) == 2000000) {
			KeyMapper.repaintRequested = true;
			repaint();
			serviceRepaints();
		}
	}

	public void pointerPressed(int px, int py)
	{
		int code = Draw.keyAt(px, py);
		// Codes 49 to 57 except 53 are the digit keys 1 to 9 without 5, which move the cursor and
		// so auto-repeat; other codes are sent once.
		if (code>48 & code<=57 & code!=53)
			keyRepeated(code); else keyPressed(code);
		// Touch on the soft-key bar: left 2/5, right 1/5, middle
		if (px < PaintCanvas3.canvasWidth & py < PaintCanvas3.canvasHeight) {
			// On a 240 px canvas, px below 96 gives keyNavUp, px above 192 gives keyNavDown and
			// the rest gives keyFire, each pressed then released at once.
			int limitY = PaintCanvas3.canvasHeight - Draw.lineHeight();
			if (py >= limitY & px < 2 * PaintCanvas3.canvasWidth / 5) {
				keyPressed(PaintCanvas3.keyNavUp); keyReleased(PaintCanvas3.keyNavUp);
			} else if (py >= limitY & px > 4 * PaintCanvas3.canvasWidth / 5) {
				keyPressed(PaintCanvas3.keyNavDown); keyReleased(PaintCanvas3.keyNavDown);
			} else if (py >= limitY) {
				keyPressed(PaintCanvas3.keyFire); keyReleased(PaintCanvas3.keyFire);
			}
		}
	}

	public void keyPressed(int keyCode)
	{
		if (inDialog) return;

		// Count presses while repeatArmed
		if (repeatArmed) holdCount++;
		else holdCount = 0;

		// Step size grows with repeat ticks, capped at 20
		if (repeating) {
			// Integer division truncates toward zero, so with repeatLimit 10, ticks 8 to 12 give 1
			// and tick 16 gives 6/3+1 = 3; past 20, repeatTicks is reset to 60.
			stepSize = (repeatTicks - PaintCanvas3.repeatLimit) / 3 + 1;
			if (stepSize < 1) stepSize = 1;
			if (stepSize > 20) { stepSize = 20; repeatTicks = 60; }
		} else {
			stepSize = 1;
		}

		if(keyCode==Canvas.KEY_POUND) {showCrosshair = true; repaint(); serviceRepaints();}

		if(keyCode==PaintCanvas3.keyToggleStroke)
		{
			showHelp = !showHelp;
			repaint();
			serviceRepaints();
		}

		// Directions: move by stepSize
		if(Config.translateKey(keyCode)==5)
		{
			offsetX += stepSize;
			repaint();serviceRepaints();
		}
		if(Config.translateKey(keyCode)==2){offsetX -= stepSize; repaint(); serviceRepaints();}
		if(Config.translateKey(keyCode)==6){offsetY += stepSize; repaint(); serviceRepaints();}
		if(Config.translateKey(keyCode)==1){offsetY -= stepSize; repaint(); serviceRepaints();}

		// Numpad diagonals (1/3 up, 7/9 down)
		if(keyCode==KEY_NUM1){offsetX -= stepSize; offsetY -= stepSize; repaint(); serviceRepaints();}
		if(keyCode==KEY_NUM3){offsetX += stepSize; offsetY -= stepSize; repaint(); serviceRepaints();}
		if(keyCode==KEY_NUM7){offsetX -= stepSize; offsetY += stepSize; repaint(); serviceRepaints();}
		if(keyCode==KEY_NUM9){offsetX += stepSize; offsetY += stepSize; repaint(); serviceRepaints();}

		if(keyCode==Canvas.KEY_NUM5)
		{
			// Read color at exact crosshair position
			pendingValue = PaintCanvas3.getPixel(offsetX+scrollX, offsetY+scrollY);
			showValue = true;
			repaint(); serviceRepaints();
		}

		// Exit
		if(keyCode==PaintCanvas3.keyNavDown)
		{
			keyReleased(2000000);
			if(menuMode==1)
			{
				CanvasHelper.backupBuffers();
				inDialog = false;
				PaintCanvas3.pendingCommand = "Вставить6";
				Display.getDisplay(TallaVex.instance).setCurrent(TallaVex.screenController);
			}
			if(menuMode==2)
			{
				inDialog = false;
				PaintCanvas3.pendingCommand = "Мозаика15";
				Display.getDisplay(TallaVex.instance).setCurrent(TallaVex.screenController);
			}
		}
	}

	public void commandAction(Command c, Displayable s)
	{
	}

	/**
	 * Runs every 100 ms on the Timer thread. With holdEnabled, ticks 1 to repeatLimit-1 only
	 * count, which delays repetition, and each send waits for a finished paint.
	 */
	static class RepeatTask extends TimerTask
	{
		private final EditorCanvas2 owner;
		RepeatTask(EditorCanvas2 editor) { owner = editor; }
		public void run()
		{
			if(painted)
			{
				painted = false;
				repeatTicks++;
				if(PaintCanvas3.holdEnabled & repeatTicks > 0 & repeatTicks<PaintCanvas3.repeatLimit) { painted = true; return; }
				owner.keyPressed(repeatKey);
			}
		}
	}

	protected void paint(Graphics g)
	{
		// Set by pointerReleased, this replaces the whole frame with the background alone.
		if(KeyMapper.repaintRequested)
		{
			KeyMapper.repaintRequested = false;
			Draw.drawBackground(g);
			return;
		}
		if(PaintCanvas3.prevWidth!=getWidth() | PaintCanvas3.prevHeight!=getHeight())
		{
			CanvasHelper.resize(getWidth(), getHeight());
			needsLayout = true;
			inDialog = false;
		}

		if(inDialog)
		{
			Draw.drawTitle(g, dialogTitle, PaintCanvas3.canvasImage);
			g.drawImage(ImportMenuCanvas.icons[3], 5, Draw.lineHeight()+6, Graphics.TOP | Graphics.LEFT);
			Draw.drawTextBlock(g, dialogText, canvasWidth - 3, 35, Graphics.TOP | Graphics.RIGHT, 0, 0, 0, true);
		} else {
		// Relayout places the cursor at PaintCanvas3's cursor plus origin, clears the scroll and
		// value display, and caches sizes.
		if (needsLayout) {
			needsLayout = false;
			stopRepeat();
			offsetX = PaintCanvas3.cursorCol + PaintCanvas3.originX;
			offsetY = PaintCanvas3.cursorRow + PaintCanvas3.originY;
			scrollX = 0; scrollY = 0;
			pendingValue = 300;
			showValue = false;

			imageWidth = PaintCanvas3.colCount;
			imageHeight = PaintCanvas3.gridCols;
			canvasWidth = PaintCanvas3.canvasWidth;
			canvasHeight = PaintCanvas3.canvasHeight;
			lineHeight = PaintCanvas3.textHeight;

			// Pan bounds: smaller of image / canvas dimension
			if(PaintCanvas3.colCount < PaintCanvas3.canvasWidth+1) maxX = PaintCanvas3.colCount; else maxX = PaintCanvas3.canvasWidth;
			// maxX and maxY are the smaller of image size and canvas size; a 300 px wide image on
			// a 240 px canvas gives maxX 240.
			if(PaintCanvas3.gridCols < PaintCanvas3.canvasHeight+1) maxY = PaintCanvas3.gridCols; else maxY = PaintCanvas3.canvasHeight;
		}

		// Horizontal pan: wrap to other end if exceeding both bounds
		if(offsetX < 0)
		{
			// Wrapping left: with colCount 300 and maxX 240, offsetX becomes 239 and scrollX 60,
			// showing the last columns. Otherwise scrollX 10 with offsetX -3 gives scrollX 7 and
			// offsetX 0.
			if(scrollX+offsetX < 0)
			{
				offsetX = maxX - 1;
				scrollX = PaintCanvas3.colCount - offsetX - 1;
			} else {
				scrollX += offsetX;
				offsetX = 0;
			}
		}
		if(offsetX > maxX - 1)
		{
			// Past the last column the view wraps to the start. Otherwise maxX 240, scrollX 0 and
			// offsetX 242 give scrollX 2 and offsetX 239.
			if(offsetX > PaintCanvas3.colCount -1 - scrollX)
			{
				offsetX = 0;
				scrollX = 0;
			} else {
				scrollX += offsetX - (maxX - 1);
				offsetX = maxX - 1;
			}
		}

		// Vertical pan: same wrap logic
		if(offsetY < 0)
		{
			if(scrollY+offsetY < 0)
			{
				offsetY = maxY - 1;
				scrollY = PaintCanvas3.gridCols - offsetY - 1;
			} else {
				scrollY += offsetY;
				offsetY = 0;
			}
		}
		if(offsetY > maxY - 1)
		{
			if(offsetY > PaintCanvas3.gridCols -1 - scrollY)
			{
				offsetY = 0;
				scrollY = 0;
			} else {
				scrollY += offsetY - (maxY - 1);
				offsetY = maxY - 1;
			}
		}

		// Fill background, draw image clipped to its size
		g.setColor(196, 196, 196);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		// The clip limits the image to imageWidth x imageHeight, so the grey fill shows around a
		// smaller image; the clip is then widened again for the cursor and text.
		g.clipRect(0, 0, imageWidth, imageHeight);
		g.drawImage(PaintCanvas3.mainImage, 0 - scrollX, 0 - scrollY, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);

		g.setColor(PaintCanvas3.contrastColor(PaintCanvas3.getPixel(offsetX+scrollX, offsetY+scrollY)));
		// Draw cursor
		PaintCanvas3.fillBrushDots(g, offsetX, offsetY, 1);

		if(showHelp)
		{
			// Center-aligned help text
			Draw.drawText(g, StringTable.getString(29), canvasWidth / 2, 5, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, true);
			Draw.drawText(g, StringTable.getString(30), canvasWidth / 2, 5+lineHeight, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, true);
			Draw.drawText(g, StringTable.getString(31), canvasWidth / 2, 5+lineHeight*2, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, true);

			// Value display triggered by crosshair read (key 5)
			if (showValue)
			{
				if (PaintCanvas3.colorByGrid)
					Draw.drawText(g, Integer.toString(PaintCanvas3.toUnsigned(pendingValue)), 5, 5+lineHeight*3, Graphics.TOP | Graphics.LEFT, 0, 0, 0, true);
				else
					Draw.drawText(g, ColorPickerCanvas.hexColor(pendingValue), 5, 5+lineHeight*3, Graphics.TOP | Graphics.LEFT, 0, 0, 0, true);
				// With a 240 px canvas the swatch spans x 204 to 228. The dotted blue outline is
				// drawn over the yellow one, then the stroke is reset to solid.
				g.setColor(PaintCanvas3.paletteColor(pendingValue));
				g.fillRect(canvasWidth*17/20, 5+lineHeight*3, canvasWidth/10, lineHeight);
				g.setColor(255,255,0); g.drawRect(canvasWidth*17/20, 5+lineHeight*3, canvasWidth/10, lineHeight); g.setColor(0,0,255);
				g.setStrokeStyle(Graphics.DOTTED); g.drawRect(canvasWidth*17/20, 5+lineHeight*3, canvasWidth/10, lineHeight); g.setStrokeStyle(Graphics.SOLID);
			}

			// Menu key label
			Draw.drawSoftKeys(g, "", true, StringTable.getString(15), true);
		}
		} // end else inDialog

		// One-shot concentric-squares crosshair after # key press
		if(showCrosshair)
		{
			// Cleared first so only this frame shows it. The rings 1, 3 and 5 px out are black,
			// and the rings 2, 4 and 6 px out are red, green and blue.
			showCrosshair = false;
			int s = 1;
			g.setColor(255, 0, 0);
			g.drawRect(offsetX-2*s, offsetY-2*s, 4*s, 4*s);
			g.setColor(0, 255, 0);
			g.drawRect(offsetX-4*s, offsetY-4*s, 8*s, 8*s);
			g.setColor(0, 0, 255);
			g.drawRect(offsetX-6*s, offsetY-6*s, 12*s, 12*s);
			g.setColor(0, 0, 0);
			g.drawRect(offsetX-1*s, offsetY-1*s, 2*s, 2*s);
			g.drawRect(offsetX-3*s, offsetY-3*s, 6*s, 6*s);
			g.drawRect(offsetX-5*s, offsetY-5*s, 10*s, 10*s);
		}

		// Set last so RepeatTask sends its next key only after this frame is complete.
		Draw.drawBackground(g);
		painted = true;
	}
}
