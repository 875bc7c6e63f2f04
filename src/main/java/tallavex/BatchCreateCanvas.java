/*
 * Runs a batch-creation screen as a small state machine held in static fields. State 0 opens the
 * file browser; state 1 reads the picked path, takes its folder and counts the unbroken run of
 * numbered bitmaps 1.bmp, 2.bmp and so on in it; states 2 and 3 show that count and the names;
 * state 4 shows a wait message. Because every field is static, the state survives the trip to the
 * file browser and back. Starting the batch sets shared PaintCanvas3 flags and a pending command
 * name, then shows TallaVex.screenController.
 */
package tallavex;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class BatchCreateCanvas extends Canvas implements CommandListener {
    /**
     * Values used: 0 start, 1 waiting for the browser's pick, 2 list just built, 3 list shown, 4
     * wait message, 6 set when scanning throws; no branch of paint matches 6, so later paints then
     * draw only the background.
     */
    static int state = 0;
    static String folderPath = "";
    static String[] fileNames = new String[1000];
    static String[] bmpNames;
    /**
     * Count of consecutive numbered bitmaps starting at 1; the scan stops at the first missing
     * number.
     */
    static int fileCount;
    static FileOps fileUtil = new FileOps();
    static ListView listView = new ListView();
    static Displayable previousDisplay;
    static TextBox nameBox;
    /**
     * Set to "" in state 1, so paths are folderPath, which ends in a slash, plus the file name.
     */
    static String separator;
    static int batchIndex;

    public BatchCreateCanvas() {
        try {
            // A failure to enter full-screen mode is ignored so the canvas is still built.
            setFullScreenMode(true);
        }
        catch (Exception e) {
        }

        try {
            setupCommands();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupCommands() throws Exception {
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
    }

    protected void paint(Graphics gc) {
        // A pointer release on key code 2000000 sets this flag; that paint only clears the
        // background, and resetting the flag lets the next paint run normally.
        if (KeyMapper.repaintRequested) {
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(gc);
            return;
        }
        // The non-short-circuit | tests both sizes; a change in either one resizes the shared
        // canvas data before drawing.
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            CanvasHelper.resize(getWidth(), getHeight());
        }
        Draw.drawBackground(gc);

        if (state == 1) {
            // An empty pending path means the browser came back without a pick; an error box is
            // shown and state stays 1.
            if (FileBrowserCanvas.pendingPath.equals("")) {
                MessageBox.show(PaintCanvas3.canvasImage, MessageBox.errorType, StringTable.getString(241), StringTable.getString(242), StringTable.getString(243), StringTable.getString(244), StringTable.getString(245), StringTable.getString(246));
                PaintCanvas3.needRedraw = true;
                PaintCanvas3.showScreen(TallaVex.screenController);
                return;
            }
            separator = "";
            String s = FileBrowserCanvas.pendingPath;
            folderPath = s;
            // Scans backward for the last slash and keeps the text up to and including it.
            // Example: "/e/pics/3.bmp" gives y = 7 and folderPath "/e/pics/"; with no slash y
            // stays -1 and folderPath becomes "".
            int y = -1;
            for (int i = s.length() - 1; i >= 0; i--) {
                if (s.substring(i, i + 1).equals("/")) {
                    y = i;
                    break;
                }
            }
            folderPath = s.substring(0, y + 1);

            try {
                // The list view gets an empty array before the folder is listed, so it holds no
                // old names if listing throws.
                fileNames = new String[0];
                // Rows that fit after reserving two line heights and 3 pixels: height 320 and line
                // height 20 give (320 - 40 - 3) / 20 = 13.
                int lineN = ( PaintCanvas3.canvasHeight - Draw.lineHeight() * 2 - 3 ) / Draw.lineHeight();
                Draw.setListItems(listView, fileNames, lineN);
                fileNames = FileOps.list(folderPath);
                if (fileNames == null) {
                    MessageBox.show(PaintCanvas3.canvasImage, MessageBox.errorType, StringTable.getString(247), StringTable.getString(248), StringTable.getString(249), StringTable.getString(250), StringTable.getString(251), StringTable.getString(252));
                    PaintCanvas3.needRedraw = true;
                    PaintCanvas3.showScreen(TallaVex.screenController);
                    return;
                }
                // Each pass raises fileCount and looks for the name (fileCount + 1) + ".BMP",
                // ignoring case; a hit runs another pass, a miss ends the loop. With 1.bmp, 2.BMP
                // and 4.bmp, passes find 1 and 2, miss 3, and leave fileCount at 2.
                fileCount = -1;
                int keepChecking = 1;
                int gotIndex = 0;
                while (keepChecking == 1) {
                    fileCount++;
                    keepChecking = 0;
                    for (int i = 0; i < fileNames.length; i++) {
                        if (fileNames[i].toUpperCase().equals(Integer.toString(fileCount + 1) + ".BMP")) {
                            try {
                                // A name that matches only when case is ignored, such as "2.BMP",
                                // is copied to the lowercase "2.bmp"; a failed copy is ignored and
                                // the number still counts.
                                if ( !fileNames[i].equals( Integer.toString(fileCount + 1) + ".bmp" ) ) {
                                    FileOps.copyFile(folderPath + separator + fileNames[i], folderPath + separator + Integer.toString(fileCount + 1) + ".bmp");
                                }
                            }
                            catch (IOException ez) {
                            }
                            keepChecking = 1;
                            break;
                        }
                    }
                }
                // Zero means 1.bmp was not found, which gets the same error box as a failed
                // listing.
                if (fileCount <= 0) {
                    MessageBox.show(PaintCanvas3.canvasImage, MessageBox.errorType, StringTable.getString(247), StringTable.getString(248), StringTable.getString(249), StringTable.getString(250), StringTable.getString(251), StringTable.getString(252));
                    PaintCanvas3.needRedraw = true;
                    PaintCanvas3.showScreen(TallaVex.screenController);
                    return;
                }
                // The shown names are rebuilt as "1.bmp" up to "N.bmp" rather than taken from the
                // listing, so they are always lowercase.
                bmpNames = new String[fileCount];
                for (int i = 0; i < fileCount; i++) {
                    bmpNames[i] = Integer.toString(i + 1) + ".bmp";
                }
                state = 2;
                lineN = ( PaintCanvas3.canvasHeight - Draw.lineHeight() * 2 - 3 ) / Draw.lineHeight();
                Draw.setListItems(listView, bmpNames, lineN);
            }
            catch (Exception ez) {
                state = 6;
                MessageBox.show(PaintCanvas3.canvasImage, MessageBox.errorType, StringTable.getString(253), StringTable.getString(254), StringTable.getString(255), StringTable.getString(256), StringTable.getString(257), StringTable.getString(258));
                PaintCanvas3.needRedraw = true;
                PaintCanvas3.showScreen(TallaVex.screenController);
                return;
            }
        }
        // The header is redrawn on every paint in states 2 and 3, since the background is cleared.
        if (state == 2 | state == 3) {
            Draw.drawTitle(gc, StringTable.getString(259) + Integer.toString(fileCount) + StringTable.getString(260), PaintCanvas3.canvasImage);
            Draw.drawSoftKeys(gc, StringTable.getString(14), true, StringTable.getString(15), true);
            // Moving to state 3 here means state 2 lasts only for the first paint after a scan.
            state = 3;
        }
        if (state == 3) {
Draw.drawListView(gc, listView);
        }

        if (state == 4) {
Draw.drawBoxedText(gc, StringTable.getString(261), PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight / 2, Graphics.TOP | Graphics.HCENTER, 255, 0, 0, 0, 0, 0);
        }
        // First paint of a fresh run: moves to state 1 and opens the browser in mode 14, so the
        // next paint of this canvas reads the chosen path.
        if (state == 0) {
            state = 1;
            FileBrowserCanvas.mode = 14;
            FileBrowserCanvas.firstPaint = true;
            PaintCanvas3.showScreen(new FileBrowserCanvas());
            return;
        }
    }

    /**
     * Forwards the key code for the touched point; code 2000000 also forces an immediate
     * background-only repaint.
     */
    public void pointerReleased(int x, int y) {
        keyReleased(Draw.keyAt(x, y));
        if (Draw.keyAt(x, y) == 2000000) {
            KeyMapper.repaintRequested = true;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Touches on the bottom line act as soft keys: the left two fifths send keyNavUp, the right
     * fifth keyNavDown, the rest keyFire. At width 240, x < 96 goes back and x > 192 starts. Each
     * synthetic press is followed by its release.
     */
    public void pointerPressed(int x, int y) {
        keyPressed(Draw.keyAt(x, y));
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
            int lbLy = PaintCanvas3.canvasHeight - Draw.lineHeight();
            if (y >= lbLy & x < 2 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
                keyReleased(PaintCanvas3.keyNavUp);
            }
            else if (y >= lbLy & x > 4 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavDown);
                keyReleased(PaintCanvas3.keyNavDown);
            }
            else if (y >= lbLy) {
                keyPressed(PaintCanvas3.keyFire);
                keyReleased(PaintCanvas3.keyFire);
            }
        }
    }

    public void keyPressed(int key) {
        if (state == 3) {
            // In state 3 the translated key goes to the list first, with a repaint only when it
            // reports a change; the checks below still run for the same key.
            if ( Draw.handleListKey(listView, Config.translateKey(key)) ) {
                repaint();
                serviceRepaints();
            }
        }
        // Back or cancel returns to the editor with needRedraw set and leaves state unchanged.
        if (key == PaintCanvas3.keyNavUp | key == PaintCanvas3.keyCancel) {
            PaintCanvas3.needRedraw = true;
            PaintCanvas3.showScreen(TallaVex.screenController);
            return;
        }
        if (key == PaintCanvas3.keyNavDown | key == PaintCanvas3.keyFire) {
            // The wait message is painted at once by serviceRepaints, before the display switches
            // away.
            state = 4;
            repaint();
            serviceRepaints();
            previousDisplay = Display.getDisplay(TallaVex.instance).getCurrent();
            PaintCanvas3.batchToggle = true;
            batchIndex = 0;
            // Stored as 300 when colorIndex differs from altColor, otherwise as colorIndex itself.
            if (PaintCanvas3.colorIndex != PaintCanvas3.altColor) {
                PaintCanvas3.batchTransparentColor = 300;
            }
            else {
                PaintCanvas3.batchTransparentColor = PaintCanvas3.colorIndex;
            }
            // This command name, with batchToggle and batchIndex reset to 0, is what the editor
            // screen receives; previousDisplay keeps what was on screen when the batch started.
            PaintCanvas3.pendingCommand = "BatchCreate";
            PaintCanvas3.needRedraw = true;
            PaintCanvas3.showScreen(TallaVex.screenController);
            return;
        }
    }
}
