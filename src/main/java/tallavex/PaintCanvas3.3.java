package tallavex;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main drawing canvas. Almost all of its state is static, so other screens set these fields and
 * then show this canvas again. paint() then acts on whatever requests, commands and flags it finds
 * set.
 */
public class PaintCanvas3 extends Canvas implements CommandListener
{
	/**
	 * The flags below are read and cleared by paint(). A request is served only on the next
	 * repaint, not at the moment the field is set.
	 */
	static boolean showGrid = false;
	static boolean cursorWrapped = false;
	static int alphaMode = 1;
	static int transparency = 0;
	static int rounding = 0;
	static boolean showCenterMarks = false;
	static String savedFileName = "";
	static boolean cameraMode = false;
	static boolean sizeChanged = false;
	static long lockTime = 0L;
	static boolean autoScale = true;
	static boolean startupTips = true;
	static boolean shapePreviews = true;
	static boolean smoothEllipses = false;
	static boolean showFrame = true;
	static int selectedEntry = -1;
	static int lineWidthInput = 0;
	static int lineWidth = 1;
	static int lineStyle;
	static int keyCodeMenu = -59;
	static int keyCodeBack = -13;
	static int previewOffsetX = 0;
	static int previewOffsetY = 0;
	static boolean gifColorPick = false;
	static boolean maskColorPick = false;
	static boolean transparentColorPick = false;
	static boolean alphaColorPick = false;
	static boolean autoClean = true;
	static boolean showIndicators = true;
	static boolean batchGifPhase = false;
	static Image compareImage = Image.createImage(1, 1);
	static boolean previewCompare = false;
	static boolean previewTiled = false;
	static boolean previewBuffer = false;
	static int tileColumn;
	static int tileRow;
	static boolean wideScreen = false;
	static boolean locked = false;
	static boolean showOrigin = false;
	static int previewX = 0;
	static int previewY = 0;
	static int clipX = 0;
	static int clipY = 0;
	static int clipWidth = 0;
	static int clipHeight = 0;
	static int previewWidth;
	static int previewHeight;
	static Image previewImage;
	/**
	 * Ruler marks are kept as three parallel arrays in image coordinates. The fixed size of 100 is
	 * the hard cap that the "add mark" commands check before writing.
	 */
	static int[] markX = new int[100];
	static int[] markY = new int[100];
	static int[] markType = new int[100];
	/**
	 * Number of marks in use. Entries at or beyond this index are stale, so removing marks only
	 * lowers the count.
	 */
	static int markCount = 0;
	static int blockSize = 64;
	static boolean strongSmoothing = true;
	static boolean fullRedraw;
	static boolean fileActionPending;
	static boolean splitView;
	static boolean invertedAll;
	static boolean dialogVisible;
	static boolean resetPending;
	static int zoom = 1;
	static int monochrome;
	static int toolMode;
	static int shapeStage;
	int cursorOffsetX;
	int cursorOffsetY;
	static boolean hideBrushPreview = false;
	static boolean statusRedraw;
	static boolean cursorRedraw;
	static boolean interfaceOnly = false;
	static boolean progressVisible = false;
	static boolean useCurrentSettings;
	static boolean gradientNeedsSelection;
	static String progressTitle = "";
	static String progressMessage = "";
	static int progressMax = 0;
	static int progressValue = 0;
	static boolean previewMode = false;
	static boolean viewerMode = false;
	static boolean toolIconDirty = false;
	static boolean boardUpdatePending = false;
	static boolean boardRestorePending = false;
	static Image titleIcon;
	static Image[] toolIcons = new Image[2];
	static int foreColor;
	static int backColor;
	static int maxWidth;
	static int maxHeight;
	static byte[][] pixels;
	static int[][] rgbPixels;
	static byte[][] bufferPixels;
	static boolean bufferReady;
	static int bufferWidth;
	static int bufferHeight;
	static Image bufferImage;
	/**
	 * 256 entries of three bytes each. Entry i uses bytes i*3 to i*3+2, and pixels[][] hold the
	 * entry index.
	 */
	static byte[] palette = new byte[768];
	static byte[] packedPalette;
	static Image canvasImage;
	static Graphics bufferGraphics;
	static boolean adaptPalette = false;
	static boolean exactColorMatch = true;
	static boolean interfaceDrawn = false;
	static boolean indexedBuffer;
	static int gridX = 4;
	static int gridY = 18;
	static int cursorX;
	static int cursorY;
	static int prevCursorX;
	static int prevCursorY;
	static int scrollX;
	static int scrollY;
	static int saveRequest;
	static int saveAsRequest;
	static int openRequest;
	static int openPaletteRequest;
	static int openAltRequest;
	static int openWbmpRequest;
	static int openGifRequest;
	static int currentTool;
	static int frameIndex;
	static int exportRequest;
	static int exportAltRequest;
	static int gifExportStep;
	static int transparentExportStep;
	static int alphaExportStep;
	static int loopX;
	static int loopY;
	/**
	 * Menu commands are compared by reference with ==, not equals(). A command only matches if it
	 * is set to the very same string constant, so a string built at runtime with equal text would
	 * match nothing and be ignored.
	 */
	static String command;
	static boolean restrictedSave = false;
	static byte keyByte;
	static byte keyFlag;
	static int imageHeight = 1;
	static int imageWidth = 1;
	static int importWidth = 0;
	static int importHeight = 0;
	static int viewColumns;
	static int viewRows;
	static int visibleColumns;
	static int visibleRows;
	static int selectionX;
	static int selectionY;
	static int selectionWidth;
	static int selectionHeight;
	static int screenWidth;
	static int screenHeight;
	static int fullWidth;
	static int fullHeight;
	static String fileName;
	static int embossDepth = 0;
	static int embossHeight = 0;
	static boolean captureActive = false;
	static Image capturedImage;
	static int lastWidth;
	static int lastHeight;
	static int[] rowColors;
	static int[] columnColors;
	static boolean busy = false;
	static boolean retrying = false;
	static int stepCount;
	/**
	 * Timer used by the lock screen. The task is scheduled when the lock command is handled in
	 * paint().
	 */
	Timer repaintTimer = new Timer();
	RepaintTask repaintTask;
	/**
	 * 300 lies outside the 0..255 palette range and stands for "no transparent color" in batch GIF
	 * conversion.
	 */
	static int batchTransparentColor = 300;
	static boolean resizePending = false;
	boolean fitScreen = true;
	/**
	 * Set at the end of every paint() and cleared by KeyRepeatTask. This way at most one repeated
	 * key press is delivered per finished repaint.
	 */
	static boolean keyRepeatArmed = false;

	// Re-sends the held key while repeating is armed
	static class KeyRepeatTask extends TimerTask
	{
		private final PaintCanvas3 canvas;

		KeyRepeatTask(PaintCanvas3 canvas)
		{
			this.canvas = canvas;
		}

		public void run()
		{
			// Disarm first, so a slow paint cannot receive the same key twice from back-to-back
			// ticks.
			if (PaintCanvas3.keyRepeatArmed) {
				PaintCanvas3.keyRepeatArmed = false;
				PaintCanvas3.repeatCount++;
				// The plain & evaluates every operand. That is harmless here because none of them
				// has side effects.
				if (GfxHelper.slowRepeat & PaintCanvas3.repeatCount > 0 & PaintCanvas3.repeatCount < AppConfig.repeatDelay) {
					// Stay armed so the next tick counts again without sending a key.
					PaintCanvas3.keyRepeatArmed = true;
					return;
				}
				canvas.keyPressed(PaintCanvas3.repeatKeyCode);
			}
		}
	}

	// Keeps the lock screen clock updated
	static class RepaintTask extends TimerTask
	{
		private final PaintCanvas3 canvas;

		RepaintTask(PaintCanvas3 canvas)
		{
			this.canvas = canvas;
		}

		public void run()
		{
			if (PaintCanvas3.locked) {
				// While a key press on the lock screen is pending, repainting is skipped. Once
				// more than a second has passed since lockTime, the press is turned into a held
				// '#' key (35 is KEY_POUND) via keyRepeated.
				if (PaintCanvas3.lockKeyPending) {
					if (System.currentTimeMillis() - PaintCanvas3.lockTime > 1000) {
						PaintCanvas3.lockKeyPending = false;
						canvas.keyRepeated(35);
					}
					// Return here so the clock is not redrawn while the pending key is still being
					// timed.
					return;
				}
				canvas.repaint();
				canvas.serviceRepaints();
			}
		}
	}

