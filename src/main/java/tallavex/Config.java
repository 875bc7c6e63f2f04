/*
 * Start-up canvas that takes the device from launch to the first working screen. The first paint
 * shows a "press a key" picture; a key or tap clears showAbout, and the next paint runs one-time
 * setup: layoutScreen (screen sizes, optional touch layout, profile detection, root path),
 * loadSettings from the "pcdata" record store, splash icon, then splash plus soft keys. Digit keys
 * 1 to 8 switch the key profile; keyNavUp or keyNavDown picks language 1 or 0 and schedules
 * LoadTask. LoadTask runs loadImages on the timer thread, where imgCounter drives the progress bar
 * through synchronous repaints, then opens the tip or bit-depth screen. Most state is static and
 * shared with the other screens.
 */
package tallavex;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Start-up canvas: splash screen, device profile and language selection

public class Config extends Canvas {

	/**
	 * Single timer that runs LoadTask once a language is chosen, 300 ms after the key press.
	 */
	Timer t = new Timer();
	/**
	 * Most recently scheduled LoadTask; it keeps a reference to this canvas so it can call
	 * loadImages.
	 */
	LoadTask t2;
	/**
	 * Set when a digit key switches the profile; paint then redraws the value line with the new
	 * systemType and clears the flag.
	 */
	static boolean redraw = false;

	/**
	 * Set by the constructor and cleared by the first paint after the press-key screen, so layout,
	 * settings loading and the splash run only once.
	 */
	static boolean firstRun;

	/**
	 * Starts at -1; loadSettings sets it to -2 before reading record 8. It stays -2 if that record
	 * is missing, otherwise it holds the stored index into rootFsNames.
	 */
	static int selectedFile = -1;
	/**
	 * While true, paint draws the language soft keys and digit/nav keys are handled; while false,
	 * LoadTask is loading and paint draws the progress bar. loadImages sets it back to true when
	 * it finishes.
	 */
	static boolean showMenu;

	/**
	 * Candidate root prefixes, looked up by the byte stored in record 8. There are 28 entries, so
	 * valid indexes are 0 to 27.
	 */
	static String rootFsNames[] = { "a:", "b:", "c:","d:", "e:", "0:","1:","2:","3:","4:","a:/", "b:/", "c:/","d:/", "e:/","a/", "b/", "c/","d/", "e/", "SDMMC/", "/", "NAND/", "MMCard/", "sdcard/", "/mnt/sdcard/", "/mnt/flash/",
			"/sdcard/", };

	/**
	 * Progress value passed to Draw.drawProgressBar. loadImages adds one per loading step, and
	 * adds a fixed amount in its else branches to move past the steps it skips.
	 */
	static int imgCounter;
	/**
	 * Passed to Draw.drawProgressBar together with imgCounter; in this class it is assigned only
	 * in the constructor.
	 */
	static int colorCounter;
	
	/**
	 * canvasw/canvash hold the full canvas. screenw/screenh hold the drawing area, which
	 * layoutScreen halves in touch layout so the other half can hold on-screen keys.
	 */
	static int canvasw;
	static int canvash;
	static int screenw;
	static int screenh;
	/**
	 * Height of the system font; loadSettings replaces it with the PcfFont height when the
	 * custom-font setting is on.
	 */
	static int fontHeight;
	// Set at start-up; no screen reads them.
	static int fullScreenShift;
	static boolean useClipping;
	/**
	 * mapX and color are set (to 128 and 256) only in the press-key branch of paint, and only
	 * under the Android profile.
	 */
	static int mapX;
	static int color;

	// Loop counter of the splash border
	static int borderStep;
	static int spareCounter;
	static int spareIndex;

	/**
	 * Becomes true once LoadTask.run starts; keyPressed schedules a new task only while it is
	 * false.
	 */
	static boolean timerOn;

	/**
	 * Splash row positions as fractions of screenh: 4/16, 7/16, 9/16 and 11/16. For screenh 320
	 * this gives 80, 140, 180 and 220.
	 */
	static int sy;
	static int sy1;
	static int sy2;
	static int sy3;

	static int stepSize = 1;
	static int stepCount = 0;
	static boolean pendingUpdate = false;

	// Custom bitmap font
	static String fontPath = "/tallavex/robofont3.png";
	/**
	 * Loaded during the first-run paint; drawSplash draws it centred at a quarter of the width.
	 */
	static Image splashIcon;
	/**
	 * Opened by loadSettings and closed again before that method returns, whether it succeeds or
	 * fails.
	 */
	static RecordStore recordStore = null;

	/**
	 * Label drawn as the splash title. layoutScreen, getImgDirName and paint compare it with ==
	 * against the same literals that the profile setters assign.
	 */
	static String systemType = "-=Siemens=-";

	/**
	 * Set before the store is opened, so a failed load is not retried.
	 */
	static boolean settingsLoaded = false;
	/**
	 * True until the first key press or tap; while it is set, paint draws only the press-key
	 * screen and returns.
	 */
	static boolean showAbout = true;
	/**
	 * Set by a tap on the press-key screen; layoutScreen then reserves half the screen for touch
	 * cells.
	 */
	static boolean useTouch = false;

	static int layoutStage = 0;
	/**
	 * 5 under the Android profile or in touch mode; otherwise 0.
	 */
	static int touchPadding = 0;
	static boolean useCustomFont = false;
	// Swallow the key that follows a return from the text screen
	static boolean flushEnabled = false;
	/**
	 * True when modeSetting, read from record 10, is 0.
	 */
	static boolean defaultMode = true;
	static int modeSetting = 0;
	/**
	 * Detection trace built by autoSetProfile: a "+" followed by one character per probe, a letter
	 * when the probe hits and "0" when it throws.
	 */
	static String modelNumber = "";
	

	// Constructor of canvas
	public Config() {
		try {


			// Starting colour argument for the progress bar, used from the first loading repaint
			// on.
			colorCounter = 0x43;

			// Progress starts empty; each step in loadImages adds to it.
			imgCounter = 0;

			firstRun = true;
			timerOn = false;
			
			showMenu = true;

			// Runs before the first paint so that getWidth/getHeight already report the
			// full-screen size when layoutScreen reads them.
			initFullScreen();

			

		} catch (Exception e) {
			// Print exception
			e.printStackTrace();
		}
	}

	// Request full screen mode
	public void initFullScreen() {
		// fullScreenShift is set before the call; any exception from setFullScreenMode is ignored,
		// so the canvas keeps its normal mode.
		try {
			fullScreenShift = 25;
			setFullScreenMode(true);
		} catch (Exception e) {

		}
	}

