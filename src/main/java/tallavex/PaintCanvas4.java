/*
 * Lets the user move a cursor over PaintCanvas3's main image, sample the pixel under it, and hand
 * the sampled color back to whichever edit or effect asked for it. Key and touch input go through
 * keyPressed, which only shifts cursorX/cursorY or samples. paint then wraps the cursor and scroll
 * offsets into the image bounds before drawing, so a move takes effect on the next repaint. All
 * state is static and shared with KeyRepeatTask. keyRepeated starts a 100 ms timer whose task
 * replays the held key, but only after paint has set tickPending.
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

public class PaintCanvas4 extends Canvas implements CommandListener {
	static boolean keyHeld = false; // key still held since the previous press
	static int moveStep; // pixels per key press (varies with repeat count)
	static int cursorX; // cursor X on screen
	static int cursorY; // cursor Y on screen
	static int scrollX; // image scroll offset X (used when image exceeds screen)
	static int scrollY; // image scroll offset Y (used when image exceeds screen)
	static int viewWidth; // clip width for the image (image width)
	static int viewHeight; // clip height for the image (image height)
	static int rowHeight; // text row height (= textHeight)
	static int canvasWidth; // canvas width in pixels
	static int canvasHeight; // canvas height in pixels
	static int colorMode; // effect the picked color is returned to (1-5)
	static int mapHeight; // visible part of the image height
	static int mapWidth; // visible part of the image width
	static int pickedColor; // color picked at cursor position
	static boolean showPicked = false; // display color picked overlay
	static boolean needsLayout; // view parameters need recalculation
	static boolean showOverlay = true; // display info overlay text
	static boolean inTextMode = false; // showing a text screen instead of the image
	static int holdCounter = 0; // number of consecutive same-key presses (hold duration)
	static boolean showCursor = false; // draw cursor marker on canvas
	Timer repeatTimer; // timer for key repeat
	KeyRepeatTask repeatTask; // timer task for key repeat
	static int repeatKey = 0; // currently repeating key code
	static String textTitle; // title text for text mode
	static String textValue; // text shown in text mode
	static boolean tickPending = false; // set after each paint; lets the repeat timer act again
	static boolean repeating = false; // key repeat active flag
	static int repeatCount; // number of timer ticks since repeat started

	public PaintCanvas4() {
		try {
			setFullScreenMode(true);
		} catch (Exception ignored) {
		}

		try {
			setupCommands();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setupCommands() throws Exception {
		setCommandListener(this);
	}

	/**
	 * Starts auto-repeat only when none is running, so further repeat events for the held key are
	 * ignored. The key is applied once at once with repeatCount 0, then the timer replays it every
	 * 100 ms.
	 */
	public void keyRepeated(int key) {

		if (!repeating) {
			repeatKey = key;
			repeating = true;
			repeatTimer = new Timer();
			repeatTask = new KeyRepeatTask(this);

			repeatCount = 0;
			keyPressed(repeatKey);
			// The first keyPressed can itself stop the repeat (the keyNavDown branch calls
			// keyReleased). stopRepeat nulls repeatTimer, so scheduling without this check would
			// throw.
			if (repeating) {
				repeatTimer.schedule(repeatTask, 100, 100);
			}
		}

	}

	/**
	 * Clears keyHeld even when nothing repeats. Cancel errors are swallowed so the flags are still
	 * reset.
	 */
	public void stopRepeat() {
		keyHeld = false;

		if (repeating) {
			try {
				repeatTimer.cancel();
			} catch (Exception ignored) {
			}
			repeatTimer = null;
			repeating = false;
		}

	}

	/**
	 * Any release ends the repeat; the key code is not examined.
	 */
	public void keyReleased(int key) {
		stopRepeat();
	}

	/**
	 * The key code 2000000 from Draw.keyAt requests a background-only frame through
	 * KeyMapper.repaintRequested, which paint checks first.
	 */
	public void pointerReleased(int x, int y) {
		keyReleased(Draw.keyAt(x, y));

		if (Draw.keyAt(x, y) == 2000000) {
			KeyMapper.repaintRequested = true;
			repaint();
			serviceRepaints();
		}

	}

	public void pointerPressed(int x, int y) {
		int key = Draw.keyAt(x, y);

		// digit keys except 5 start auto-repeat
		if (key > Canvas.KEY_NUM0 & key <= Canvas.KEY_NUM9 & key != Canvas.KEY_NUM5) {
			keyRepeated(key);
		} else {
			keyPressed(key);
		}

		if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
			// The command zone is the last Draw.lineHeight() pixels. With canvasWidth 240, x below
			// 96 sends keyNavUp, x above 192 sends keyNavDown, and 96 to 192 sends keyFire. Each
			// is pressed and released at once so no repeat lingers.
			int cmdY = PaintCanvas3.canvasHeight - Draw.lineHeight();

			if (y >= cmdY & x < 2 * PaintCanvas3.canvasWidth / 5) {
				keyPressed(PaintCanvas3.keyNavUp);
				keyReleased(PaintCanvas3.keyNavUp);
			} else if (y >= cmdY & x > 4 * PaintCanvas3.canvasWidth / 5) {
				keyPressed(PaintCanvas3.keyNavDown);
				keyReleased(PaintCanvas3.keyNavDown);
			} else if (y >= cmdY) {
				keyPressed(PaintCanvas3.keyFire);
				keyReleased(PaintCanvas3.keyFire);
			}
		}

	}

	public void keyPressed(int key) {
		if (!inTextMode) {
			if (keyHeld) {
				holdCounter++;
			} else {
				holdCounter = 0;
			}

			if (repeating) {
				// The step grows by one pixel every three ticks past repeatLimit. With repeatLimit
				// 5, repeatCount 5 gives 1, 11 gives 3, and 62 gives 20. Past 20 it is capped, and
				// repeatCount is set back to 60 so the counter stops climbing.
				moveStep = (repeatCount - PaintCanvas3.repeatLimit) / 3 + 1;
				if (moveStep < 1) {
					moveStep = 1;
				}
				if (moveStep > 20) {
					moveStep = 20;
					repeatCount = 60;
				}
			} else {
				moveStep = 1;
			}

			// Each test is a separate if, so a key code matching several cases triggers all of
			// them, each with its own repaint.
			if (key == PaintCanvas3.keyToggleStroke) {
				showOverlay = !showOverlay;
				repaint();
				serviceRepaints();
			}
			// Moves may push the cursor off the visible area; paint does the scrolling and
			// wrapping afterwards.
			if (Config.translateKey(key) == RIGHT) {
				cursorX += moveStep;
				repaint();
				serviceRepaints();
			}
			if (Config.translateKey(key) == LEFT) {
				cursorX -= moveStep;
				repaint();
				serviceRepaints();
			}
			if (Config.translateKey(key) == DOWN) {
				cursorY += moveStep;
				repaint();
				serviceRepaints();
			}
			if (Config.translateKey(key) == UP) {
				cursorY -= moveStep;
				repaint();
				serviceRepaints();
			}
			if (key == Canvas.KEY_NUM1) {
				cursorX -= moveStep;
				cursorY -= moveStep;
				repaint();
				serviceRepaints();
			}
			if (key == Canvas.KEY_NUM3) {
				cursorX += moveStep;
				cursorY -= moveStep;
				repaint();
				serviceRepaints();
			}
			if (key == Canvas.KEY_NUM7) {
				cursorX -= moveStep;
				cursorY += moveStep;
				repaint();
				serviceRepaints();
			}
			if (key == Canvas.KEY_NUM9) {
				cursorX += moveStep;
				cursorY += moveStep;
				repaint();
				serviceRepaints();
			}
			// Samples in image coordinates by adding the scroll offsets to the on-screen cursor.
			if (key == Canvas.KEY_NUM5) {
				pickedColor = PaintCanvas3.getPixel(
						cursorX + scrollX,
						cursorY + scrollY);
				showPicked = true;
				repaint();
				serviceRepaints();
			}
			if (key == Canvas.KEY_POUND) {
				showCursor = true;
				repaint();
				serviceRepaints();
			}
			// Confirms the sample; keyReleased stops any repeat first. The pending flags are
			// checked in a fixed order, and only the first one set is consumed. Its result goes to
			// the palette index, the transparent color or a mask command. With none set, colorMode
			// picks the effect command; a colorMode outside 1 to 5 leaves pendingCommand
			// unchanged.
			if (key == PaintCanvas3.keyNavDown) {
				keyReleased(2000000);
				if (PaintCanvas3.pendingFill) {
					PaintCanvas3.pendingFill = false;
					PaintCanvas3.menuCmdL = 3;
					PaintCanvas3.needRedraw = true;
					PngCanvas.paletteIndex = pickedColor;
					TallaVex.display.setCurrent(TallaVex.screenController);
				}
				// edit A: picked color becomes the transparent color
				else if (PaintCanvas3.colorFlag) {
					PaintCanvas3.colorFlag = false;
					PaintCanvas3.menuCmdJ = 2;
					PaintCanvas3.needRedraw = true;
					PaintCanvas2.transparentColor = pickedColor;
					TallaVex.display.setCurrent(TallaVex.screenController);
				}
				// edit B: picked color becomes the transparent color
				else if (PaintCanvas3.pendingEditB) {
					PaintCanvas3.pendingEditB = false;
					PaintCanvas3.menuCmdK = 2;
					PaintCanvas3.needRedraw = true;
					PaintCanvas2.transparentColor = pickedColor;
					TallaVex.display.setCurrent(TallaVex.screenController);
				}
				// back to mask creation
				else if (PaintCanvas3.pendingMask) {
					PaintCanvas3.pendingMask = false;
					PaintCanvas3.pendingCommand = "Создать маску2";
					PaintCanvas3.needRedraw = true;
					TallaVex.display.setCurrent(TallaVex.screenController);
				} else {
					inTextMode = false;
					if (colorMode == 1) {
						PaintCanvas3.pendingCommand = "Градиент4";
					}
					if (colorMode == 2) {
						PaintCanvas3.pendingCommand = "Мозаика3";
					}
					if (colorMode == 3) {
						PaintCanvas3.pendingCommand = "Звезды3";
					}
					if (colorMode == 4) {
						PaintCanvas3.pendingCommand = "Снег3";
					}
					if (colorMode == 5) {
						PaintCanvas3.pendingCommand = "Возгорание2";
					}
					PaintCanvas3.needRedraw = true;
					Display.getDisplay(TallaVex.instance)
							.setCurrent(TallaVex.screenController);
				}
			}
		}
	}

	public void commandAction(Command command, Displayable display) {
	}

	protected void paint(Graphics g) {
		if (KeyMapper.repaintRequested) {
			KeyMapper.repaintRequested = false;
			Draw.drawBackground(g);
			return;
		}

		// A size change reruns the resize, forces a fresh layout below and leaves text mode.
		if ((PaintCanvas3.prevWidth != getWidth())
				| (PaintCanvas3.prevHeight != getHeight())) {
			CanvasHelper.resize(getWidth(), getHeight());
			needsLayout = true;
			inTextMode = false;
		}

		if (inTextMode) {
			Draw.drawTitle(g, textTitle, PaintCanvas3.canvasImage);
			g.drawImage(
					ImportMenuCanvas.icons[3],
					5, Draw.lineHeight() + 6, Graphics.TOP | Graphics.LEFT);
			Draw.drawText(
					g, textValue, canvasWidth - 3, 35, Graphics.TOP | Graphics.RIGHT, 0, 0, 0,
					true);
		} else {

			// Layout runs once per needsLayout. It ends any repeat, places the cursor at
			// PaintCanvas3's cursor plus origin, clears scroll and the sample, and copies the
			// image and canvas sizes.
			if (needsLayout) {
				needsLayout = false;
				stopRepeat();

				cursorX = PaintCanvas3.cursorCol + PaintCanvas3.originX;
				cursorY = PaintCanvas3.cursorRow + PaintCanvas3.originY;
				scrollX = 0;
				scrollY = 0;
				pickedColor = 300;
				showPicked = false;

				viewWidth = PaintCanvas3.colCount;
				viewHeight = PaintCanvas3.gridCols;

				canvasWidth = PaintCanvas3.canvasWidth;
				canvasHeight = PaintCanvas3.canvasHeight;

				rowHeight = PaintCanvas3.textHeight;

				// mapWidth and mapHeight are the smaller of image and canvas size. Equal sizes
				// take the image branch, giving the same number.
				if (PaintCanvas3.colCount < PaintCanvas3.canvasWidth + 1) {
					mapWidth = PaintCanvas3.colCount;
				} else {
					mapWidth = PaintCanvas3.canvasWidth;
				}

				if (PaintCanvas3.gridCols < PaintCanvas3.canvasHeight + 1) {
					mapHeight = PaintCanvas3.gridCols;
				} else {
					mapHeight = PaintCanvas3.canvasHeight;
				}
			}

			// Moving left past screen column 0 first scrolls the image, and wraps to the far edge
			// only once scroll is used up. With mapWidth 100 and colCount 300, scrollX 0 and
			// cursorX -1 become cursorX 99 and scrollX 200. That shows image columns 200 to 299
			// with the cursor on 299.
			if (cursorX < 0) {
				if (scrollX + cursorX < 0) {
					cursorX = mapWidth - 1;
					scrollX = PaintCanvas3.colCount - cursorX - 1;
				} else {
					scrollX += cursorX;
					cursorX = 0;
				}

			}

			// Moving right past the last visible column scrolls while image remains: cursorX 100
			// with scrollX 0 gives scrollX 1 and cursorX 99. Passing the image's last column
			// (cursorX 100 with scrollX 200) wraps to the origin.
			if (cursorX > mapWidth - 1) {
				if (cursorX > PaintCanvas3.colCount - 1 - scrollX) {
					cursorX = 0;
					scrollX = 0;
				} else {
					scrollX = scrollX + cursorX - (mapWidth - 1);
					cursorX = mapWidth - 1;
				}
			}

			// The vertical axis follows the same rules, using mapHeight and gridCols.
			if (cursorY < 0) {
				if (scrollY + cursorY < 0) {
					cursorY = mapHeight - 1;
					scrollY = PaintCanvas3.gridCols - cursorY - 1;
				} else {
					scrollY += cursorY;
					cursorY = 0;
				}
			}

			if (cursorY > mapHeight - 1) {
				if (cursorY > PaintCanvas3.gridCols - 1 - scrollY) {
					cursorY = 0;
					scrollY = 0;
				} else {
					scrollY = scrollY + cursorY - (mapHeight - 1);
					cursorY = mapHeight - 1;
				}
			}

			// Gray covers the area outside the image. The clip keeps the shifted image within its
			// own size, then the full clip is restored for the overlay.
			g.setColor(196, 196, 196);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.clipRect(0, 0, viewWidth, viewHeight);
			g.drawImage(PaintCanvas3.mainImage, 0 - scrollX, 0 - scrollY, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.setColor(PaintCanvas3.contrastColor(PaintCanvas3.getPixel(cursorX, cursorY)));

			PaintCanvas3.fillBrushDots(
					g, cursorX, cursorY, 1);

			if (showOverlay) {
				if (PaintCanvas3.colorFlag | PaintCanvas3.pendingEditB
						| PaintCanvas3.pendingFill | PaintCanvas3.pendingMask) {
					Draw.drawText(
							g,
							StringTable.getString(29),
							canvasWidth / 2, 5, Graphics.HCENTER | Graphics.TOP, 0,
							0, 0, true);
					Draw.drawText(
							g,
							StringTable.getString(30),
							canvasWidth / 2, 5 + rowHeight, Graphics.HCENTER | Graphics.TOP, 0,
							0, 0, true);
				} else {
					Draw.drawText(
							g,
							StringTable.getString(32),
							canvasWidth / 2, 5, Graphics.HCENTER | Graphics.TOP, 0,
							0, 0, true);
					Draw.drawText(
							g,
							StringTable.getString(33),
							canvasWidth / 2, 5 + rowHeight, Graphics.HCENTER | Graphics.TOP, 0,
							0, 0, true);
				}
				Draw.drawText(
						g,
						StringTable.getString(31),
						canvasWidth / 2, 5 + rowHeight * 2, Graphics.HCENTER | Graphics.TOP, 0,
						0, 0, true);
				if (showPicked) {
					if (PaintCanvas3.colorByGrid) {
						Draw.drawText(
								g,
								Integer.toString(
										PaintCanvas3.toUnsigned(pickedColor)),
								5, 5 + rowHeight * 3, Graphics.TOP | Graphics.LEFT, 0,
								0, 0, true);
					} else {
						Draw.drawText(
								g,
								ColorPickerCanvas.hexColor(pickedColor),
								5, 5 + rowHeight * 3, Graphics.TOP | Graphics.LEFT, 0,
								0, 0, true);
					}

					// The swatch sits at 17/20 of the width and is a tenth wide: on a 240-pixel
					// canvas, x 204 and width 24. A solid yellow outline lies under a dotted blue
					// one.
					g.setColor(PaintCanvas3.paletteColor(pickedColor));
					g.fillRect(
							canvasWidth * 17 / 20, 5 + rowHeight * 3, canvasWidth / 10,
							rowHeight);
					g.setColor(255, 255, 0); // yellow outline
					g.drawRect(
							canvasWidth * 17 / 20, 5 + rowHeight * 3, canvasWidth / 10,
							rowHeight);
					g.setColor(0, 0, 255); // blue dotted outline over it
					g.setStrokeStyle(Graphics.DOTTED);
					g.drawRect(
							canvasWidth * 17 / 20, 5 + rowHeight * 3, canvasWidth / 10,
							rowHeight);
					g.setStrokeStyle(Graphics.SOLID);
				}
				Draw.drawSoftKeys(g, "", true, StringTable.getString(15), true);
			}
		}
		// The marker lasts one frame, because the flag is cleared here and the next repaint omits
		// it.
		if (showCursor) {
			showCursor = false;
			g.setColor(255, 0, 0);
			g.drawRect(cursorX - 2, cursorY - 2, 4, 4);
			g.setColor(0, 255, 0);
			g.drawRect(cursorX - 4, cursorY - 4, 8, 8);
			g.setColor(0, 0, 255);
			g.drawRect(cursorX - 6, cursorY - 6, 12, 12);
			g.setColor(0, 0, 0);
			g.drawRect(cursorX - 1, cursorY - 1, 2, 2);
			g.drawRect(cursorX - 3, cursorY - 3, 6, 6);
			g.drawRect(cursorX - 5, cursorY - 5, 10, 10);
		}
		Draw.drawBackground(g);
		// Set last, so the repeat task acts only after a full frame has been drawn.
		tickPending = true;
	}

	/**
	 * Runs on the Timer's own thread and calls keyPressed directly, touching the shared static
	 * fields from there.
	 */
	static class KeyRepeatTask extends TimerTask {
		private final PaintCanvas4 owner;

		KeyRepeatTask(PaintCanvas4 canvas) {
			this.owner = canvas;
		}

		public void run() {
			// A tick with no paint since the last one does nothing. While holdEnabled is set and
			// repeatCount is from 1 to repeatLimit - 1, ticks are only counted and tickPending
			// re-armed, making a pause before movement. With repeatLimit 5, the first replay comes
			// on the fifth counted tick.
			if (PaintCanvas4.tickPending) {
				PaintCanvas4.tickPending = false;
				PaintCanvas4.repeatCount += 1;
				if (
				PaintCanvas3.holdEnabled & PaintCanvas4.repeatCount > 0 & PaintCanvas4.repeatCount < PaintCanvas3.repeatLimit) {
					PaintCanvas4.tickPending = true;
				} else {
					owner.keyPressed(PaintCanvas4.repeatKey);
				}
			}
		}
	}
}
