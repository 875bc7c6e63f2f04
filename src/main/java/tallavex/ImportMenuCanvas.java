/*
 * Shows a carousel menu of nine import and creation entries, one at a time, and turns the chosen
 * entry into a pending command on PaintCanvas3 before returning to the editor screen. The static
 * selection indexes both iconIndex, which picks one of six icons, and string table entry 4 +
 * selection for the label. Left and right keys move through all entries when colorByGrid is true;
 * otherwise only entries 0, 2, 3 and 4 can be reached. Fire or down acts on the current entry,
 * while up or cancel clears pending state and leaves.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImportMenuCanvas extends Canvas {
    /**
     * Maps each of the nine entries to a slot in icons; values run from 0 to 5, inside the
     * six-slot array, and entries with the same value share an icon.
     */
    static int[] iconIndex = {0, 1, 1, 4, 5, 1, 3, 3, 3};
    static int selection = 0;
    static int maxSelection = 8;  // range from 0 to 8
    /**
     * Nothing here loads these images, yet paint draws them and reads icons[0].getHeight(), so
     * they must be set before the first paint.
     */
    static Image[] icons = new Image[6];
    static Image rightIcon, leftIcon;
    static boolean firstPaint = true;

    public ImportMenuCanvas() {
        try {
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
    }

    public void pointerReleased(int x, int y) {
        keyReleased(Draw.keyAt(x, y));
        if (Draw.keyAt(x, y) == 2000000) {
            KeyMapper.repaintRequested = true;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Two separate zone checks follow. The bottom line gives the soft keys as on the other
     * screens; above it, the width splits into thirds: left sends keyAltLeft, right sends
     * keyAltRight, middle sends keyFire. At width 240, x < 80 is left and x > 160 is right. A
     * touch on the bottom line fails the second check, because y must be above canvasHeight -
     * lineHeight.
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
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight - Draw.lineHeight()) {
            if (x < PaintCanvas3.canvasWidth / 3) {
                keyPressed(PaintCanvas3.keyAltLeft);
                keyReleased(PaintCanvas3.keyAltLeft);
            }
            else if (x > 2 * PaintCanvas3.canvasWidth / 3) {
                keyPressed(PaintCanvas3.keyAltRight);
                keyReleased(PaintCanvas3.keyAltRight);
            }
            else {
                keyPressed(PaintCanvas3.keyFire);
                keyReleased(PaintCanvas3.keyFire);
            }
        }
    }

    public void keyPressed(int key) {
        // action 2: move left
        if (Config.translateKey(key) == 2) {
            // With colorByGrid, selection moves by one and wraps from 0 to maxSelection, which is
            // 8.
            if (PaintCanvas3.colorByGrid) {
                selection--;
                if (selection < 0) selection = maxSelection;
                repaint();
                serviceRepaints();
            }
            else {

                // The left cycle covers only 0, 2, 3 and 4: 2 goes to 0, 3 to 2, 4 to 3, and any
                // other value, 0 included, goes to 4.
                if (selection == 2) selection = 0;
                else if (selection == 3) selection = 2;
                else if (selection == 4) selection = 3;
                else selection = 4;
                repaint();
                serviceRepaints();
            }
        }
        // action 5: move right
        if (Config.translateKey(key) == 5) {
            if (PaintCanvas3.colorByGrid) {
                selection++;
                if (selection > maxSelection) selection = 0;
                repaint();
                serviceRepaints();
            }
            else {
                // The right cycle mirrors it: 0 goes to 2, 2 to 3, 3 to 4, and any other value
                // goes to 0.
                if (selection == 0) selection = 2;
                else if (selection == 2) selection = 3;
                else if (selection == 3) selection = 4;
                else selection = 0;
                repaint();
                serviceRepaints();
            }
        }
        // Leaving clears selectedCount, the pending command and the pending path, and resets the
        // format to "BMP"; selection is static and is kept, so the menu reopens on the same entry.
        if (key == PaintCanvas3.keyNavUp | key == PaintCanvas3.keyCancel) {
            PaintCanvas3.selectedCount = 0;
            PaintCanvas3.pendingCommand = "";
            FileBrowserCanvas.pendingPath = "";
            PaintCanvas6.selectedFormat = "BMP";
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
        if (key == PaintCanvas3.keyNavDown | key == PaintCanvas3.keyFire) {
            // Entry 0 opens the size form for a new picture instead of returning to the editor.
            // The pending path below is still cleared for every entry, including this one.
            if (selection == 0) {
                SizeForm.mode = 1;
                TallaVex.display.setCurrent(new SizeForm());
            }
            FileBrowserCanvas.pendingPath = "";
            // Entry 1 also sets the format to "BMP", as the cancel path does.
            if (selection == 1) {
                PaintCanvas3.selectedCount = 0;
                PaintCanvas3.pendingCommand = "Открыть BM";
                PaintCanvas6.selectedFormat = "BMP";
                TallaVex.display.setCurrent(TallaVex.screenController);
            }
            // Entries 2, 3 and 4 share one command and differ only in which flag is set: none,
            // withAlpha, or pendingPaste.
            if (selection == 2) {
                PaintCanvas3.selectedCount = 0;
                PaintCanvas3.pendingPaste = false;
                PaintCanvas3.toClipboard = false;
                PaintCanvas3.withAlpha = false;
                PaintCanvas3.pendingCommand = "Импорт хз";
                TallaVex.display.setCurrent(TallaVex.screenController);
            }
            if (selection == 3) {
                PaintCanvas3.selectedCount = 0;
                PaintCanvas3.pendingPaste = false;
                PaintCanvas3.toClipboard = false;
                PaintCanvas3.withAlpha = true;
                PaintCanvas3.pendingCommand = "Импорт хз";
                TallaVex.display.setCurrent(TallaVex.screenController);
            }
            if (selection == 4) {
                PaintCanvas3.selectedCount = 0;
                PaintCanvas3.pendingPaste = true;
                PaintCanvas3.toClipboard = false;
                PaintCanvas3.withAlpha = false;
                PaintCanvas3.pendingCommand = "Импорт хз";
                TallaVex.display.setCurrent(TallaVex.screenController);
            }
            // Entries 5 to 8 only clear selectedCount and set their own command name; they leave
            // the paste, clipboard and alpha flags as they are.
            if (selection == 5) {
                PaintCanvas3.selectedCount = 0;
                PaintCanvas3.pendingCommand = "Импорт GIF";
                TallaVex.display.setCurrent(TallaVex.screenController);
            }
            if (selection == 6) {
                PaintCanvas3.selectedCount = 0;
                PaintCanvas3.pendingCommand = "Сбор аним.GIF";
                TallaVex.display.setCurrent(TallaVex.screenController);
            }
            if (selection == 7) {
                PaintCanvas3.selectedCount = 0;
                PaintCanvas3.pendingCommand = "Разбор аним.GIF";
                TallaVex.display.setCurrent(TallaVex.screenController);
            }
            if (selection == 8) {
                PaintCanvas3.selectedCount = 0;
                PaintCanvas3.pendingCommand = "BMPs->GIFs";
                TallaVex.display.setCurrent(TallaVex.screenController);
            }
        }
    }

    /**
     * Draws the arrows at both edges, the current entry's icon centred 5 pixels above the middle,
     * and its label below that.
     */
    protected void paint(Graphics gc) {
        if (KeyMapper.repaintRequested) {
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(gc);
            return;
        }
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            CanvasHelper.resize(getWidth(), getHeight());
        }
        Draw.drawBackground(gc);
        Draw.drawTitle(gc, StringTable.getString(13), PaintCanvas3.canvasImage);
        gc.drawImage(leftIcon, 5, PaintCanvas3.canvasHeight / 2 - 5, Graphics.VCENTER | Graphics.LEFT);
        gc.drawImage(rightIcon, PaintCanvas3.canvasWidth - 5, PaintCanvas3.canvasHeight / 2 - 5, Graphics.VCENTER | Graphics.RIGHT);
        gc.drawImage(icons[iconIndex[selection]], PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight / 2 - 5, Graphics.VCENTER | Graphics.HCENTER);
// The label offset uses the height of icons[0] for every entry; labels come from strings 4 to 12,
// one for each selection from 0 to 8.
Draw.drawBoxedText(gc, StringTable.getString(4 + selection), PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight / 2 + icons[0].getHeight() / 2, 17, 48, 111, 160, 96, 222, 255);
        Draw.drawSoftKeys(gc, StringTable.getString(14), true, StringTable.getString(15), true);
    }
}