	/**
	 * Called once from the first-run paint. It measures the canvas, splits it for touch if needed,
	 * publishes sizes to PaintCanvas3 and the other screens, sizes the grid at zoom 1, then
	 * detects the filesystem root and the device profile. Profile-specific root overrides come
	 * last so that they win over the detected path.
	 */
	public void layoutScreen() {
		// Recalculate canvas size

		fontHeight = Font.getFont(0, 1, 8).getHeight();

		screenw = this.getWidth();
		screenh = this.getHeight();
		canvasw = this.getWidth();
		canvash = this.getHeight();
	
		if (useTouch) {
			Draw.touchLayout = true;
			// Portrait splits the screen top and bottom; landscape splits it left and right. For
			// 240x320 portrait: screenh 159, cells 60 wide by 40 high, remainder 320-160=160. For
			// 320x240 landscape: screenw 159, cells 40 wide by 60 high, remainder 240.
			if (canvash >= canvasw) {
				screenh = (canvash / 2) - 1;

				bw = canvash / 8;
				bw2 = canvasw/4;
				Draw.cellW = bw2;
				Draw.cellH = bw;
				bh = canvash - bw * 4;
				Draw.remainder = bh;

			} else {
				screenw = (canvasw / 2) - 1;

				bw = canvash / 4;
				bw2 = canvasw/8;
				Draw.cellW = bw2;
				Draw.cellH = bw;
				bh = canvash;
				Draw.remainder = bh;
			}
		}
		
		
		// prevWidth/prevHeight are the values paint compares against the current canvas size to
		// detect a resize.
		PaintCanvas3.prevWidth=canvasw;
		PaintCanvas3.prevHeight=canvash;
		PaintCanvas3.canvasW=canvasw;
		PaintCanvas3.canvasH=canvash;
		
		PaintCanvas3.zoom = 1;

		layoutStage = 1;
		// Must run after screenw/screenh are final, because it copies them into every screen
		// class.
		resetState();

		// Grid in cells at zoom 1: width minus 8, height minus two text lines and 12. For a
		// 240x320 screen with 16 px lines this is 232 by 276.
		PaintCanvas3.cellsPerRow = ((screenw - 8) / PaintCanvas3.zoom);
		PaintCanvas3.cellsPerRow2 = ((screenw - 8) / PaintCanvas3.zoom);
		PaintCanvas3.cellsPerCol = ((screenh - (Draw.lineHeight()*2) - 12) / PaintCanvas3.zoom);
		PaintCanvas3.gridRows = ((screenh - (Draw.lineHeight()*2) - 12) / PaintCanvas3.zoom);
		PaintCanvas3.gridOriginY = Draw.lineHeight() + 5;
		
		
		// The profile is picked between the two root-detection calls; the systemType checks below
		// then override rootPath. autoSetProfile does nothing here if paint already ran it.
		FileOps.rootDetect();
		autoSetProfile();
		FileOps.detectRootPath();

     	if (systemType == "-=Sony Ericsson=-") {
			FileOps.rootPath = "c:";
		}
		if (systemType == "-=Nokia(Alcatel)=-") {
			FileOps.rootPath = "c:";
		}
		FileBrowserCanvas.currentPath = FileOps.rootPath;
		// With two roots detected a "/" is appended; the two profile overrides that follow replace
		// currentPath again.
		if (FileOps.rootFSCount == 2) {
			FileBrowserCanvas.currentPath = FileOps.rootPath + "/";
		}
		if (systemType == "-=Motorola=-") {
			FileOps.rootPath = "b/";
			FileBrowserCanvas.currentPath = FileOps.rootPath;
		}
		if (systemType == "-=Android=-") {
			FileOps.rootPath = "/";
			FileBrowserCanvas.currentPath = FileOps.rootPath;
			PaintCanvas3.antiAlias = true;
		}

		if (systemType == "-=Android=-" | useTouch) {
			touchPadding = 5;
		}

	}

	/**
	 * Folder name for saved pictures: "Graphics" for one profile literal, "Pictures" for every
	 * other.
	 */
	static String getImgDirName() {

		String snames = "Pictures";

		if (systemType == "-=Nokia(Alcatel)=-") {
			snames = "Graphics";
		}
		return snames;
	}

	/**
	 * Pushes the current screenw/screenh to each screen class and resets per-session state: the
	 * progress step, the file browser depth and saved position, a fresh 256-entry used-colour
	 * table, the GIF file name, and the frame counter at 1 of 1.
	 */
	public void resetState() {
		Progress.step = 0;
		PaintCanvas3.fontHeight = fontHeight;
		PaintCanvas3.canvasWidth = screenw;
		PaintCanvas3.canvasHeight = screenh;
		useClipping = false;
		Draw.viewW = screenw;
		Draw.viewH = screenh;
		ToggleCanvas.screenWidth = screenw;
		ToggleCanvas.screenHeight = screenh;
		PaintEditorCanvas.canvasWidth = screenw;
		PaintEditorCanvas.canvasHeight = screenh;
		SupportCanvas.screenWidth = screenw;
		SupportCanvas.screenHeight = screenh;
		AboutCanvas.screenWidth = screenw;
		AboutCanvas.screenHeight = screenh;
		PaintEditorCanvas.selectedIndex = 0;
		DoubleViewHelper.matrixEditorActive = true;
		ColorPickerCanvas.usedColors = new boolean[256];
		ColorPickerCanvas.showUsedColors = false;
		FileBrowserCanvas.savedX[0] = 0;
		FileBrowserCanvas.savedY[0] = 0;
		FileBrowserCanvas.depth = 0;
		GifAssembler.fileName = "anim.gif";
		FrameCounter.current = 1;
		FrameCounter.total = 1;
	
	}

	// Convert signed byte value to 0..255
	static int toUnsigned(int i) {
		if (i < 0) {
			i += 256;
		}
		return i;
	}

	// Load saved settings from the record store
	static void loadSettings() {
		if (!settingsLoaded) {
			try {
				settingsLoaded = true;
				// Records 1 to 19 are read in fixed order, each using its first byte except record
				// 12. openRecordStore with false throws if the store does not exist; the outer
				// catch then keeps the defaults. Settings assigned before a failing record keep
				// their loaded values, and the rest keep their defaults.
				recordStore = RecordStore.openRecordStore("pcdata", false);
				StringTable.language = recordStore.getRecord(1)[0];
				PaintCanvas3.adaptPalette = recordStore.getRecord(2)[0] == 1;
				PaintCanvas3.colorPickFlag = recordStore.getRecord(3)[0] == 1;
				Flags.swapKeys = recordStore.getRecord(4)[0] == 1;
				PaintCanvas3.autoClean = recordStore.getRecord(5)[0] == 1;
				PaintCanvas3.antiAlias2 = recordStore.getRecord(6)[0] == 1;
				// 7 means compact with no hint line and the grid at 0,0; 6 means compact with hint
				// and the grid at x 4, y lineHeight+6; any other value means normal mode with the
				// same offsets as 6.
				byte layoutMode = recordStore.getRecord(7)[0];
				if (layoutMode == 7) {
					PaintCanvas3.compactMode = true;
					PaintCanvas3.hintVisible = false;
					PaintCanvas3.gridLeft = 0;
					PaintCanvas3.gridOriginY = 0;
				} else if (layoutMode == 6) {
					PaintCanvas3.compactMode = true;
					PaintCanvas3.hintVisible = true;
					PaintCanvas3.gridLeft = 4;
					PaintCanvas3.gridOriginY = Draw.lineHeight() + 6;
				} else {
					PaintCanvas3.compactMode = false;
					PaintCanvas3.hintVisible = true;
					PaintCanvas3.gridLeft = 4;
					PaintCanvas3.gridOriginY = Draw.lineHeight() + 6;
				}
				try {
					// Only record-store exceptions are caught here. A missing record 8 leaves
					// rootPath as detected. A stored index outside 0..27, including a negative
					// byte, throws ArrayIndexOutOfBoundsException, which reaches the outer catch
					// and skips records 9 to 19.
					selectedFile = -2;
					selectedFile = recordStore.getRecord(8)[0];
					FileOps.rootPath = rootFsNames[selectedFile];
				} catch (InvalidRecordIDException e) {
				} catch (RecordStoreNotOpenException e) {
				} catch (RecordStoreException e) {
				}
				FileBrowserCanvas.currentPath = FileOps.rootPath;
				// originFlag mirrors the stored boolean as 1 or 0.
				PaintCanvas3.originSetting = recordStore.getRecord(9)[0] == 1;
				if (PaintCanvas3.originSetting) {
					PaintCanvas3.originFlag = 1;
				} else {
					PaintCanvas3.originFlag = 0;
				}
				modeSetting = recordStore.getRecord(10)[0];
				defaultMode = modeSetting == 0;
				useCustomFont = recordStore.getRecord(11)[0] == 1;
				// With the custom font on, both text heights come from the PcfFont loaded from
				// fontPath. Otherwise both come from the system font, and PcfFont's loaded flag
				// and data are cleared.
				if (useCustomFont) {
					PcfFont.select(fontPath);
					fontHeight = PcfFont.height();
					PaintCanvas3.textHeight = fontHeight;
					PaintCanvas3.fontHeight = fontHeight;
				} else {
					PaintCanvas3.textHeight = Font.getFont(0, 1, 8).getHeight();
					PaintCanvas3.fontHeight = Font.getFont(0, 1, 8).getHeight();
					PcfFont.loaded = false;
					PcfFont.data = null;
				}
				// 32-bit value stored little-endian
				byte[] bs = new byte[4];
				// Copies record 12 into the 4-byte buffer. A shorter record leaves the upper bytes
				// at 0; a longer one makes getRecord throw, which ends loading in the outer catch.
				recordStore.getRecord(12, bs, 0);
				// toUnsigned keeps bytes above 127 from sign-extending. Bytes {0x10, 0x20, 0x30,
				// 0x00} give 16 + 8192 + 3145728 = 3153936.
				PaintCanvas3.zoomStep = toUnsigned(bs[0]) + (toUnsigned(bs[1]) << 8) + (toUnsigned(bs[2]) << 16)
						+ (toUnsigned(bs[3]) << 24);
				// Stored as one signed byte, so the radius range is -128..127.
				PaintCanvas3.brushRadius = recordStore.getRecord(13)[0];
				Draw.threeDInterface = recordStore.getRecord(14)[0] == 1;
				PaintCanvas3.shapeFigures = recordStore.getRecord(15)[0] == 1;
				PaintCanvas3.showTips = recordStore.getRecord(16)[0] == 1;
				PaintCanvas3.autoScale = recordStore.getRecord(17)[0] == 1;
				PaintCanvas3.drawOverlay = recordStore.getRecord(18)[0] == 1;
				PaintCanvas3.antiAlias = recordStore.getRecord(19)[0] == 1;
				recordStore.closeRecordStore();
			} catch (Exception e) {
				// recordStore is null if the open itself failed; the exception from closing is
				// absorbed here.
				try {
					recordStore.closeRecordStore();
				} catch (Exception e2) {
				}
				if (systemType == "-=Android=-") {
				}
			}
		}
	}