	/**
	 * Draws the current mode: lock screen, preview, progress screen or editor. In editor mode it
	 * also serves one-shot requests and menu commands left by other screens. The order of the
	 * blocks matters. Many handlers switch to another Displayable and return at once, and some set
	 * command to a follow-up value that a later block in the same pass picks up.
	 */
	protected void paint(Graphics graphics)
	{
		// A pending clear draws nothing else in this pass. The next repaint does the real drawing.
		if (AppConfig.clearPending) {
			AppConfig.clearPending = false;
			// In preview the screen is cleared only when fitting to the screen. Without fitting,
			// the preview covers the full canvas area itself.
			if (!previewMode | previewMode & fitScreen) {
				GfxHelper.clearScreen(graphics);
			}
			return;
		}
		// Redraws only the interface chrome, without the picture or the command handling below.
		if (interfaceOnly) {
			interfaceOnly = false;
			drawInterface(graphics);
			return;
		}
		// A resize noticed in the previous pass forces one more full redraw of canvas, cursor and
		// status.
		if (resizePending) {
			fullRedraw = true;
			cursorRedraw = true;
			statusRedraw = true;
		}
		// Detects a change of the canvas size, for example after a switch to or from full screen.
		// The view is recomputed, and sizeChanged leads to a second full pass through
		// resizePending further below.
		if ((lastWidth != getWidth()) | (lastHeight != getHeight())) {
			CanvasHelper.resize(getWidth(), getHeight());
			fullRedraw = true;
			cursorRedraw = true;
			statusRedraw = true;
			sizeChanged = true;
		}
		if (!previewMode | previewMode & fitScreen) {
			GfxHelper.clearScreen(graphics);
		}
		// Lock command. It arms the lock screen and starts a clock task that repaints every 500
		// ms, after a first delay of 500 ms.
		if (command == "\u0411\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430") {
			command = "";
			try {
				// The backlight call is made only if this vendor class can be loaded. On other
				// phones the lookup throws, the exception is swallowed, and locking still goes
				// ahead.
				Class.forName("com.siemens.mp.game.Light");
				Backlight.keepOn();
			} catch (Exception e) {}
			locked = true;
			// A new task is created on each lock, because a TimerTask instance cannot be scheduled
			// twice.
			repaintTask = new RepaintTask(this);
			repaintTimer.schedule(repaintTask, 500L, 500L);
		}
		if (locked) {
			graphics.setColor(196, 196, 196);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// Anchor 6 is VCENTER|LEFT, so the icon is vertically centred at half the screen
			// height. The text lines below use anchor 24, TOP|RIGHT, placed 2 px from the right
			// edge.
			graphics.drawImage(AppConfig.lockImage, 2, screenHeight / 2, 6);
			GfxHelper.drawOutlinedText(graphics, StringTable.getString(449), screenWidth - 2, screenHeight / 6, 24, 255, 0, 0, 128, 0, 0);
			GfxHelper.drawTextLine(graphics, StringTable.getString(450), screenWidth - 2, 2 * screenHeight / 5, 24, 0, 128, 0, true);
			GfxHelper.drawTextLine(graphics, StringTable.getString(451), screenWidth - 2, 3 * screenHeight / 5, 24, 0, 128, 0, true);
			GfxHelper.drawTextLine(graphics, StringTable.getString(452), screenWidth - 2, 4 * screenHeight / 5, 24, 0, 128, 0, true);
			// Calendar fields used: 11 hour of day, 12 minute, 13 second, 7 day of week, 5 day of
			// month, 2 month (zero-based), 1 year. twoDigits pads the time parts. For example,
			// 9:05:03 becomes "09:05:03".
			Calendar now = Calendar.getInstance();
			GfxHelper.drawTextLineFontB(graphics,
					twoDigits(Integer.toString(now.get(11))) + ":" + twoDigits(Integer.toString(now.get(12))) + ":"
					+ twoDigits(Integer.toString(now.get(13))) + " " + dayName(now.get(7))
					+ " " + Integer.toString(now.get(5)) + " " + monthName(now.get(2))
					+ " " + Integer.toString(now.get(1)), 2, 2, 20, 0, 0, 0, true);
		} else if (previewMode) {
			// The buffer image is previewed only when it was requested and actually holds data.
			// Otherwise the preview falls back to the main picture.
			if (!previewBuffer | previewBuffer & !bufferReady) {
				previewImage = canvasImage;
				previewWidth = imageWidth;
				previewHeight = imageHeight;
			} else {
				previewImage = bufferImage;
				previewWidth = bufferWidth;
				previewHeight = bufferHeight;
			}
			// Normal or tiled preview. The compare branch further below shows compareImage
			// instead.
			if (!previewCompare) {
				// A tiled preview lays out 5x5 copies, so layout is computed on the full 5x area.
				// For example, a 40x30 image is placed as 200x150.
				if (previewTiled) {
					previewWidth *= 5;
					previewHeight *= 5;
				}
				if (fitScreen) {
					// An area wider than the screen is scrolled by previewOffsetX and clipped to
					// the screen. A narrower one is centred. For example, screen 128 and width 100
					// give x = 14.
					if (previewWidth > screenWidth) {
						previewX = previewOffsetX;
						clipX = 0;
						clipWidth = screenWidth;
					} else {
						previewX = (screenWidth - previewWidth) / 2;
						clipX = (screenWidth - previewWidth) / 2;
						clipWidth = previewWidth;
					}
					if (previewHeight > screenHeight) {
						previewY = previewOffsetY;
						clipY = 0;
						clipHeight = screenHeight;
					} else {
						previewY = (screenHeight - previewHeight) / 2;
						clipY = (screenHeight - previewHeight) / 2;
						clipHeight = previewHeight;
					}
				} else {
					// Same layout, but against the full canvas size when not fitting to the
					// screen.
					if (previewWidth > fullWidth) {
						previewX = previewOffsetX;
						clipX = 0;
						clipWidth = fullWidth;
					} else {
						previewX = (fullWidth - previewWidth) / 2;
						clipX = (fullWidth - previewWidth) / 2;
						clipWidth = previewWidth;
					}
					if (previewHeight > fullHeight) {
						previewY = previewOffsetY;
						clipY = 0;
						clipHeight = fullHeight;
					} else {
						previewY = (fullHeight - previewHeight) / 2;
						clipY = (fullHeight - previewHeight) / 2;
						clipHeight = previewHeight;
					}
				}
				// Undo the factor of 5, so the tile loop below steps by the size of one image.
				if (previewTiled) {
					previewWidth /= 5;
					previewHeight /= 5;
				}
				if (!fitScreen) {
					graphics.setColor(196, 196, 196);
					graphics.fillRect(0, 0, fullWidth, fullHeight);
				} else {
					graphics.setColor(196, 196, 196);
					// One extra row is filled here, then the clip is set back to the exact screen
					// area.
					graphics.fillRect(0, 0, screenWidth, screenHeight + 1);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
				// The plain preview clips to the computed visible area, so nothing is drawn
				// outside the centred image.
				if (!previewTiled) {
					graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
					graphics.drawImage(previewImage, previewX, previewY, 20);
				} else {
					// Each tile first narrows the clip to its own cell and then resets it.
					// clipRect only intersects, so without the reset every later tile would be
					// clipped away.
					if (!fitScreen) {
						graphics.setClip(0, 0, fullWidth, fullHeight);
					} else {
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
					// 5x5 tiles of the image
					tileRow = 0;
					while (tileRow <= 4) {
						tileColumn = 0;
						while (tileColumn <= 4) {
							graphics.clipRect(previewX + tileColumn * previewWidth, previewY + tileRow * previewHeight, previewWidth, previewHeight);
							graphics.drawImage(previewImage, previewX + tileColumn * previewWidth, previewY + tileRow * previewHeight, 20);
							if (!fitScreen) {
								graphics.setClip(0, 0, fullWidth, fullHeight);
							} else {
								graphics.setClip(0, 0, screenWidth, screenHeight);
							}
							tileColumn++;
						}
						tileRow++;
					}
					// Leave the clip at the preview area, matching the plain branch.
					graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
				}
			} else {
				// The compare view decides whether to scroll using the current image size, but
				// centres using compareImage's own size. The two can differ if the picture changed
				// after the snapshot was taken.
				if (fitScreen) {
					if (imageWidth > screenWidth) {
						previewX = previewOffsetX;
					} else {
						previewX = (screenWidth - compareImage.getWidth()) / 2;
					}
					if (imageHeight > screenHeight) {
						previewY = previewOffsetY;
					} else {
						previewY = (screenHeight - compareImage.getHeight()) / 2;
					}
				} else {
					if (imageWidth > fullWidth) {
						previewX = previewOffsetX;
					} else {
						previewX = (fullWidth - compareImage.getWidth()) / 2;
					}
					if (imageHeight > fullHeight) {
						previewY = previewOffsetY;
					} else {
						previewY = (fullHeight - compareImage.getHeight()) / 2;
					}
				}
				if (!fitScreen) {
					graphics.setColor(64, 64, 64);
					graphics.fillRect(0, 0, fullWidth, fullHeight);
				} else {
					graphics.setColor(64, 64, 64);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}
				graphics.drawImage(compareImage, previewX, previewY, 20);
			}
			// Restore the full-screen clip so later drawing, such as dialogs, is not cut off.
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Arm key repeat here as well, so held keys can scroll the preview.
			keyRepeatArmed = true;
		} else if (progressVisible) {
			GfxHelper.drawCaptionBar(graphics, progressTitle, titleIcon);
			// Progress messages are matched by reference against StringTable entries to pick the
			// icon. They must be assigned straight from StringTable.getString for this to work.
			if (progressMessage == StringTable.getString(55)) {
				graphics.drawImage(IconSet.icons[2], 5, GfxHelper.getLineHeight() + 6, 20);
			} else if (progressMessage == StringTable.getString(56)) {
				graphics.drawImage(IconSet.icons[1], 5, GfxHelper.getLineHeight() + 6, 20);
			} else {
				graphics.drawImage(IconSet.icons[3], 5, GfxHelper.getLineHeight() + 6, 20);
			}
			GfxHelper.drawTextLineFontB(graphics, progressMessage, screenWidth - 3, GfxHelper.getLineHeight() + 6, 24, 0, 0, 0, true);
			// Any message other than entry 57 also gets a progress bar of progressValue out of
			// progressMax.
			if (progressMessage != StringTable.getString(57)) {
				GfxHelper.drawProgressBar(graphics, 10, screenHeight - GfxHelper.getLineHeight() * 2 - 7, screenWidth - 11, screenHeight - GfxHelper.getLineHeight() - 5, progressValue, progressMax);
			}
		} else {
			// Editor mode. The cursor is redrawn by default, and handlers that leave this screen
			// turn that off.
			cursorRedraw = true;
			if (resetPending) {
				resetPending = false;
				fullRedraw = true;
				resetView();
			}
			// SizeForm.mode tells which form set fileActionPending. Mode 1 creates a new image
			// here; modes 2 and 3 hand off to a Board operation.
			if (fileActionPending & SizeForm.mode == 1) {
				fileActionPending = false;
				fullRedraw = true;
				createImage();
			}
			if (fileActionPending & SizeForm.mode == 2) {
				fileActionPending = false;
				Board.operation = 26;
				Board.running = true;
				cursorRedraw = false;
				fullRedraw = false;
				// 2000000 is not a real key code. It is passed to keyReleased before every screen
				// switch, apparently to drop any held-key state so no key repeats on the next
				// screen.
				keyReleased(2000000);
				show(new Board());
				return;
			}
			if (fileActionPending & SizeForm.mode == 3) {
				fileActionPending = false;
				Board.operation = 27;
				Board.running = true;
				cursorRedraw = false;
				fullRedraw = false;
				keyReleased(2000000);
				show(new Board());
				return;
			}
			// The open, save and export requests below all follow one pattern. They leave preview,
			// viewer and progress modes, suppress the redraw, and start FileTask with an action
			// number.
			if (openRequest == 1) {
				openRequest = 0;
				previewMode = false;
				viewerMode = false;
				progressVisible = false;
				cursorRedraw = false;
				fullRedraw = false;
				FileTask.active = true;
				FileTask.action = 1;
				keyReleased(2000000);
				// setCurrent is used without returning. The checks below still run in this pass,
				// so only one request flag should be set at a time.
				TallaVex.display.setCurrent(new FileTask());
			}
			if (openPaletteRequest == 1) {
				openPaletteRequest = 0;
				previewMode = false;
				viewerMode = false;
				progressVisible = false;
				cursorRedraw = false;
				fullRedraw = false;
				FileTask.active = true;
				FileTask.action = 3;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new FileTask());
			}
			if (openAltRequest == 1) {
				openAltRequest = 0;
				previewMode = false;
				viewerMode = false;
				progressVisible = false;
				cursorRedraw = false;
				fullRedraw = false;
				FileTask.active = true;
				FileTask.action = 2;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new FileTask());
			}
			if (openWbmpRequest == 1) {
				openWbmpRequest = 0;
				previewMode = false;
				viewerMode = false;
				progressVisible = false;
				cursorRedraw = false;
				fullRedraw = false;
				FileTask.active = true;
				FileTask.action = 8;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new FileTask());
			}
			if (openGifRequest == 1) {
				openGifRequest = 0;
				previewMode = false;
				viewerMode = false;
				progressVisible = false;
				cursorRedraw = false;
				fullRedraw = false;
				FileTask.active = true;
				FileTask.action = 11;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new FileTask());
			}
			if (saveRequest == 1) {
				saveRequest = 0;
				previewMode = false;
				viewerMode = false;
				progressVisible = false;
				cursorRedraw = false;
				fullRedraw = false;
				// With restricted saving on, saving needs data in the buffer. Without it an error
				// box is shown instead of starting the save.
				if (restrictedSave & !bufferReady) {
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(661), StringTable.getString(662), StringTable.getString(663), StringTable.getString(664), StringTable.getString(665), StringTable.getString(666));
				} else if (FileBrowser.selectedPath.indexOf("/") < 0) {
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(612), StringTable.getString(613), StringTable.getString(614), StringTable.getString(615), StringTable.getString(616), StringTable.getString(617));
				} else {
					FileTask.active = true;
					FileTask.action = 4;
					keyReleased(2000000);
					TallaVex.display.setCurrent(new FileTask());
				}
			}
			if (saveAsRequest == 1) {
				saveAsRequest = 0;
				previewMode = false;
				viewerMode = false;
				progressVisible = false;
				cursorRedraw = false;
				fullRedraw = false;
				if (restrictedSave & !bufferReady) {
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(661), StringTable.getString(662), StringTable.getString(663), StringTable.getString(664), StringTable.getString(665), StringTable.getString(666));
				} else if (FileBrowser.selectedPath.indexOf("/") < 0) {
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(612), StringTable.getString(613), StringTable.getString(614), StringTable.getString(615), StringTable.getString(616), StringTable.getString(617));
				} else {
					FileTask.active = true;
					FileTask.action = 5;
					keyReleased(2000000);
					TallaVex.display.setCurrent(new FileTask());
				}
			}
			if (exportRequest == 1) {
				exportRequest = 0;
				previewMode = false;
				viewerMode = false;
				progressVisible = false;
				cursorRedraw = false;
				fullRedraw = false;
				if (FileBrowser.selectedPath.indexOf("/") < 0) {
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(612), StringTable.getString(613), StringTable.getString(614), StringTable.getString(615), StringTable.getString(616), StringTable.getString(617));
				} else {
					FileTask.active = true;
					FileTask.action = 6;
					keyReleased(2000000);
					TallaVex.display.setCurrent(new FileTask());
				}
			}
			if (exportAltRequest == 1) {
				exportAltRequest = 0;
				previewMode = false;
				viewerMode = false;
				progressVisible = false;
				cursorRedraw = false;
				fullRedraw = false;
				if (FileBrowser.selectedPath.indexOf("/") < 0) {
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(612), StringTable.getString(613), StringTable.getString(614), StringTable.getString(615), StringTable.getString(616), StringTable.getString(617));
				} else {
					FileTask.active = true;
					FileTask.action = 7;
					keyReleased(2000000);
					TallaVex.display.setCurrent(new FileTask());
				}
			}
			// GIF export, step 3. Runs after EffectSettings has been shown by step 2, which sets
			// EffectSettings.enabled. The steps are checked 3, 2, 1, so each pass handles at most
			// the step that is set and resets it to 0.
			if (gifExportStep == 3) {
				gifExportStep = 0;
				cursorRedraw = false;
				fullRedraw = false;
				int colorCount = 0;
				int bits;
				// When EffectSettings is not enabled here, the palette is packed so that used
				// colors come first and the GIF can use fewer bits per pixel.
				if (!EffectSettings.enabled) {
					// Pack the used colors to the start of the palette
					boolean[] usedColors = new boolean[256];
					// The explicit clearing is redundant for a new Java array, which already
					// starts all false.
					loopX = 0;
					while (loopX < 256) {
						usedColors[loopX] = false;
						loopX++;
					}
					loopY = 0;
					while (loopY < imageHeight) {
						loopX = 0;
						while (loopX < imageWidth) {
							// toUnsigned maps the signed pixel byte to 0..255 so it can index the
							// table. Without it, byte 0xFF (-1) would throw.
							usedColors[toUnsigned(pixels[loopX][loopY])] = true;
							loopX++;
						}
						loopY++;
					}
					packedPalette = new byte[768];
					int scanIndex = 0;
					int transparentMapped = 0;
					// Used colors are visited in ascending order, so each new index colorCount is
					// never greater than the old index. Remapping a color therefore cannot collide
					// with a color that is still to be visited. For example, used {3,7} become 0
					// and 1.
					for (int color = 0; color < 256; color++) {
						if (usedColors[color]) {
							packedPalette[colorCount * 3] = palette[color * 3];
							packedPalette[colorCount * 3 + 1] = palette[color * 3 + 1];
							packedPalette[colorCount * 3 + 2] = palette[color * 3 + 2];
							// The whole image is rescanned for every used color, so the cost is up
							// to 256 full passes.
							loopY = 0;
							while (loopY < imageHeight) {
								loopX = 0;
								while (loopX < imageWidth) {
									if (toUnsigned(pixels[loopX][loopY]) == color) {
										pixels[loopX][loopY] = (byte) colorCount;
									}
									loopX++;
								}
								loopY++;
							}
							// The transparent index is remapped at most once, by the
							// transparentMapped guard. An index that is not used in the image
							// stays as it was.
							if ((toUnsigned(FileTask.transparentIndex) == color) & (transparentMapped == 0)) {
								FileTask.transparentIndex = colorCount;
								transparentMapped = 1;
							}
							colorCount++;
						}
					}
					// Only the first EffectSettings.colorCount entries are copied back, and the
					// rest are set to black. This relies on step 2 having stored the count of used
					// colors there.
					for (int color = 0; color < 256; color++) {
						if (color < EffectSettings.colorCount) {
							palette[color * 3] = packedPalette[color * 3];
							palette[color * 3 + 1] = packedPalette[color * 3 + 1];
							palette[color * 3 + 2] = packedPalette[color * 3 + 2];
						} else {
							palette[color * 3] = 0;
							palette[color * 3 + 1] = 0;
							palette[color * 3 + 2] = 0;
						}
					}
					// Smallest bit depth that holds colorCount entries. For example, 5 colors give
					// 3 bits (8 slots) and 129 colors give 8 bits. A count of 0 or 1 still gives 1
					// bit.
					if (colorCount <= 2) {
						bits = 1;
					} else if (colorCount <= 4) {
						bits = 2;
					} else if (colorCount <= 8) {
						bits = 3;
					} else if (colorCount <= 16) {
						bits = 4;
					} else if (colorCount <= 32) {
						bits = 5;
					} else if (colorCount <= 64) {
						bits = 6;
					} else if (colorCount <= 128) {
						bits = 7;
					} else {
						bits = 8;
					}
				} else {
					bits = 8;
				}
				FileTask.bitsPerPixel = bits;
				FileTask.active = true;
				FileTask.action = 9;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new FileTask());
			}
			// GIF export, step 2. Counts the colors used in the image and opens EffectSettings in
			// mode 11 with that count and the matching bit depth.
			if (gifExportStep == 2) {
				gifExportStep = 0;
				cursorRedraw = false;
				fullRedraw = false;
				boolean[] usedColors = new boolean[256];
				loopX = 0;
				while (loopX < 256) {
					usedColors[loopX] = false;
					loopX++;
				}
				loopY = 0;
				while (loopY < imageHeight) {
					loopX = 0;
					while (loopX < imageWidth) {
						usedColors[toUnsigned(pixels[loopX][loopY])] = true;
						loopX++;
					}
					loopY++;
				}
				int colorCount = 0;
				loopX = 0;
				while (loopX < 256) {
					if (usedColors[loopX]) {
						colorCount++;
					}
					loopX++;
				}
				EffectSettings.colorCount = colorCount;
				int bits;
				if (colorCount <= 2) {
					bits = 1;
				} else if (colorCount <= 4) {
					bits = 2;
				} else if (colorCount <= 8) {
					bits = 3;
				} else if (colorCount <= 16) {
					bits = 4;
				} else if (colorCount <= 32) {
					bits = 5;
				} else if (colorCount <= 64) {
					bits = 6;
				} else if (colorCount <= 128) {
					bits = 7;
				} else {
					bits = 8;
				}
				EffectSettings.bitDepth = bits;
				EffectSettings.enabled = true;
				EffectSettings.mode = 11;
				keyReleased(2000000);
				show(new EffectSettings());
				return;
			}
			// GIF export, step 1. Needs a path containing '/'. The transparent color is then
			// chosen in ColorPicker, flagged by gifColorPick. Setting selectedColor to 300 means
			// "none chosen yet".
			if (gifExportStep == 1) {
				gifExportStep = 0;
				previewMode = false;
				viewerMode = false;
				progressVisible = false;
				cursorRedraw = false;
				fullRedraw = false;
				if (FileBrowser.selectedPath.indexOf("/") >= 0) {
					gifColorPick = true;
					ColorPicker.selectedColor = 300;
					ColorPicker.hasColor = false;
					ColorPicker.active = true;
					ColorPicker.confirmed = false;
					keyReleased(2000000);
					show(new ColorPicker());
					return;
				}
				MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(612), StringTable.getString(613), StringTable.getString(614), StringTable.getString(615), StringTable.getString(616), StringTable.getString(617));
			}
			// Alpha export. Step 1 opens the choice list (listType 9). Step 2 maps the chosen
			// command to alphaMode 1 (none), 2 (pick a color) or 3 (alpha from the buffer). Step 3
			// goes straight to ExportForm.
			if (alphaExportStep == 1) {
				alphaExportStep = 0;
				previewMode = false;
				viewerMode = false;
				progressVisible = false;
				cursorRedraw = false;
				fullRedraw = false;
				if (FileBrowser.selectedPath.indexOf("/") >= 0) {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					MenuList.listType = 9;
					keyReleased(2000000);
					show(new MenuList());
					return;
				}
				MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(612), StringTable.getString(613), StringTable.getString(614), StringTable.getString(615), StringTable.getString(616), StringTable.getString(617));
			} else if (alphaExportStep == 2) {
				// Default to mode 1 when the command matches none of the three choices.
				alphaMode = 1;
				if (command == "\u041d\u0435\u0442") {
					alphaMode = 1;
				}
				if (command == "\u0423\u043a\u0430\u0437\u0430\u0442\u044c \u0446\u0432\u0435\u0442") {
					alphaMode = 2;
				}
				if (command == "\u0410\u043b\u044c\u0444\u0430 \u0432 \u0431\u0443\u0444\u0435\u0440\u0435") {
					alphaMode = 3;
				}
				if (alphaMode == 1) {
					ColorPicker.selectedColor = 300;
					ColorPicker.hasColor = false;
					ColorPicker.active = true;
					ColorPicker.confirmed = false;
					alphaExportStep = 0;
					cursorRedraw = false;
					fullRedraw = false;
					ExportForm.active = true;
					ExportForm.mode = 1;
					keyReleased(2000000);
					TallaVex.display.setCurrent(new ExportForm());
					return;
				}
				if (alphaMode == 2) {
					alphaColorPick = true;
					ColorPicker.selectedColor = 300;
					ColorPicker.hasColor = false;
					ColorPicker.active = true;
					ColorPicker.confirmed = false;
					keyReleased(2000000);
					show(new ColorPicker());
					return;
				}
				// Alpha taken from the buffer needs buffer data of exactly the image size. A
				// missing buffer and a size mismatch each get their own error box.
				if (alphaMode == 3) {
					ColorPicker.selectedColor = 300;
					ColorPicker.hasColor = false;
					ColorPicker.active = true;
					ColorPicker.confirmed = false;
					if (!bufferReady) {
						alphaExportStep = 0;
						previewMode = false;
						viewerMode = false;
						progressVisible = false;
						cursorRedraw = false;
						fullRedraw = false;
						command = "";
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(643), StringTable.getString(644), StringTable.getString(645), StringTable.getString(646), StringTable.getString(647), StringTable.getString(648));
					} else {
						if (!((imageWidth != bufferWidth) | (imageHeight != bufferHeight))) {
							alphaExportStep = 0;
							previewMode = false;
							viewerMode = false;
							progressVisible = false;
							cursorRedraw = false;
							fullRedraw = false;
							command = "";
							ExportForm.active = true;
							ExportForm.mode = 1;
							keyReleased(2000000);
							TallaVex.display.setCurrent(new ExportForm());
							return;
						}
						alphaExportStep = 0;
						previewMode = false;
						viewerMode = false;
						progressVisible = false;
						cursorRedraw = false;
						fullRedraw = false;
						command = "";
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(649), StringTable.getString(650), StringTable.getString(651), StringTable.getString(652), StringTable.getString(653), StringTable.getString(654));
					}
				}
			} else if (alphaExportStep == 3) {
				alphaExportStep = 0;
				cursorRedraw = false;
				fullRedraw = false;
				ExportForm.active = true;
				ExportForm.mode = 1;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new ExportForm());
			}
			// Transparent export. Step 2 writes the file with FileTask action 10. Step 1 first
			// checks the path and picks the color. Step 2 is checked first, so a step set by the
			// picker is served on the next pass.
			if (transparentExportStep == 2) {
				transparentExportStep = 0;
				cursorRedraw = false;
				fullRedraw = false;
				FileTask.active = true;
				FileTask.action = 10;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new FileTask());
			}
			if (transparentExportStep == 1) {
				transparentExportStep = 0;
				previewMode = false;
				viewerMode = false;
				progressVisible = false;
				cursorRedraw = false;
				fullRedraw = false;
				if (FileBrowser.selectedPath.indexOf("/") >= 0) {
					transparentColorPick = true;
					ColorPicker.selectedColor = 300;
					ColorPicker.hasColor = false;
					ColorPicker.active = true;
					ColorPicker.confirmed = false;
					keyReleased(2000000);
					show(new ColorPicker());
					return;
				}
				MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(612), StringTable.getString(613), StringTable.getString(614), StringTable.getString(615), StringTable.getString(616), StringTable.getString(617));
			}
			// Any progress screen is closed once the editor draws again.
			progressVisible = false;
			// Menu commands
			if ((command != "") & !dialogVisible) {
				// Reset per-pass flags. Each handler below sets its own redraw needs.
				fullRedraw = false;
				toolIconDirty = false;
				invertedAll = false;
				// Returns from a submenu. Clears the command and redraws the full view.
				if (command == "\u041d\u0430\u0437\u0430\u0434") {
					command = "";
					fullRedraw = true;
				}
				// Batch BMP-to-GIF conversion. Each pass toggles between loading index.bmp and
				// saving index.gif, and the index moves on after each GIF is written. For example,
				// with index 3 the pass loads prefix3.bmp and the next pass saves prefix3.gif. The
				// command is left set, so the batch continues on each repaint until the index
				// passes lastIndex.
				if (command == "BatchCreate") {
					batchGifPhase = !batchGifPhase;
					if (!batchGifPhase) {
						BatchConverter.index++;
					}
					if (BatchConverter.index > BatchConverter.lastIndex) {
						command = "";
						cursorRedraw = false;
						fullRedraw = false;
						CanvasHelper.setBatchFinished(true);
						MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(58), StringTable.getString(59), StringTable.getString(60), StringTable.getString(61), StringTable.getString(62), StringTable.getString(63));
					} else {
						cursorRedraw = false;
						fullRedraw = false;
						if (!batchGifPhase) {
							fileName = BatchConverter.folder + BatchConverter.prefix + Integer.toString(BatchConverter.index) + ".bmp";
							previewMode = false;
							viewerMode = false;
							progressVisible = false;
							cursorRedraw = false;
							fullRedraw = false;
							FileTask.active = true;
							FileTask.action = 1;
							keyReleased(2000000);
							TallaVex.display.setCurrent(new FileTask());
						} else {
							fileName = BatchConverter.folder + BatchConverter.prefix + Integer.toString(BatchConverter.index) + ".gif";
							FileTask.transparentIndex = batchTransparentColor;
							// 300 means no transparent color. ColorPicker.hasColor tells FileTask
							// whether a transparent index applies.
							if (batchTransparentColor == 300) {
								ColorPicker.hasColor = false;
							} else {
								ColorPicker.hasColor = true;
							}
							FileTask.active = true;
							FileTask.action = 9;
							cursorRedraw = false;
							fullRedraw = false;
							keyReleased(2000000);
							TallaVex.display.setCurrent(new FileTask());
						}
					}
				}
				if (command == "\u0426\u0435\u043d\u0442\u0440\u043e\u0432\u043a\u0430") {
					command = "";
					CanvasHelper.centerView();
					fullRedraw = true;
				}
				if (command == "\u0426\u0435\u043d\u0442\u0440\u043e\u0432\u043a\u04302") {
					command = "";
					showCenterMarks = true;
					fullRedraw = true;
				}
				// Cycles between three layouts: normal with frame, wide with frame, and wide
				// without frame (edge to edge, grid origin 0,0). The view size in cells is then
				// recomputed for the new layout.
				if (command == "\u0428\u0438\u0440\u043e\u043a\u0438\u0439 \u044d\u043a\u0440\u0430\u043d") {
					command = "";
					if (!wideScreen) {
						wideScreen = true;
						showFrame = true;
						gridX = 4;
						gridY = GfxHelper.getLineHeight() + 6;
					} else if (showFrame) {
						showFrame = false;
						gridX = 0;
						gridY = 0;
					} else {
						wideScreen = false;
						showFrame = true;
						gridX = 4;
						gridY = GfxHelper.getLineHeight() + 6;
					}
					if (!wideScreen) {
						// In the normal layout, 8 px of border and two text lines plus 12 px are
						// reserved. For example, at zoom 2 on 128x160 with a line height of 14,
						// this gives 60 columns and 60 rows.
						viewColumns = (screenWidth - 8) / zoom;
						visibleColumns = (screenWidth - 8) / zoom;
						viewRows = (screenHeight - GfxHelper.getLineHeight() * 2 - 12) / zoom;
						visibleRows = (screenHeight - GfxHelper.getLineHeight() * 2 - 12) / zoom;
					} else if (showFrame) {
						viewColumns = (screenWidth - 8) / zoom;
						visibleColumns = viewColumns;
						viewRows = (screenHeight - 8 - GfxHelper.getLineHeight()) / zoom;
						visibleRows = viewRows;
					} else {
						viewColumns = screenWidth / zoom;
						visibleColumns = viewColumns;
						viewRows = screenHeight / zoom;
						visibleRows = viewRows;
					}
					CanvasHelper.centerView();
					fullRedraw = true;
					repaint();
					serviceRepaints();
				}
				if (command == "\u0412\u043b\u0435\u0432\u043e (MC60)") {
					command = "";
					// A 32x32 monochrome picture opens list 3 instead of swapping the fore and
					// back colors.
					if ((imageHeight == 32) & (imageWidth == 32) & (monochrome > 0)) {
						cursorRedraw = false;
						fullRedraw = false;
						MenuList.listType = 3;
						keyReleased(2000000);
						show(new MenuList());
						return;
					}
					int swap = foreColor;
					foreColor = backColor;
					backColor = swap;
					toolIconDirty = true;
					fullRedraw = true;
				}
				if (command == "\u0411\u0430\u0437\u043e\u0432\u044b\u0439 \u0434\u0438\u0441\u043a") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					MenuList.listType = 7;
					keyReleased(2000000);
					show(new MenuList());
					return;
				}
				if (command == "\u041c\u0435\u0442\u043a\u0438") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					MenuList.listType = 8;
					keyReleased(2000000);
					show(new MenuList());
					return;
				}
				// The three add-mark commands store the cursor position in image coordinates
				// (scroll + cursor). Type 1 is horizontal, 2 vertical and 3 a cross. With 100
				// marks already stored, an error is shown and nothing is added.
				if (command == "+ \u0413\u043e\u0440\u0438\u0437.\u043c\u0435\u0442\u043a\u0443") {
					command = "";
					cursorRedraw = true;
					fullRedraw = true;
					if (markCount < 100) {
						markX[markCount] = scrollX + cursorX;
						markY[markCount] = scrollY + cursorY;
						markType[markCount] = 1;
						markCount++;
					} else {
						cursorRedraw = false;
						fullRedraw = false;
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(492), StringTable.getString(493), StringTable.getString(494), StringTable.getString(495), StringTable.getString(496), StringTable.getString(497));
					}
				}
				if (command == "+ \u0412\u0435\u0440\u0442.\u043c\u0435\u0442\u043a\u0443") {
					command = "";
					cursorRedraw = true;
					fullRedraw = true;
					if (markCount < 100) {
						markX[markCount] = scrollX + cursorX;
						markY[markCount] = scrollY + cursorY;
						markType[markCount] = 2;
						markCount++;
					} else {
						cursorRedraw = false;
						fullRedraw = false;
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(492), StringTable.getString(493), StringTable.getString(494), StringTable.getString(495), StringTable.getString(496), StringTable.getString(497));
					}
				}
				if (command == "+ \u041a\u0440\u0435\u0441\u0442.\u043c\u0435\u0442\u043a\u0443") {
					command = "";
					cursorRedraw = true;
					fullRedraw = true;
					if (markCount < 100) {
						markX[markCount] = scrollX + cursorX;
						markY[markCount] = scrollY + cursorY;
						markType[markCount] = 3;
						markCount++;
					} else {
						cursorRedraw = false;
						fullRedraw = false;
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(492), StringTable.getString(493), StringTable.getString(494), StringTable.getString(495), StringTable.getString(496), StringTable.getString(497));
					}
				}
				// Removing the last mark, or all marks, only changes markCount. With no marks, an
				// error is shown instead.
				if (command == "- \u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044e\u044e") {
					command = "";
					cursorRedraw = true;
					fullRedraw = true;
					if (markCount > 0) {
						markCount--;
					} else {
						cursorRedraw = false;
						fullRedraw = false;
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(498), StringTable.getString(499), StringTable.getString(500), StringTable.getString(501), StringTable.getString(502), StringTable.getString(503));
					}
				}
				if (command == "- \u0412\u0441\u0435 \u043c\u0435\u0442\u043a\u0438") {
					command = "";
					cursorRedraw = true;
					fullRedraw = true;
					if (markCount > 0) {
						markCount = 0;
					} else {
						cursorRedraw = false;
						fullRedraw = false;
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(498), StringTable.getString(499), StringTable.getString(500), StringTable.getString(501), StringTable.getString(502), StringTable.getString(503));
					}
				}
				if (command == "\u0412\u043f\u0440\u0430\u0432\u043e (MC60)") {
					command = "";
					MenuList.listType = 2;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new MenuList());
					return;
				}
				if (command == "\u0422\u0438\u043f \u043b\u0438\u043d\u0438\u0438") {
					command = "";
					cursorRedraw = true;
					fullRedraw = true;
					if (lineStyle == 0) {
						lineStyle = 1;
					} else {
						lineStyle = 0;
					}
				}
				// Toggles preview and draws it at once in this pass, with the same layout code as
				// the preview branch at the top. It always resets to fit-to-screen and to the
				// picture, not the buffer or compare image.
				if (command == "\u041f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440") {
					command = "";
					previewMode = !previewMode;
					fitScreen = true;
					previewCompare = false;
					previewBuffer = false;
					cursorRedraw = false;
					fullRedraw = false;
					if (previewMode) {
						if (!previewBuffer | previewBuffer & !bufferReady) {
							previewImage = canvasImage;
							previewWidth = imageWidth;
							previewHeight = imageHeight;
						} else {
							previewImage = bufferImage;
							previewWidth = bufferWidth;
							previewHeight = bufferHeight;
						}
						if (!previewCompare) {
							if (previewTiled) {
								previewWidth *= 5;
								previewHeight *= 5;
							}
							if (fitScreen) {
								if (previewWidth > screenWidth) {
									previewX = previewOffsetX;
									clipX = 0;
									clipWidth = screenWidth;
								} else {
									previewX = (screenWidth - previewWidth) / 2;
									clipX = (screenWidth - previewWidth) / 2;
									clipWidth = previewWidth;
								}
								if (previewHeight > screenHeight) {
									previewY = previewOffsetY;
									clipY = 0;
									clipHeight = screenHeight;
								} else {
									previewY = (screenHeight - previewHeight) / 2;
									clipY = (screenHeight - previewHeight) / 2;
									clipHeight = previewHeight;
								}
							} else {
								if (previewWidth > fullWidth) {
									previewX = previewOffsetX;
									clipX = 0;
									clipWidth = fullWidth;
								} else {
									previewX = (fullWidth - previewWidth) / 2;
									clipX = (fullWidth - previewWidth) / 2;
									clipWidth = previewWidth;
								}
								if (previewHeight > fullHeight) {
									previewY = previewOffsetY;
									clipY = 0;
									clipHeight = fullHeight;
								} else {
									previewY = (fullHeight - previewHeight) / 2;
									clipY = (fullHeight - previewHeight) / 2;
									clipHeight = previewHeight;
								}
							}
							if (previewTiled) {
								previewWidth /= 5;
								previewHeight /= 5;
							}
							if (!fitScreen) {
								graphics.setColor(196, 196, 196);
								graphics.fillRect(0, 0, fullWidth, fullHeight);
							} else {
								graphics.setColor(196, 196, 196);
								graphics.fillRect(0, 0, screenWidth, screenHeight + 1);
								graphics.setClip(0, 0, screenWidth, screenHeight);
							}
							if (!previewTiled) {
								graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
								graphics.drawImage(previewImage, previewX, previewY, 20);
							} else {
								if (!fitScreen) {
									graphics.setClip(0, 0, fullWidth, fullHeight);
								} else {
									graphics.setClip(0, 0, screenWidth, screenHeight);
								}
								tileRow = 0;
								while (tileRow <= 4) {
									tileColumn = 0;
									while (tileColumn <= 4) {
										graphics.clipRect(previewX + tileColumn * previewWidth, previewY + tileRow * previewHeight, previewWidth, previewHeight);
										graphics.drawImage(previewImage, previewX + tileColumn * previewWidth, previewY + tileRow * previewHeight, 20);
										if (!fitScreen) {
											graphics.setClip(0, 0, fullWidth, fullHeight);
										} else {
											graphics.setClip(0, 0, screenWidth, screenHeight);
										}
										tileColumn++;
									}
									tileRow++;
								}
								graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
							}
						} else {
							if (fitScreen) {
								if (imageWidth > screenWidth) {
									previewX = previewOffsetX;
								} else {
									previewX = (screenWidth - compareImage.getWidth()) / 2;
								}
								if (imageHeight > screenHeight) {
									previewY = previewOffsetY;
								} else {
									previewY = (screenHeight - compareImage.getHeight()) / 2;
								}
							} else {
								if (imageWidth > fullWidth) {
									previewX = previewOffsetX;
								} else {
									previewX = (fullWidth - compareImage.getWidth()) / 2;
								}
								if (imageHeight > fullHeight) {
									previewY = previewOffsetY;
								} else {
									previewY = (fullHeight - compareImage.getHeight()) / 2;
								}
							}
							if (!fitScreen) {
								graphics.setColor(64, 64, 64);
								graphics.fillRect(0, 0, fullWidth, fullHeight);
							} else {
								graphics.setColor(64, 64, 64);
								graphics.fillRect(0, 0, screenWidth, screenHeight);
							}
							graphics.drawImage(compareImage, previewX, previewY, 20);
						}
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
				}
				if (command == "\u0424\u043e\u0442\u043e(MIDP2)5") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					FileTask.active = true;
					FileTask.action = 12;
					keyReleased(2000000);
					TallaVex.display.setCurrent(new FileTask());
				}
				if (command == "\u0424\u043e\u0442\u043e(MIDP2)4") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new PhotoCanvas());
					return;
				}
				// Moves on to the follow-up command ending in 3 and asks a question. The answer
				// handler presumably sets the next command.
				if (command == "\u0424\u043e\u0442\u043e(MIDP2)2") {
					command = "\u0424\u043e\u0442\u043e(MIDP2)3";
					cursorRedraw = false;
					fullRedraw = false;
					MessageBox.show(titleIcon, MessageBox.questionType, StringTable.getString(443), StringTable.getString(444), StringTable.getString(445), StringTable.getString(446), StringTable.getString(447), StringTable.getString(448));
				}
				if (command == "\u0424\u043e\u0442\u043e(MIDP2)18") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					cameraMode = false;
					SizeForm.importMode = true;
					SizeForm.mode = 6;
					keyReleased(2000000);
					show(new SizeForm());
					return;
				}
				// Without a camera only an info box is shown. With one, the next command is staged
				// behind an info box.
				if (command == "\u0424\u043e\u0442\u043e") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (CanvasHelper.hasCamera()) {
						command = "\u0424\u043e\u0442\u043e(MIDP2)15";
						MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(431), StringTable.getString(432), StringTable.getString(433), StringTable.getString(434), StringTable.getString(435), StringTable.getString(436));
					} else {
						MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(437), StringTable.getString(438), StringTable.getString(439), StringTable.getString(440), StringTable.getString(441), StringTable.getString(442));
					}
				}
				if (command == "\u041e\u0431\u0437\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (MobiFont.loaded) {
						keyReleased(2000000);
						show(new FontPreview());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(64), StringTable.getString(65), StringTable.getString(66), StringTable.getString(67), StringTable.getString(68), StringTable.getString(69));
				}
				if (command == "tt") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new TestCanvas());
					return;
				}
				if (command == "rett") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					FontViewer.active = true;
					keyReleased(2000000);
					show(new FontViewer());
					return;
				}
				if (command == "\u0420\u0430\u0437\u0431\u043e\u0440 \u041c\u043e\u0431\u0428\u0440\u0438\u0444\u0442\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					FontViewer.active = true;
					FontViewer.parseMode = true;
					FontViewer.showSample = true;
					FontViewer.sampleText = "ABCabc\n\u0410\u0411\u0412\u0430\u0431\u0432";
					keyReleased(2000000);
					show(new FontViewer());
					return;
				}
				// The font commands below make sure that <root>/<folder>/Fonts exists before the
				// file browser opens there. Each step has its own empty catch, so a failure only
				// leaves the browser starting in a folder that may be missing.
				if (command == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c18") {
					FontViewer.parseMode = false;
					FontViewer.sampleText = "";
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					// A root path without '/' needs a separator added before the folder name. A
					// root path that has one already ends with it.
					if (FileSystem.rootPath.indexOf("/") == -1) {
						try {
							new FileSystem();
							// A negative size from getSize is taken to mean that the Fonts folder
							// does not exist yet. The parent folder is then created before Fonts.
							if (FileSystem.getSize(FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts") < 0) {
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + "/" + AppConfig.folderName());
								} catch (Exception e) {}
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowser.startPath = FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts/";
					} else {
						try {
							new FileSystem();
							if (FileSystem.getSize(FileSystem.rootPath + AppConfig.folderName() + "/Fonts") < 0) {
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + AppConfig.folderName());
								} catch (Exception e) {}
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + AppConfig.folderName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowser.startPath = FileSystem.rootPath + AppConfig.folderName() + "/Fonts/";
					}
					FileBrowser.mode = 22;
					keyReleased(2000000);
					FileBrowser.active = true;
					show(new FileBrowser());
					return;
				}
				// Stages the follow-up command ending in 15 behind an info box. The box is shown
				// before the file browser opens.
				if (command == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c") {
					cursorRedraw = false;
					fullRedraw = false;
					command = "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c15";
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(595), StringTable.getString(596), StringTable.getString(597), StringTable.getString(598), StringTable.getString(599), StringTable.getString(600));
				}
				if (command == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c2") {
					command = "";
					Board.operation = 45;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "ced") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ColorEditor.active = true;
					ColorEditor.compact = false;
					keyReleased(2000000);
					show(new ColorEditor());
					return;
				}
				if (command == "cedcomp") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ColorComparer.active = true;
					ColorComparer.compact = false;
					keyReleased(2000000);
					show(ColorComparer.instance);
					return;
				}
				if (command == "\u041e\u0431\u0437\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u04302") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					FontViewer.active = true;
					keyReleased(2000000);
					show(new FontViewer());
					return;
				}
				if (command == "\u0412\u044b\u0445\u043e\u0434 \u0438\u0437 \u043f\u0440\u043e\u0433\u0438") {
					cursorRedraw = false;
					fullRedraw = false;
					MessageBox.show(titleIcon, MessageBox.questionType, StringTable.getString(70), StringTable.getString(71), StringTable.getString(72), StringTable.getString(73), StringTable.getString(74), StringTable.getString(75));
				}
				// Backs up first, so inverting the palette and the buffer together can be undone.
				if (command == "\u041e\u0431\u0440\u0430\u0442\u0438\u0442\u044c \u0432\u0441\u0451") {
					CanvasHelper.backupBuffers();
					Board.invertPalette();
					Board.invertBuffer();
					command = "";
					invertedAll = true;
					fullRedraw = true;
				}
				if (command == "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					EffectSettings.enabled = true;
					EffectSettings.mode = 7;
					keyReleased(2000000);
					show(new EffectSettings());
					return;
				}
				// Rotation is offered only for a square selection. For example, a 20x20 selection
				// is allowed and a 20x10 one gets an error box.
				if (command == "\u041f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u044c") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (selectionWidth == selectionHeight) {
						EffectSettings.enabled = true;
						EffectSettings.mode = 8;
						keyReleased(2000000);
						show(new EffectSettings());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(76), StringTable.getString(77), StringTable.getString(78), StringTable.getString(79), StringTable.getString(80), StringTable.getString(81));
				}
				if (command == "\u041f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u044c2") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 23;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c \u041b-\u041f") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 24;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c \u0412-\u041d") {
					CanvasHelper.backupBuffers();
					command = "";
					Board.operation = 25;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0444\u0430\u0439\u043b") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					SizeForm.mode = 1;
					keyReleased(2000000);
					show(new SizeForm());
					return;
				}
				if (command == "\u0421\u043f\u0440\u0435\u04392") {
					command = "";
					fullRedraw = true;
					CanvasHelper.backupBuffers();
					Board.applySpray();
				}
				if (command == "\u0421\u043f\u0440\u0435\u0439") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ValueSlider.mode = 7;
					ValueSlider.active = true;
					keyReleased(2000000);
					show(new ValueSlider());
					return;
				}
				if (command == "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u0435") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (CanvasHelper.isTrueColor()) {
						EffectSettings.enabled = true;
						EffectSettings.mode = 15;
						keyReleased(2000000);
						show(new EffectSettings());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (command == "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u04352") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ValueSlider.mode = 0;
					keyReleased(2000000);
					ValueSlider.active = true;
					show(new ValueSlider());
					return;
				}
				if (command == "\u0420\u0435\u0437\u043a\u043e\u0441\u0442\u044c") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (CanvasHelper.isTrueColor()) {
						ValueSlider.mode = 12;
						keyReleased(2000000);
						ValueSlider.active = true;
						show(new ValueSlider());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (command == "\u0422\u043e\u043b\u0449\u0438\u043d\u0430 \u043b\u0438\u043d\u0438\u0439") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ValueSlider.mode = 8;
					ValueSlider.value = lineWidth * 2;
					keyReleased(2000000);
					ValueSlider.active = true;
					show(new ValueSlider());
					return;
				}
				// Applies the width chosen on the slider, never less than 1. The slider was
				// started at lineWidth*2.
				if (command == "\u0422\u043e\u043b\u0449\u0438\u043d\u04302") {
					command = "";
					cursorRedraw = true;
					fullRedraw = true;
					lineWidth = lineWidthInput;
					if (lineWidth < 1) {
						lineWidth = 1;
					}
				}
				if (command == "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u04353") {
					command = "";
					CanvasHelper.backupBuffers();
					// strongSmoothing picks Board operation 2, otherwise operation 34.
					if (strongSmoothing) {
						Board.operation = 2;
					} else {
						Board.operation = 34;
					}
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0413\u043b\u044e\u043a\u04382") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 32;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u041e\u0433\u0440\u0430\u043d\u043a\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (!CanvasHelper.isTrueColor()) {
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
					} else {
						// Edge detection needs a selection at least 2 pixels in each direction.
						if (!((selectionWidth == 1) | (selectionHeight == 1))) {
							EffectSettings.enabled = true;
							EffectSettings.mode = 0;
							keyReleased(2000000);
							show(new EffectSettings());
							return;
						}
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(88), StringTable.getString(89), StringTable.getString(90), StringTable.getString(91), StringTable.getString(92), StringTable.getString(93));
					}
				}
				if (command == "\u041e\u0433\u0440\u0430\u043d\u043a\u04302") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 3;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0410\u0434\u0430\u043f\u0442\u0430\u0446\u0438\u044f") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					EffectSettings.enabled = adaptPalette;
					EffectSettings.mode = 5;
					keyReleased(2000000);
					show(new EffectSettings());
					return;
				}
				if (command == "\u041f\u043e\u0434\u0431\u043e\u0440 \u0446\u0432\u0435\u0442\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					EffectSettings.enabled = exactColorMatch;
					EffectSettings.mode = 10;
					keyReleased(2000000);
					show(new EffectSettings());
					return;
				}
				if (command == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u0442") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (CanvasHelper.isTrueColor()) {
						EffectSettings.enabled = true;
						EffectSettings.mode = 14;
						keyReleased(2000000);
						show(new EffectSettings());
						return;
					}
					// A non-true-color image is rewritten to the follow-up command ending in 15,
					// which the very next block handles in this same pass. Moving that block above
					// this one would leave the command waiting for the next repaint.
					gradientNeedsSelection = false;
					command = "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u044215";
				}
				if (command == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u044215") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					// Reads: refuse only when the image is not true color and a selection is
					// required.
					if (!(!CanvasHelper.isTrueColor() & gradientNeedsSelection)) {
						EffectSettings.enabled = true;
						EffectSettings.mode = 1;
						keyReleased(2000000);
						show(new EffectSettings());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (command == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04422") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					EffectSettings.enabled = true;
					EffectSettings.mode = 6;
					keyReleased(2000000);
					show(new EffectSettings());
					return;
				}
				if (command == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04423") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					// With useCurrentSettings set, the stored colors are used and Board runs at
					// once. Otherwise ColorPicker collects them first, with purpose 1.
					if (useCurrentSettings) {
						CanvasHelper.backupBuffers();
						Board.operation = 4;
						Board.running = true;
						keyReleased(2000000);
						show(new Board());
						return;
					}
					ColorPicker.active = true;
					ColorPicker.confirmed = false;
					ColorPicker.purpose = 1;
					keyReleased(2000000);
					show(new ColorPicker());
					return;
				}
				if (command == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04424") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 4;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0416\u0430\u0440\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (CanvasHelper.isTrueColor()) {
						ValueSlider.mode = 1;
						keyReleased(2000000);
						ValueSlider.active = true;
						show(new ValueSlider());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (command == "\u0416\u0430\u0440\u04302") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 5;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u041a\u043e\u043d\u0442\u0440\u0430\u0441\u0442") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ValueSlider.mode = 2;
					keyReleased(2000000);
					ValueSlider.active = true;
					show(new ValueSlider());
					return;
				}
				if (command == "\u041a\u043e\u043d\u0442\u0440\u0430\u0441\u04422") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 15;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u042f\u0440\u043a\u043e\u0441\u0442\u044c") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ValueSlider.mode = 3;
					keyReleased(2000000);
					ValueSlider.active = true;
					show(new ValueSlider());
					return;
				}
				if (command == "\u042f\u0440\u043a\u043e\u0441\u0442\u044c2") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 16;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u042d\u0444\u0444\u0435\u043a\u0442\u044b") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					MenuList.listType = 4;
					keyReleased(2000000);
					show(new MenuList());
					return;
				}
				if (command == "\u0426\u0432\u0435\u0442") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ColorBalance.mode = 1;
					ColorBalance.values[0] = 50;
					ColorBalance.values[1] = 50;
					ColorBalance.values[2] = 50;
					keyReleased(2000000);
					ColorBalance.active = true;
					show(new ColorBalance());
					return;
				}
				if (command == "\u0426\u0432\u0435\u04422") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 17;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0426\u0432\u0435\u0442\u043d\u043e\u0441\u0442\u044c") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ColorBalance.mode = 2;
					ColorBalance.values[0] = 50;
					ColorBalance.values[1] = 50;
					ColorBalance.values[2] = 50;
					keyReleased(2000000);
					ColorBalance.active = true;
					show(new ColorBalance());
					return;
				}
				if (command == "\u0426\u0432\u0435\u0442\u043d\u043e\u0441\u0442\u044c2") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 18;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0413\u0430\u043c\u043c\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ValueSlider.mode = 4;
					keyReleased(2000000);
					ValueSlider.active = true;
					show(new ValueSlider());
					return;
				}
				if (command == "\u0413\u0430\u043c\u043c\u04302") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					CanvasHelper.backupBuffers();
					Board.operation = 19;
					Board.running = true;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0417\u0432\u0435\u0437\u0434\u044b") {
					command = "";
					if (CanvasHelper.isTrueColor()) {
						cursorRedraw = false;
						fullRedraw = false;
						ValueSlider.mode = 6;
						keyReleased(2000000);
						ValueSlider.active = true;
						show(new ValueSlider());
						return;
					}
					cursorRedraw = false;
					fullRedraw = false;
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (command == "\u0417\u0432\u0435\u0437\u0434\u044b2") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					EffectSettings.enabled = true;
					EffectSettings.mode = 12;
					keyReleased(2000000);
					show(new EffectSettings());
					return;
				}
				// Like the gradient case, the follow-up command ending in 3 is handled by the next
				// block in the same pass when the current settings are used.
				if (command == "\u0417\u0432\u0435\u0437\u0434\u044b25") {
					command = "";
					if (!useCurrentSettings) {
						cursorRedraw = false;
						fullRedraw = false;
						ColorPicker.active = true;
						ColorPicker.confirmed = false;
						ColorPicker.purpose = 3;
						keyReleased(2000000);
						show(new ColorPicker());
						return;
					}
					command = "\u0417\u0432\u0435\u0437\u0434\u044b3";
				}
				if (command == "\u0417\u0432\u0435\u0437\u0434\u044b3") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 6;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0421\u043d\u0435\u0433") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (CanvasHelper.isTrueColor()) {
						ValueSlider.mode = 9;
						keyReleased(2000000);
						ValueSlider.active = true;
						show(new ValueSlider());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (command == "\u0421\u043d\u0435\u04332") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					EffectSettings.enabled = true;
					EffectSettings.mode = 13;
					keyReleased(2000000);
					show(new EffectSettings());
					return;
				}
				// Same fall-through pattern: the follow-up command ending in 3 runs in this pass
				// when the current settings are used.
				if (command == "\u0421\u043d\u0435\u043318") {
					command = "";
					if (!useCurrentSettings) {
						cursorRedraw = false;
						fullRedraw = false;
						ColorPicker.active = true;
						ColorPicker.confirmed = false;
						ColorPicker.purpose = 4;
						keyReleased(2000000);
						show(new ColorPicker());
						return;
					}
					command = "\u0421\u043d\u0435\u04333";
				}
				if (command == "\u0421\u043d\u0435\u04333") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 13;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0410\u0434\u0441\u043a\u0438\u0439 \u043e\u0433\u043e\u043d\u044c") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (CanvasHelper.isTrueColor()) {
						ValueSlider.mode = 14;
						keyReleased(2000000);
						ValueSlider.active = true;
						show(new ValueSlider());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (command == "\u0410\u0434\u0441\u043a\u0438\u0439 \u043e\u0433\u043e\u043d\u044c2") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 33;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u0435") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (CanvasHelper.isTrueColor()) {
						ColorPicker.active = true;
						ColorPicker.confirmed = false;
						ColorPicker.purpose = 5;
						keyReleased(2000000);
						show(new ColorPicker());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (command == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04352") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ValueSlider.mode = 15;
					keyReleased(2000000);
					ValueSlider.active = true;
					show(new ValueSlider());
					return;
				}
				if (command == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04353") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					// The slider value is doubled to give the emboss depth. For example, 10 gives
					// 20.
					embossDepth = ValueSlider.value * 2;
					EffectSettings.enabled = true;
					EffectSettings.mode = 16;
					keyReleased(2000000);
					show(new EffectSettings());
					return;
				}
				if (command == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04354") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ValueSlider.mode = 16;
					keyReleased(2000000);
					ValueSlider.active = true;
					show(new ValueSlider());
					return;
				}
				if (command == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04355") {
					command = "";
					// Height as a share of the image: value*imageHeight/50. Multiplying first
					// keeps integer precision. For example, 25 on a 200 px image gives 100.
					embossHeight = ValueSlider.value * imageHeight;
					embossHeight /= 50;
					CanvasHelper.backupBuffers();
					Board.operation = 35;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u041f\u043b\u0430\u043c\u044f") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (CanvasHelper.isTrueColor()) {
						ValueSlider.mode = 10;
						keyReleased(2000000);
						ValueSlider.active = true;
						show(new ValueSlider());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (command == "\u041f\u043b\u0430\u043c\u044f2") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 14;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0421\u0435\u043f\u0438\u044f") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 20;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0421\u0435\u0440\u043e\u0441\u0442\u044c") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 21;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0420\u0435\u043b\u044c\u0435\u0444") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (CanvasHelper.isTrueColor()) {
						ValueSlider.mode = 11;
						keyReleased(2000000);
						ValueSlider.active = true;
						show(new ValueSlider());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				// This handler does not clear command before handing off to Board.
				if (command == "\u0420\u0435\u043b\u044c\u0435\u04442") {
					cursorRedraw = false;
					fullRedraw = false;
					CanvasHelper.backupBuffers();
					Board.operation = 31;
					Board.running = true;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0421\u043a\u0430\u043d\u043b\u0430\u0439\u043d") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (!CanvasHelper.isTrueColor()) {
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
					} else {
						// Scanlines double the image. This is refused when either doubled side
						// would exceed maxWidth or maxHeight. For example, with a max of 640, a
						// 330 px wide image gets an error box.
						if (!((imageWidth * 2 > maxWidth) | (imageHeight * 2 > maxHeight))) {
							EffectSettings.enabled = true;
							EffectSettings.mode = 4;
							keyReleased(2000000);
							show(new EffectSettings());
							return;
						}
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(94), StringTable.getString(95), StringTable.getString(96), StringTable.getString(97), StringTable.getString(98), StringTable.getString(99));
					}
				}
				if (command == "\u0421\u043a\u0430\u043d\u043b\u0430\u0439\u043d2") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 7;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "3D") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (CanvasHelper.isTrueColor()) {
						EffectSettings.enabled = true;
						EffectSettings.mode = 3;
						keyReleased(2000000);
						show(new EffectSettings());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (command == "3D2") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 8;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u041e\u0431\u0440\u0438\u0441\u043e\u0432\u043a\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ValueSlider.mode = 13;
					keyReleased(2000000);
					ValueSlider.active = true;
					show(new ValueSlider());
					return;
				}
				if (command == "\u041e\u0431\u0440\u0438\u0441\u043e\u0432\u043a\u04302") {
					command = "";
					CanvasHelper.backupBuffers();
					// The outline width is at least 1 before Board reads lineWidthInput.
					if (lineWidthInput < 1) {
						lineWidthInput = 1;
					}
					Board.operation = 9;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0422\u0435\u043d\u044c") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (CanvasHelper.isTrueColor()) {
						keyReleased(2000000);
						show(new ShadowForm());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (command == "\u0422\u0435\u043d\u044c2") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 10;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0421\u0432\u0435\u0447\u0435\u043d\u0438\u0435") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (CanvasHelper.isTrueColor()) {
						EffectSettings.enabled = true;
						EffectSettings.mode = 2;
						keyReleased(2000000);
						show(new EffectSettings());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (command == "\u0421\u0432\u0435\u0447\u0435\u043d\u0438\u04352") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 11;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "Uni-\u041f\u0430\u043b\u0438\u0442\u0440\u0430") {
					command = "";
					if (!CanvasHelper.isTrueColor()) {
						CanvasHelper.backupBuffers();
						Board.operation = 22;
						Board.running = true;
						cursorRedraw = false;
						fullRedraw = false;
						keyReleased(2000000);
						show(new Board());
						return;
					}
					cursorRedraw = false;
					fullRedraw = false;
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(100), StringTable.getString(101), StringTable.getString(102), StringTable.getString(103), StringTable.getString(104), StringTable.getString(105));
				}
				if (command == "\u0420\u0430\u0437\u043c\u0435\u0440 \u0445\u043e\u043b\u0441\u0442\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					SizeForm.mode = 2;
					keyReleased(2000000);
					show(new SizeForm());
					return;
				}
				if (command == "\u0420\u0430\u0437\u043c\u0435\u0440 \u0440\u0430\u0441\u0442\u0440\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					SizeForm.mode = 3;
					keyReleased(2000000);
					show(new SizeForm());
					return;
				}
				if (command == "\u0412\u044b\u0434\u0435\u043b\u0438\u0442\u044c") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					SelectionCanvas.active = true;
					keyReleased(2000000);
					show(new SelectionCanvas());
					return;
				}
				// Dropping the selection resets it to the whole image, then shows InfoCanvas in
				// mode 2.
				if (command == "C\u043d\u044f\u0442\u044c \u0432\u044b\u0434-\u0435") {
					command = "";
					selectionX = 0;
					selectionY = 0;
					selectionWidth = imageWidth;
					selectionHeight = imageHeight;
					cursorRedraw = false;
					fullRedraw = false;
					InfoCanvas.mode = 2;
					keyReleased(2000000);
					show(new InfoCanvas());
					return;
				}
				if (command == "\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c") {
					command = "";
					Board.operation = 37;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0412\u044b\u0440\u0435\u0437\u0430\u0442\u044c") {
					CanvasHelper.backupBuffers();
					command = "";
					Board.operation = 38;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c") {
					CanvasHelper.backupBuffers();
					command = "";
					fillCanvas(backColor);
					fullRedraw = true;
				}
				if (command == "\u0417\u0430\u043a\u0440\u0430\u0441\u0438\u0442\u044c") {
					CanvasHelper.backupBuffers();
					command = "";
					fillCanvas(foreColor);
					fullRedraw = true;
				}
				if (command == "\u041e\u0431\u0440\u0430\u0442\u0438\u0442\u044c") {
					command = "";
					// Inverting is refused only for an indexed image that is neither monochrome
					// nor true color.
					if ((monochrome == 0) & !CanvasHelper.isTrueColor()) {
						cursorRedraw = false;
						fullRedraw = false;
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
					} else {
						CanvasHelper.backupBuffers();
						invertImage();
						fullRedraw = true;
					}
				}
				if (command == "\u0421\u043f\u0435\u0446\u0432\u0441\u0442\u0430\u0432\u043a\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (bufferReady) {
						cursorRedraw = false;
						fullRedraw = false;
						PasteCanvas.mode = 1;
						PasteCanvas.active = true;
						PasteCanvas.targetImage = canvasImage;
						PasteCanvas.sourceImage = bufferImage;
						keyReleased(2000000);
						show(new PasteCanvas());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(109), StringTable.getString(110), StringTable.getString(111), StringTable.getString(112), StringTable.getString(113), StringTable.getString(114));
				}
				if (command == "\u0421\u0434\u0432\u0438\u0433") {
					CanvasHelper.backupBuffers();
					command = "";
					Board.operation = 39;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0414\u0443\u0431\u043b\u0438\u043a\u0430\u0442") {
					command = "";
					Board.operation = 40;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u041c\u043e\u0437\u0430\u0438\u043a\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (!bufferReady) {
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(115), StringTable.getString(116), StringTable.getString(117), StringTable.getString(118), StringTable.getString(119), StringTable.getString(120));
					} else {
						MosaicCanvas.mode = 2;
						MosaicCanvas.active = true;
						MosaicCanvas.confirmed = false;
						keyReleased(2000000);
						Display.getDisplay(TallaVex.instance).setCurrent(new MosaicCanvas());
					}
				}
				if (command == "\u041c\u043e\u0437\u0430\u0438\u043a\u043015") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					EffectSettings.enabled = true;
					EffectSettings.mode = 9;
					keyReleased(2000000);
					show(new EffectSettings());
					return;
				}
				if (command == "\u041c\u043e\u0437\u0430\u0438\u043a\u04302") {
					command = "";
					if (useCurrentSettings) {
						CanvasHelper.backupBuffers();
						Board.operation = 42;
						Board.running = true;
						cursorRedraw = false;
						fullRedraw = false;
						keyReleased(2000000);
						show(new Board());
						return;
					}
					cursorRedraw = false;
					fullRedraw = false;
					ColorPicker.active = true;
					ColorPicker.confirmed = false;
					ColorPicker.purpose = 2;
					keyReleased(2000000);
					show(new ColorPicker());
					return;
				}
				if (command == "\u041c\u043e\u0437\u0430\u0438\u043a\u04303") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 42;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0424\u0440\u0430\u0433\u043c\u0435\u043d\u0442") {
					CanvasHelper.backupBuffers();
					command = "";
					CanvasHelper.cropToSelection();
					fullRedraw = true;
				}
				if (command == "\u0423\u0431\u0440\u0430\u0442\u044c \u0446\u0432\u0435\u0442") {
					command = "";
					fullRedraw = false;
					cursorRedraw = false;
					if (CanvasHelper.getColorType() != 1) {
						CanvasHelper.backupBuffers();
						Board.operation = 29;
						Board.running = true;
						keyReleased(2000000);
						show(new Board());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(480), StringTable.getString(481), StringTable.getString(482), StringTable.getString(483), StringTable.getString(484), StringTable.getString(485));
				}
				if (command == "\u0423\u043c\u0435\u043d\u044c\u0448\u0438\u0442\u044c \u0411/\u0422") {
					command = "";
					fullRedraw = false;
					cursorRedraw = false;
					if (CanvasHelper.getColorType() >= 3) {
						CanvasHelper.backupBuffers();
						Board.operation = 30;
						Board.running = true;
						keyReleased(2000000);
						show(new Board());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(486), StringTable.getString(487), StringTable.getString(488), StringTable.getString(489), StringTable.getString(490), StringTable.getString(491));
				}
				// Swaps the picture with the buffer, including the index grids when the buffer is
				// indexed. The sizes swap too, so the visible cell counts are clamped to the new
				// size.
				if (command == "\u0420\u0438\u0441\u0443\u043d\u043e\u043a<->\u0411\u0443\u0444\u0435\u0440") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (!bufferReady) {
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(655), StringTable.getString(656), StringTable.getString(657), StringTable.getString(658), StringTable.getString(659), StringTable.getString(660));
					} else {
						// Swap the picture and the buffer
						if (indexedBuffer) {
							byte[][] saved = CanvasHelper.copyGrid(pixels);
							pixels = CanvasHelper.copyGrid(bufferPixels);
							bufferPixels = CanvasHelper.copyGrid(saved);
							Object discarded = null;
						}
						// The picture is drawn into a temporary image before the buffer is drawn
						// over it. Drawing straight across would lose the picture.
						Image temp = Image.createImage(imageWidth, imageHeight);
						temp.getGraphics().drawImage(canvasImage, 0, 0, 20);
						canvasImage.getGraphics().drawImage(bufferImage, 0, 0, 20);
						// A new buffer image of the picture's old size is made, and bufferGraphics
						// is refreshed to point at it.
						bufferImage = Image.createImage(imageWidth, imageHeight);
						bufferGraphics = bufferImage.getGraphics();
						bufferImage.getGraphics().drawImage(temp, 0, 0, 20);
						Object discarded = null;
						int width = imageWidth;
						imageWidth = bufferWidth;
						bufferWidth = width;
						int height = imageHeight;
						imageHeight = bufferHeight;
						bufferHeight = height;
						// The view shows at most viewColumns cells, and fewer for a narrower
						// image. For example, an image 30 wide in a 60-column view shows 30
						// columns.
						if (imageWidth < viewColumns + 1) {
							visibleColumns = imageWidth;
						} else {
							visibleColumns = viewColumns;
						}
						if (imageHeight < viewRows + 1) {
							visibleRows = imageHeight;
						} else {
							visibleRows = viewRows;
						}
						CanvasHelper.refreshView();
						CanvasHelper.backupBuffers();
						fullRedraw = true;
					}
				}
				// Alpha overlay needs buffer data of exactly the image size and a true-color
				// image. It then opens list 10.
				if (command == "\u041d\u0430\u043b\u043e\u0436\u0438\u0442\u044c \u0430\u043b\u044c\u0444\u0443") {
					if (!bufferReady) {
						command = "";
						cursorRedraw = false;
						fullRedraw = false;
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(643), StringTable.getString(644), StringTable.getString(645), StringTable.getString(646), StringTable.getString(647), StringTable.getString(648));
					} else if ((imageWidth != bufferWidth) | (imageHeight != bufferHeight)) {
						command = "";
						cursorRedraw = false;
						fullRedraw = false;
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(649), StringTable.getString(650), StringTable.getString(651), StringTable.getString(652), StringTable.getString(653), StringTable.getString(654));
					} else {
						if (CanvasHelper.isTrueColor()) {
							command = "";
							cursorRedraw = false;
							fullRedraw = false;
							MenuList.listType = 10;
							keyReleased(2000000);
							show(new MenuList());
							return;
						}
						command = "";
						cursorRedraw = false;
						fullRedraw = false;
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
					}
				}
				if (command == "\u041d\u0430\u043b\u043e\u0436\u0438\u0442\u044c \u0430\u043b\u044c\u0444\u0443 2") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 47;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				// Capture needs the same conditions as the overlay. The old buffer is kept in
				// capturedImage, and the buffer then gets a copy of the picture.
				if (command == "\u0417\u0430\u0445\u0432\u0430\u0442 \u0434\u043b\u044f \u0432\u0441\u0442\u0430\u0432\u043a\u0438") {
					if (!bufferReady) {
						command = "";
						cursorRedraw = false;
						fullRedraw = false;
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(643), StringTable.getString(644), StringTable.getString(645), StringTable.getString(646), StringTable.getString(647), StringTable.getString(648));
					} else if ((imageWidth != bufferWidth) | (imageHeight != bufferHeight)) {
						command = "";
						cursorRedraw = false;
						fullRedraw = false;
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(649), StringTable.getString(650), StringTable.getString(651), StringTable.getString(652), StringTable.getString(653), StringTable.getString(654));
					} else if (!CanvasHelper.isTrueColor()) {
						command = "";
						cursorRedraw = false;
						fullRedraw = false;
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
					} else {
						// Drop the old capture and collect before allocating a new full-size
						// image, so both do not need memory at once.
						capturedImage = null;
						System.gc();
						capturedImage = Image.createImage(imageWidth, imageHeight);
						capturedImage.getGraphics().drawImage(bufferImage, 0, 0, 20);
						bufferImage.getGraphics().drawImage(canvasImage, 0, 0, 20);
						if (indexedBuffer) {
							bufferPixels = CanvasHelper.copyGrid(pixels);
						}
						captureActive = true;
						CanvasHelper.refreshView();
						CanvasHelper.backupBuffers();
						command = "";
						cursorRedraw = false;
						fullRedraw = false;
						MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(668), StringTable.getString(669), StringTable.getString(670), StringTable.getString(671), StringTable.getString(672), StringTable.getString(673));
					}
				}
				if (command == "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0437\u0430\u0445\u0432\u0430\u0442") {
					capturedImage = null;
					System.gc();
					captureActive = false;
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(674), StringTable.getString(675), StringTable.getString(676), StringTable.getString(677), StringTable.getString(678), StringTable.getString(679));
				}
				if (command == "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043c\u0430\u0441\u043a\u0443") {
					if (CanvasHelper.isTrueColor()) {
						command = "";
						fullRedraw = false;
						cursorRedraw = false;
						maskColorPick = true;
						ColorPicker.selectedColor = 300;
						ColorPicker.hasColor = false;
						ColorPicker.active = true;
						ColorPicker.confirmed = false;
						keyReleased(2000000);
						show(new ColorPicker());
						return;
					}
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (command == "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043c\u0430\u0441\u043a\u04432") {
					command = "";
					Board.operation = 48;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (bufferReady) {
						cursorRedraw = false;
						fullRedraw = false;
						PasteCanvas.mode = 0;
						PasteCanvas.active = true;
						PasteCanvas.targetImage = canvasImage;
						PasteCanvas.sourceImage = bufferImage;
						keyReleased(2000000);
						show(new PasteCanvas());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(109), StringTable.getString(110), StringTable.getString(111), StringTable.getString(112), StringTable.getString(113), StringTable.getString(114));
				}
				if (command == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c2") {
					CanvasHelper.backupBuffers();
					command = "";
					// The paste position is PasteCanvas's position plus its offset. The variant
					// ending in 2 backs up first; the one ending in 3 does not.
					pasteAt(PasteCanvas.posX + PasteCanvas.offsetX, PasteCanvas.posY + PasteCanvas.offsetY);
					fullRedraw = true;
				}
				if (command == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c3") {
					command = "";
					pasteAt(PasteCanvas.posX + PasteCanvas.offsetX, PasteCanvas.posY + PasteCanvas.offsetY);
					fullRedraw = true;
				}
				if (command == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c4") {
					command = "";
					fullRedraw = false;
					cursorRedraw = false;
					ValueSlider.value = 0;
					if (CanvasHelper.isTrueColor()) {
						ValueSlider.mode = 5;
						keyReleased(2000000);
						ValueSlider.active = true;
						show(new ValueSlider());
						return;
					}
					MosaicCanvas.mode = 1;
					MosaicCanvas.confirmed = false;
					MosaicCanvas.active = true;
					keyReleased(2000000);
					Display.getDisplay(TallaVex.instance).setCurrent(new MosaicCanvas());
				}
				if (command == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c5") {
					command = "";
					fullRedraw = false;
					cursorRedraw = false;
					MosaicCanvas.active = true;
					MosaicCanvas.confirmed = false;
					MosaicCanvas.mode = 1;
					keyReleased(2000000);
					TallaVex.display.setCurrent(new MosaicCanvas());
				}
				// At the slider value 100 no blending is needed, so the view is only redrawn. Any
				// other value runs Board operation 1.
				if (command == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c6") {
					command = "";
					if (ValueSlider.value != 100) {
						fullRedraw = false;
						cursorRedraw = false;
						Board.operation = 1;
						Board.running = true;
						keyReleased(2000000);
						show(new Board());
						return;
					}
					fullRedraw = true;
					cursorRedraw = true;
				}
				if (command == "\u0427\u0435\u043c \u0440\u0438\u0441\u0443\u0435\u043c...") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new ToolSelector());
					return;
				}
				if (command == "\u0427\u0438\u0441\u0442\u043a\u0430 \u043f\u0430\u043c\u044f\u0442\u0438") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					// Reads free memory before and after a garbage collection, and shows both
					// values.
					long freeBefore = Runtime.getRuntime().freeMemory();
					System.gc();
					long freeAfter = Runtime.getRuntime().freeMemory();
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(121), StringTable.getString(122),
							Long.toString(freeBefore) + StringTable.getString(123), StringTable.getString(124),
							Long.toString(freeAfter) + StringTable.getString(123), StringTable.getString(125));
				}
				if (command == "\u0422\u0438\u043f \u0440\u0438\u0441\u0443\u043d\u043a\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new ImageTypeForm());
					return;
				}
				if (command == "\u0422\u0438\u043f \u043a\u0443\u0440\u0441\u043e\u0440\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					CursorTypeCanvas.active = true;
					keyReleased(2000000);
					show(new CursorTypeCanvas());
					return;
				}
				// The option commands below only show a question box with the current state
				// (string 126 or 127). command stays set, so the answer handler can tell which
				// option to toggle.
				if (command == "\u0410\u0432\u0442\u043e\u0447\u0438\u0441\u0442\u043a\u0430") {
					cursorRedraw = false;
					fullRedraw = false;
					String state;
					if (autoClean) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(titleIcon, MessageBox.questionType, StringTable.getString(128), StringTable.getString(129), state, "", StringTable.getString(130), StringTable.getString(131));
				}
				if (command == "3D-\u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441") {
					cursorRedraw = false;
					fullRedraw = false;
					String state;
					if (GfxHelper.threeDInterface) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(titleIcon, MessageBox.questionType, StringTable.getString(588), StringTable.getString(589), state, "", StringTable.getString(590), StringTable.getString(591));
				}
				if (command == "\u041e\u0431\u0440\u0430\u0437\u044b \u0444\u0438\u0433\u0443\u0440") {
					cursorRedraw = false;
					fullRedraw = false;
					String state;
					if (shapePreviews) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(titleIcon, MessageBox.questionType, StringTable.getString(608), StringTable.getString(609), state, "", StringTable.getString(610), StringTable.getString(611));
				}
				if (command == "\u0423\u043b\u0443\u0447\u0448\u0438\u0442\u044c \u044d\u043b\u043b\u0438\u043f\u0441\u044b") {
					cursorRedraw = false;
					fullRedraw = false;
					String state;
					if (smoothEllipses) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(titleIcon, MessageBox.questionType, StringTable.getString(681), StringTable.getString(682), state, "", StringTable.getString(683), StringTable.getString(684));
				}
				if (command == "\u0421\u043e\u0432\u0435\u0442\u044b \u043f\u0440\u0438 \u0441\u0442\u0430\u0440\u0442\u0435") {
					cursorRedraw = false;
					fullRedraw = false;
					String state;
					if (startupTips) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(titleIcon, MessageBox.questionType, StringTable.getString(622), StringTable.getString(623), state, "", StringTable.getString(624), StringTable.getString(625));
				}
				if (command == "\u0410\u0432\u0442\u043e\u043c\u0430\u0441\u0448\u0442\u0430\u0431") {
					cursorRedraw = false;
					fullRedraw = false;
					String state;
					if (autoScale) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(titleIcon, MessageBox.questionType, StringTable.getString(628), StringTable.getString(629), state, "", StringTable.getString(630), StringTable.getString(631));
				}
				if (command == "\u0421\u0435\u0442\u043a\u0430") {
					cursorRedraw = false;
					fullRedraw = false;
					String state;
					if (showGrid) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(titleIcon, MessageBox.questionType, StringTable.getString(632), StringTable.getString(633), state, "", StringTable.getString(634), StringTable.getString(635));
				}
				// Tries one platform menu request and falls back to a second if the first throws.
				// A failure of both is ignored.
				if (command == "Native-\u043c\u0435\u043d\u044e") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					try {
						((MIDlet) TallaVex.instance).platformRequest("native:NAT_MAIN_MENU");
					} catch (Exception e) {
						try {
							((MIDlet) TallaVex.instance).platformRequest("native:ELSE_STR_MYMENU");
						} catch (Exception fallbackError) {}
					}
				}
				if (command == "\u0418\u043d\u0434\u0438\u043a\u0430\u0442\u043e\u0440\u044b") {
					cursorRedraw = false;
					fullRedraw = false;
					String state;
					if (showIndicators) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(titleIcon, MessageBox.questionType, StringTable.getString(456), StringTable.getString(129), state, "", StringTable.getString(130), StringTable.getString(131));
				}
				if (command == "\u041d\u0430\u0447\u0430\u043b\u043e \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442") {
					cursorRedraw = false;
					fullRedraw = false;
					String state;
					if (showOrigin) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(titleIcon, MessageBox.questionType, StringTable.getString(538), StringTable.getString(129), state, "", StringTable.getString(130), StringTable.getString(131));
				}
				if (command == "\u0428\u0440\u0438\u0444\u0442 \u043e\u043a\u043e\u043d") {
					cursorRedraw = false;
					fullRedraw = false;
					String state;
					if (AppConfig.windowFont) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(titleIcon, MessageBox.questionType, StringTable.getString(457), StringTable.getString(129), state, "", StringTable.getString(130), StringTable.getString(131));
				}
				if (command == "\u0418\u0437\u0432\u043b\u0435\u0447\u044c FP") {
					cursorRedraw = false;
					fullRedraw = false;
					if (FileSystem.rootPath.indexOf("/") == -1) {
						MessageBox.show(titleIcon, MessageBox.questionType, StringTable.getString(132), StringTable.getString(133), StringTable.getString(134), StringTable.getString(135),
								FileSystem.rootPath + "/" + AppConfig.folderName(), StringTable.getString(137));
					} else {
						MessageBox.show(titleIcon, MessageBox.questionType, StringTable.getString(132), StringTable.getString(133), StringTable.getString(134), StringTable.getString(135),
								FileSystem.rootPath + AppConfig.folderName(), StringTable.getString(137));
					}
				}
				// Switches between the two string tables, 0 and 1.
				if (command == "To English") {
					command = "";
					StringTable.language = 1 - StringTable.language;
					cursorRedraw = true;
					fullRedraw = true;
				}
				if (command == "\u041f\u043b\u0435\u0435\u0440 BMX") {
					command = "";
					BmxPlayer.active = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new BmxPlayer());
					return;
				}
				if (command == "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new UpdateCanvas());
					return;
				}
				if (command == "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0448\u0440\u0438\u0444\u0442") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (FileSystem.rootPath.indexOf("/") == -1) {
						try {
							new FileSystem();
							if (FileSystem.getSize(FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts") < 0) {
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + "/" + AppConfig.folderName());
								} catch (Exception e) {}
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowser.startPath = FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts/";
					} else {
						try {
							new FileSystem();
							if (FileSystem.getSize(FileSystem.rootPath + AppConfig.folderName() + "/Fonts") < 0) {
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + AppConfig.folderName());
								} catch (Exception e) {}
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + AppConfig.folderName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowser.startPath = FileSystem.rootPath + AppConfig.folderName() + "/Fonts/";
					}
					FileBrowser.mode = 13;
					keyReleased(2000000);
					FileBrowser.active = true;
					show(new FileBrowser());
					return;
				}
				// Unloads the font by dropping its data and resetting the height the viewer uses.
				if (command == "\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0448\u0440\u0438\u0444\u0442") {
					command = "";
					fullRedraw = true;
					MobiFont.loaded = false;
					FontViewer.fontHeight = 0;
					MobiFont.data = null;
				}
				if (command == "\u0420\u0430\u0437\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u043018") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (FileSystem.rootPath.indexOf("/") == -1) {
						try {
							new FileSystem();
							if (FileSystem.getSize(FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts") < 0) {
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + "/" + AppConfig.folderName());
								} catch (Exception e) {}
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowser.startPath = FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts/";
					} else {
						try {
							new FileSystem();
							if (FileSystem.getSize(FileSystem.rootPath + AppConfig.folderName() + "/Fonts") < 0) {
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + AppConfig.folderName());
								} catch (Exception e) {}
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + AppConfig.folderName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowser.startPath = FileSystem.rootPath + AppConfig.folderName() + "/Fonts/";
					}
					FileBrowser.mode = 19;
					keyReleased(2000000);
					FileBrowser.active = true;
					show(new FileBrowser());
					return;
				}
				if (command == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0440\u0430\u0437\u0431\u043e\u0440\u043d\u044b\u0439") {
					command = "";
					Board.operation = 41;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0420\u0430\u0437\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430") {
					cursorRedraw = false;
					fullRedraw = false;
					command = "\u0420\u0430\u0437\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u043015";
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(601), StringTable.getString(602), StringTable.getString(603), StringTable.getString(604), StringTable.getString(605), StringTable.getString(606));
				}
				if (command == "\u0421\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (FileSystem.rootPath.indexOf("/") == -1) {
						try {
							new FileSystem();
							if (FileSystem.getSize(FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts") < 0) {
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + "/" + AppConfig.folderName());
								} catch (Exception e) {}
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowser.startPath = FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts/";
					} else {
						try {
							new FileSystem();
							if (FileSystem.getSize(FileSystem.rootPath + AppConfig.folderName() + "/Fonts") < 0) {
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + AppConfig.folderName());
								} catch (Exception e) {}
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + AppConfig.folderName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowser.startPath = FileSystem.rootPath + AppConfig.folderName() + "/Fonts/";
					}
					FileBrowser.mode = 20;
					keyReleased(2000000);
					FileBrowser.active = true;
					show(new FileBrowser());
					return;
				}
				if (command == "\u041c\u043e\u0437\u0430\u0438\u043a\u0430 BMP-\u0431\u0443\u043a\u0432") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (FileSystem.rootPath.indexOf("/") == -1) {
						try {
							new FileSystem();
							if (FileSystem.getSize(FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts") < 0) {
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + "/" + AppConfig.folderName());
								} catch (Exception e) {}
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowser.startPath = FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts/";
					} else {
						try {
							new FileSystem();
							if (FileSystem.getSize(FileSystem.rootPath + AppConfig.folderName() + "/Fonts") < 0) {
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + AppConfig.folderName());
								} catch (Exception e) {}
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + AppConfig.folderName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowser.startPath = FileSystem.rootPath + AppConfig.folderName() + "/Fonts/";
					}
					FileBrowser.mode = 23;
					keyReleased(2000000);
					FileBrowser.active = true;
					show(new FileBrowser());
					return;
				}
				if (command == "\u0423\u0434\u0430\u043b\u0438\u0442\u044c BMP-\u0431\u0443\u043a\u0432\u044b") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (FileSystem.rootPath.indexOf("/") == -1) {
						try {
							new FileSystem();
							if (FileSystem.getSize(FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts") < 0) {
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + "/" + AppConfig.folderName());
								} catch (Exception e) {}
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowser.startPath = FileSystem.rootPath + "/" + AppConfig.folderName() + "/Fonts/";
					} else {
						try {
							new FileSystem();
							if (FileSystem.getSize(FileSystem.rootPath + AppConfig.folderName() + "/Fonts") < 0) {
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + AppConfig.folderName());
								} catch (Exception e) {}
								try {
									new FileSystem();
									FileSystem.makeDirectory(FileSystem.rootPath + AppConfig.folderName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowser.startPath = FileSystem.rootPath + AppConfig.folderName() + "/Fonts/";
					}
					FileBrowser.mode = 21;
					keyReleased(2000000);
					FileBrowser.active = true;
					show(new FileBrowser());
					return;
				}
				if (command == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0431\u043e\u0440\u043d\u044b\u0439") {
					command = "";
					// Reference comparison with "". Only the identical empty literal counts as
					// "nothing chosen".
					if (FileBrowser.selectedPath != "") {
						cursorRedraw = false;
						fullRedraw = false;
						// Keeps the GIF assembler's file name in savedFileName while the font list
						// uses "font.pcf". The command ending in 2 puts it back.
						savedFileName = GifAssembler.fileName;
						GifAssembler.fileName = "font.pcf";
						GifFrameList.mode = 1;
						keyReleased(2000000);
						show(new GifFrameList());
						return;
					}
				}
				if (command == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0431\u043e\u0440\u043d\u044b\u04392") {
					command = "";
					Board.fontFile = GifAssembler.fileName;
					GifAssembler.fileName = savedFileName;
					Board.operation = 43;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u041c\u043e\u0437\u0430\u0438\u043a\u0430 BMP-\u0431\u0443\u043a\u04322") {
					command = "";
					Board.operation = 46;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				if (command == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0443\u0434\u0430\u043b\u0438\u0442\u044c") {
					command = "";
					Board.operation = 44;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
				// A trailing '/' is removed before loading. An empty path only redraws. The font
				// height is taken from MobiFont after load, and reset to 0 if loading failed.
				if (command == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0448\u0440\u0438\u0444\u0442") {
					command = "";
					if (!FileBrowser.selectedPath.equals("")) {
						if (FileBrowser.selectedPath.endsWith("/")) {
							FileBrowser.selectedPath = FileBrowser.selectedPath.substring(0, FileBrowser.selectedPath.length() - 1);
						}
						MobiFont.loaded = false;
						FontViewer.fontHeight = 0;
						MobiFont.load(FileBrowser.selectedPath);
						FontViewer.fontHeight = MobiFont.height;
						FileBrowser.selectedPath = "";
						if (!MobiFont.loaded) {
							FontViewer.fontHeight = 0;
							MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(138), StringTable.getString(139), StringTable.getString(140), StringTable.getString(141), StringTable.getString(142), StringTable.getString(143));
						} else {
							MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(144), StringTable.getString(145), StringTable.getString(146), StringTable.getString(147), StringTable.getString(148), StringTable.getString(149));
						}
						fullRedraw = true;
					} else {
						fullRedraw = true;
					}
				}
				if (command == "\u041e\u0442\u043a\u0440\u044b\u0442\u044c BM") {
					command = "";
					// MenuList.format is also compared by reference, so it must hold the literal
					// "BMX".
					if (MenuList.format == "BMX") {
						setExtension(".bmx");
					} else {
						setExtension(".bmp");
					}
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new BmOpenCanvas());
					return;
				}
				if (command == "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c BM") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (MenuList.format == "BMX") {
						setExtension(".bmx");
					} else {
						setExtension(".bmp");
					}
					keyReleased(2000000);
					show(new BmSaveCanvas());
					return;
				}
				if (command == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new ExportMenu());
					return;
				}
				if (command == "\u041f\u043b\u0435\u0435\u0440 16x64") {
					command = "";
					Player16x64.active = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Player16x64());
					return;
				}
				// Graphics of the picture, used by the two copy commands below. cell is 1, so one
				// pixel is one screen pixel.
				Graphics canvasGraphics = canvasImage.getGraphics();
				int copyIndex = 0;
				int cell = 1;
				// Copies the top quarter of rows into the next three quarters, in both pixels and
				// the image. The integer quarter leaves leftover rows untouched. For example, with
				// height 10 the quarter is 2, rows 0-1 are copied to 2-3, 4-5 and 6-7, and rows
				// 8-9 stay as they are.
				if (command == "\u041a\u043e\u043f\u0438\u044f") {
					CanvasHelper.backupBuffers();
					command = "";
					// Repeat the top quarter down the image
					loopX = 0;
					while (loopX < imageWidth) {
						loopY = 0;
						while (loopY < imageHeight / 4) {
							pixels[loopX][loopY + imageHeight / 4] = pixels[loopX][loopY];
							pixels[loopX][loopY + 2 * imageHeight / 4] = pixels[loopX][loopY];
							pixels[loopX][loopY + 3 * imageHeight / 4] = pixels[loopX][loopY];
							canvasGraphics.setColor(paletteColor(pixels[loopX][loopY]));
							canvasGraphics.fillRect(loopX * cell, (loopY + imageHeight / 4) * cell, cell, cell);
							canvasGraphics.fillRect(loopX * cell, (loopY + 2 * imageHeight / 4) * cell, cell, cell);
							canvasGraphics.fillRect(loopX * cell, (loopY + 3 * imageHeight / 4) * cell, cell, cell);
							loopY++;
						}
						loopX++;
					}
					fullRedraw = true;
				}
				if (command == "\u041b\u0443\u043f\u0430") {
					command = "";
					fullRedraw = false;
					cursorRedraw = false;
					Magnifier.zoomX = zoom;
					Magnifier.zoomY = zoom;
					keyReleased(2000000);
					Magnifier.active = true;
					show(new Magnifier());
					return;
				}
				if (command == "\u041f\u0440\u043e\u0437\u0440\u0430\u0447\u043d\u043e\u0441\u0442\u044c") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ValueSlider.mode = 17;
					ValueSlider.value = transparency;
					keyReleased(2000000);
					ValueSlider.active = true;
					show(new ValueSlider());
					return;
				}
				if (command == "\u0421\u043a\u0440\u0443\u0433\u043b\u0435\u043d\u0438\u0435") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					ValueSlider.mode = 18;
					ValueSlider.value = rounding;
					keyReleased(2000000);
					ValueSlider.active = true;
					show(new ValueSlider());
					return;
				}
				// Copies the 16x16 block at the origin to the right, below and diagonally. This
				// needs an image at least 32x32; a smaller image would throw on the array index.
				if (command == "\u041a\u043e\u043f\u0438\u044f 16\u044564") {
					CanvasHelper.backupBuffers();
					command = "";
					// Repeat the top-left 16x16 block into the other three quarters
					loopX = 0;
					while (loopX < 16) {
						loopY = 0;
						while (loopY < 16) {
							pixels[loopX][loopY + 16] = pixels[loopX][loopY];
							pixels[loopX + 16][loopY] = pixels[loopX][loopY];
							pixels[loopX + 16][loopY + 16] = pixels[loopX][loopY];
							canvasGraphics.setColor(paletteColor(pixels[loopX][loopY]));
							canvasGraphics.fillRect(loopX * cell, (loopY + 16) * cell, cell, cell);
							canvasGraphics.fillRect((loopX + 16) * cell, loopY * cell, cell, cell);
							canvasGraphics.fillRect((loopX + 16) * cell, (loopY + 16) * cell, cell, cell);
							loopY++;
						}
						loopX++;
					}
					fullRedraw = true;
				}
				// This command and the next are not cleared, so the list they open can see which
				// one was chosen.
				if (command == "\u041e\u0442\u043a\u0440\u044b\u0442\u044c...") {
					cursorRedraw = false;
					fullRedraw = false;
					MenuList.listType = 5;
					keyReleased(2000000);
					show(new MenuList());
					return;
				}
				if (command == "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c...") {
					cursorRedraw = false;
					fullRedraw = false;
					MenuList.listType = 6;
					keyReleased(2000000);
					show(new MenuList());
					return;
				}
				if (command == "\u0418\u043c\u043f\u043e\u0440\u0442 16\u044564") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Import16x64());
					return;
				}
				if (command == "\u0418\u043c\u043f\u043e\u0440\u0442 WBMP") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					setExtension(".wbmp");
					keyReleased(2000000);
					show(new WbmpImporter());
					return;
				}
				if (command == "\u0418\u043c\u043f\u043e\u0440\u0442 GIF") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					setExtension(".gif");
					keyReleased(2000000);
					show(new GifImporter());
					return;
				}
				if (command == "\u0418\u043c\u043f\u043e\u0440\u0442 \u0445\u0437") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new RawImporter());
					return;
				}
				if (command == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 WBMP") {
					command = "";
					// WBMP is one bit per pixel, so export is offered only for a monochrome
					// picture.
					if (monochrome > 0) {
						cursorRedraw = false;
						fullRedraw = false;
						setExtension(".wbmp");
						keyReleased(2000000);
						show(new WbmpExporter());
						return;
					}
					cursorRedraw = false;
					fullRedraw = false;
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(156), StringTable.getString(157), StringTable.getString(158), StringTable.getString(162), StringTable.getString(163), StringTable.getString(164));
				}
				if (command == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 BMP24") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					setExtension(".bmp");
					keyReleased(2000000);
					show(new Bmp24Exporter());
					return;
				}
				if (command == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 GIF") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					setExtension(".gif");
					keyReleased(2000000);
					show(new GifExporter());
					return;
				}
				if (command == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 PNG") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					setExtension(".png");
					keyReleased(2000000);
					show(new PngExporter());
					return;
				}
				if (command == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 ICO") {
					// ICO export accepts exactly 16x16 only.
					if (!((imageWidth != 16) | (imageHeight != 16))) {
						command = "";
						cursorRedraw = false;
						fullRedraw = false;
						setExtension(".ico");
						keyReleased(2000000);
						show(new IcoExporter());
						return;
					}
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(165), StringTable.getString(157), StringTable.getString(158), StringTable.getString(162), StringTable.getString(166), StringTable.getString(167));
				}
				if (command == "EditCol") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					ColorEditor.compact = false;
					show(new ColorEditor());
					return;
				}
				if (command == "\u0412\u0438\u0434\u0435\u043e-GIF4") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					GifAssembler.frameList = "";
					GifAssembler.mode = 1;
					keyReleased(2000000);
					show(new GifAssembler());
					return;
				}
				if (command == "\u0412\u0438\u0434\u0435\u043e-GIF3") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					GifFrameList.mode = 0;
					keyReleased(2000000);
					show(new GifFrameList());
					return;
				}
				if (command == "\u0412\u0438\u0434\u0435\u043e-GIF2") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					FileBrowser.mode = 10;
					keyReleased(2000000);
					FileBrowser.active = true;
					show(new FileBrowser());
					return;
				}
				// Stages the follow-up command ending in 2 behind an info box. The same two-step
				// pattern is used for the BMPs->GIFs, ???->BMP, 3GP and GIF splitting commands
				// below.
				if (command == "\u0421\u0431\u043e\u0440 \u0430\u043d\u0438\u043c.GIF") {
					cursorRedraw = false;
					fullRedraw = false;
					command = "\u0412\u0438\u0434\u0435\u043e-GIF2";
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(168), StringTable.getString(169), StringTable.getString(170), StringTable.getString(171), StringTable.getString(172), StringTable.getString(173));
				}
				if (command == "BMPs->GIFs2") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					BatchConverter.folder = "";
					BatchConverter.stage = 0;
					keyReleased(2000000);
					show(new BatchConverter());
					return;
				}
				if (command == "BMPs->GIFs") {
					cursorRedraw = false;
					fullRedraw = false;
					command = "BMPs->GIFs2";
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(168), StringTable.getString(169), StringTable.getString(170), StringTable.getString(171), StringTable.getString(174), StringTable.getString(175));
				}
				if (command == "??? -> BMP4") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					FileTask.active = true;
					FileTask.action = 13;
					keyReleased(2000000);
					show(new FileTask());
					return;
				}
				if (command == "??? -> BMP3") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (!FileBrowser.selectedPath.equals("")) {
						readImageSize(FileBrowser.selectedPath);
						// Conversion goes on only if readImageSize found a positive width and
						// height for the chosen file.
						if ((importHeight > 0) & (importWidth > 0)) {
							SizeForm.importMode = true;
							SizeForm.mode = 4;
							keyReleased(2000000);
							show(new SizeForm());
							return;
						}
						MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(397), StringTable.getString(398), StringTable.getString(399));
					}
				}
				if (command == "??? -> BMP2") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					FileBrowser.mode = 16;
					keyReleased(2000000);
					FileBrowser.active = true;
					show(new FileBrowser());
					return;
				}
				if (command == "???->BMP24") {
					cursorRedraw = false;
					fullRedraw = false;
					command = "??? -> BMP2";
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(168), StringTable.getString(169), StringTable.getString(176), StringTable.getString(142), "", "");
				}
				if (command == "3GP -> BMP4") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					VideoFrameGrabber.active = true;
					keyReleased(2000000);
					show(new VideoFrameGrabber());
					return;
				}
				if (command == "3GP -> BMP3") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					if (!FileBrowser.selectedPath.equals("")) {
						MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(507), StringTable.getString(508), StringTable.getString(509), StringTable.getString(510), StringTable.getString(511), StringTable.getString(512));
						command = "3GP -> BMP4";
					}
				}
				if (command == "3GP -> BMP2") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					FileBrowser.mode = 17;
					keyReleased(2000000);
					FileBrowser.active = true;
					show(new FileBrowser());
					return;
				}
				if (command == "\u0421\u043d\u044f\u0442\u044c 3GP/MP4 \u043a\u0430\u0434\u0440") {
					cursorRedraw = false;
					fullRedraw = false;
					command = "3GP -> BMP2";
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(168), StringTable.getString(169), StringTable.getString(176), StringTable.getString(142), "", "");
				}
				if (command == "\u0420\u0430\u0437\u0431\u043e\u0440 GIF3") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					GifSplitter.mode = 1;
					keyReleased(2000000);
					show(new GifSplitter());
					return;
				}
				if (command == "\u0420\u0430\u0437\u0431\u043e\u0440 GIF2") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					FileBrowser.mode = 12;
					keyReleased(2000000);
					FileBrowser.active = true;
					show(new FileBrowser());
					return;
				}
				if (command == "\u0420\u0430\u0437\u0431\u043e\u0440 \u0430\u043d\u0438\u043c.GIF") {
					cursorRedraw = false;
					fullRedraw = false;
					command = "\u0420\u0430\u0437\u0431\u043e\u0440 GIF2";
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(168), StringTable.getString(169), StringTable.getString(176), StringTable.getString(177), "", "");
				}
				if (command == "\u041e\u0431\u044a\u0435\u043c \u043f\u0430\u043c\u044f\u0442\u0438") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					System.gc();
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(637), StringTable.getString(638),
							String.valueOf(Runtime.getRuntime().freeMemory()) + StringTable.getString(640), StringTable.getString(639),
							String.valueOf(Runtime.getRuntime().totalMemory()) + StringTable.getString(640), "");
				}
				if (command == "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					SupportCanvas.page = 0;
					keyReleased(2000000);
					show(new SupportCanvas());
					return;
				}
				if (command == "\u0413\u0430\u043b\u0435\u0440\u0435\u044f PC") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					PcGallery.page = 0;
					keyReleased(2000000);
					show(new PcGallery());
					return;
				}
				if (command == "\u041f\u043e\u043c\u043e\u0449\u044c:\u0418\u043d\u0434\u0435\u043a\u0441") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					HelpCanvas.mode = 1;
					HelpCanvas.topic = -1;
					HelpCanvas.active = true;
					keyReleased(2000000);
					show(new HelpCanvas());
					return;
				}
				if (command == "\u041f\u043e\u043c\u043e\u0449\u044c:\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					HelpCanvas.mode = 1;
					HelpCanvas.active = true;
					keyReleased(2000000);
					show(new HelpCanvas());
					return;
				}
				if (command == "\u0420\u0430\u0437\u0431\u0438\u0442\u044c") {
					command = "";
					fullRedraw = true;
					splitView = !splitView;
					// On screens 101 px wide or less, split view drops zoom to 1. The cell counts
					// grow to fill the same area: for example, zoom 3 with 30 columns becomes 90
					// columns. Cursor positions are then clamped into the new view.
					if (splitView & screenWidth <= 101) {
						if (zoom > 1) {
							viewColumns *= zoom;
							viewRows *= zoom;
							zoom = 1;
						}
						if (imageWidth < viewColumns + 1) {
							visibleColumns = imageWidth;
						} else {
							visibleColumns = viewColumns;
						}
						if (imageHeight < viewRows + 1) {
							visibleRows = imageHeight;
						} else {
							visibleRows = viewRows;
						}
						if (cursorX >= visibleColumns) {
							cursorX = visibleColumns - 1;
						}
						if (prevCursorX >= visibleColumns) {
							prevCursorX = visibleColumns - 1;
						}
						if (cursorY >= visibleRows) {
							cursorY = visibleRows - 1;
						}
						if (prevCursorY >= visibleRows) {
							prevCursorY = visibleRows - 1;
						}
						cursorRedraw = false;
						fullRedraw = false;
					}
				}
				if (command == "\u0412 \u043a\u043e\u043c\u043f\u0430\u0440\u0430\u0442\u043e\u0440") {
					command = "";
					cursorRedraw = false;
					fullRedraw = false;
					// Snapshots the picture for the compare preview. It keeps its own size even if
					// the picture changes later.
					compareImage = Image.createImage(imageWidth, imageHeight);
					compareImage.getGraphics().drawImage(canvasImage, 0, 0, 20);
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(178), StringTable.getString(179), StringTable.getString(180), StringTable.getString(181), StringTable.getString(182), StringTable.getString(183));
				}
				if (command == "\u0426\u0432\u0435\u0442\u043e\u0437\u0430\u043c\u0435\u043d\u0430") {
					command = "";
					// Color replacement needs different fore and back colors. Otherwise only an
					// info box is shown.
					if (foreColor != backColor) {
						CanvasHelper.backupBuffers();
						Board.operation = 12;
						Board.running = true;
						cursorRedraw = false;
						fullRedraw = false;
						keyReleased(2000000);
						show(new Board());
						return;
					}
					cursorRedraw = false;
					fullRedraw = false;
					MessageBox.show(titleIcon, MessageBox.infoType, StringTable.getString(184), StringTable.getString(185), StringTable.getString(186), StringTable.getString(187), StringTable.getString(188), StringTable.getString(189));
				}
				if (command == "\u041e\u0431\u043c\u0435\u043d \u043a\u0430\u043d\u0430\u043b\u043e\u0432") {
					command = "";
					if (CanvasHelper.isTrueColor()) {
						cursorRedraw = false;
						fullRedraw = false;
						ChannelSwap.active = true;
						keyReleased(2000000);
						show(new ChannelSwap());
						return;
					}
					MessageBox.show(titleIcon, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (command == "\u041e\u0431\u043c\u0435\u043d \u043a\u0430\u043d\u0430\u043b\u043e\u04322") {
					command = "";
					CanvasHelper.backupBuffers();
					Board.operation = 36;
					Board.running = true;
					cursorRedraw = false;
					fullRedraw = false;
					keyReleased(2000000);
					show(new Board());
					return;
				}
			}
			// Scroll the view when the cursor leaves it, wrapping at the image edges
			cursorWrapped = false;
			if (cursorX < 0) {
				// The view cannot scroll far enough, so wrap to the right end of the image.
				if (scrollX + cursorX < 0) {
					cursorX = visibleColumns - 1;
					scrollX = imageWidth - cursorX - 1;
					cursorWrapped = true;
				} else {
					// A negative cursorX scrolls left by that amount and pins the cursor to column
					// 0.
					scrollX += cursorX;
					cursorX = 0;
					prevCursorX = 0;
				}
				fullRedraw = true;
			}
			if (cursorX > visibleColumns - 1) {
				// Past the last image column, wrap to the top-left of that axis.
				if (cursorX > imageWidth - 1 - scrollX) {
					cursorX = 0;
					scrollX = 0;
					cursorWrapped = true;
				} else {
					// Scroll right by the overshoot. For example, cursor 42 with 40 visible
					// columns adds 2 to scrollX.
					scrollX = scrollX + cursorX - (visibleColumns - 1);
					cursorX = visibleColumns - 1;
					prevCursorX = visibleColumns - 1;
				}
				fullRedraw = true;
			}
			if (cursorY < 0) {
				if (scrollY + cursorY < 0) {
					cursorY = visibleRows - 1;
					scrollY = imageHeight - cursorY - 1;
					cursorWrapped = true;
				} else {
					scrollY += cursorY;
					cursorY = 0;
					prevCursorY = 0;
				}
				fullRedraw = true;
			}
			if (cursorY > visibleRows - 1) {
				if (cursorY > imageHeight - 1 - scrollY) {
					cursorY = 0;
					scrollY = 0;
					cursorWrapped = true;
				} else {
					scrollY = scrollY + cursorY - (visibleRows - 1);
					cursorY = visibleRows - 1;
					prevCursorY = visibleRows - 1;
				}
				fullRedraw = true;
			}
			interfaceDrawn = false;
			// A full redraw rebuilds the picture view, then chrome, interface, tool icon and
			// status bar, in that order. Later parts are drawn over earlier ones.
			if (fullRedraw | sizeChanged) {
				redrawCanvas();
				if (resizePending) {
					resizePending = false;
					cursorRedraw = true;
					statusRedraw = true;
				}
				// Set resizePending after a size change, so the next pass does one more complete
				// redraw.
				if (sizeChanged) {
					sizeChanged = false;
					resizePending = true;
				}
				if (showFrame) {
					GfxHelper.drawCaptionBar(graphics, "TallaVex " + UpdateCanvas.version + " x" + Integer.toString(zoom), titleIcon);
				} else {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}
				fullRedraw = false;
				// Pending Board updates run only after redrawCanvas, so their result is not
				// overwritten in this pass.
				if (boardUpdatePending) {
					boardUpdatePending = false;
					Board.applyPendingUpdate();
				}
				if (boardRestorePending) {
					boardRestorePending = false;
					Board.applyPendingRestore();
				}
				drawInterface(graphics);
				interfaceDrawn = true;
				if (!toolIconDirty) {
					if (!wideScreen) {
						// toolIcons[0] is a sheet 5 icons wide. The sheet is shifted under a clip
						// of one icon. For example, tool 7 is column 2, row 1.
						int iconSize = toolIcons[0].getWidth() / 5;
						graphics.clipRect(screenWidth - 7 - iconSize, screenHeight - iconSize - 1, iconSize, iconSize);
						graphics.setColor(196, 196, 196);
						graphics.fillRect(screenWidth - 7 - iconSize, screenHeight - iconSize - 1, iconSize, iconSize);
						graphics.drawImage(toolIcons[0], screenWidth - 7 - iconSize - iconSize * (currentTool % 5), screenHeight - iconSize - 1 - iconSize * (currentTool / 5), 20);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						// When a selection is active, the tool icon gets a frame: green while the
						// cursor is inside the selection, red outside. The dark solid pass and the
						// bright dotted pass are drawn on the same rectangle.
						if ((selectionX != 0) | (selectionY != 0) | (selectionWidth != imageWidth) | (selectionHeight != imageHeight)) {
							if ((cursorX + scrollX >= selectionX) & (cursorY + scrollY >= selectionY) & (cursorX + scrollX < selectionX + selectionWidth)
									& (cursorY + scrollY < selectionY + selectionHeight)) {
								graphics.setColor(0, 196, 0);
							} else {
								graphics.setColor(196, 0, 0);
							}
							graphics.setStrokeStyle(0);
							graphics.drawRect(screenWidth - 7 - iconSize, screenHeight - iconSize - 1, iconSize - 1, iconSize - 1);
							if ((cursorX + scrollX >= selectionX) & (cursorY + scrollY >= selectionY) & (cursorX + scrollX < selectionX + selectionWidth)
									& (cursorY + scrollY < selectionY + selectionHeight)) {
								graphics.setColor(0, 255, 0);
							} else {
								graphics.setColor(255, 0, 0);
							}
							graphics.setStrokeStyle(1);
							graphics.drawRect(screenWidth - 7 - iconSize, screenHeight - iconSize - 1, iconSize - 1, iconSize - 1);
							graphics.setStrokeStyle(0);
						}
						if ((currentTool == 1) & !hideBrushPreview) {
							drawBrushPreview(graphics);
						}
						// A small bar beside the icon shows the current line style (solid or
						// dotted).
						graphics.setColor(160, 160, 255);
						graphics.fillRect(screenWidth - 6, screenHeight - iconSize - 3, 3, iconSize + 1);
						graphics.setColor(0, 0, 0);
						graphics.setStrokeStyle(lineStyle);
						graphics.drawLine(screenWidth - 5, screenHeight - iconSize - 2, screenWidth - 5, screenHeight - 4);
						graphics.setStrokeStyle(0);
					}
					drawStatusBar(graphics);
				}
			}
			if (cursorRedraw) {
				drawCursor(graphics);
				// With shape previews on and a shape in progress, the interface is drawn once more
				// under the cursor. This happens only if the full redraw above did not already
				// draw it. A wrapped cursor also needs the interface redrawn.
				if (shapePreviews & shapeStage > 0 & !interfaceDrawn) {
					drawInterface(graphics);
					drawCursor(graphics);
				} else if (cursorWrapped) {
					drawInterface(graphics);
					drawCursor(graphics);
				}
				if (showFrame) {
					// Scroll bars appear only on an axis where the image is larger than the view.
					if (imageWidth > viewColumns) {
						GfxHelper.drawHorizontalScrollBar(graphics, gridX - 1, gridY + 1 + visibleRows * zoom, gridX + visibleColumns * zoom, gridY + 2 + visibleRows * zoom, imageWidth,
								scrollX + cursorX, visibleColumns, imageWidth);
					}
					if (imageHeight > viewRows) {
						GfxHelper.drawVerticalScrollBar(graphics, gridX + 2 + visibleColumns * zoom, gridY - 1, gridX + 3 + visibleColumns * zoom, gridY + visibleRows * zoom, imageHeight,
								scrollY + cursorY, visibleRows, imageHeight);
					}
				}
				if (!wideScreen) {
					int iconSize = toolIcons[0].getWidth() / 5;
					if ((selectionX != 0) | (selectionY != 0) | (selectionWidth != imageWidth) | (selectionHeight != imageHeight)) {
						if ((cursorX + scrollX >= selectionX) & (cursorY + scrollY >= selectionY) & (cursorX + scrollX < selectionX + selectionWidth)
								& (cursorY + scrollY < selectionY + selectionHeight)) {
							graphics.setColor(0, 196, 0);
						} else {
							graphics.setColor(196, 0, 0);
						}
						graphics.setStrokeStyle(0);
						graphics.drawRect(screenWidth - 7 - iconSize, screenHeight - iconSize - 1, iconSize - 1, iconSize - 1);
						if ((cursorX + scrollX >= selectionX) & (cursorY + scrollY >= selectionY) & (cursorX + scrollX < selectionX + selectionWidth)
								& (cursorY + scrollY < selectionY + selectionHeight)) {
							graphics.setColor(0, 255, 0);
						} else {
							graphics.setColor(255, 0, 0);
						}
						graphics.setStrokeStyle(1);
						graphics.drawRect(screenWidth - 7 - iconSize, screenHeight - iconSize - 1, iconSize - 1, iconSize - 1);
						graphics.setStrokeStyle(0);
					}
					if ((currentTool == 1) & !hideBrushPreview) {
						drawBrushPreview(graphics);
					}
				}
			}
			// A tool change redraws just the icon area and the status bar. Otherwise the previous
			// cursor position is saved, so the next pass can erase the old cursor.
			if (toolIconDirty) {
				toolIconDirty = false;
				if (!wideScreen) {
					int iconSize = toolIcons[0].getWidth() / 5;
					graphics.clipRect(screenWidth - 7 - iconSize, screenHeight - iconSize - 1, iconSize, iconSize);
					graphics.setColor(196, 196, 196);
					graphics.fillRect(screenWidth - 7 - iconSize, screenHeight - iconSize - 1, iconSize, iconSize);
					graphics.drawImage(toolIcons[0], screenWidth - 7 - iconSize - iconSize * (currentTool % 5), screenHeight - iconSize - 1 - iconSize * (currentTool / 5), 20);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if ((selectionX != 0) | (selectionY != 0) | (selectionWidth != imageWidth) | (selectionHeight != imageHeight)) {
						if ((cursorX + scrollX >= selectionX) & (cursorY + scrollY >= selectionY) & (cursorX + scrollX < selectionX + selectionWidth)
								& (cursorY + scrollY < selectionY + selectionHeight)) {
							graphics.setColor(0, 196, 0);
						} else {
							graphics.setColor(196, 0, 0);
						}
						graphics.setStrokeStyle(0);
						graphics.drawRect(screenWidth - 7 - iconSize, screenHeight - iconSize - 1, iconSize - 1, iconSize - 1);
						if ((cursorX + scrollX >= selectionX) & (cursorY + scrollY >= selectionY) & (cursorX + scrollX < selectionX + selectionWidth)
								& (cursorY + scrollY < selectionY + selectionHeight)) {
							graphics.setColor(0, 255, 0);
						} else {
							graphics.setColor(255, 0, 0);
						}
						graphics.setStrokeStyle(1);
						graphics.drawRect(screenWidth - 7 - iconSize, screenHeight - iconSize - 1, iconSize - 1, iconSize - 1);
						graphics.setStrokeStyle(0);
					}
					if ((currentTool == 1) & !hideBrushPreview) {
						drawBrushPreview(graphics);
					}
					graphics.setColor(160, 160, 255);
					graphics.fillRect(screenWidth - 6, screenHeight - iconSize - 3, 3, iconSize + 1);
					graphics.setColor(0, 0, 0);
					graphics.setStrokeStyle(lineStyle);
					// This bar starts one pixel higher than in the full-redraw path.
					graphics.drawLine(screenWidth - 5, screenHeight - iconSize - 3, screenWidth - 5, screenHeight - 4);
					graphics.setStrokeStyle(0);
				}
				drawStatusBar(graphics);
			} else {
				prevCursorX = cursorX;
				prevCursorY = cursorY;
			}
		}
		// A message box is drawn last, over everything else. The center marks are drawn only when
		// no box is shown.
		if (dialogVisible) {
			MessageBox.draw(graphics);
		} else if (showCenterMarks) {
			graphics.setColor(255, 0, 0);
			// Concentric squares around the cursor cell, 4, 8 and 12 px wide in red, green and
			// blue, with black squares in between.
			graphics.drawRect(gridX + cursorX * zoom + cursorOffsetX - 2, gridY + cursorY * zoom + cursorOffsetY - 2, 4, 4);
			graphics.setColor(0, 255, 0);
			graphics.drawRect(gridX + cursorX * zoom + cursorOffsetX - 4, gridY + cursorY * zoom + cursorOffsetY - 4, 8, 8);
			graphics.setColor(0, 0, 255);
			graphics.drawRect(gridX + cursorX * zoom + cursorOffsetX - 6, gridY + cursorY * zoom + cursorOffsetY - 6, 12, 12);
			graphics.setColor(0, 0, 0);
			graphics.drawRect(gridX + cursorX * zoom + cursorOffsetX - 1, gridY + cursorY * zoom + cursorOffsetY - 1, 2, 2);
			graphics.drawRect(gridX + cursorX * zoom + cursorOffsetX - 3, gridY + cursorY * zoom + cursorOffsetY - 3, 6, 6);
			graphics.drawRect(gridX + cursorX * zoom + cursorOffsetX - 5, gridY + cursorY * zoom + cursorOffsetY - 5, 10, 10);
		}
		// Arm key repeat only after the frame is finished, so the repeat rate cannot outrun
		// painting.
		keyRepeatArmed = true;
	}
}
