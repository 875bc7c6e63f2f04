/*
 * Shows a three-item menu for picking the image bit depth, with a preview image above it. It then
 * sets the shared PaintCanvas3 colour state for the chosen item and switches screens. The menu is
 * built in paint on first show, and its highlight is taken from KeyMapper.selectedDepth, so the
 * key and pointer handlers rely on paint having run once. Touches in the bottom strip become up,
 * fire or down key events, and touches above it go to Draw.touchMenu.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitDepthCanvas extends Canvas implements CommandListener {
    static Image[] previewImages = new Image[3];
    /**
     * Captions used when StringTable.language is 0, with bitDepthValues used otherwise; their
     * order must match previewImages and the three cases in keyPressed.
     */
    static String[] bitDepthLabels = new String[]{"8-битный", "24-битный", ""};
    static String[] bitDepthValues = new String[]{"8bpp", "24bpp", ""};
    /**
     * Static, so the ListMenu is built on the first paint only and later instances keep the
     * existing selection.
     */
    static boolean firstShow = true;
    static ListMenu selection;

    public BitDepthCanvas() {
        try {
            ((Canvas) this).setFullScreenMode(true);
        } catch (Exception e) {
        }
        try {
            initListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initListener() throws Exception {
        ((Displayable) this).setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    public void keyRepeated(int keyCode) {
        // Held keys only move through the menu; unlike keyPressed, this never confirms a choice.
        if (Draw.handleMenuKey(selection, Config.translateKey(keyCode))) {
            ((Canvas) this).repaint();
            ((Canvas) this).serviceRepaints();
        }
    }

    public void pointerReleased(int x, int y) {
        keyReleased(Draw.keyAt(x, y));
        // When keyAt reports 2000000, the next paint draws only the background, via
        // KeyMapper.repaintRequested.
        if (Draw.keyAt(x, y) == 2000000) {
            KeyMapper.repaintRequested = true;
            ((Canvas) this).repaint();
            ((Canvas) this).serviceRepaints();
        }
    }

    public void pointerPressed(int x, int y) {
        keyPressed(Draw.keyAt(x, y));

        // The bottom strip, one line high, is split by width: on a 240-pixel screen, x below 96
        // sends keyNavUp, x above 192 sends keyNavDown (which keyPressed treats as confirm), and
        // the middle sends keyFire.
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
            int menuTop = PaintCanvas3.canvasHeight - Draw.lineHeight();

            if (y >= menuTop & x < 2 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
                keyReleased(PaintCanvas3.keyNavUp);
            } else if (y >= menuTop & x > 4 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavDown);
                keyReleased(PaintCanvas3.keyNavDown);
            } else if (y >= menuTop) {
                keyPressed(PaintCanvas3.keyFire);
                keyReleased(PaintCanvas3.keyFire);
            }
        }

        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight - Draw.lineHeight()) {
            Draw.touchMenu(selection);
            ((Canvas) this).repaint();
            ((Canvas) this).serviceRepaints();
        }
    }

    public void keyPressed(int keyCode) {
        if (Draw.handleMenuKey(selection, Config.translateKey(keyCode))) {
            ((Canvas) this).repaint();
            ((Canvas) this).serviceRepaints();
        }

        // keyNavDown confirms just as keyFire does; handleMenuKey has already run for this key, so
        // selection.selected is read after it.
        if (keyCode == PaintCanvas3.keyNavDown | keyCode == PaintCanvas3.keyFire) {
            int choice = selection.selected;
            KeyMapper.selectedDepth = choice;

            // colorByGrid mode: colour index 0 and altColor -1; ImageSetupCanvas is flagged to
            // reinitialise with item 18 preselected.
            if (choice == 0) {
                // 8-bit
                PaintCanvas3.colorIndex = 0;
                PaintCanvas3.altColor = -1;
                PaintCanvas3.colorByGrid = true;
                ImageSetupCanvas.needsInit = true;
                ImageSetupCanvas.selectedItem = 18;
                PaintCanvas3.showScreen(new ImageSetupCanvas());
                return;
            }

            if (choice == 1) {
                // 24-bit
                PaintCanvas3.colorIndex = PaintCanvas3.packArgb(255, 0, 0, 0);
                PaintCanvas3.altColor = PaintCanvas3.packArgb(255, 255, 255, 255);
                PaintCanvas3.colorByGrid = false;
                ImageSetupCanvas.needsInit = true;
                ImageSetupCanvas.selectedItem = 18;
                PaintCanvas3.showScreen(new ImageSetupCanvas());
                return;
            }

            // Third item: sets a 1 by 1 size limit, reinitialises through CanvasHelper.initCanvas,
            // reallocates the row arrays at that size, clears the pending command and path,
            // selects BMP and returns straight to the main screen.
            if (choice == 2) {
                PaintCanvas3.colorIndex = PaintCanvas3.packArgb(255, 0, 0, 0);
                PaintCanvas3.altColor = PaintCanvas3.packArgb(255, 255, 255, 255);
                PaintCanvas3.colorByGrid = false;
                PaintCanvas3.sizeLimitW = 1;
                PaintCanvas3.sizeLimitH = 1;
                CanvasHelper.initCanvas();
                PaintCanvas3.rowCache = new int[PaintCanvas3.sizeLimitW];
                PaintCanvas3.palette2 = new int[PaintCanvas3.sizeLimitW];
                PaintCanvas3.pixelBuffer = new int[PaintCanvas3.sizeLimitH];
                PaintCanvas3.selectedCount = 0;
                PaintCanvas3.pendingCommand = "";
                FileBrowserCanvas.pendingPath = "";
                PaintCanvas6.selectedFormat = "BMP";
                TallaVex.display.setCurrent(TallaVex.screenController);
            }
        }
    }

    protected void paint(Graphics graphics) {
        if (KeyMapper.repaintRequested) {
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(graphics);
            return;
        }

        boolean sizeChanged = (PaintCanvas3.prevWidth != ((Displayable) this).getWidth())
                | (PaintCanvas3.prevHeight != ((Canvas) this).getHeight());

        if (sizeChanged) {
            CanvasHelper.resize(((Displayable) this).getWidth(), ((Canvas) this).getHeight());
        }

        Draw.drawBackground(graphics);

        if (firstShow) {
            firstShow = false;
            selection = new ListMenu();

            if (StringTable.language == 0) {
                Draw.setMenuItems(selection, bitDepthLabels);
            } else {
                Draw.setMenuItems(selection, bitDepthValues);
            }
            selection.selected = KeyMapper.selectedDepth;
        }

        Draw.drawTitle(graphics, StringTable.getString(561), PaintCanvas3.canvasImage);
        Draw.drawText(graphics, StringTable.getString(562),
                4, Draw.lineHeight() + 2 + 3, 20, 0, 0, 0, true);

        // The frame is a square sized from previewImages[0]'s width. With lineHeight 20 and a
        // 64-pixel preview, the frame starts at y 43, the image at 45 and the menu at 113.
        graphics.setColor(255, 255, 255);
        graphics.fillRect(PaintCanvas3.canvasWidth / 2 - previewImages[0].getWidth() / 2 - 2,
                Draw.lineHeight() * 2 + 3,
                previewImages[0].getWidth() + 4,
                previewImages[0].getWidth() + 4);

        graphics.setColor(0, 0, 0);
        graphics.drawRect(PaintCanvas3.canvasWidth / 2 - previewImages[0].getWidth() / 2 - 2,
                Draw.lineHeight() * 2 + 3,
                previewImages[0].getWidth() + 4,
                previewImages[0].getWidth() + 4);

        // Anchor 17 is Graphics.TOP|HCENTER, so the preview of the highlighted item is centred;
        // selected must stay within 0..2.
        graphics.drawImage(previewImages[selection.selected],
                PaintCanvas3.canvasWidth / 2,
                Draw.lineHeight() * 2 + 2 + 3,
                17);

        Draw.drawMenu(graphics, selection, Draw.lineHeight() * 2 + 6 + 3 + previewImages[0].getHeight());
        Draw.drawSoftKeys(graphics, "", true, StringTable.getString(15), true);
    }
}