	/**
	 * serviceRepaints blocks until the queued paint has run, so the screen is up to date when this
	 * returns.
	 */
	public void refresh() {
		repaint();
		serviceRepaints();
	}


	/**
	 * Runs on the timer thread from LoadTask. After every image it increments imgCounter and
	 * forces a synchronous repaint, so the progress bar advances between loads. Any missing
	 * resource throws IOException into the single catch, which skips all remaining loads; showMenu
	 * is still set true at the end.
	 */
	public void loadImages() {

		

		repaint();
		serviceRepaints();

		try {
				BitDepthCanvas.previewImages[0] = Image.createImage("/tallavex/8bit.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				BitDepthCanvas.previewImages[1] = Image.createImage("/tallavex/24bit.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				BitDepthCanvas.previewImages[2] = Image.createImage("/tallavex/conv.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				PaintCanvas3.cursorIcons[0] = Image.createImage("/tallavex/toolz.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				PaintCanvas3.effectIcons[0] = Image.createImage("/tallavex/unieffs.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				PaintCanvas3.toolIcons[0] = Image.createImage("/tallavex/selects.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				PaintEditorCanvas.iconImages[0] = Image.createImage("/tallavex/tools.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				PaintEditorCanvas.iconImages[1] = Image.createImage("/tallavex/unieff.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				PaintEditorCanvas.iconImages[2] = Image.createImage("/tallavex/sela.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				MessageBox.icons[0] = Image.createImage("/tallavex/msg1.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				MessageBox.icons[1] = Image.createImage("/tallavex/msg2.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				MessageBox.icons[2] = Image.createImage("/tallavex/msg3.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				MessageBox.icons[3] = Image.createImage("/tallavex/msg4.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				// These three steps advance the counter and repaint without loading an image.
				imgCounter++;

				repaint();
				serviceRepaints();

				imgCounter++;

				repaint();
				serviceRepaints();

				imgCounter++;

				repaint();
				serviceRepaints();

				FileBrowserCanvas.icons[0] = Image.createImage("/tallavex/folder.png");
				// Folder and file icons depend on line height, not screen width. scale2x is
				// applied only when a text line is taller than 32 px.
				if (Draw.lineHeight() > 32) {
					Image ee = scale2x(FileBrowserCanvas.icons[0]);
					FileBrowserCanvas.icons[0] = ee;
				}

				imgCounter++;

				repaint();
				serviceRepaints();

				FileBrowserCanvas.icons[1] = Image.createImage("/tallavex/unkfile.png");
				if (Draw.lineHeight() > 32) {
					Image ee = scale2x(FileBrowserCanvas.icons[1]);
					FileBrowserCanvas.icons[1] = ee;
				}
				imgCounter++;

				repaint();
				serviceRepaints();

				FileBrowserCanvas.icons[2] = Image.createImage("/tallavex/bmpfile.png");
				if (Draw.lineHeight() > 32) {
					Image ee = scale2x(FileBrowserCanvas.icons[2]);
					FileBrowserCanvas.icons[2] = ee;
				}
				imgCounter++;

				repaint();
				serviceRepaints();

				FileBrowserCanvas.icons[3] = Image.createImage("/tallavex/bmxfile.png");
				if (Draw.lineHeight() > 32) {
					Image ee = scale2x(FileBrowserCanvas.icons[3]);
					FileBrowserCanvas.icons[3] = ee;
				}
				imgCounter++;

				repaint();
				serviceRepaints();

				FileBrowserCanvas.icons[4] = Image.createImage("/tallavex/wbmpfile.png");
				if (Draw.lineHeight() > 32) {
					Image ee = scale2x(FileBrowserCanvas.icons[4]);
					FileBrowserCanvas.icons[4] = ee;
				}
				imgCounter++;

				repaint();
				serviceRepaints();

				FileBrowserCanvas.icons[5] = Image.createImage("/tallavex/giffile.png");
				if (Draw.lineHeight() > 32) {
					Image ee = scale2x(FileBrowserCanvas.icons[5]);
					FileBrowserCanvas.icons[5] = ee;
				}
				imgCounter++;

				repaint();
				serviceRepaints();

				FileBrowserCanvas.icons[6] = Image.createImage("/tallavex/disk.png");
				if (Draw.lineHeight() > 32) {
					Image ee = scale2x(FileBrowserCanvas.icons[6]);
					FileBrowserCanvas.icons[6] = ee;
				}
				imgCounter++;

				repaint();
				serviceRepaints();

				FileBrowserCanvas.icons[7] = Image.createImage("/tallavex/pcffile.png");
				if (Draw.lineHeight() > 32) {
					Image ee = scale2x(FileBrowserCanvas.icons[7]);
					FileBrowserCanvas.icons[7] = ee;
				}
				imgCounter++;

				repaint();
				serviceRepaints();

				FileBrowserCanvas.icons[8] = Image.createImage("/tallavex/pngfile.png");
				if (Draw.lineHeight() > 32) {
					Image ee = scale2x(FileBrowserCanvas.icons[8]);
					FileBrowserCanvas.icons[8] = ee;
				}
				imgCounter++;

				repaint();
				serviceRepaints();

				FileBrowserCanvas.icons[9] = Image.createImage("/tallavex/jpgfile.png");
				if (Draw.lineHeight() > 32) {
					Image ee = scale2x(FileBrowserCanvas.icons[9]);
					FileBrowserCanvas.icons[9] = ee;
				}
				imgCounter++;

				repaint();
				serviceRepaints();

				FileBrowserCanvas.icons[10] = Image.createImage("/tallavex/vidfile.png");
				if (Draw.lineHeight() > 32) {
					Image ee = scale2x(FileBrowserCanvas.icons[10]);
					FileBrowserCanvas.icons[10] = ee;
				}
				imgCounter++;

				repaint();
				serviceRepaints();

				ImportMenuCanvas.icons[0] = Image.createImage("/tallavex/newfile.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				ImportMenuCanvas.icons[1] = Image.createImage("/tallavex/openfile.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				ImportMenuCanvas.icons[2] = Image.createImage("/tallavex/savefile.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				ImportMenuCanvas.icons[3] = Image.createImage("/tallavex/procfile.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				ImportMenuCanvas.icons[4] = Image.createImage("/tallavex/openalph.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				ImportMenuCanvas.icons[5] = Image.createImage("/tallavex/openpcb.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				ImportMenuCanvas.rightIcon = Image.createImage("/tallavex/arr.png");
				imgCounter++;

				repaint();
				serviceRepaints();

				ImportMenuCanvas.leftIcon = Image.createImage("/tallavex/arl.png");
				imgCounter++;

				repaint();
				serviceRepaints();
				
				
					// Base icon; when lineHeight exceeds 16 it is replaced below by the 16 px or
					// 32 px variant.
					PaintCanvas3.canvasImage = Image.createImage("/tallavex/icon.png");
				imgCounter++;

				repaint();
				serviceRepaints();
				
				
	
				ColorPickerCanvas.bgImage = Image.createImage("/tallavex/kraski.png");
				imgCounter++;

				repaint();
				serviceRepaints();
				
				
				PaintCanvas3.formatIcons[0] = Image.createImage("/tallavex/bmp.png");
				imgCounter++;

				repaint();
				serviceRepaints();
				
				PaintCanvas3.formatIcons[1] = Image.createImage("/tallavex/bmpbw.png");
				imgCounter++;

				repaint();
				serviceRepaints();
				
				PaintCanvas3.formatIcons[2] = Image.createImage("/tallavex/bmx.png");
				imgCounter++;

				repaint();
				serviceRepaints();	
				
				
				
				Showtip.tipIcon = Image.createImage("/tallavex/tip.png");
				imgCounter++;

				repaint();
				serviceRepaints();	
				
				
				VersionInfo.updateIcon = Image.createImage("/tallavex/updicon.png");
				imgCounter++;

				repaint();
				serviceRepaints();	
				

			
			
			

			// Large icon variants are used only above 170 px width with autoResize on. scale2x
			// is applied again above 340 px.
			if (screenw > 170 & PaintCanvas3.autoScale) {

				// A separate 32-named file replaces cursorIcons[1]. Above 340 px both cursor sets
				// are doubled, so the small set at index 0 is scaled only in that case.
				Image im = Image.createImage("/tallavex/toolz32.png");
				PaintCanvas3.cursorIcons[1] = im;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i2m = scale2x(PaintCanvas3.cursorIcons[1]);
					PaintCanvas3.cursorIcons[1] = i2m;

					Image i3m = scale2x(PaintCanvas3.cursorIcons[0]);
					PaintCanvas3.cursorIcons[0] = i3m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				Image im2 = Image.createImage("/tallavex/unieffs32.png");
				PaintCanvas3.effectIcons[0] = im2;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i2m = scale2x(PaintCanvas3.effectIcons[0]);
					PaintCanvas3.effectIcons[0] = i2m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				Image im3 = Image.createImage("/tallavex/selects32.png");
				PaintCanvas3.toolIcons[0] = im3;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i3m = scale2x(PaintCanvas3.toolIcons[0]);
					PaintCanvas3.toolIcons[0] = i3m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				// The import-menu icons have no larger files; they are doubled from the small
				// ones, and doubled again above 340 px. A 16 px icon becomes 32 px, or 64 px on
				// wide screens.
				Image i4m = scale2x(ImportMenuCanvas.icons[0]);
				ImportMenuCanvas.icons[0] = i4m;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i5m = scale2x(ImportMenuCanvas.icons[0]);
					ImportMenuCanvas.icons[0] = i5m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				Image i6m = scale2x(ImportMenuCanvas.icons[1]);
				ImportMenuCanvas.icons[1] = i6m;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i7m = scale2x(ImportMenuCanvas.icons[1]);
					ImportMenuCanvas.icons[1] = i7m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				Image i8m = scale2x(ImportMenuCanvas.icons[2]);
				ImportMenuCanvas.icons[2] = i8m;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i9m = scale2x(ImportMenuCanvas.icons[2]);
					ImportMenuCanvas.icons[2] = i9m;

				}
				imgCounter++;

				repaint();
				serviceRepaints();

				Image i10m = scale2x(ImportMenuCanvas.icons[3]);
				ImportMenuCanvas.icons[3] = i10m;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i11m = scale2x(ImportMenuCanvas.icons[3]);
					ImportMenuCanvas.icons[3] = i11m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				Image i12m = scale2x(ImportMenuCanvas.icons[4]);
				ImportMenuCanvas.icons[4] = i12m;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i13m = scale2x(ImportMenuCanvas.icons[4]);
					ImportMenuCanvas.icons[4] = i13m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				Image i14m = scale2x(ImportMenuCanvas.icons[5]);
				ImportMenuCanvas.icons[5] = i14m;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i15m = scale2x(ImportMenuCanvas.icons[5]);
					ImportMenuCanvas.icons[5] = i15m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				// The arrows switch to their 16-named files and are doubled only above 340 px.
				ImportMenuCanvas.leftIcon = Image.createImage("/tallavex/arl16.png");
				if (screenw > 340 & PaintCanvas3.autoScale)
					ImportMenuCanvas.leftIcon = scale2x(ImportMenuCanvas.leftIcon);

				imgCounter++;

				repaint();
				serviceRepaints();

				ImportMenuCanvas.rightIcon = Image.createImage("/tallavex/arr16.png");
				if (screenw > 340 & PaintCanvas3.autoScale)
					ImportMenuCanvas.rightIcon = scale2x(ImportMenuCanvas.rightIcon);

				imgCounter++;

				repaint();
				serviceRepaints();

				// Bit-depth previews, message-box icons and the tip icon follow the same rule:
				// doubled here, doubled again above 340 px.
				Image i16m = scale2x(BitDepthCanvas.previewImages[0]);
				BitDepthCanvas.previewImages[0] = i16m;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i17m = scale2x(BitDepthCanvas.previewImages[0]);
					BitDepthCanvas.previewImages[0] = i17m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				Image i18m = scale2x(BitDepthCanvas.previewImages[1]);
				BitDepthCanvas.previewImages[1] = i18m;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i19m = scale2x(BitDepthCanvas.previewImages[1]);
					BitDepthCanvas.previewImages[1] = i19m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				Image i20m = scale2x(BitDepthCanvas.previewImages[2]);
				BitDepthCanvas.previewImages[2] = i20m;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i21m = scale2x(BitDepthCanvas.previewImages[2]);
					BitDepthCanvas.previewImages[2] = i21m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				Image i22m = scale2x(MessageBox.icons[0]);
				MessageBox.icons[0] = i22m;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i23m = scale2x(MessageBox.icons[0]);
					MessageBox.icons[0] = i23m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				Image i24m = scale2x(MessageBox.icons[1]);
				MessageBox.icons[1] = i24m;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i25m = scale2x(MessageBox.icons[1]);
					MessageBox.icons[1] = i25m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				Image i26m = scale2x(MessageBox.icons[2]);
				MessageBox.icons[2] = i26m;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i27m = scale2x(MessageBox.icons[2]);
					MessageBox.icons[2] = i27m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				Image i28m = scale2x(MessageBox.icons[3]);
				MessageBox.icons[3] = i28m;

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Image i29m = scale2x(MessageBox.icons[3]);
					MessageBox.icons[3] = i29m;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				i28m = null;

				Showtip.tipIcon = scale2x(Showtip.tipIcon);

				if (screenw > 340 & PaintCanvas3.autoScale) {

					Showtip.tipIcon = scale2x(Showtip.tipIcon);

				}

				imgCounter++;

				repaint();
				serviceRepaints();

			} else {

				// Moves the progress bar past the large-icon steps in one jump.
				imgCounter = imgCounter + 17;
				repaint();
				serviceRepaints();

			}

			// Lines taller than 16 px use the 16-named files; taller than 32 px, the 32-named file
			// is loaded right after and replaces it. A 20 px line keeps the 16 variants, and a 40
			// px line ends with the 32 variants.
			if (Draw.lineHeight() > 16) {

				PaintCanvas3.canvasImage = Image.createImage("/tallavex/icon16.png");

				if (Draw.lineHeight() > 32) {
					PaintCanvas3.canvasImage = Image.createImage("/tallavex/icon32.png");
				}

				imgCounter++;

				repaint();
				serviceRepaints();

				ColorPickerCanvas.bgImage = Image.createImage("/tallavex/kraski16.png");

				if (Draw.lineHeight() > 32) {
					ColorPickerCanvas.bgImage = Image.createImage("/tallavex/kraski32.png");
				}

				imgCounter++;

				repaint();
				serviceRepaints();

				Image im100 = Image.createImage("/tallavex/tools16.png");
				PaintEditorCanvas.iconImages[0] = im100;
			

				if (Draw.lineHeight() > 32) {

					im100 = Image.createImage("/tallavex/tools32.png");
					PaintEditorCanvas.iconImages[0] = im100;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				Image im2100 = Image.createImage("/tallavex/unieff16.png");
				PaintEditorCanvas.iconImages[1] = im2100;
				
				if (Draw.lineHeight() > 32) {

					im2100 = Image.createImage("/tallavex/unieff32.png");
					PaintEditorCanvas.iconImages[1] = im2100;

				}
				
				imgCounter++;

				repaint();
				serviceRepaints();


				im2100 = Image.createImage("/tallavex/sela16.png");
				PaintEditorCanvas.iconImages[2] = im2100;
				
				if (Draw.lineHeight() > 32) {

					im2100 = Image.createImage("/tallavex/sela32.png");
					PaintEditorCanvas.iconImages[2] = im2100;

				}
				
				imgCounter++;

				repaint();
				serviceRepaints();


		
					im100 = Image.createImage("/tallavex/updicon16.png");
					VersionInfo.updateIcon = im100;
				

				if (Draw.lineHeight() > 32) {

					im100 = Image.createImage("/tallavex/updicon32.png");
					VersionInfo.updateIcon = im100;

				}

				imgCounter++;

				repaint();
				serviceRepaints();

				im100 = null;
				im2100 = null;

			} else {

				// Adds 6 at once, the same as the six steps of the branch above.
				imgCounter = imgCounter + 6;

				repaint();
				serviceRepaints();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Full set of images are loaded
		showMenu = true;

		

		// Final synchronous paint with showMenu true again, just before LoadTask switches to the
		// next screen.
		repaint();
		serviceRepaints();

	}

	// Select profile for MOTOROLA
	static void setProfileOldMotorola() {
		
		// Each profile setter assigns the PaintCanvas3 key codes used by translateKey, keyPressed
		// and pointerPressed, and sets systemType. keySelect and keySoftAlt are assigned by only
		// two setters; the others leave their previous values.
		PaintCanvas3.keyFire = -20;
		PaintCanvas3.keyAltUp = -1;
		PaintCanvas3.keyAltDown = -6;
		PaintCanvas3.keyAltLeft = -2;
		PaintCanvas3.keyAltRight = -5;
		PaintCanvas3.keyCancel = -10000;
		PaintCanvas3.keyToggleStroke = -10;
		PaintCanvas3.keyNavUp = -21;
		PaintCanvas3.keyNavDown = -22;
		PaintCanvas3.keyDialAlt = -1000;
		PaintCanvas3.keyDialAlt2 = -1000;
		systemType = "-=OLD Motorola=-";

	}

	// Select profile for MOTOROLA
	static void setProfileNewMotorola() {
		// Selected both by a platform-name prefix and by a vendor class probe in autoSetProfile,
		// and by digit key 2.
		PaintCanvas3.keyFire = -5;
		PaintCanvas3.keyAltUp = -1;
		PaintCanvas3.keyAltDown = -2;
		PaintCanvas3.keyAltLeft = -3;
		PaintCanvas3.keyAltRight = -4;
		PaintCanvas3.keyCancel = -8;
		PaintCanvas3.keyToggleStroke = -10;
		PaintCanvas3.keyNavUp = -21;
		PaintCanvas3.keyNavDown = -22;
		PaintCanvas3.keyDialAlt = -30;
		PaintCanvas3.keyDialAlt2 = -31;
		systemType = "-=NEW Motorola=-";

	}

	// Select profile for NOKIA
	static void setProfileNokia() {
		// Chosen by autoSetProfile when a device-ID property is non-empty, a vendor canvas class
		// loads, or the platform name has the matching prefix; digit key 4 selects it by hand.
		PaintCanvas3.keyFire = -5;
		PaintCanvas3.keyAltUp = -1;
		PaintCanvas3.keyAltDown = -2;
		PaintCanvas3.keyAltLeft = -3;
		PaintCanvas3.keyAltRight = -4;
		PaintCanvas3.keyCancel = -11;
		PaintCanvas3.keyToggleStroke = -10;
		PaintCanvas3.keyNavUp = -6;
		PaintCanvas3.keyNavDown = -7;
		PaintCanvas3.keyDialAlt = -1000;
		PaintCanvas3.keyDialAlt2 = -1000;
		systemType = "-=Nokia(Alcatel)=-";
		
	}

	// Select profile for SAMSUNG
	static void setProfileSamsung() {
		// Digit key 5; autoSetProfile picks it when a vendor light class loads.
		PaintCanvas3.keyFire = -5;
		PaintCanvas3.keyAltUp = -1;
		PaintCanvas3.keyAltDown = -2;
		PaintCanvas3.keyAltLeft = -3;
		PaintCanvas3.keyAltRight = -4;
		PaintCanvas3.keyCancel = -23;
		PaintCanvas3.keyToggleStroke = -1000;
		PaintCanvas3.keyNavUp = -6;
		PaintCanvas3.keyNavDown = -7;
		PaintCanvas3.keyDialAlt = -1000;
		PaintCanvas3.keyDialAlt2 = -1000;
		systemType = "-=Samsung=-";
	
	}

	// Select profile for SonyEricson
	static void setProfileSonyEricsson() {
		// Digit key 3; autoSetProfile can pick it from a device-ID property or from the
		// platform-name prefix.
		PaintCanvas3.keyFire = -5;
		PaintCanvas3.keyAltUp = -1;
		PaintCanvas3.keyAltDown = -2;
		PaintCanvas3.keyAltLeft = -3;
		PaintCanvas3.keyAltRight = -4;
		PaintCanvas3.keyCancel = -8;
		PaintCanvas3.keyToggleStroke = -11;
		PaintCanvas3.keyNavUp = -6;
		PaintCanvas3.keyNavDown = -7;
		PaintCanvas3.keyDialAlt = -1000;
		PaintCanvas3.keyDialAlt2 = -1000;
		systemType = "-=Sony Ericsson=-";
		
	}

	// Select profile for LG
	static void setProfileLG() {
		// Digit key 6; autoSetProfile picks it only from the platform-name prefix.
		PaintCanvas3.keyFire = -5;
		PaintCanvas3.keyAltUp = -1;
		PaintCanvas3.keyAltDown = -2;
		PaintCanvas3.keyAltLeft = -3;
		PaintCanvas3.keyAltRight = -4;
		PaintCanvas3.keyCancel = -8;
		PaintCanvas3.keyToggleStroke = -10;
		PaintCanvas3.keyNavUp = -6;
		PaintCanvas3.keyNavDown = -7;
		PaintCanvas3.keyDialAlt = -1000;
		PaintCanvas3.keyDialAlt2 = -1000;
		systemType = "-=LG=-";
		
	}

	// Select profile for SIEMENS
	static void setProfileSiemens() {
		// Digit key 1. Its literal matches the initial systemType, so it is the label shown before
		// any profile is chosen. It also gates the backlight call in paint.
		PaintCanvas3.keyFire = -26;
		PaintCanvas3.keyAltUp = -59;
		PaintCanvas3.keyAltDown = -60;
		PaintCanvas3.keyAltLeft = -61;
		PaintCanvas3.keyAltRight = -62;
		PaintCanvas3.keyCancel = -12;
		PaintCanvas3.keyToggleStroke = -11;
		PaintCanvas3.keyNavUp = -1;
		PaintCanvas3.keyNavDown = -4;
		PaintCanvas3.keySelect = -23;
		PaintCanvas3.keySoftAlt = -20;
		PaintCanvas3.keyDialAlt = -13;
		PaintCanvas3.keyDialAlt2 = -14;
		systemType = "-=Siemens=-";
		
	}

	// Select profile for ANDROID
	static void setProfileAndroid() {
		// The only setter that uses positive codes and sets Draw.isTouchScreen; no other setter
		// clears that flag. Digit key 8, or the last probe in autoSetProfile.
		PaintCanvas3.keyFire = 8;
		PaintCanvas3.keyAltUp = 1;
		PaintCanvas3.keyAltDown = 6;
		PaintCanvas3.keyAltLeft = 2;
		PaintCanvas3.keyAltRight = 5;
		PaintCanvas3.keyCancel = -5;
		PaintCanvas3.keyToggleStroke = -79;
		PaintCanvas3.keyNavUp = -82;
		PaintCanvas3.keyNavDown = -4;
		PaintCanvas3.keySelect = -2001;
		PaintCanvas3.keySoftAlt = -2002;
		PaintCanvas3.keyDialAlt = -2003;
		PaintCanvas3.keyDialAlt2 = -2004;
		Draw.isTouchScreen = true;
		systemType = "-=Android=-";
		
	}

	static boolean autoProfileResult = false;

	// Automatic select profile
	static void autoSetProfile() {
		// Runs once. The probes run in a fixed order and every hit calls its setter, so the last
		// matching probe decides the profile. getProperty returns null for unknown keys, and
		// null.equals throws, which counts as a miss. With no hits modelNumber ends as
		// "+00000000": eight "0"s from the eight try blocks, none from the three prefix tests.
		if (!autoProfileResult) {
		autoProfileResult = true;	
			
		// SYSTEM PROPERTIES
		String propp = System.getProperty("microedition.platform");

		modelNumber = "+";

		// indexOf(...) == 0 tests for a case-insensitive prefix of the platform name.
		if (propp.toUpperCase().indexOf("J2ME") == 0) {
			// Set MOTOROLA profile
			setProfileNewMotorola();
			modelNumber = modelNumber + "M";
		}
		try {

			// Get main MOTOROLA class
			Class.forName("com.motorola.multimedia.Vibrator");
			// Select MOTOROLA profile
			setProfileOldMotorola();
			modelNumber = modelNumber + "M";

		} catch (Exception e) {
			modelNumber = modelNumber + "0";

		}
		try {
			Class.forName("com.motorola.funlight.FunLight");
			// Select MOTOROLA profile
			setProfileNewMotorola();
			modelNumber = modelNumber + "M";
		} catch (Exception e) {
			modelNumber = modelNumber + "0";
		}
		try {
			String imeiProp = System.getProperty("com.nokia.mid.imei");
			String imeiProp2 = System.getProperty("com.nokia.IMEI");
			String imeiProp3 = System.getProperty("phone.imei");
			boolean haveImei = false;
			// If the first property is null, the exception skips the other two checks and appends
			// a single "0".
			if (!imeiProp.equals(""))
				haveImei = true;
			if (!imeiProp2.equals(""))
				haveImei = true;
			if (!imeiProp3.equals(""))
				haveImei = true;
			if (haveImei) {
				// Set Nokia profile
				setProfileNokia();
				modelNumber = modelNumber + "N";
			}

		} catch (Exception e) {
			modelNumber = modelNumber + "0";
		}
		
		try {
			Class.forName("com.nokia.mid.ui.FullCanvas");
			setProfileNokia();
			modelNumber = modelNumber + "N";
		} catch (Exception e) {
			modelNumber = modelNumber + "0";
		}
	
		try {
			Class.forName("com.samsung.util.LCDLight");
			// Select SAMSUNG profile
			setProfileSamsung();
			modelNumber = modelNumber + "U";
		} catch (Exception e) {
			modelNumber = modelNumber + "0";
		}

		try {
			String imeiProp = System.getProperty("com.sonyericsson.imei");
			if (!imeiProp.equals("")) {
				// Select SonyEricsson profile
				setProfileSonyEricsson();
				modelNumber = modelNumber + "S";
			}

		} catch (Exception e) {
			modelNumber = modelNumber + "0";
		}

		if (propp.toUpperCase().indexOf("LG") == 0) {
			// Set LG profile
			setProfileLG();
			modelNumber = modelNumber + "L";
		}

		if (propp.toUpperCase().indexOf("SONY") == 0) {
			// Set SonyEricsson profile
			setProfileSonyEricsson();
			modelNumber = modelNumber + "S";
		}

		if (propp.toUpperCase().indexOf("NOKIA") == 0) {
			// Set Nokia profile
			setProfileNokia();
			modelNumber = modelNumber + "N";
		}
		
		
		
		// Repeats the earlier device-ID probe after the prefix checks, so a hit here overrides
		// them.
		try {
			String imeiProp = System.getProperty("com.sonyericsson.imei");
			if (!imeiProp.equals("")) {
				// Select SonyEricsson profile
				setProfileSonyEricsson();
				modelNumber = modelNumber + "S";
			}

		} catch (Exception e) {
			modelNumber = modelNumber + "0";
		}

		try {

			// Last probe, so a hit overrides every earlier choice.
			Class.forName("javax.microedition.lcdui.Androtest");

			setProfileAndroid();
			
			modelNumber = modelNumber + "A";

		} catch (Exception e) {

			modelNumber = modelNumber + "0";

		}

	}
	}
	
	
	
/**
 * Draws the title, graded border lines, a striped band behind the logo, the icon, the logo as four
 * offset copies under a darker centred copy, the version and a beta tag. Sizes scale with the big
 * font: height 28 gives size3 15, size 1 and size4 1 after the clamp; height 56 gives size3 30,
 * size 2 and size4 1.
 */
public void drawSplash(Graphics g) {
		

		// Draw standart cool header
		Draw.drawTitle(g, systemType, null);

	
			// Draw fancy window
			for (borderStep = 0; borderStep < 3; borderStep++) {
				// Three vertical lines on each side, shaded 255, 235 and 215 from the edge inward.
				g.setColor(255 - borderStep * 20, 255 - borderStep * 20, 255 - borderStep * 20);
				g.drawLine(2 + borderStep, 0, 2 + borderStep, screenh - 2);
				g.drawLine(screenw - 3 - borderStep, 0, screenw - 3 - borderStep, screenh - 2);
			}

	
		
		
		 int size2 = Draw.bigFontHeight();
		 int size3 = size2*15/28;
			
			if (size3<12) { size3=12;}
			
			int size = size3/12;
			int size4 = size/2;
			
			if (size4<1) { size4=1;}
			

			

				// Centres the band of size*12 px on the logo text, whose top is at sy -
				// (screenh-80)/12. For screenh 320, sy 80, font 28 and size 1: 80 - 20 + 14 - 6 =
				// 68.
				int ytop = sy - (screenh-80)/12 + size2/2 - size*12/2;
		
			// Draw top part
			g.setColor(160, 160, 240);
			g.fillRect(2, ytop, screenw - 4, size*12);

			// Draw text layer
			g.setColor(80, 80, 240);
			// Stripes sit at units 1, 4 to 5 and 9 to 11 of the 12-unit band.
			g.fillRect(2, ytop + 1*size, screenw - 4, 1*size);
			g.fillRect(2, ytop + 4*size, screenw - 4, 2*size);
			g.fillRect(2, ytop + 9*size, screenw - 4, 3*size);

			// Draw icon
		g.drawImage(splashIcon, screenw/4 - 2,  (sy+screenh)/2, 3);
		

				// Anchor 17 is TOP|HCENTER. The four copies shifted by size4 form an outline
				// around the final darker copy.
				Draw.drawTextEffect(g, "TallaVex", screenw/2 - size4,  sy - (screenh-80)/12, 17, 96, 222, 255, false);	 
				Draw.drawTextEffect(g, "TallaVex", screenw/2 + size4,  sy - (screenh-80)/12, 17, 96, 222, 255, false);	 
				Draw.drawTextEffect(g, "TallaVex", screenw/2,  sy - (screenh-80)/12 - size4, 17, 96, 222, 255, false);	 
				Draw.drawTextEffect(g, "TallaVex", screenw/2,  sy - (screenh-80)/12 + size4, 17, 96, 222, 255, false);	 
				
				
				Draw.drawTextEffect(g, "TallaVex", screenw/2,  sy - (screenh-80)/12, 17, 48, 111, 160, false);	 
				
				
				
				
				
				
			// Anchor 24 is TOP|RIGHT, so the version ends 5 px from the right edge, one line below
			// the logo.
			Draw.drawTextShadowed(
				g,
				VersionInfo.major + "." + VersionInfo.minor,
						screenw - 5, sy +  Draw.lineHeight() - (screenh-80)/12, 24, 255, 255, 255, 48, 48,
						48);

			Draw.drawTextShadowed(g, "beta 1", 2, sy3, 20,
				0, 192, 0, 0, 96, 0);

	}


	/**
	 * Returns an image twice the size, painting each source pixel as a 2x2 block read one pixel at
	 * a time. Both work images are mutable and therefore opaque, so transparent areas come out
	 * white. A 16x16 icon becomes 32x32 after 256 getRGB calls.
	 */
	static Image scale2x(Image src) {

		Image result = Image.createImage(src.getWidth() * 2,
				src.getHeight() * 2);

		Image ff = Image.createImage(
				src.getWidth(),
				src.getHeight());

		Graphics ffg = ff.getGraphics();
		ffg.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);

		int[] colors = new int[1];

		Graphics g = result.getGraphics();

		for (int y = 0; y < ff.getHeight(); y++) {

			for (int x = 0; x < ff.getWidth(); x++) {

				ff.getRGB(
						colors,
						0,
						ff.getWidth(),
						x
						, y, 
						1, 1);
				g.setColor(colors[0]);
				g.fillRect(x * 2, y * 2, 2, 2);

			}

		}

		return result;

	}

	// "Мозаика BMP-букв": the letter's dark pixels take the pattern's pixel, the pattern tiled
	// from the letter's top left; the rest of the letter turns white. The size is the letter's.
	static Image merge(Image letter, Image pattern) {
		int w = letter.getWidth(), h = letter.getHeight(), pw = pattern.getWidth(), ph = pattern.getHeight();
		int[] pixels = new int[w * h], tile = new int[pw * ph];
		letter.getRGB(pixels, 0, w, 0, 0, w, h);
		pattern.getRGB(tile, 0, pw, 0, 0, pw, ph);
		// The index wraps the pattern in both directions. For w 10, pw 4, ph 3 and i 23: row 2 % 3
		// = 2, column 3 % 4 = 3, so tile index 2*4 + 3 = 11.
		for (int i = 0; i < pixels.length; i++) {
			// Dark as in Board.exportFontFile: every channel below 128.
			pixels[i] = (pixels[i] & 0x808080) == 0 ? tile[i / w % ph * pw + i % w % pw] : 0xFFFFFF;
		}
		return Image.createRGBImage(pixels, w, h, false);
	}

	/**
	 * Maps profile key codes first, then keypad 4/6/2/8/5, to Canvas game actions, so a profile
	 * code wins over a keypad digit. Any other code returns 1000001, which matches no game-action
	 * constant.
	 */
	static int translateKey(int i) {

		if (i == PaintCanvas3.keyAltLeft)
			return Canvas.LEFT;
		if (i == PaintCanvas3.keyAltRight)
			return Canvas.RIGHT;
		if (i == PaintCanvas3.keyAltUp)
			return Canvas.UP;
		if (i == PaintCanvas3.keyAltDown)
			return Canvas.DOWN;
		if (i == PaintCanvas3.keyFire)
			return Canvas.FIRE;

		if (i == Canvas.KEY_NUM4)
			return Canvas.LEFT;
		if (i == Canvas.KEY_NUM6)
			return Canvas.RIGHT;
		if (i == Canvas.KEY_NUM2)
			return Canvas.UP;
		if (i == Canvas.KEY_NUM8)
			return Canvas.DOWN;
		if (i == Canvas.KEY_NUM5)
			return Canvas.FIRE;

		return 1000001;

	}

	// Update Canvas size and position (after zoom change)
	static void updateLayout() {

		// Undoes zoom by multiplying the cell counts back and setting zoom to 1, so the formulas
		// below always divide by 1.
		if (PaintCanvas3.zoom > 1) {
			PaintCanvas3.cellsPerRow = (PaintCanvas3.cellsPerRow) * PaintCanvas3.zoom;
			PaintCanvas3.cellsPerCol = (PaintCanvas3.cellsPerCol) * PaintCanvas3.zoom;
			PaintCanvas3.zoom = 1;
			CanvasHelper.clampView();

		}

		// Normal mode reserves 8 px horizontally and two lines plus 12 vertically. Compact with
		// hint reserves 8 px and one line plus 8. Compact without hint uses the full screen. At
		// 240x320 with 16 px lines: 232x276, 232x296 and 240x320.
		if (!PaintCanvas3.compactMode) {
			PaintCanvas3.cellsPerRow = ((screenw - 8) / PaintCanvas3.zoom);
			PaintCanvas3.cellsPerRow2 = ((screenw - 8) / PaintCanvas3.zoom);
			PaintCanvas3.cellsPerCol = ((screenh - (Draw.lineHeight()*2) - 12) / PaintCanvas3.zoom);
			PaintCanvas3.gridRows = ((screenh - (Draw.lineHeight()*2) - 12) / PaintCanvas3.zoom);

		} else {
			if (PaintCanvas3.hintVisible) {

				PaintCanvas3.cellsPerRow = ((screenw - 8) / PaintCanvas3.zoom);
				PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
				PaintCanvas3.cellsPerCol = ((screenh - 8 - Draw.lineHeight()) / PaintCanvas3.zoom);
				PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;

			} else {
				PaintCanvas3.cellsPerRow = ((screenw) / PaintCanvas3.zoom);
				PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
				PaintCanvas3.cellsPerCol = (screenh / PaintCanvas3.zoom);
				PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
			}
		}

		CanvasHelper.clampView();

	}

	
	/**
	 * Touch cell width (bw2), cell height (bw) and remaining height (bh), set by layoutScreen and
	 * copied into Draw.
	 */
	static int bw = 10;
	static int bw2 = 10;
	static int bh = 10;

	// MAIN MERTHOD - PAINT
	
	protected void paint(Graphics g) {
		
		// Set by pointerReleased when the tapped key is 2000000; this paint draws only the
		// background once, then clears the flag.
		if (requestMidletExit) {
			requestMidletExit = false;
			Draw.drawBackground(g);
			return;
		}
		
		// A size change against the values stored by layoutScreen or later resizes is passed to
		// CanvasHelper.resize before drawing.
		int oldh = PaintCanvas3.prevHeight;
		int oldw = PaintCanvas3.prevWidth;
		int newh = this.getHeight();
		int neww = this.getWidth();
		
		if (
				oldh != newh
				| oldw!=neww) {

			CanvasHelper.resize(neww, newh);

		}
		
		Draw.drawBackground(g);

		// Press-key screen. The profile is detected here so the Android check can set mapX and
		// color. If bspc.png is missing, ad stays null and drawImage's exception is swallowed,
		// leaving only the two text lines.
		if (showAbout) {

			
			autoSetProfile();
			
			if (systemType == "-=Android=-") {
				mapX = 128;
				color = 256;
			}

			
			
			Image ad = null;

			try {

				// Load image from JAR
				ad = Image.createImage("/tallavex/bspc.png");
			} catch (IOException e) {
			}

			
			screenw = this.getWidth();
			screenh = this.getHeight();
			Draw.viewW = screenw;
			Draw.viewH = screenh;
			
					
			Font.getFont(0, 1, 8).getHeight();
	
			// Draw background
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenw, screenh);
	
			try {
	
				g.drawImage(ad, screenw / 2, screenh / 2, Graphics.VCENTER
						| Graphics.HCENTER);
	
			} catch (Exception e) {
			}
			
			
			
			Draw.drawOutlinedText(g, "Жми клаву/экран!", screenw / 2, 10, Graphics.TOP | Graphics.HCENTER,
					99, 36, 181, 214, 162, 33);

			Draw.drawOutlinedText(g, "Press key or touch!", screenw / 2, screenh - 10, Graphics.BOTTOM | Graphics.HCENTER,
					99, 36, 181, 214, 162, 33);


			return;

		}

		// Runs on the first paint after the press-key screen is dismissed.
		if (firstRun) {

			firstRun = false;
			PaintCanvas3.textHeight = Font.getFont(0, 1, 8).getHeight();
			PaintCanvas3.fontHeight = Font.getFont(0, 1, 8).getHeight();

			layoutScreen();

		
			// The backlight call is made only for this profile literal, and only if the vendor
			// light class loads; a missing class is ignored.
			if (systemType == "-=Siemens=-") {
				try {

					Class.forName("com.siemens.mp.game.Light");
					// try to control light then
					Backlight.keepOn();
					
				} catch (Exception e) {
				}

			}
			
			
			// Defaults are set before loadSettings so that records 12 to 14 override them; if the
			// store is missing, these values stay.
			PaintCanvas3.zoomStep = 15259182;
			PaintCanvas3.brushRadius = 2;
			if (screenw > 170) {
				Draw.threeDInterface = true;
			}
			else Draw.threeDInterface = false;
			Config.loadSettings();

			// Must follow loadSettings, because record 7 decides compactMode and hintVisible,
			// which choose the grid formula.
			Config.updateLayout();
			
			Draw.drawBackground(g);

			try {
				// Load image from JAR
				splashIcon = Image.createImage("/tallavex/krski.png");
				
				
				// autoScale comes from record 17, so the icon choice depends on loadSettings
				// having run. Widths above 170 use the 64-named file, and widths above 340 double
				// it.
				if (screenw > 170 & PaintCanvas3.autoScale) {
					splashIcon = Image
							.createImage("/tallavex/krski64.png");

					
					if (screenw > 340 & PaintCanvas3.autoScale) {
						splashIcon = Config
								.scale2x(splashIcon);
					}
										
				}
				
				
				

			} catch (IOException e) {
			}
			
			
			
			sy = (screenh * 4) / 16;
			sy1 = (screenh * 7) / 16;
			sy2 = (screenh * 9) / 16;
			sy3 = (screenh * 11) / 16;
			
			
			drawSplash(g);
			
			
			// With no filesystem detected, an error is shown in both languages and the soft keys
			// become exit keys.
			if (FileOps.rootFSCount>0) {
				
			Draw.drawTextShadowed(g, StringTable.getString(1), screenw - 4, sy1, 24,
					255, 128, 0, 128, 64, 0);
			Draw.drawTextShadowed(g, "user@mail.example", screenw - 4, sy2, 24, 48,
					111, 160, 96, 222, 255);
			Draw.drawText(g, "xx.xx.2023", screenw - 4, sy3, 24, 64, 64,
					64, false);
		
			
			}
			
			else {
				Draw.drawTextShadowed(g, "No filesystem", screenw - 4, sy1, 24,
						255, 0, 0, 0,0, 0);
				Draw.drawTextShadowed(g, "Нет файловой", screenw - 4, sy2, 24,
						255, 0, 0, 0,0, 0);
				Draw.drawTextShadowed(g, "системы", screenw - 4, sy3, 24,
						255, 0, 0, 0,0, 0);	
				
				showMenu = true;
				
			}
			

		}

		
		
		
		if (redraw) {
			redraw = false;
			Draw.drawValueLine(g, systemType, null);
		}
		
		// The menu state resets CanvasHelper and shows soft keys; while loading, a bar spans x 10
		// to screenw-11 on the bottom text line and is filled from imgCounter.
		if (showMenu) {
			
			CanvasHelper.resetState(false);
			
			if (FileOps.rootFSCount>0) {
			
			Draw.drawSoftKeys(g, "English",true, "Русский", true);
			
			}
			
			else {
				Draw.drawSoftKeys(g, "Exit",true, "Выход", true);
			}

		} else {
		Draw.drawProgressBar(
				g,
				10,
				screenh - Draw.lineHeight() - 1,
				screenw - 1 - 10,
				screenh - 1,
				colorCounter, imgCounter);
		}

	}
	
	 public void pointerReleased(int x, int y) {  
	
		 // Released taps are forwarded as key releases. Code 2000000 from Draw.keyAt
		 // requests the exit paint.
		 keyReleased(Draw.keyAt(x, y));
// keyAt is evaluated a second time for the exit check; only code 2000000 triggers the forced exit
// paint.
int key = Draw.keyAt(x, y);
		
			if (key == 2000000) {
				requestMidletExit = true;

		repaint();
		serviceRepaints();
			}
	 }
	
	
	
	 public void pointerPressed(int x, int y) {  
	
		 // On the press-key screen any tap switches to touch layout and acts as key 0, which
		 // dismisses the screen.
		 if (showAbout) {
			 useTouch = true;
			 keyPressed(0);
		 } else {
		 keyPressed(Draw.keyAt(x, y));		 
		 
		 
		 
	// Besides the keyAt code, a tap on the bottom text line of the canvas area sends a full press
	// and release. The left 2/5 sends keyNavUp, beyond 4/5 sends keyNavDown, and the middle sends
	// keyFire. For a 240 px width: x < 96, x > 192, else fire.
	if (x<PaintCanvas3.canvasWidth & y<PaintCanvas3.canvasHeight) {
		 
		int lineh = PaintCanvas3.canvasHeight - Draw.lineHeight();
		
		if (y>= lineh & x< PaintCanvas3.canvasWidth*2/5) {
			keyPressed(PaintCanvas3.keyNavUp);
			keyReleased(PaintCanvas3.keyNavUp);
		}
		else
			if (y>= lineh & x> PaintCanvas3.canvasWidth*4/5) {
		keyPressed(PaintCanvas3.keyNavDown);
		keyReleased(PaintCanvas3.keyNavDown);
		}
		else if (y>= lineh) {
			keyPressed(PaintCanvas3.keyFire);
			keyReleased(PaintCanvas3.keyFire);
		}
		
		
	}
		 		 
		 
		 
		 }
	 }

		


	static boolean requestMidletExit = false;

	// <<<<<<<<<<<<<<<<<BUTTON>>>>>>>>>>>>>>>>>>>>>>>>>
	// Check and response to buttons pressed
	public void keyPressed(int keyCode) {

		// Any key code dismisses the press-key screen; that press does nothing else.
		if (showAbout) {
			
			showAbout = false;
			
			repaint();
			serviceRepaints();
		}
		
		else {
		
		// While the menu is shown, digit keys 1 to 8 each call one profile setter and set redraw,
		// so the new systemType is drawn at once. The nav key codes below come from whichever
		// profile is active at the time.
		if (
				showMenu & keyCode==Canvas.KEY_NUM1
				) {
			setProfileSiemens();
			redraw = true;
			
			repaint();
			serviceRepaints();
		}
		
		
		if (
				showMenu & keyCode==Canvas.KEY_NUM2
				) {
			setProfileNewMotorola();
			redraw = true;
			
			repaint();
			serviceRepaints();
		}
		
		if (
				showMenu & keyCode==Canvas.KEY_NUM3
				) {
			setProfileSonyEricsson();
			redraw = true;
			
			repaint();
			serviceRepaints();
		}
		
		if (
				showMenu & keyCode==Canvas.KEY_NUM4
				) {
			setProfileNokia();
			redraw = true;
			
			repaint();
			serviceRepaints();
		}
		
		

		if (
				showMenu & keyCode==Canvas.KEY_NUM5
				) {
			setProfileSamsung();
			redraw = true;
			
			repaint();
			serviceRepaints();
		}
		
		

		if (
				showMenu & keyCode==Canvas.KEY_NUM6
				) {
			setProfileLG();
			redraw = true;
			
			repaint();
			serviceRepaints();
		}
		
		


		if (
				showMenu & keyCode==Canvas.KEY_NUM7
				) {
			setProfileOldMotorola();
			redraw = true;
			
			repaint();
			serviceRepaints();
		}
	
		

		if (
				showMenu & keyCode==Canvas.KEY_NUM8
				) {
			setProfileAndroid();
			redraw = true;
			
			repaint();
			serviceRepaints();
		}
		
		
		
		
		

		// With a filesystem, this hides the menu, selects language 0 and schedules loading in 300
		// ms unless a task has already started. Without a filesystem, this key exits.
		if (
				showMenu & keyCode==PaintCanvas3.keyNavDown
				) {

			if (FileOps.rootFSCount>0) {
			
			
			showMenu = false;	
			
			
			StringTable.language = 0;
			
			
		 if (timerOn == false) {
	
		        t2 = new LoadTask(this);
		        t.schedule(t2, 300);
		    }
			} else {
				TallaVex.exit();		
			}
		}

		
		

		// Same as the keyNavDown case but selects language 1.
		if (
				showMenu & keyCode==PaintCanvas3.keyNavUp
				) {

			if (FileOps.rootFSCount>0) { 
			
			
			showMenu = false;	
			
			StringTable.language = 1;
			
		 if (timerOn == false) {
		
		        t2 = new LoadTask(this);
		        t.schedule(t2, 300);

		    }
			} 
			else {
				TallaVex.exit();		
			}
			
		}

	}

	
	}
	
	/**
	 * One-shot timer task that does the image loading off the event thread and then leaves this
	 * canvas.
	 */
	static class LoadTask extends TimerTask {
		private final Config canvas;

		LoadTask(Config canvas) {
			this.canvas = canvas;
		}

		public void run() {
		
			// Set first so later language keys do not schedule another load.
			timerOn = true;
			canvas.loadImages();
			// The tips setting from record 16 chooses the next screen; the tip screen is reset to
			// its first tip before it opens.
			if (PaintCanvas3.showTips) {
			Showtip.firstShow = true;
			Showtip.tipIndex = 0;
		
			PaintCanvas3.showScreen(new Showtip());
			} else PaintCanvas3.showScreen(new BitDepthCanvas());
		}

	}
	
	

}
